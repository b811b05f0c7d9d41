/*
 * Builds the navigation drawer list from NavSection.visibleSections, with each row a label and
 * icon pair, and tells the host activity which row was picked through PositionListener. The host
 * activity must implement PositionListener and must call setUp after the view exists. setUp wires
 * a DrawerToggle into the DrawerLayout and action bar, then selects row 0. updateHomeIcon,
 * onConfigurationChanged and onOptionsItemSelected all use the toggle, so they depend on setUp
 * having run. The drawerLearned flag is read from preferences in onCreate and set later by
 * DrawerToggle.
 */
package com.daldedex.mobox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer that lists the top-level pages (NavSection.visibleSections) and reports each choice
 * to the activity through PositionListener.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set by DrawerToggle once the user has opened the drawer.
     */
    boolean drawerLearned;
    private PositionListener callbacks;
    private DrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ListView listView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement PositionListener fails here with a ClassCastException.
        callbacks = (PositionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // False until DrawerToggle records that the user has opened the drawer once.
        drawerLearned = sp.getBoolean("navigation_drawer_learned", false);
        // Lets the toggle handle the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Pair<CharSequence, Integer>> rows = new ArrayList<>();
        for (NavSection section : NavSection.visibleSections()) {
            // The label is also the page's title (MainActivity.updateActionBar).
            section.setLabel(getString(section.getLabelRes()));
            // The row index matches the position in visibleSections, which is the position passed
            // to onPositionChanged.
            rows.add(new Pair<>(section.getLabel(), section.getIconRes()));
        }

        listView = new ListView(getActivity());
        listView.setBackgroundResource(R.color.drawer_background);
        // Single choice keeps the current page highlighted after setItemChecked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new NavigationItemAdapter(this, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> selectItem(position));
        return listView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // fragmentId is the drawer's own container; isDrawerOpen checks that view.
        fragmentContainerView = getActivity().findViewById(fragmentId);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new DrawerToggle(this, getActivity(), drawerLayout, R.drawable.ic_drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close, actionBar);
        // Posted so that syncState runs after the DrawerLayout has laid out and restored its open
        // or closed state.
        drawerLayout.post(() -> drawerToggle.syncState());
        drawerLayout.setDrawerListener(drawerToggle);

        updateHomeIcon(true);
        // Reports row 0 right away, so the activity shows the first page on start; listView must
        // already exist.
        selectItem(0);
    }

    public boolean isDrawerOpen() {
        // False before setUp, when there is no DrawerLayout yet.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Top-level pages show the drawer icon; sub-pages a back arrow, since home goes back there.
     */
    public void updateHomeIcon(boolean topLevel) {
        drawerToggle.setDrawerIndicatorEnabled(topLevel);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeAsUpIndicator(topLevel ? R.drawable.ic_drawer : R.drawable.ic_arrow_back_white_36dp);
    }

    private void selectItem(int position) {
        listView.setItemChecked(position, true);
        // Null when a row is tapped before setUp; the choice is still reported.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        callbacks.onPositionChanged(position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached activity so the fragment does not hold on to it.
        callbacks = null;
    }
}
