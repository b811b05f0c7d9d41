/*
 * Settings screen built from pref_general. In onCreate, each key from MoboxApp gets a summary
 * listener and an initial summary, and the security category is removed when the useFingerprint
 * argument is true. Between onResume and onPause, the fragment listens for preference changes and
 * replaces a newly entered start password with its salted hash.
 */
package com.daldedex.mobox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.daldedex.mobox.crypto.KeystoreCrypto;

public class SettingsFragment extends PreferenceFragmentCompat implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    SharedPreferences preferences;
    private boolean useFingerprint;
    /**
     * start_password and stealth_no both show "not set" when empty and a fixed mask otherwise, so
     * their values never appear. Every other key shows its value. Returning true lets the change
     * be stored.
     */
    private Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> {
        String s = value.toString();
        if (preference.getKey().equals("start_password")) {
            if (s.isEmpty()) {
                preference.setSummary(R.string.not_set);
            } else {
                preference.setSummary("**********");
            }
        } else if (preference.getKey().equals("stealth_no")) {
            if (s.isEmpty()) {
                preference.setSummary(R.string.not_set);
            } else {
                preference.setSummary("**********");
            }
        } else {
            preference.setSummary(s);
        }
        return true;
    };

    /**
     * Calling the listener once with the stored value, or "" when none is stored, fills in the
     * summary before any change happens. getString assumes that each key stores a string.
     */
    private void updateSummary(Preference pref) {
        pref.setOnPreferenceChangeListener(summaryUpdater);
        Context context = pref.getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        summaryUpdater.onPreferenceChange(pref, sp.getString(pref.getKey(), ""));
    }

    /**
     * The listener is registered in onResume and removed in onPause, so changes made while the
     * fragment is paused are not hashed here.
     */
    private void setListening(boolean listen) {
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (listen) {
            sp.registerOnSharedPreferenceChangeListener(this);
        } else {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Left empty because onCreate loads the preference XML.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useFingerprint = getArguments().getBoolean("useFingerprint");
        addPreferencesFromResource(R.xml.pref_general);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        for (String key : MoboxApp.getPreferenceKeys()) {
            // Each key must name a preference in pref_general, because updateSummary calls methods
            // on the result.
            final Preference pref = findPreference(key);
            updateSummary(pref);
        }

        if (useFingerprint) {
            PreferenceCategory categorySecurity = (PreferenceCategory) findPreference("cat_security");
            getPreferenceScreen().removePreference(categorySecurity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        setListening(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setListening(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("start_password")) {
            String pwd = sharedPreferences.getString(key, "");
            // An empty password is left as it is and shows as not set.
            if (!pwd.isEmpty()) {
                setListening(false); // first stop listening
                // Storing the hash raises another change for the same key. Listening is off at
                // this point so that the hash is not hashed again.
                String hashed = KeystoreCrypto.hashWithSalt(pwd);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, hashed);
                editor.apply();

                // setting the edit text's text triggers a preference change, so this happens while not listening
                EditTextPreference pref = (EditTextPreference) findPreference(key);
                // setText also persists the hash and updates the text in the preference's dialog.
                pref.setText(hashed);
                setListening(true);
            }
        }
    }
}
