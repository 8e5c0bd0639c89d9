package com.nortalin.usbcamera;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the camera device, chosen from VideoFinder's list and stored under the key
 * DEVICE that CameraThread reads when its surface is created.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        VideoFinder finder = new VideoFinder();
        ListPreference device = (ListPreference) findPreference("DEVICE");
        // Entries and values must have the same length and order; the entry is shown and the
        // matching value, the device path, is stored.
        device.setEntries(finder.getAllDevices());
        device.setEntryValues(finder.getAllDevicesPath());
    }
}
