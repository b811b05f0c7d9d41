/*
 * Robolectric tests of the stored data file, its encryption and the model rules for merging and
 * payloads. The static helpers here (ok, category, add, newItem, entry) are also imported by the
 * other test classes. The UI tests go step by step through dialogs and the edit page, each
 * followed by idle() or await so the queued work finishes before the next check.
 */
package com.daldedex.mobox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daldedex.mobox.crypto.KeystoreCrypto;
import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.EntryData;
import com.daldedex.mobox.model.EntryGroup;
import com.daldedex.mobox.model.EntryTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

import static com.daldedex.mobox.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataFileTest {

    /**
     * Presses the dialog's positive button, then idles so the click's queued work runs before the
     * next step.
     */
    static void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Types the name into the first EditText of the current dialog and confirms it.
     */
    static void category(String name) {
        Dialog d = dialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(name);
        ok(d);
    }

    /**
     * Flattens the table into one string in iteration order, which is insertion order. For example
     * "Bank:pin=text of pin,".
     */
    static String table(MainActivity a) {
        StringBuilder s = new StringBuilder();
        for (EntryGroup g : a.database.getGroups()) {
            s.append(g.name).append(':');
            for (Entry e : g.entries) s.append(e.fileName).append('=').append(e.text).append(',');
        }
        return s.toString();
    }

    /**
     * Opens the new-item page for the group, fills name and text, saves, then waits until etName
     * is gone, that is, until the edit page has closed.
     */
    static void add(MainActivity a, String group, String name) {
        newItem(a, group);
        ((EditText) a.findViewById(R.id.etName)).setText(name);
        ((EditText) a.findViewById(R.id.etInfo)).setText("text of " + name);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        await(() -> a.findViewById(R.id.etName) == null);
    }

    /**
     * Only group rows have tvGroup, and item rows are skipped. Matching on the name plus a space
     * keeps "G" from matching a group such as "GX".
     */
    static void newItem(MainActivity a, String group) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.lvExp);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = (TextView) row.findViewById(R.id.tvGroup);
            if (t != null && t.getText().toString().startsWith(group + " ")) row.findViewById(R.id.btnNew).performClick();
        }
        idle();
    }

    // Two categories with two items each are saved encrypted and read back by a new start
    @Test
    public void itemsSurviveRestartEncrypted() throws Exception {
        MainActivity a = startApp();
        ok(dialog());
        category("Bank");
        // action_new brings up a second category dialog, filled in on the next line.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        category("Mail");
        add(a, "Bank", "pin");
        add(a, "Bank", "iban");
        add(a, "Mail", "login");
        add(a, "Mail", "backup");
        String saved = table(a);
        assertEquals("Bank:pin=text of pin,iban=text of iban,Mail:login=text of login,backup=text of backup,", saved);
        // A new start must read back exactly the table that was saved.
        assertEquals(saved, table(startApp()));
        // ISO-8859-1 maps each byte to one char, so any plain-text word in the file would show up
        // as a substring.
        String file = new String(Files.readAllBytes(new File(a.getFilesDir(), "mbox.dat").toPath()), "ISO-8859-1");
        for (String word : new String[]{"Bank", "Mail", "pin", "iban", "login", "backup", "text"}) assertFalse(word, file.contains(word));
    }

    // A damaged mbox.dat brings the decode error; OK starts with an empty table
    @Test
    public void damagedFileStartsEmpty() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mbox.dat");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        // Marking first start as done keeps the intro from running, so launch reads the damaged
        // file.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("firstStart", false).commit();
        MainActivity a = launch();
        Dialog d = dialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains(a.getString(R.string.failed_decode_data)));
        ok(d);
        answerFingerprintPermission(a);
        // After OK the damaged file is gone, the table is empty, and the next dialog shows
        // init_title.
        assertFalse(file.exists());
        assertTrue(a.database.isEmpty());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(a.getString(R.string.init_title)));
    }

    // Export/import rule: a password file opens with its password only
    @Test
    public void passwordFileNeedsItsPassword() throws Exception {
        EntryTable t = new EntryTable();
        t.getOrCreateGroup("G");
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.dat");
        // One empty group G, encrypted with password "A". The first two arguments are passed as
        // null.
        Files.write(f.toPath(), KeystoreCrypto.encryptIndex(null, null, "A", t));
        assertTrue(KeystoreCrypto.decryptIndex(null, null, f.getPath(), "A").hasGroup("G"));
        // A wrong password yields null rather than an exception.
        assertNull(KeystoreCrypto.decryptIndex(null, null, f.getPath(), "B"));
    }

    // Import rule: groups join by name and an equal entry is not added twice
    @Test
    public void mergeJoinsGroupsWithoutDuplicates() {
        // mine holds G:a; backup holds H:c, G:a and G:b. The backup's a equals mine (same
        // fileName, text "v" and null data), so G ends with a and b, and H is added as a second
        // group.
        EntryTable mine = new EntryTable(), backup = new EntryTable();
        mine.addEntry("G", entry("a", null));
        backup.addEntry("H", entry("c", null));
        backup.addEntry("G", entry("a", null));
        backup.addEntry("G", entry("b", null));
        mine.mergeFrom(backup);
        assertEquals(2, mine.getGroups().size());
        assertEquals(2, mine.getOrCreateGroup("G").entries.size());
        assertEquals("c", mine.getOrCreateGroup("H").entries.get(0).fileName);
    }

    // Payload rule: "name___b64" is an attachment, plain b64 a picture, no data nothing
    @Test
    public void payloadParsing() {
        // Base64.DEFAULT ends the text with a line break, which getSizeText leaves out of its
        // count.
        String b64 = Base64.encodeToString("hi".getBytes(), Base64.DEFAULT);
        // The last "___" is the separator, so the name keeps its inner one: "x___y.txt".
        EntryData att = entry("n", "x___y.txt___" + b64).toPayload();
        assertEquals("x___y.txt", att.name);
        assertEquals("hi", new String(att.data));
        assertFalse(att.isImage);
        EntryData pic = entry("n", b64).toPayload();
        assertEquals("n.png", pic.name);
        assertTrue(pic.isImage);
        assertNull(entry("n", null).toPayload());
        assertEquals("", entry("n", null).getSizeText());
        // The Base64 of two bytes has three counted chars (line break and '=' skipped), and 3 * 3
        // / 4 = 2, so the text reads "(2 B)".
        assertEquals("(2 B)", entry("n", b64).getSizeText());
    }

    /**
     * Builds a table-free entry with fixed text "v", leaving depth 0.
     */
    static Entry entry(String name, String data) {
        Entry e = new Entry();
        e.fileName = name;
        e.text = "v";
        e.data = data;
        return e;
    }
}
