/*
 * Drawer toggle that keeps the action bar in step with the navigation drawer. When the drawer
 * opens, it swaps the home indicator to a back arrow and records, once, that the user has opened
 * the drawer. On both open and close, it asks the host activity to rebuild its options menu.
 */
package com.daldedex.mobox;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.View;

final class DrawerToggle extends ActionBarDrawerToggle {
    final NavigationDrawerFragment fragment;
    final ActionBar actionBar;

    DrawerToggle(final NavigationDrawerFragment fragment, Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes, ActionBar bar) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.fragment = fragment;
        this.actionBar = bar;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Skips the work once the fragment is detached, because getActivity would then return
        // null.
        if (!fragment.isAdded()) {
            return;
        }

        fragment.getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if (!fragment.isAdded()) {
            return;
        }

        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_36dp);

        // The flag is set both on the fragment field and in the default shared preferences, so it
        // survives a restart and is written only on the first opening.
        if (!fragment.drawerLearned) {
            fragment.drawerLearned = true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
            sp.edit().putBoolean("navigation_drawer_learned", true).apply();
        }

        fragment.getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
    }
}
