/*
 * Robolectric tests of the security settings: the start password stored as a hash, the password
 * prompt at launch, fingerprint sign-in through the "F_AUTH" dialog, and stealth mode, which
 * disables the launcher component and reopens the app from a dialled number. Settings are changed
 * through the "Setting" fragment's preferences so their change listeners run, while password()
 * writes the stored values directly for tests that only need a protected start. Most tests
 * relaunch the app after changing state, because the prompts and the launcher check happen at
 * start.
 */
package com.daldedex.mobox;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.daldedex.mobox.crypto.KeystoreCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.daldedex.mobox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * The component that TestSupport.launch targets; its enabled state tells whether the app
     * appears in the launcher.
     */
    static final ComponentName LAUNCHER = new ComponentName("com.daldedex.mobox", "com.daldedex.mobox.Launcher");

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * With a non-null value the change listener is asked first and the value is stored only if
     * accepted, as a user's edit would be; a two-state preference is always checked whatever the
     * value, and a null value only looks the preference up.
     */
    static Preference pref(MainActivity a, String key, Object value) {
        Preference p = ((PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("Setting")).findPreference(key);
        if (value != null && p.callChangeListener(value)) {
            if (p instanceof EditTextPreference) ((EditTextPreference) p).setText((String) value);
            else ((TwoStatePreference) p).setChecked(true);
        }
        idle();
        return p;
    }

    /**
     * Types into the first EditText found in the dialog, then presses OK.
     */
    static void type(Dialog d, String text) {
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void password() {
        // Turns on the start password with the hash of "pw", in the form Settings stores it.
        prefs().edit().putBoolean("enable_start_password", true).putString("start_password", KeystoreCrypto.hashWithSalt("pw")).commit();
    }

    // Settings stores the start password hashed, masks its summary, and sets the limits the app reads
    @Test
    public void settings() {
        MainActivity a = startApp();
        // Drawer row 2 is Settings.
        page(a, 2);
        pref(a, "enable_start_password", true);
        // The summary is masked as ten asterisks; comparing the stored value with a fresh
        // hashWithSalt call expects the same input to give the same hash.
        assertEquals("**********", pref(a, "start_password", "secret").getSummary());
        assertEquals(KeystoreCrypto.hashWithSalt("secret"), prefs().getString("start_password", null));
        assertEquals("10", pref(a, "max_file_size", "10").getSummary());
        pref(a, "max_picture_side", "640");
        // getIntPreference reads the stored strings back as ints.
        assertEquals(10, a.getIntPreference("max_file_size", 0));
        assertEquals(640, a.getIntPreference("max_picture_side", 0));
    }

    // The start password dialog keeps a wrong password out, opens with the right one, Cancel closes
    @Test
    public void startPassword() {
        password();
        MainActivity a = startApp();
        Dialog d = dialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains(a.getString(R.string.ask_start_pwd_msg)));
        // A wrong password raises a toast and keeps the dialog open.
        type(d, "bad");
        assertEquals(a.getString(R.string.wrong_start_pwd), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        type(d, "pw");
        assertFalse(d.isShowing());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("List"));
        // On another launch, Cancel on the prompt finishes the activity.
        a = startApp();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(a.isFinishing());
    }

    // Fingerprint sign-in over a non-empty table; error closes after its message; "use password" falls back; Settings hides security
    @Test
    public void fingerprint() throws Exception {
        // Creating and saving group G first gives the next start a non-empty table to unlock.
        MainActivity a = startApp();
        a.database.getOrCreateGroup("G");
        a.saveData();
        password();
        // Hardware with one enrolled fingerprint makes the next start show the framework
        // DialogFragment "F_AUTH", found through getFragmentManager rather than the support
        // manager.
        ShadowFingerprintManager s = Shadow.extract(app().getSystemService(FingerprintManager.class));
        s.setIsHardwareDetected(true);
        s.setDefaultFingerprints(1);
        a = startApp();
        View v = ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("F_AUTH")).getView();
        // A failed attempt shows the not-recognized message in the dialog; a later success opens
        // the list.
        s.authenticationFails();
        idle();
        assertTrue(texts(v).contains(a.getString(R.string.fingerprint_not_recognized)));
        s.authenticationSucceeds();
        idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("List"));
        page(a, 2);
        // With fingerprint sign-in in use, the security category is absent from Settings.
        assertNull(pref(a, "cat_security", null));
        a = startApp();
        // The shadow keeps the running authentication's callback in its static pendingCallback, so
        // an error is delivered to it directly.
        v = ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("F_AUTH")).getView();
        ((FingerprintManager.AuthenticationCallback) ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback"))
                .onAuthenticationError(7, "Locked");
        idle();
        // The error text is shown first, and the activity only finishes once the main looper has
        // run 1600 ms further, so the message stays visible for a while.
        assertTrue(texts(v).contains("Locked"));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(a.isFinishing());
        // The dialog's second button switches to the start password prompt.
        a = startApp();
        ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("F_AUTH")).getView().findViewById(R.id.second_dialog_button).performClick();
        idle();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(a.getString(R.string.ask_start_pwd_msg)));
    }

    // Stealth set in Settings hides the launcher entry; a plain launch closes; dialling the number opens the app
    // and shows the entry; stealth turned off there keeps it shown
    @Test
    public void stealth() {
        // firstStart is cleared by hand because startApp is not used; the activity is built
        // without the launcher intent.
        prefs().edit().putBoolean("firstStart", false).commit();
        phone();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        answerFingerprintPermission(c.get());
        page(c.get(), 2);
        pref(c.get(), "enable_stealth_mode", true);
        pref(c.get(), "stealth_no", "1234");
        // Once the activity is destroyed with stealth on, the launcher component is disabled.
        c.pause().stop().destroy();
        PackageManager pm = app().getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(LAUNCHER));
        // After re-enabling the component by hand, a launcher start finishes at once, asks for no
        // permission and disables the component again.
        pm.setComponentEnabledSetting(LAUNCHER, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        MainActivity hidden = launch();
        assertTrue(hidden.isFinishing());
        assertNull(shadowOf(hidden).getLastRequestedPermission());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(LAUNCHER));
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        // The loop above empties the started-activity queue, so only activities started by these
        // broadcasts are seen; a number other than 1234 starts nothing.
        app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5555"));
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "1234"));
        idle();
        Intent i = shadowOf(app()).getNextStartedActivity();
        // The matching number starts MainActivity with STEALTH set; opened that way it stays open
        // and the launcher component is enabled again.
        assertTrue(i.getBooleanExtra("STEALTH", false));
        c = Robolectric.buildActivity(MainActivity.class, i).setup();
        assertFalse(c.get().isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(LAUNCHER));
        answerFingerprintPermission(c.get());
        // Stealth is unchecked directly on the preference; after the activity ends the launcher
        // stays enabled and a plain launch no longer finishes.
        page(c.get(), 2);
        ((TwoStatePreference) pref(c.get(), "enable_stealth_mode", null)).setChecked(false);
        c.pause().stop().destroy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(LAUNCHER));
        assertFalse(launch().isFinishing());
    }
}
