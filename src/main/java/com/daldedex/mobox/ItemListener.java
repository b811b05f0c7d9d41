/*
 * Receives list actions (view, new, edit, delete) together with the selected Item.
 */
package com.daldedex.mobox;

import com.daldedex.mobox.model.Item;

interface ItemListener {

    void onItemSelected(final ItemAction action, final Item selection);
}
