/*
 * Shows the preferences from R.xml.preference and stops the user from unchecking the last checked
 * region. updateRegionEnabled runs on each resume and, while resumed, on every shared-preference
 * change. The listener is added in onResume and removed in onPause.
 */
package com.solvelin.hksilicon;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private CheckBoxPreference chinaPref, hongKongPref, taiwanPref, overseaPref;
    
    /**
     * When exactly one region is checked, its box is disabled so it cannot be cleared; for
     * example, taiwan alone disables taiwanPref. Any other combination, including none checked,
     * re-enables all four boxes, so checking a second region frees the first.
     */
    private void updateRegionEnabled() {
        boolean hongKong = hongKongPref.isChecked();
        boolean china = chinaPref.isChecked();
        boolean taiwan = taiwanPref.isChecked();
        boolean oversea = overseaPref.isChecked();
        
        if (!hongKong && !china && !taiwan && oversea) {
            overseaPref.setEnabled(false);
            return;
        }
        
        if (!hongKong && !china && taiwan && !oversea) {
            taiwanPref.setEnabled(false);
            return;
        }
        
        if (!hongKong && china && !taiwan && !oversea) {
            chinaPref.setEnabled(false);
            return;
        }
        
        if (hongKong && !china && !taiwan && !oversea) {
            hongKongPref.setEnabled(false);
            return;
        }
        
        // default: enable all
        hongKongPref.setEnabled(true);
        chinaPref.setEnabled(true);
        taiwanPref.setEnabled(true);
        overseaPref.setEnabled(true);
    }

    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference);

        // Looked up by key here; updateRegionEnabled in onResume relies on these fields being set.
        hongKongPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.key_region_hongkong));
        chinaPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.key_region_china));
        taiwanPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.key_region_taiwan));
        overseaPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.key_region_oversea));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs before registering, so changes made while paused are reflected.
        updateRegionEnabled();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateRegionEnabled();
        
    }

}
