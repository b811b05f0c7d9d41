package com.daldedex.mobox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for navigation list items
 *
 */
class NavigationItemAdapter extends ArrayAdapter {
    final NavigationDrawerFragment fragment;

    public NavigationItemAdapter(NavigationDrawerFragment fragment, List data) {
        // super.getView handles reuse and fills tvItem, which is then overwritten below.
        super(fragment.getActivity(), R.layout.list_item_icon, R.id.tvItem, data);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Elements must be android.support.v4.util.Pair with first castable to CharSequence and
        // second to Integer; anything else throws ClassCastException.
        android.support.v4.util.Pair row = (android.support.v4.util.Pair) getItem(position);
        TextView tvItem = (TextView) v.findViewById(R.id.tvItem);
        tvItem.setText((CharSequence) row.first);
        ImageView imageView = (ImageView) v.findViewById(R.id.ivIcon);
        imageView.setImageResource((Integer) row.second);
        return v;
    }
}
