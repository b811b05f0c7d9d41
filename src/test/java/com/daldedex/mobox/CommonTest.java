/*
 * Robolectric tests that run the app through helpers imported from DataFileTest and TestSupport.
 * They cover crash reporting, the font size setting, the edit page's file chooser, and the
 * CommonUtil rules for zipping, size texts and file extensions. Each test drives views and dialogs
 * in order, then checks what is shown or which intent was started.
 */
package com.daldedex.mobox;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedex.common.CommonUtil;
import com.daldedex.common.SendLogActivity;
import com.daldedex.mobox.model.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import static com.daldedex.mobox.DataFileTest.*;
import static com.daldedex.mobox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    // A crash on the main thread opens the log screen, whose Send mails the stack
    @Test
    public void crashReportMailsStack() {
        Application app = RuntimeEnvironment.getApplication();
        startApp();
        // The runnable throws on the main looper. idle() runs it, so the exception comes out of
        // idle and is kept as crash.
        new Handler(Looper.getMainLooper()).post(() -> {
            throw new IllegalStateException("boom");
        });
        Throwable crash = null;
        try {
            idle();
        } catch (Throwable t) {
            crash = t;
        }
        // The current manager is kept so the finally block can put it back.
        SecurityManager old = System.getSecurityManager();
        // checkPermission lets every other check pass, including the later
        // setSecurityManager(old). checkExit throws instead, so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        try {
            // The runtime's uncaught handler is given the crash directly. The test expects it to
            // end by exiting, which checkExit turns into a SecurityException. If it returns,
            // fail() is reached instead.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            fail();
        } catch (SecurityException exited) {
        } finally {
            System.setSecurityManager(old);
        }
        Intent log = shadowOf(app).getNextStartedActivity();
        // Resolving the intent gives the target activity class whether the intent names it
        // directly or not.
        assertEquals(SendLogActivity.class.getName(), app.getPackageManager().resolveActivity(log, 0).activityInfo.name);
        SendLogActivity s = Robolectric.buildActivity(SendLogActivity.class, log).setup().get();
        assertTrue(texts(s.getWindow().getDecorView()).contains("IllegalStateException: boom"));
        s.findViewById(R.id.btnSend).performClick();
        Intent mail = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("IllegalStateException: boom"));
    }

    /**
     * Expands the first group and reads the text size of the first item row. The table needs at
     * least one entry there, or findViewById returns null and the cast call throws.
     */
    static float itemTextSize(MainActivity a) {
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.lvExp);
        list.expandGroup(0);
        idle();
        return ((TextView) list.findViewById(R.id.tvItem)).getTextSize();
    }

    // The largest font size in Settings enlarges the list's item text on the next start
    @Test
    public void largestFontSizeEnlargesList() throws Exception {
        MainActivity a = startApp();
        // One saved entry, then a restart, so the list has an item row to measure.
        a.database.addEntry("G", entry("n", null));
        a.saveData();
        a = startApp();
        float before = itemTextSize(a);
        page(a, 2);
        a.findViewById(R.id.tvF4).performClick();
        // A fresh start is measured, because the size is expected to apply only on the next start.
        assertTrue(itemTextSize(startApp()) > before);
    }

    /**
     * The adapter holds File objects. Every row whose name matches is clicked, and a name with no
     * row clicks nothing.
     */
    static void tap(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) list.performItemClick(null, i, i);
        }
    }

    // The file chooser of the edit page walks into a folder and returns the file tapped there
    @Test
    public void fileChooserReturnsTappedFile() throws Exception {
        // A folder "run" holding a one-byte note.txt on external storage gives the chooser
        // something to walk into.
        File dir = new File(Environment.getExternalStorageDirectory(), "run");
        dir.mkdirs();
        Files.write(new File(dir, "note.txt").toPath(), new byte[]{1});
        MainActivity a = startApp();
        ok(dialog());
        category("G");
        newItem(a, "G");
        // Read permission is granted before Load is pressed, so the chooser can list storage.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.btnLoad).performClick();
        ListView list = (ListView) dialog().findViewById(R.id.lvItems);
        // Tapping the folder refills the same list with its contents, so the second tap finds
        // note.txt.
        tap(list, "run");
        tap(list, "note.txt");
        idle();
        assertNull(dialog());
        assertEquals("note.txt", ((TextView) a.findViewById(R.id.tvInfo)).getText().toString());
        // The name field gets the file name without its extension: "note.txt" gives "note".
        assertEquals("note", ((TextView) a.findViewById(R.id.etName)).getText().toString());
    }

    // Rule: a zipped backup unzips to the same bytes
    @Test
    public void zipRoundTrip() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.dat");
        File zip = new File(f.getParent(), "b.zip");
        Files.write(f.toPath(), new byte[]{5, 6, 7});
        CommonUtil.zipFiles(new File[]{f}, zip);
        // unzipFile returns the path of the extracted file, which must hold the original three
        // bytes.
        assertArrayEquals(new byte[]{5, 6, 7}, Files.readAllBytes(new File(CommonUtil.unzipFile(zip.getPath())).toPath()));
    }

    // Rule: size texts in B, KB and MB
    @Test
    public void sizeTexts() throws Exception {
        assertEquals("(1023 B)", CommonUtil.formatSizeWithParens(1023));
        // 1023 stays in bytes; from 1024 the text switches to KB with one decimal.
        assertEquals("(1.0 KB)", CommonUtil.formatSizeWithParens(1024));
        // 1536 * 1024 bytes is 1.5 * 1024 * 1024, so the text reads "(1.5 MB)".
        assertEquals("(1.5 MB)", CommonUtil.formatSizeWithParens(1536 * 1024));
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "s");
        Files.write(f.toPath(), new byte[2560]);
        // getFileSizeText gives the same style without parentheses: 2560 bytes is 2.5 KB.
        assertEquals("2.5 KB", CommonUtil.getFileSizeText(f));
    }

    // Rule: extensions of the last name only, image types in any case, normalized paths still name the file
    @Test
    public void extensionChecks() throws Exception {
        // The dot sits in a folder name, not the last name, so there is no extension.
        assertEquals("", CommonUtil.getFileExtension("/a.b/c"));
        assertEquals("jpg", CommonUtil.getFileExtension("/a/P.JPG"));
        assertTrue(CommonUtil.isImageFile("/a/P.Png"));
        assertFalse(CommonUtil.isImageFile("/a/png"));
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "P.JPG");
        Files.write(f.toPath(), new byte[1]);
        // The returned path must name an existing file.
        assertTrue(new File(CommonUtil.normalizeExtension(f.getPath())).exists());
    }
}
