/*
 * Fragment that inflates whatever layout resource id it was given. newInstance stores the id in
 * the arguments bundle, which survives recreation, and onCreate reads it back. When the key is
 * absent, layoutResId stays 0.
 */
package com.daldedex.mobox;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutFragment extends Fragment {

    private int layoutResId;

    public LayoutFragment() {
    }

    public static LayoutFragment newInstance(int layoutResId) {
        LayoutFragment fragment = new LayoutFragment();
        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // The container is passed only for layout parameters; attaching is left to the fragment
        // manager.
        return inflater.inflate(layoutResId, container, false);
    }
}
