package com.daldedex.mobox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The intro slide on the first start, then the help tour. Opened with the extra intro=false it
 * shows the tour alone.
 */
public class MoboxIntro extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private boolean intro;
    private View nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        intro = getIntent().getBooleanExtra("intro", true);
        if (intro) {
            slides.add(LayoutFragment.newInstance(R.layout.fragment_intro));
        }
        slides.add(HelpFragment.newInstance());

        nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(v -> advanceOrFinish());
        showSlide();
    }

    private void showSlide() {
        Fragment slide = slides.get(current);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.intro_container, slide)
                .commit();

        if (slide instanceof HelpFragment) {
            // The tour ends through the showcase's own button.
            nextButton.setVisibility(View.GONE);
            // Runs after the commit above, once the fragment's view exists.
            nextButton.post(((HelpFragment) slide)::setupShowcase);
        }
    }

    /**
     * Shows the next slide, or ends; after the first-start intro the app opens again.
     */
    public void advanceOrFinish() {
        current++;
        if (current < slides.size()) {
            showSlide();
            return;
        }

        if (intro) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
