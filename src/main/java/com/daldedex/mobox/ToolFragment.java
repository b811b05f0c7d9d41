/*
 * Tools screen that inflates its layout and fills the description view with the tool_description
 * string formatted with the app name. It keeps no state and sets no listeners.
 */
package com.daldedex.mobox;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ToolFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tool, container, false);
        final TextView tv = view.findViewById(R.id.tool_description);
        String desc = getString(R.string.tool_description, getString(R.string.app_name));
        tv.setText(desc);
        return view;
    }
}
