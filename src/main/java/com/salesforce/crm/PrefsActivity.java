/*
 * Preference screen for three list preferences that shows each one's current entry label as its
 * summary. Summaries refresh on resume, and also whenever one of those keys changes while the
 * change listener is registered. The listener is registered in onResume and removed in onPause.
 * The server list gets debug or production labels depending on the build.
 */
package com.salesforce.crm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.google.common.collect.Maps;

import java.util.Map;

public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {
    
    private Map<String, ListPreference> prefs;
    /**
     * Each key must match a ListPreference key in R.xml.prefs, otherwise findPreference stores
     * null and updateSummary fails on it.
     */
    private final String[] KEYS = new String[] {
            "server", "name_sort_order", "name_display_order"
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        addPreferencesFromResource(R.xml.prefs);

        prefs = Maps.newHashMap();
        for(String k : KEYS) prefs.put(k, (ListPreference) getPreferenceScreen().findPreference(k));

        CrmMobileApp app = (CrmMobileApp) getApplication();
        int i = (app.isDebugBuild() ? R.array.prefs_server_names_debug : R.array.prefs_server_names_prod);
        // Only the displayed labels are replaced here; the entry values are not touched.
        prefs.get("server").setEntries(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        for(ListPreference p : prefs.values()) updateSummary(p);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ListPreference p = prefs.get(key);
        // Changes to keys outside KEYS return null from the map and are ignored.
        if (p != null) updateSummary(p);
    }

    private void updateSummary(ListPreference p) {
        p.setSummary(getString(R.string.prefs_current, p.getEntry()));
    }
}
