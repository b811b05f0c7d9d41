/*
 * Host activity callback, which BaseItemFragment requires in onAttach.
 */
package com.daldedex.mobox;

import com.daldedex.mobox.model.Item;

interface ItemSelectionListener {
    void onItemSelected(ItemAction action, Item item);
}
