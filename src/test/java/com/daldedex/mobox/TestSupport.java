package com.daldedex.mobox;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldedex.stub.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would on a Robolectric phone that has the key store of stubs/.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * The phone: its Android key store is there, as on a device. The support FileProvider would
     * keep the cache dir of an earlier test's app.
     */
    static void phone() {
        AndroidKeyStoreProvider.install();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Launches MainActivity as the launcher does. */
    static MainActivity launch() {
        phone();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.daldedex.mobox", "com.daldedex.mobox.Launcher"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The Resources AppCompat wraps around the activity get the class loader that holds the
        // framework classes, as a phone's system loader does (the JVM's does not, and a
        // ProgressDialog's spinner would fail to inflate).
        ReflectionHelpers.setField(activity.getResources(), "mClassLoader", activity.getClassLoader());
        ReflectionHelpers.setField(activity.getResources(), "mDrawableInflater", null);
        idle();
        return activity;
    }

    /** A start after the first one; the user allows the fingerprint permission. */
    static MainActivity startApp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("firstStart", false).commit();
        MainActivity activity = launch();
        answerFingerprintPermission(activity);
        return activity;
    }

    static void answerFingerprintPermission(MainActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.USE_FINGERPRINT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /** Taps the drawer row at position (0 List, 1 Tools, 2 Settings, 3 About). */
    static void page(MainActivity activity, int position) {
        android.widget.ListView nav = (android.widget.ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        nav.performItemClick(nav.getChildAt(position), position, position);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTask, threads) and the main looper run until done holds. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The dialog shown last, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The first view of class c under v, or null. */
    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** The visible texts under view, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
