/*
 * Robolectric tests of the main screen: the start dialog, creating, renaming and deleting
 * categories, search over item names, and the navigation drawer's pages. The helpers read the
 * expandable list as text, answer name prompts, and send option or group context-menu selections
 * straight to the activity and the "List" fragment, idling the main looper after each so the
 * assertions see the result.
 */
package com.daldedex.mobox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.daldedex.mobox.model.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static com.daldedex.mobox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * One line per visible text: each group as "Name (count)", followed by its shown children.
     */
    private static String list(MainActivity a) {
        return texts(a.findViewById(R.id.lvExp));
    }

    /**
     * Types into the prompt's first child and presses OK, then returns the dialog still showing:
     * null means the name was accepted and the prompt closed, non-null that it was refused and
     * left open.
     */
    private static Dialog name(String name) {
        Dialog d = dialog();
        ((EditText) ((ViewGroup) shadowOf((AlertDialog) d).getView()).getChildAt(0)).setText(name);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog();
    }

    private static void menu(MainActivity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * group is the flat group position; the menu info is packed for that group alone.
     */
    private static void context(MainActivity a, int id, int group) {
        a.getSupportFragmentManager().findFragmentByTag("List").onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ExpandableListView.ExpandableListContextMenuInfo(null,
                        ExpandableListView.getPackedPositionForGroup(group), 0);
            }
        });
        idle();
    }

    // The next start shows the list page and the init dialog
    @Test
    public void nextStartShowsListAndInitDialog() {
        MainActivity a = startApp();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("List").getView());
        assertEquals("Mobox", a.getSupportActionBar().getTitle());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(a.getString(R.string.init_title)));
    }

    // Create, refuse empty/existing names, rename (kept at a restart) and delete categories
    @Test
    public void categories() {
        // Confirming the start dialog leads to a name prompt, so the first category is named at
        // once.
        MainActivity a = startApp();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(name("Work"));
        menu(a, R.id.action_new);
        assertNull(name("Home"));
        assertEquals("Work (0)\nHome (0)\n", list(a));
        menu(a, R.id.action_new);
        // An empty name and an existing one are both refused; the duplicate also raises the
        // cat_exists toast.
        assertNotNull(name(""));
        assertNotNull(name("Work"));
        assertEquals(a.getString(R.string.cat_exists), ShadowToast.getTextOfLatestToast());
        dialog().dismiss();
        // Group 1 is Home; after renaming it keeps its place, and a fresh launch shows the same
        // list, so the new name is stored.
        context(a, R.id.edit, 1);
        assertNull(name("Car"));
        assertEquals("Work (0)\nCar (0)\n", list(a));
        assertEquals("Work (0)\nCar (0)\n", list(startApp()));
        // Deleting group 0 needs confirmation; afterwards Work is gone from the list and from the
        // database.
        context(a, R.id.del, 0);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Car (0)\n", list(a));
        assertFalse(a.database.hasGroup("Work"));
    }

    // Search filters the groups by item name; closing it shows all again
    @Test
    public void search() {
        MainActivity a = startApp();
        dialog().dismiss();
        // Each string is a group letter, a slash and an item name: "A/apple" puts apple into group
        // A.
        for (String n : new String[]{"A/apple", "A/Banana", "B/cherry"}) {
            Entry e = new Entry();
            e.fileName = n.substring(2);
            a.database.addEntry(n.substring(0, 1), e);
        }
        a.reloadList();
        menu(a, R.id.action_search);
        a.searchField.setText("an");
        idle();
        // Only Banana contains "an", so group A shows a count of 1 and group B, with no match, is
        // left out.
        assertEquals("A (1)\nBanana\n", list(a));
        // Selecting search again closes it and the full counts return; only the start of the list
        // is checked.
        menu(a, R.id.action_search);
        assertTrue(list(a).startsWith("A (2)\napple\nBanana\nB (1)\n"));
    }

    // The drawer opens Tools, Settings and About with their titles; back returns, then closes
    @Test
    public void drawer() {
        MainActivity a = startApp();
        dialog().dismiss();
        ListView nav = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Rows 1 to 3 are Tools, Settings and About; each back press returns to the list title.
        for (int i = 1; i < 4; i++) {
            nav.performItemClick(nav.getChildAt(i), i, i);
            idle();
            assertEquals(new String[]{"Tools", "Settings", "About"}[i - 1], a.getSupportActionBar().getTitle());
            a.onBackPressed();
            idle();
            assertEquals("Mobox", a.getSupportActionBar().getTitle());
        }
        // Back on the list page itself finishes the activity.
        a.onBackPressed();
        idle();
        assertTrue(a.isFinishing());
    }
}
