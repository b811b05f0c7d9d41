/*
 * Hosts the main screen of an encrypted item store. On creation it may finish early under the
 * stealth launch rule, on a key store failure or on first start. Otherwise it decrypts the data
 * file into an EntryTable and authenticates: it asks for fingerprint permission on Android M and
 * later, then checks an optional start password, and only then does startApp build the toolbar and
 * drawer. Every page is a fragment placed in one container and tagged with its NavSection name,
 * and the tag of the top back stack entry decides which menu actions, title and size text are
 * shown. Edits, deletions, category changes and imports all change the shared database field,
 * after which saveData re-encrypts the whole table to a private file and the list is refreshed.
 */
package com.daldedex.mobox;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldedex.common.CommonUtil;
import com.daldedex.common.ExitTask;
import com.daldedex.common.FontSize;
import com.daldedex.common.FontSizeManager;
import com.daldedex.mobox.crypto.KeystoreCrypto;
import com.daldedex.mobox.model.BitmapItem;
import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.EntryTable;
import com.daldedex.mobox.model.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Timer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Receives drawer position changes, item actions from its fragments and preference changes through
 * the interfaces it implements. The preference listener is registered only between onStart and
 * onStop, so changes made while the activity is stopped are not seen here.
 */
public class MainActivity extends AppCompatActivity
        implements PositionListener, SharedPreferences.OnSharedPreferenceChangeListener, ItemListener, ItemSelectionListener {

    /**
     * A bare file name with no separator: getDataFile resolves it under getFilesDir, and writeFile
     * sends it to openFileOutput, so reads and writes reach the same private file.
     */
    private final String dataFileName = "mbox.dat";
    /**
     * Stays null until loadDataFile or getDatabase creates it. All edits go through this one
     * table, and its title carries the size text so that setupToolbar can show a size computed
     * before the toolbar existed.
     */
    EntryTable database;
    /**
     * Passed to the list fragment on every non-sorting refresh. closeSearch sets it to null rather
     * than to an empty string.
     */
    String searchQuery = "";
    /**
     * Created once, the first time showSearchBar runs. closeSearch dereferences it, so it must not
     * be called before the search bar has been shown.
     */
    EditText searchField;
    private KeyStore keyStore;
    private FingerprintManagerCompat fingerprintManager;
    private NavigationDrawerFragment drawerFragment;
    /**
     * The four menu items stay null until onCreateOptionsMenu inflates the menu while the drawer
     * is closed, which is why updateActionBar null-checks each one.
     */
    private MenuItem newItem;
    private MenuItem saveItem;
    private MenuItem searchItem;
    private MenuItem shareItem;
    /**
     * Title that updateActionBar puts on the action bar. It is replaced by top-level page labels,
     * by item action titles and by transfer page names.
     */
    private CharSequence previousTitle;
    private TextView sizeText;
    /**
     * Page whose tag is on top of the back stack, or null when no NavSection tag is on top.
     * onOptionsItemSelected reads it for the home button.
     */
    private NavSection currentPage;
    private boolean searching;
    private boolean fingerprintEnabled = false;
    private boolean stealthMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Set only when a launcher intent carries STEALTH=true; every other launch is treated as
        // non-stealth.
        stealthMode = intent.getBooleanExtra("STEALTH", false);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // With a stealth number saved, a normal launch hides the launcher icon and closes at once,
        // so only a launch that sets the STEALTH extra reaches the app.
        if (!stealthMode && KeystoreCrypto.getStealthNumber(pref) != null) {
            Log.d("mobox.m", "end due to stealth");
            CommonUtil.setLauncherIconEnabled(this, false);
            finish();
            return;
        }
        // Applies the theme style before setupToolbar calls setContentView, so the chosen text
        // size reaches the views it inflates.
        applyFontSize();

        KeyStore ks;
        // When the Android key store cannot be loaded, a toast shows the error and an ExitTask is
        // scheduled on a Timer 3000 ms later. The activity is left running until then with no
        // content view.
        try {
            ks = getKeyStore();
        } catch (Exception e) {
            Log.e("mobox.m", "Can't get key store: " + e.getMessage());
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            new Timer().schedule(new ExitTask(this), 3000);
            return;
        }

        // A false result from ensureKeyExists counts as a setup error and is handled the same way
        // as a first start.
        boolean setupError = !KeystoreCrypto.ensureKeyExists(ks, this);

        boolean firstStartup = pref.getBoolean("firstStart", true);

        // Starts the intro activity and writes firstStart=false on a background thread, then
        // finishes this activity. Because the flag is written only in that path, the intro keeps
        // appearing until one such run completes.
        if (setupError || firstStartup) {
            new Thread(
                    () -> {
                        SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        startActivity(new Intent(MainActivity.this, MoboxIntro.class));

                        // record the fact that the app has been started at least once
                        SharedPreferences.Editor editor = pref1.edit();
                        editor.putBoolean("firstStart", false);
                        editor.apply();
                    }
            ).start();
            finish();
            return;
        }

        // Created before authentication because onRequestPermissionsResult (code 0) queries it for
        // hardware and enrolled fingerprints.
        fingerprintManager = FingerprintManagerCompat.from(this);

        // loadDataFile returns false only when an existing data file fails to decrypt. In that
        // case the user is offered to delete the file and start over.
        if (loadDataFile()) {
            authenticate();
        } else {
            showDecodeError();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed, inflates the main menu, caches its items and updates their
        // visibility for the current page. With the drawer open, no menu is inflated, any open
        // search is closed and the size text is hidden.
        if (!drawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            newItem = menu.findItem(R.id.action_new);
            searchItem = menu.findItem(R.id.action_search);
            saveItem = menu.findItem(R.id.action_save);
            shareItem = menu.findItem(R.id.action_share);
            updateActionBar(false);
            return true;
        }

        if (searching) {
            closeSearch();
        }

        if (sizeText != null) {
            sizeText.setVisibility(View.GONE);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Clears the cache on every destroy; a failure is only printed. In stealth mode the
        // launcher icon is hidden again.
        super.onDestroy();
        try {
            CommonUtil.clearCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (stealthMode) {
            CommonUtil.setLauncherIconEnabled(this, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An Item with a null label and a null entry goes through handleItemAction's null-entry
        // branch, so "new" on the list page opens the new-category dialog
        // (showCategoryDialog(null)).
        if (id == R.id.action_new) {
            handleItemAction(ItemAction.New, new Item(null, null));
            return true;
        } else if (id == R.id.action_save) {
            ItemEditFragment fragment = getEditFragment();
            // A null result from buildItem means the edit fragment did not produce an item. The
            // page stays open and nothing is saved.
            BitmapItem bitem = fragment.buildItem();

            if (bitem == null) {
                return true;
            }

            hideKeyboard();

            // Saving runs in SaveTask. When saveData runs off the main thread it skips the size
            // refresh, and writeFile rethrows write errors instead of showing a toast.
            new SaveTask(this).execute(new BitmapItem[]{bitem});

            return true;
        } else if (id == R.id.action_share) {
            getViewFragment().shareItem();
            return true;
        } else if (id == R.id.action_search) {

            if (searching) {
                closeSearch();
            } else {
                showSearchBar();
            }
            return true;
        } else if (id == android.R.id.home) {
            // A label resource of 0 marks a sub-page such as an item view or edit page, where the
            // home button pops back one fragment. On a top-level page the event goes to the
            // superclass.
            if (currentPage.getLabelRes() == 0) {
                popFragment();
                hideKeyboard();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // an interrupted request delivers empty result arrays
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // Request code 0 comes from requestFingerprintPermission. Fingerprint login is used only
        // if the permission is granted, the hardware is detected and at least one fingerprint is
        // enrolled; a granted permission with nothing enrolled only shows a toast.
        if (requestCode == 0) {
            if (granted && fingerprintManager.isHardwareDetected()) {
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    Toast.makeText(this, R.string.register_fingerprint, Toast.LENGTH_LONG).show();
                } else {
                    fingerprintEnabled = true;
                }
            }

            // Without fingerprint login, the start password check is posted to the main looper
            // rather than run inside this callback.
            if (!fingerprintEnabled) {
                Handler uiThread = new Handler(Looper.getMainLooper());
                uiThread.post(
                        () -> checkStartPassword()
                );
                return;
            }

            // With an empty table, the user first gets an information dialog, and its OK button
            // goes on to the start password check. In every other case the FingerprintDialog is
            // shown.
            EntryTable tab = database;
            if (tab.isEmpty()) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.use_fingerprint_title)
                        .setMessage(getString(R.string.use_fingerprint_desc, getString(R.string.app_name)))
                        .setPositiveButton(R.string.ok, (dialog, which) -> checkStartPassword())
                        .setCancelable(false).create().show();
                return;
            }

            FingerprintDialog fragment = new FingerprintDialog();
            fragment.show(getFragmentManager(), "F_AUTH");

        } else if (requestCode == 1) {
            // Codes 1 and 2 resume the edit fragment's image pick or sound recording once
            // permission is granted; a denial does nothing.
            if (granted) {
                ItemEditFragment fragment = getEditFragment();

                fragment.pickImageFile();
            }
        } else if (requestCode == 2) {
            if (granted) {
                ItemEditFragment fragment = getEditFragment();

                fragment.recordSound();
            }
        } else if (requestCode >= 100) {
            // Storage requests encode the pending action as its ordinal plus 100. For example, an
            // action with ordinal 4 is sent as code 104 and decoded here back to values()[4]. The
            // code 3 sent by requestCallPermission matches none of the branches.
            int n = requestCode - 100;
            ItemAction action = ItemAction.values()[n];

            // The decoded action is handed to DelayedActionTask on a Timer with no delay, instead
            // of being run inside this callback.
            new Timer().schedule(new DelayedActionTask(this, action), 0);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are compared with equals on the key itself, so a null key would throw here.
        if (key.equals("font_size")) {
            Log.d("mobox.m", "fontSize changed");
            applyFontSize();

        } else if (key.equals("enable_stealth_mode")) {
            boolean stealth = sharedPreferences.getBoolean(key, false);
            Log.d("mobox.m", "stealth=" + stealth);
            if (stealth) {
                // Turning stealth on asks for the outgoing-call permission. stealthMode becomes
                // true only if a non-empty stealth_no is also saved, and onDestroy then hides the
                // launcher icon.
                checkCallPermission();
                stealthMode = !isStealthDisabled(sharedPreferences);
            } else {
                stealthMode = false;
            }
        } else if (key.equals("stealth_no")) {
            // Changing the stealth number recomputes stealthMode from the number alone; the
            // enable_stealth_mode switch is not read here.
            stealthMode = !isStealthDisabled(sharedPreferences);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns true when "stealth_no" is unset or empty.
     */
    private boolean isStealthDisabled(SharedPreferences pref) {
        String secret = pref.getString("stealth_no", "");
        return secret.isEmpty();
    }

    private ItemEditFragment getEditFragment() {
        return (ItemEditFragment) getFragment(NavSection.Edit);
    }

    private ItemViewFragment getViewFragment() {
        return (ItemViewFragment) getFragment(NavSection.View);
    }

    /**
     * Looks the fragment up by its NavSection name, which every transaction in this class uses as
     * its tag. Returns null when no such fragment is attached.
     */
    private Fragment getFragment(NavSection page) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag(page.name());
    }

    private void setupToolbar() {
        // The layout is set here, after authentication, not in onCreate, so nothing of the data is
        // on screen before the password or fingerprint check.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (toolbar != null) {
            sizeText = toolbar.findViewById(R.id.tvSize);
            if (database != null) {
                // Shows the size that loadDataFile stored on the table earlier, when sizeText did
                // not exist yet.
                sizeText.setText(database.getTitle());
            }
        }

        drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        previousTitle = getTitle();

        // Set up the drawer.
        drawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Every back stack change calls updateActionBar with popStack=true, so it is this listener
        // that can finish the activity when the stack becomes empty.
        FragmentManager.OnBackStackChangedListener listener = () -> updateActionBar(true);

        getSupportFragmentManager().addOnBackStackChangedListener(listener);
    }

    @Override
    public void onItemSelected(ItemAction action, Item info) {
        handleItemAction(action, info);
    }

    @Override
    public void onPositionChanged(int position) {
        // Uses the drawer position as an index into NavSection.values(), so the drawer entries
        // must follow the enum's declaration order.
        NavSection section = NavSection.values()[position];
        String tag = section.name();

        FragmentManager fm = getSupportFragmentManager();

        // If a fragment with this tag is already attached, pops back to its entry and keeps that
        // entry (flag 0) instead of adding a second copy.
        if (fm.findFragmentByTag(tag) != null) {
            fm.popBackStack(tag, 0);
            return;
        }

        Fragment fragment;
        if (section == NavSection.Tool) {
            fragment = new ToolFragment();
        } else if (section == NavSection.About) {
            fragment = new AboutFragment();
            PackageManager manager = getPackageManager();

            try {
                PackageInfo info = manager.getPackageInfo(
                        getPackageName(), 0);
                String version = info.versionName;

                Bundle bundle = new Bundle();
                bundle.putString("version", version);
                fragment.setArguments(bundle);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (section == NavSection.Setting) {
            fragment = new SettingsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("useFingerprint", fingerprintEnabled);
            fragment.setArguments(bundle);

        } else {
            fragment = new ItemFragment();
        }

        // Any section not listed above gets a new ItemFragment, and each page is put on the back
        // stack under its tag so that updateActionBar can recognise it.
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, fragment, tag)
                .addToBackStack(tag).commit();
    }

    /**
     * Returns false on an empty back stack. Otherwise it compares name with the name of the
     * topmost entry, and that name is the tag given to addToBackStack.
     */
    private boolean isTopBackStack(String name) {
        FragmentManager manager = getSupportFragmentManager();

        int entryCount = manager.getBackStackEntryCount();

        if (entryCount == 0) {
            return false;
        }

        String tag = manager.getBackStackEntryAt(entryCount - 1).getName();
        return tag.equals(name);
    }

    /**
     * Works out currentPage from the top back stack tag, then sets the title, the home icon, the
     * visibility of each menu item and the size text to match it.
     */
    private void updateActionBar(boolean popStack) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        currentPage = null;
        for (NavSection page : NavSection.values()) {
            if (isTopBackStack(page.name())) {
                currentPage = page;
                break;
            }
        }

        // Finishes the activity only when called from the back stack listener and the stack is
        // empty. For example, pressing back on the last page pops the last entry, and the activity
        // closes instead of showing a blank container.
        if (currentPage == null && getSupportFragmentManager().getBackStackEntryCount() == 0 && popStack) {
            finish();
            return;
        }

        if (currentPage == null) {
            return;
        }

        // Pages with a label resource greater than 0 are drawer-level pages whose label becomes
        // the title. Sub-pages keep the title set by the action that opened them.
        boolean isTopLevel = currentPage.getLabelRes() > 0;
        boolean listPage = currentPage == NavSection.List;
        boolean editPage = currentPage == NavSection.Edit;

        if (isTopLevel) {
            previousTitle = currentPage.getLabel();
        }

        drawerFragment.updateHomeIcon(isTopLevel);

        if (newItem != null) {
            newItem.setVisible(listPage);
        }

        if (saveItem != null) {
            saveItem.setVisible(editPage);
        }

        if (shareItem != null) {
            shareItem.setVisible(currentPage == NavSection.View || currentPage == NavSection.Zoom);
        }

        // Leaving the list page hides the custom search view, and returning to it while a search
        // is active shows it again. The searching flag itself is not changed here.
        if (searchItem != null) {
            if (!listPage) {
                actionBar.setDisplayShowCustomEnabled(false);
            } else if (searching) {
                actionBar.setDisplayShowCustomEnabled(true);
            }

            searchItem.setVisible(listPage);
        }

        actionBar.setTitle(previousTitle);

        if (sizeText != null) {
            int visibility = listPage ? View.VISIBLE : View.GONE;

            sizeText.setVisibility(visibility);
        }

        // Coming back to the list page restores the scroll position that handleItemAction saved
        // before it replaced the list.
        if (listPage) {
            ItemFragment fragment = (ItemFragment) getFragment(currentPage);

            fragment.saveOrRestoreScroll(false);
        }
    }

    /**
     * A null file means the default data file. A missing file gives an empty size text, and the
     * text is stored on the table as well as shown, so that setupToolbar can show it later.
     */
    final void updateSizeText(File file) {
        if (file == null) {
            file = getDataFile(dataFileName);
        }

        String text = "";
        if (file.exists()) {
            text = CommonUtil.getFileSizeText(file);
        }
        database.setTitle(text);
        if (sizeText != null) {
            sizeText.setText(text);
        }
    }

    /**
     * Returns false on an empty name or on a name that already exists, which keeps the dialog
     * open. Once the table has changed it returns true even if saving fails, so the dialog closes
     * after the error toast.
     */
    private boolean saveCategory(String oldCat, String newCat) {
        if (newCat.isEmpty()) {
            return false;
        }

        boolean exists = database.hasGroup(newCat);

        if (exists) {
            Toast.makeText(getApplicationContext(), R.string.cat_exists, Toast.LENGTH_LONG).show();
            return false;
        }

        // A null old name means the dialog was opened to create a category; otherwise the existing
        // group is renamed.
        if (oldCat == null) {
            database.getOrCreateGroup(newCat);
        } else {
            database.renameGroup(oldCat, newCat);
        }

        try {
            saveData();
            reloadList();
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Reads the stored font size and overlays its style on the activity theme; force=true replaces
     * attributes that are already set.
     */
    private void applyFontSize() {
        FontSizeManager mgr = new FontSizeManager(this);
        FontSize fs = mgr.getFontSize();

        Log.d("mobox.m", "fontSize=" + fs.name());

        getTheme().applyStyle(fs.getSizeResId(), true);
    }

    /**
     * Offered by startApp when the table is empty. "Yes" opens the new-category dialog, and "No"
     * only closes the dialog.
     */
    private void showInitDialog() {
        String appName = getString(R.string.app_name);

        String desc = getString(R.string.init_desc, appName, appName);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.init_title)
                .setMessage(desc)
                .setPositiveButton(R.string.yes, (dialog, which) -> showCategoryDialog(null))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private View wrapWithPadding(View view) {
        LinearLayout layout = new LinearLayout(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int padding;

        TypedValue value = new TypedValue();

        int[] attrs = new int[]{
                android.R.attr.dialogPreferredPadding
        };

        TypedArray a = obtainStyledAttributes(value.resourceId, attrs);

        padding = a.getDimensionPixelSize(0, -1);
        a.recycle();

        int topPadding = (int) CommonUtil.dpToPx(getApplicationContext(), 10);

        params.setMargins(padding, topPadding, padding, topPadding);

        view.setLayoutParams(params);

        layout.addView(view);

        return layout;
    }

    /**
     * A null name opens the dialog for a new category. Any other name opens it for a rename with
     * the field filled in.
     */
    private void showCategoryDialog(final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(name == null ? R.string.ask_new_cat_title : R.string.ask_edit_cat_title);
        builder.setMessage(name == null ? R.string.ask_new_cat_msg : R.string.ask_edit_cat_msg);
        final EditText text = new EditText(this);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        text.setText(name);

        builder.setView(wrapWithPadding(text));
        // The empty listener only makes the dialog create the button. Its real handler is attached
        // after show(), and only that handler can keep the dialog open when saveCategory returns
        // false.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();

        dialog.show();

        // getButton returns the button only after show(). Replacing its click listener stops the
        // dialog from closing by itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                v -> {
                    if (saveCategory(name, text.getText().toString())) {
                        dialog.dismiss();
                    }
                }
        );

        // Asks for the soft keyboard to stay visible once the input gains focus.
        text.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
    }

    /**
     * The callback's result decides whether the dialog closes: true dismisses it, and false keeps
     * it open for another try. cancelCallback, when given, takes over the negative button.
     */
    private void showPasswordDialog(int titleResId, int messageResId, final PasswordCheck callback, final Action cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(titleResId);
        builder.setMessage(messageResId);

        final EditText text = new EditText(this);
        text.setHint(R.string.hint_password);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(wrapWithPadding(text));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        });
        // This default cancel handler passes null to the callback. It is used only when
        // cancelCallback is null, because otherwise the button's listener is replaced after
        // show().
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {

            if (callback != null && callback.accept(null)) {
                dialog.dismiss();
            }

        });

        final AlertDialog dialog = builder.create();

        text.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        dialog.show();

        // Installed after show() so that a wrong password leaves the dialog open; only an accepted
        // password dismisses it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                v -> {
                    String pwd = text.getText().toString();

                    if (callback != null && callback.accept(pwd)) {
                        dialog.dismiss();
                    }
                }
        );

        if (cancelCallback != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                    v -> {
                        dialog.dismiss();
                        cancelCallback.perform();
                    }
            );
        }


    }

    /**
     * Below Android M the permission counts as granted and nothing is requested. When a rationale
     * is due, the request waits until the user confirms a dialog.
     */
    private void checkCallPermission() {
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS);
        }

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.PROCESS_OUTGOING_CALLS)) {

                showConfirmDialog("You need to allow access PROCESS_OUTGOING_CALLS", (dialog, which) -> requestCallPermission());
                return;
            }

            requestCallPermission();

        }
    }

    private void showConfirmDialog(String desc, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(desc)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.button_cancel, null)
                .create().show();
    }

    /**
     * Restores the normal action bar and clears the query, then reloads the list so that it shows
     * all entries again.
     */
    private void closeSearch() {
        hideKeyboard();
        ActionBar actionBar = getSupportActionBar();
        setCustomViewEnabled(actionBar, false);

        if (sizeText != null) {
            sizeText.setVisibility(View.VISIBLE);
        }

        searchItem.setIcon(android.R.drawable.ic_menu_search);
        searching = false;
        searchQuery = null;
        searchField.setText(null);
        performSearch();
    }

    private void setCustomViewEnabled(ActionBar actionBar, boolean enabled) {

        actionBar.setDisplayShowCustomEnabled(enabled);
    }

    /**
     * Non-cancelable: OK deletes the unreadable data file, and then loadDataFile runs again. With
     * the file gone, it creates an empty table and returns true, so authentication continues with
     * no data.
     */
    private void showDecodeError() {
        new AlertDialog.Builder(this).setMessage(R.string.failed_decode_data).setCancelable(false).setPositiveButton(R.string.ok, (dialog, which) -> {
            File data = getDataFile(dataFileName);

            Log.d("mobox.m", data.getAbsolutePath());

            data.delete();

            if (data.exists()) {
                Log.d("mobox.m", "not deleted");
            }

            if (loadDataFile()) {
                authenticate();
            } else {
                Log.d("mobox.m", "error");
            }
        }).create().show();
    }

    /**
     * A null entry means the item stands for a category named by its label, and a non-null entry
     * means a single stored item. The action decides between a delete confirmation, a view or edit
     * page, or an image preview.
     */
    private void handleItemAction(ItemAction action, Item item) {
        String text = item.label;
        Entry entry = item.entry;

        if (action == ItemAction.Delete) {

            int resId = entry == null ? R.string.confirm_delete_cat : R.string.confirm_delete_item;

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(resId, entry != null ? entry.fileName : text))
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                    })
                    .setPositiveButton(R.string.yes, (dialog, which) -> deleteItem(item));

            builder.create().show();

        } else if (action == ItemAction.View || action == ItemAction.Edit || action == ItemAction.New) {

            // View, Edit and New on a category all open the category dialog with the label. A null
            // label, as sent by the "new" menu item, opens it for a new category.
            if (entry == null) {
                showCategoryDialog(text);
                return;
            }

            previousTitle = getString(action.getTitleRes(), entry.fileName);

            Fragment fragment;

            Bundle bundle = new Bundle();
            bundle.putParcelable("bg", item);
            bundle.putParcelable("action", action);

            if (action == ItemAction.View) {
                fragment = new ItemViewFragment();
            } else {
                fragment = new ItemEditFragment();
            }

            fragment.setArguments(bundle);

            // Expects the list fragment to be attached. Its scroll position is saved here and
            // restored by updateActionBar when the list comes back to the top.
            ItemFragment itemFragment = (ItemFragment) getFragment(NavSection.List);

            itemFragment.saveOrRestoreScroll(true);

            // View gets the View tag, and Edit and New both get the Edit tag, so that
            // updateActionBar shows the save button for either of them.
            NavSection p = action == ItemAction.View ? NavSection.View : NavSection.Edit;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, p.name())
                    .addToBackStack(p.name())
                    .commit();

            if (searching) {
                hideKeyboard();
            }

        } else if (action == ItemAction.Zoom) {
            ImagePreviewFragment fragment = new ImagePreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("bg", item);
            fragment.setArguments(bundle);
            NavSection p = NavSection.Zoom;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, p.name())
                    .addToBackStack(p.name()).commit();
        }
    }

    /**
     * A null entry removes the whole group named by the label; otherwise only that entry is
     * removed from its group. The table is then saved and the list reloaded, and any failure is
     * shown as a toast.
     */
    private void deleteItem(Item item) {
        if (item.entry == null) {
            Log.d("mobox.m", "delete cat: " + item.label);
            database.removeGroup(item.label);
        } else {
            Log.d("mobox.m", "delete item: " + item.entry.fileName);
            database.removeEntry(item.label, item.entry);
        }

        try {
            saveData();
            reloadList();
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Inflates the search bar layout and attaches the SearchWatcher only on the first call; later
     * calls reuse the same field.
     */
    private void showSearchBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        setCustomViewEnabled(actionBar, true);

        if (sizeText != null) {
            sizeText.setVisibility(View.GONE);
        }

        if (searchField == null) {
            actionBar.setCustomView(R.layout.search_bar);

            searchField = actionBar.getCustomView().findViewById(R.id.etSearch);
            searchField.addTextChangedListener(new SearchWatcher(this));
        }
        searchItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        searching = true;
        searchField.requestFocus();
        toggleKeyboard();
    }

    /**
     * On Android M and later, the next step happens in onRequestPermissionsResult with code 0.
     * Older versions go straight to the start password check.
     */
    private void authenticate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestFingerprintPermission();
            return;
        }

        checkStartPassword();
    }

    final void performSearch() {
        Log.d("mobox.m", "doSearch: " + searchQuery);
        reloadList();
    }

    /**
     * On Android M and later without read access, asks for the permission and does not open the
     * page. The page opens later, when the result with code 100 or more comes back. With access
     * granted, or below M, the transfer page opens at once.
     */
    private void checkStorageAccess(ItemAction action) {
        boolean allowImport = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    showConfirmDialog("You need to allow access to external storage", (dialog, which) -> requestStoragePermission(action));

                    return;
                }

                requestStoragePermission(action);

                allowImport = false;
            }

        }

        if (allowImport) {
            openTransferFragment(action);
        }
    }

    /**
     * Sets currentPage and the title itself, instead of leaving them to the back stack listener,
     * because transfer pages are not drawer pages with a label of their own.
     */
    final void openTransferFragment(ItemAction action) {
        boolean export = action == ItemAction.Export;
        currentPage = export ? NavSection.Export : NavSection.Import;
        previousTitle = getString(export ? R.string.button_export : R.string.button_import);

        BaseExportFragment fragment = export ? new ExportFragment() : new ImportFragment();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, currentPage.name())
                .addToBackStack(currentPage.name()).commit();
    }

    private void requestStoragePermission(ItemAction action) {
        // The action ordinal plus 100 becomes the request code, and onRequestPermissionsResult
        // decodes it to run the action.
        int requestCode = action.ordinal() + 100;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestFingerprintPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT}, 0);
    }

    private void requestCallPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, 3);
    }

    final void reloadList() {
        refreshList(false);
    }

    private void refreshAllItems() {
        refreshList(true);
    }

    /**
     * true replaces the fragment's whole data set with the table, and false only re-applies
     * searchQuery. Nothing happens if the list fragment is not attached.
     */
    private void refreshList(boolean sort) {
        ItemFragment fragment = (ItemFragment) getFragment(NavSection.List);
        if (fragment != null) {
            if (sort) {
                fragment.setData(getDatabase());
            } else {
                fragment.setSearchQuery(searchQuery);
            }
        }
    }

    private String getDataDirPath() {
        return getFilesDir().getAbsolutePath();
    }

    private File getDataFile(String name) {
        return new File(getDataDirPath(), name);
    }

    /**
     * Encrypts the whole table with a null password and overwrites the private data file with the
     * result.
     */
    final void saveData() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] content = KeystoreCrypto.encryptIndex(this, getKeyStore(), null, database);

        writeFile(dataFileName, content);

        // updateSizeText updates the toolbar's size text, so it runs only on the main thread. Saves from
        // a worker thread skip the size refresh.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateSizeText(null);
        }
    }

    /**
     * A path that contains a separator is opened directly, and a bare name is created privately in
     * the app files directory. On failure the error is rethrown as a RuntimeException off the main
     * thread and shown as a toast on it. The stream is closed in every case.
     */
    private void writeFile(String filePath, byte[] content) {
        FileOutputStream fout = null;

        try {
            if (filePath.contains(File.separator)) {
                fout = new FileOutputStream(filePath);
            } else {
                fout = openFileOutput(filePath, Context.MODE_PRIVATE);
            }
            fout.write(content);
        } catch (Exception e) {
            e.printStackTrace();
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException(e);
            }

            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when no view has focus or the input method is not taking text.
     */
    public void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (!mgr.isAcceptingText() || getCurrentFocus() == null) {
            return;
        }

        mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    public void toggleKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!mgr.isAcceptingText() || getCurrentFocus() == null) {
            return;
        }

        // Toggling only runs while the input method is taking text, so the keyboard is not opened
        // without a focused field.
        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

    }

    /**
     * Returns null when the start password switch is off, whatever value is stored.
     */
    public String getStartPassword() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean enabled = pref.getBoolean("enable_start_password", false);

        return enabled ? pref.getString("start_password", null) : null;
    }

    public void checkStartPassword() {
        final String startPassword = getStartPassword();

        // A null or empty stored password lets the app start with no prompt.
        if (startPassword == null || startPassword.isEmpty()) {
            startApp();
            return;
        }

        showPasswordDialog(R.string.ask_start_pwd_title, R.string.ask_start_pwd_msg, password -> {
            // The stored preference holds a salted hash, so the typed text is hashed the same way
            // before being compared. A mismatch shows a toast and keeps the dialog open, and
            // Cancel finishes the activity.
            if (startPassword.equals(KeystoreCrypto.hashWithSalt(password))) {
                startApp();
                return true;
            } else {
                Toast.makeText(getApplicationContext(), R.string.wrong_start_pwd, Toast.LENGTH_LONG).show();
                return false;
            }
        }, () -> finish());
    }

    /**
     * Reached only after authentication succeeds. An empty table leads to the dialog that offers
     * to create the first category.
     */
    public void startApp() {
        setupToolbar();

        if (database.isEmpty()) {
            showInitDialog();
        }
    }

    public void showExport(View v){
        checkStorageAccess(ItemAction.Export);
    }

    /**
     * Creates only the last folder level of the path when it is missing, deletes any file with the
     * same name, then writes the table encrypted with the given password. Passing the absolute
     * path makes writeFile open the file directly.
     */
    public String exportFile(String path, String fileName, String password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdir();
        }

        String filePath = path + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        byte[] content = KeystoreCrypto.encryptIndex(this, getKeyStore(), password, database);

        writeFile(file.getAbsolutePath(), content);

        return file.getAbsolutePath();
    }

    public void doImport(View v){
        checkStorageAccess(ItemAction.Import);
    }

    /**
     * Merges the imported table into the current one and then saves the result over the private
     * data file.
     */
    public void importBackup(EntryTable importedTable) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        database.mergeFrom(importedTable);

        saveData();
    }

    /**
     * Creates an empty table on first use, so the result is never null.
     */
    public EntryTable getDatabase(){
        if (database == null) {
            database = new EntryTable();
        }
        return database;
    }

    /**
     * Loads the Android key store once and keeps it for later calls; a failure in loading leaves
     * the field null, so the next call tries again.
     */
    public KeyStore getKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (keyStore == null) {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }
        return keyStore;
    }

    public int getIntPreference(String name, int defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String value = pref.getString(name, null);
        // The preference is stored as a string and parsed here. A missing value gives the default,
        // and a non-numeric value throws NumberFormatException.
        return value != null ? Integer.valueOf(value) : defaultValue;
    }

    /**
     * Returns false only when the data file exists and decryption leaves the table null. A missing
     * file gives an empty table, and either success path refreshes the list with sorting.
     */
    public boolean loadDataFile() {
        File file = getDataFile(dataFileName);
        if (file.exists()) {
            try {
                database = KeystoreCrypto.decryptIndex(this, getKeyStore(), file.getAbsolutePath(), null);
            } catch (Exception e) {
                Log.d("mobox.m", "Can't decrypt data file: " + e.getMessage());
                e.printStackTrace();
            }
            if (database == null) {
                return false;
            }
            // Stores the file size on the table; the toolbar is not built yet at this point.
            updateSizeText(file);
        } else {
            Log.d("mobox.m", "No data file");
        }

        if (database == null) {
            database = new EntryTable();
        }

        refreshAllItems();
        return true;
    }

    /**
     * Pops one entry; the back stack listener then updates the action bar and may finish the
     * activity if the stack is empty.
     */
    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

}
