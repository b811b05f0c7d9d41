/*
 * Robolectric tests that drive MainActivity through the life of an item in group "G": text items
 * with required fields, viewing, sharing, editing and deleting, picked PNG and text files, photos
 * taken through CropActivity, and sound recordings limited by max_file_size. The private helpers
 * chain into each flow: newItem opens the Edit page, save presses the save action and waits until
 * that page is gone, open clicks the last item of the first group, and share or context then act
 * on that item. Most helpers idle the main looper after their step, so the next assertion sees the
 * resulting fragments and dialogs.
 */
package com.daldedex.mobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.Item;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static android.Manifest.permission.*;
import static com.daldedex.mobox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {
    /**
     * Activity of the current test, set by start and read by every page lookup.
     */
    private MainActivity m;

    private void start() {
        m = startApp();
    }

    /**
     * Looks up a view inside the fragment added under a tag such as "Edit", "View" or "Zoom"; if
     * that page is not added the lookup throws, so it also checks that the expected page is open.
     */
    private View v(String page, int id) {
        return m.getSupportFragmentManager().findFragmentByTag(page).getView().findViewById(id);
    }

    /**
     * Opens the Edit page for a new entry in group "G" and types the name; an empty name leaves
     * the field blank so that a picked file can fill it.
     */
    private void newItem(String name) {
        m.onItemSelected(ItemAction.New, new Item("G", new Entry()));
        // The Edit fragment needs a looper pass before its view exists and etName can be found.
        idle();
        ((EditText) v("Edit", R.id.etName)).setText(name);
    }

    private void menu(int id) {
        m.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void save() {
        menu(R.id.action_save);
        // await also lets background work run, and removal of the Edit page marks the save as
        // done; if a required field is empty the page stays and await fails after its 400 tries.
        await(() -> m.getSupportFragmentManager().findFragmentByTag("Edit") == null);
    }

    private void open() {
        ExpandableListView lv = (ExpandableListView) m.findViewById(R.id.lvExp);
        lv.expandGroup(0);
        // With group 0 expanded its header is flat position 0 and its n children are 1 to n, so
        // position n is the last child: with one item this clicks position 1.
        lv.performItemClick(null, lv.getExpandableListAdapter().getChildrenCount(0), 0);
        idle();
    }

    private void context(int id) {
        // The list fragment has to be on screen again before its context menu is used, so the open
        // item page is popped first.
        m.popFragment();
        idle();
        m.getSupportFragmentManager().findFragmentByTag("List").onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The menu info is packed for child 0 of group 0, the item the test created.
                return new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(0, 0), 0);
            }
        });
        idle();
    }

    private Intent share() {
        menu(R.id.action_share);
        // Share is expected to go through a chooser; the intent returned is the one wrapped inside
        // it.
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void app(IntentFilter filter) {
        // Registers a fake activity in another package, named after the filter's first action, so
        // intents matching the filter resolve to a handler.
        ComponentName c = new ComponentName("other.app", filter.getAction(0));
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, filter);
    }

    private static File file(String name, int size) throws Exception {
        // Writes size zero bytes; for a .png name that content is then replaced by an 8×6 image,
        // so size only matters for other names.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), new byte[size]);
        if (name.endsWith(".png")) {
            png(new FileOutputStream(f));
        }
        return f;
    }

    private static void png(OutputStream out) throws Exception {
        // The 8-pixel width is what pickedFiles reads back from the zoom view.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
    }

    private void pick(File f) {
        // Clicks Load, then the row of the dialog's list whose item equals f; rows hold File
        // objects, and if none matches nothing is picked.
        v("Edit", R.id.btnLoad).performClick();
        ListView lv = (ListView) shadowOf((AlertDialog) dialog()).getView();
        for (int i = 0; i < lv.getCount(); i++) {
            if (f.equals(lv.getItemAtPosition(i))) {
                lv.performItemClick(null, i, 0);
            }
        }
    }

    @Test // Text item through the group's + button; required fields; View; Share text
    public void textItem() {
        // Confirming the start dialog leads to a name prompt, and typing "G" there creates the
        // group whose + button is clicked below.
        start();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog d = (AlertDialog) dialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText("G");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ExpandableListView lv = (ExpandableListView) m.findViewById(R.id.lvExp);
        // Row 0 of the list is the header of the only group, G.
        lv.getChildAt(0).findViewById(R.id.btnNew).performClick();
        idle();
        // No capture or recording handler is registered in this test, and the Edit page is
        // expected to hide both buttons.
        assertEquals(View.GONE, v("Edit", R.id.btnTakePic).getVisibility());
        assertEquals(View.GONE, v("Edit", R.id.btnRecord).getVisibility());
        // Saving twice shows the fields are checked in turn: the first error is on the name, and
        // only once it is filled does the info field report Required.
        menu(R.id.action_save);
        assertEquals("Required", ((EditText) v("Edit", R.id.etName)).getError().toString());
        ((EditText) v("Edit", R.id.etName)).setText("Note");
        menu(R.id.action_save);
        assertEquals("Required", ((EditText) v("Edit", R.id.etInfo)).getError().toString());
        ((EditText) v("Edit", R.id.etInfo)).setText("hello 100% #1");
        // The % and # in the info are checked to reach the WebView data and the shared text
        // unchanged.
        save();
        assertTrue(((TextView) m.findViewById(R.id.tvSize)).getText().length() > 0);
        open();
        assertTrue(shadowOf((WebView) v("View", R.id.wvInfo)).getLastLoadDataWithBaseURL().data.contains("hello 100% #1"));
        // The shared text is the name and the info joined by a colon and a space.
        assertEquals("Note: hello 100% #1", share().getStringExtra(Intent.EXTRA_TEXT));
        // Only the info is changed before saving, so the edit page must come back with the name
        // filled, or save would wait on a Required error.
        context(R.id.edit);
        ((EditText) v("Edit", R.id.etInfo)).setText("changed");
        save();
        open();
        assertTrue(shadowOf((WebView) v("View", R.id.wvInfo)).getLastLoadDataWithBaseURL().data.contains("changed"));
        // Delete asks for confirmation; after OK the group is left with no entries.
        context(R.id.del);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(m.database.getOrCreateGroup("G").entries.isEmpty());
    }

    @Test // Picked PNG shown as an image, Zoom; picked .txt label opens a viewer; Share the file
    public void pickedFiles() throws Exception {
        // Maps .txt to text/plain and registers a viewer for that type, which the label click
        // below needs in order to start ACTION_VIEW.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        app(IntentFilter.create(Intent.ACTION_VIEW, "text/plain"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        start();
        // With the name left empty, picking pic.png fills it as "pic", without the extension.
        newItem("");
        pick(file("pic.png", 0));
        assertEquals("pic", ((EditText) v("Edit", R.id.etName)).getText().toString());
        save();
        open();
        // Clicking the image opens the Zoom page, whose source width of 8 matches the PNG written
        // by png.
        v("View", R.id.imgView).performClick();
        idle();
        assertEquals(8, ((SubsamplingScaleImageView) v("Zoom", R.id.imgView)).getSWidth());
        assertNotNull(share().getParcelableExtra(Intent.EXTRA_STREAM));
        // Pops the Zoom and View pages before the second item is created.
        m.popFragment();
        m.popFragment();
        newItem("");
        // The 12-byte file is shown on the View page as its name and "(12 B)".
        pick(file("z.txt", 12));
        save();
        open();
        TextView label = (TextView) v("View", R.id.tvInfo);
        assertEquals("z.txt\n(12 B)", label.getText().toString());
        label.performClick();
        Intent view = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a URI under the app's FileProvider authority, and sharing the item sends
        // that same URI.
        assertTrue(view.getData().toString().startsWith("content://com.daldedex.mobox.fileprovider/"));
        assertEquals(view.getData(), share().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test // Photo through CropActivity (camera, crop) into a saved item; a text item saves after it
    public void photo() throws Exception {
        // A capture handler is registered so the take-picture button is shown and can start the
        // camera.
        app(new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        start();
        newItem("Shot");
        v("Edit", R.id.btnTakePic).performClick();
        // The button starts CropActivity for a result; the test builds that activity from the same
        // intent and plays its steps by hand.
        Intent cropIntent = shadowOf(m).getNextStartedActivityForResult().intent;
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        Intent camera = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes a PNG to the EXTRA_OUTPUT URI, as a camera app would, before returning
        // RESULT_OK to CropActivity.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(crop.getContentResolver().openOutputStream(out));
        shadowOf(crop).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView cropView = (ImageView) crop.findViewById(R.id.cropImageView);
        // The crop view gets its drawable only after loading, so the test waits for it, then for
        // the activity to finish after Done.
        await(() -> cropView.getDrawable() != null);
        crop.findViewById(R.id.btn_done).performClick();
        await(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // An empty Intent is the result data here; the saved item is then checked to show an
        // image.
        shadowOf(m).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
        save();
        open();
        assertNotNull(((ImageView) v("View", R.id.imgView)).getDrawable());
        m.popFragment();
        // A text-only item saved after the photo gives two entries in G.
        newItem("Note");
        ((EditText) v("Edit", R.id.etInfo)).setText("text only");
        save();
        assertEquals(2, m.database.getOrCreateGroup("G").entries.size());
    }

    @Test // A recording with no file path is ignored, one over max_file_size is refused, a small one is saved
    public void recording() throws Exception {
        app(new IntentFilter(MediaStore.Audio.Media.RECORD_SOUND_ACTION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With a limit of "1", the loop below expects refusal for 3000 bytes but not for 900, so
        // the test treats the limit as 1024 bytes.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("max_file_size", "1").commit();
        ShadowContentResolver.registerProviderInternal("rec", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        start();
        newItem("Voice");
        v("Edit", R.id.btnRecord).performClick();
        // The first recording returns that path-less URI and is expected to be ignored.
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://rec/1")));
        for (int size : new int[]{3000, 900}) {
            v("Edit", R.id.btnRecord).performClick();
            Intent rec = shadowOf(m).getNextStartedActivityForResult().intent;
            shadowOf(m).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("r" + size + ".3gp", size))));
            // Only 3000 exceeds 1024, so only that file brings up the "File too big" dialog; the
            // 900-byte one is taken.
            if (size > 1024) {
                assertEquals("File too big", shadowOf((AlertDialog) dialog()).getTitle());
            }
        }
        save();
        open();
        // The label names the 900-byte file, so neither the refused file nor the path-less URI
        // replaced it.
        assertEquals("r900.3gp\n(900 B)", ((TextView) v("View", R.id.tvInfo)).getText().toString());
    }
}
