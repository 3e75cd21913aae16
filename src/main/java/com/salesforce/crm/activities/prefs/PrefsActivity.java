/*
 * Shows the app's settings from R.xml.prefs and keeps each tracked preference's summary showing
 * its current value. onCreate caches the six keyed preferences in a map and attaches validation
 * only to the server and custom host entries. onResume refreshes every summary and starts
 * listening for shared-preference changes; onPause stops listening. A rejected change shows a
 * toast and returns false, so the preference keeps its old value. The custom host is rejected
 * unless it is a plain host name ending in .salesforce.com. Choosing the custom server option is
 * rejected while no custom host is stored.
 */
package com.salesforce.crm.activities.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.google.common.collect.Maps;
import com.salesforce.crm.R;
import com.salesforce.crm.udas.TransportService;
import com.salesforce.ui.UiIntent;

import java.util.Collections;
import java.util.Map;

/**
 * Simple activity for displaying preferences for this application
 */
public class PrefsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    /**
     * Each key must name a ListPreference or EditTextPreference in R.xml.prefs, because
     * updateSummary throws for any other type.
     */
    private final String[] KEYS = {
            "server",
            "custom_server",
            "name_sort_order",
            "name_display_order",
            "log_call",
            "log_call_as"
    };
    /**
     * Filled once in onCreate and then only read, by summary updates and by the server check that
     * looks up the stored custom host.
     */
    private Map<String, Preference> prefs;

    public static UiIntent makeIntent(Context ctx) {
        Intent i = new Intent(ctx, PrefsActivity.class);
        return new UiIntent(i);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The resource must be loaded before the findPreference lookups below, or they find
        // nothing.
        this.addPreferencesFromResource(R.xml.prefs);
        prefs = Maps.newHashMap();
        for (String k : KEYS) {
            prefs.put(k, this.getPreferenceScreen().findPreference(k));
        }
        // The other four preferences get no validator, so their changes are stored as entered.
        prefs.get("custom_server").setOnPreferenceChangeListener(this);
        prefs.get("server").setOnPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // The change listener is unregistered while paused, so summaries are rebuilt here to pick
        // up values changed in the meantime.
        for (Preference p : prefs.values()) {
            updateSummary(p);
        }
        // Paired with the unregistration in onPause, so callbacks arrive only while the screen is
        // in front.
        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to keys outside KEYS give null and are ignored.
        final Preference p = prefs.get(key);
        if (p != null) {
            updateSummary(p);
        }
    }

    private void updateSummary(final Preference p) {
        if (p instanceof ListPreference) {
            // getEntry is the label the user sees, not the stored value, so the summary shows the
            // chosen option's display text.
            String summary = this.getString(R.string.prefs_current, ((ListPreference) p).getEntry());
            if (p.getKey().equals("server")) {
                summary = summary + "\n" + this.getString(R.string.my_domains_note);
            }
            p.setSummary(summary);
        } else if (p instanceof EditTextPreference) {
            p.setSummary(this.getString(R.string.prefs_current, ((EditTextPreference) p).getText()));
        } else {
            throw new RuntimeException("updateSummary doesn't support preference of type " + p.getClass().getName());
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // A null value becomes "", which fails the custom host pattern because "+" needs at least
        // one character, so a cleared host is rejected.
        final String nv = newValue == null ? "" : newValue.toString();
        return preference.getKey().equals("custom_server") ? onCustomServerHostChange(preference, nv) :
                preference.getKey().equals("server") ? onServerChange(preference, nv) :
                        true;
    }

    private boolean onCustomServerHostChange(final Preference preference, final String newValue) {
        boolean valid = true;
        // For example, "na1.salesforce.com" passes, "NA1.SALESFORCE.COM" passes because only the
        // lowercased text is checked for the suffix, and "na1.salesforce.com:443" fails on the
        // colon.
        if (!newValue.matches("[a-zA-Z0-9.-]+") || !newValue.toLowerCase().endsWith(".salesforce.com")) {
            Toast.makeText(this, getString(R.string.prefs_invalid_host_name, newValue), Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    private boolean onServerChange(final Preference preference, final String newValue) {
        boolean valid = true;
        // The stored custom host is checked, not a value being typed, so the host must be saved
        // before the custom server option can be chosen; null, empty or whitespace-only hosts are
        // rejected.
        if (TransportService.isCustomServerSetting(newValue)) {
            final EditTextPreference hostPref = (EditTextPreference) prefs.get("custom_server");
            final String ch = hostPref.getText();
            if (ch == null || ch.trim().length() <= 0) {
                Toast.makeText(this, R.string.prefs_need_custom_server, Toast.LENGTH_LONG).show();
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Returns a read-only view, so callers cannot change the cached map.
     */
    Map<String, Preference> getPrefs() {
        return Collections.unmodifiableMap(prefs);
    }
}
