/*
 * Robolectric tests that drive the app's tools screen: exporting data to a password-protected zip,
 * importing it back, scanning through a companion package, and the About page. The helpers share
 * one order. start() prepares a saved group "G". open() shows a tool fragment. export() runs a
 * full export and returns the zip, which importZip and the scan test then reuse. result() waits
 * for the outcome text, which appears asynchronously.
 */
package com.daldedex.mobox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedex.common.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

import static com.daldedex.mobox.SecurityTest.*;
import static com.daldedex.mobox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * The storage permission is granted before startApp so it is in place when the activity
     * starts; saving group "G" gives export real content and gives import something to restore.
     */
    static MainActivity start() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity a = startApp();
        a.database.getOrCreateGroup("G");
        a.saveData();
        return a;
    }

    /**
     * Index 1 maps to the Export fragment and any other index to Import; e.g. open(a, 2) clicks
     * child 2 of the Tool fragment's root view and returns the Import view. Page 1 must be shown
     * first or the Tool fragment has no view to click.
     */
    static View open(MainActivity a, int button) {
        page(a, 1);
        ((ViewGroup) a.getSupportFragmentManager().findFragmentByTag("Tool").getView()).getChildAt(button).performClick();
        idle();
        return a.getSupportFragmentManager().findFragmentByTag(button == 1 ? "Export" : "Import").getView();
    }

    static void set(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    /**
     * Polls until tvResult starts with the prefix, then returns the whole text, which may go on
     * past the prefix (export appends the size).
     */
    static String result(View v, String text) {
        await(() -> ((TextView) v.findViewById(R.id.tvResult)).getText().toString().startsWith(text));
        return ((TextView) v.findViewById(R.id.tvResult)).getText().toString();
    }

    /**
     * Idling after the click lets work posted by the dialog's positive button run before the
     * caller asserts.
     */
    static void ok() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The folder comes from confirming the Select dialog and reading etPath back. The first Action
     * click with an empty password must only set the "required" error; the second, with "pw",
     * writes. The expected text is "<dir>/bk.zip <size text>".
     */
    static File export(MainActivity a) {
        View v = open(a, 1);
        v.findViewById(R.id.btnSelect).performClick();
        idle();
        ok();
        File dir = new File(((EditText) v.findViewById(R.id.etPath)).getText().toString());
        set(v, R.id.etFile, "bk");
        v.findViewById(R.id.btnAction).performClick();
        assertEquals(a.getString(R.string.required), ((EditText) v.findViewById(R.id.etPwd)).getError());
        set(v, R.id.etPwd, "pw");
        v.findViewById(R.id.btnAction).performClick();
        String text = result(v, dir.getPath());
        File zip = new File(dir, "bk.zip");
        assertEquals(zip.getPath() + " " + CommonUtil.getFileSizeText(zip), text);
        assertEquals(View.VISIBLE, v.findViewById(R.id.llResult).getVisibility());
        return zip;
    }

    // Export refuses an empty password, then writes <name>.zip, shows its path and size, Send opens a mail chooser
    @Test
    public void exportZip() throws Exception {
        MainActivity a = start();
        File zip = export(a);
        // The single entry takes its name from etFile, so "bk" becomes bk.dat inside bk.zip.
        assertEquals("bk.dat", new ZipFile(zip).entries().nextElement().getName());
        assertEquals(1, zip.getParentFile().list().length);
        a.findViewById(R.id.btnSend).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals("message/rfc822", ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    // Import of that zip: a wrong password fails and keeps it; the right one merges, saves, deletes it; OK returns to the list
    @Test
    public void importZip() throws Exception {
        MainActivity a = start();
        File zip = export(a);
        // Dropping G from memory means only a successful import can bring it back.
        a.database.removeGroup("G");
        View v = open(a, 2);
        v.findViewById(R.id.btnSelect).performClick();
        idle();
        // bk.zip is found by name because its position in the file list is not fixed.
        ListView lv = find(dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < lv.getCount(); i++) {
            if (((File) lv.getItemAtPosition(i)).getName().equals("bk.zip")) lv.performItemClick(null, i, i);
        }
        // Waiting a simulated second lets delayed work after the pick fill etPath before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(zip.getPath(), ((EditText) v.findViewById(R.id.etPath)).getText().toString());
        ((CheckBox) v.findViewById(R.id.chDel)).setChecked(true);
        set(v, R.id.etPwd, "bad");
        v.findViewById(R.id.btnAction).performClick();
        idle();
        ok();
        result(v, a.getString(R.string.import_failed));
        // A failed import keeps the zip even though chDel is checked.
        assertTrue(zip.exists());
        assertFalse(a.database.hasGroup("G"));
        set(v, R.id.etPwd, "pw");
        v.findViewById(R.id.btnAction).performClick();
        result(v, a.getString(R.string.import_success));
        // With chDel checked, a successful import removes the zip.
        assertFalse(zip.exists());
        v.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(a.getString(R.string.app_name), a.getSupportActionBar().getTitle());
        assertTrue(texts(a.getSupportFragmentManager().findFragmentByTag("List").getView()).contains("G"));
        // A freshly started app reads the saved data, so finding G proves the import was
        // persisted, not just merged in memory.
        assertTrue(startApp().database.hasGroup("G"));
    }

    // Without the companion app Scan is greyed and its name opens its store page
    @Test
    public void scanWithoutCompanion() throws Exception {
        MainActivity a = start();
        View v = open(a, 2);
        assertFalse(v.findViewById(R.id.btnScan).isEnabled());
        TextView t = v.findViewById(R.id.tvScan);
        Spanned s = (Spanned) t.getText();
        // Takes the first clickable span in tvScan's text and checks that it covers only the
        // companion's name.
        ClickableSpan span = s.getSpans(0, s.length(), ClickableSpan.class)[0];
        assertEquals("Yobox", s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
        span.onClick(t);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString().endsWith("details?id=com.daldedex.yobox"));
    }

    // With the companion app Scan on Export hands it the zip, Scan on Import imports the file it returns
    @Test
    public void scanWithCompanion() throws Exception {
        // Registering a PackageInfo under the companion's package name makes the package manager
        // report it as installed; this must happen before start().
        PackageInfo p = new PackageInfo();
        p.packageName = "com.daldedex.yobox";
        shadowOf(app().getPackageManager()).installPackage(p);
        MainActivity a = start();
        View v = open(a, 1);
        set(v, R.id.etPwd, "pw");
        v.findViewById(R.id.btnScan).performClick();
        Intent[] i = new Intent[1];
        // The one-element array lets the lambda hand back the intent. Polling continues past any
        // started intent that has no explicit component, since each call consumes one intent.
        await(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null && i[0].getComponent() != null);
        assertEquals("com.daldedex.yobox.ServerActivity", i[0].getComponent().getClassName());
        String file = i[0].getStringExtra("file");
        assertTrue(new File(file).exists());
        a.database.removeGroup("G");
        v = open(a, 2);
        v.findViewById(R.id.btnScan).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.daldedex.yobox.ClientActivity", req.getComponent().getClassName());
        // The result hands back the path that Export produced, as if the companion had returned
        // it.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("file", file));
        idle();
        set(v, R.id.etPwd, "pw");
        v.findViewById(R.id.btnAction).performClick();
        idle();
        ok();
        result(v, a.getString(R.string.import_success));
        assertTrue(a.database.hasGroup("G"));
        // Here the returned file is gone after a successful import.
        assertFalse(new File(file).exists());
    }

    // About shows the app name and the manifest's version
    @Test
    public void about() {
        MainActivity a = startApp();
        page(a, 3);
        String t = texts(a.getSupportFragmentManager().findFragmentByTag("About").getView());
        assertTrue(t.startsWith(a.getString(R.string.app_name) + " - "));
        // The version line is checked as the version string formatted with "1.0".
        assertTrue(t.contains(a.getString(R.string.version, "1.0")));
    }
}
