/*
 * About screen that shows the app name with its subtitle and a version string taken from the
 * fragment arguments. It also has a help button that reopens the intro screen and a button that
 * starts a mail compose intent.
 */
package com.daldedex.mobox;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {
    private String version;

    /**
     * The message/rfc822 type narrows the choice to apps that handle mail messages, and the
     * recipient list is filled in beforehand.
     */
    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL , new String[] { "feedback@app.example" });
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments that hold "version". The value is read here
        // so that onCreateView can format it into the version text.
        version = getArguments().getString("version");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Produces "<app name> - <subtitle>" from the two string resources.
        String desc = String.format("%s - %s", getString(R.string.app_name), getString(R.string.intro1_sub_title));
        TextView tv = view.findViewById(R.id.tvDesc);
        tv.setText(desc);
        tv = view.findViewById(R.id.tvVersion);
        String text = getString(R.string.version, version);
        tv.setText(text);
        // Opens the intro screen with its "intro" extra set to false.
        view.findViewById(R.id.btnHelp).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), MoboxIntro.class);
            intent.putExtra("intro", false);
            startActivity(intent);
        });
        view.findViewById(R.id.btnEmail).setOnClickListener(v -> sendEmail());
        return view;
    }
}
