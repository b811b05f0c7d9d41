/*
 * Shows navigation rows, each made of a label and an icon resource id, in the list_item_icon
 * layout.
 */
package com.daldedex.mobox;

import android.support.v4.util.Pair;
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
class NavigationItemAdapter extends ArrayAdapter<Pair<CharSequence, Integer>> {
    final NavigationDrawerFragment fragment;

    public NavigationItemAdapter(NavigationDrawerFragment fragment, List<Pair<CharSequence, Integer>> data) {
        super(fragment.getActivity(), R.layout.list_item_icon, R.id.tvItem, data);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or recycles the row and writes the pair's toString into tvItem.
        // The label is then overwritten with the pair's first value.
        View v = super.getView(position, convertView, parent);
        // Each row is a label and an icon resource.
        Pair<CharSequence, Integer> row = getItem(position);
        TextView tvItem = v.findViewById(R.id.tvItem);
        tvItem.setText(row.first);
        ImageView imageView = v.findViewById(R.id.ivIcon);
        imageView.setImageResource(row.second);
        return v;
    }
}
