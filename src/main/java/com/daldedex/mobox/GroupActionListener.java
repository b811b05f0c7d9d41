/*
 * Host callbacks for GroupedItemAdapter: an Activity for inflation and a group's new-item request.
 */
package com.daldedex.mobox;

import android.app.Activity;

public interface GroupActionListener {
    Activity getActivity();
    void onNewItemRequested(String groupName);
}
