/*
 * Lists video device nodes by scanning /dev once for entries whose absolute path starts with
 * "/dev/video", and caches the matching files in a vector. getAllDevices returns their names and
 * getAllDevicesPath their absolute paths, both built from the same cached list.
 */
package com.nortalin.usbcamera;

import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class VideoFinder {
    private static final String TAG = "VideoFinder";
    private String deviceRoot = "/dev/video";
    private String driverName = "video";
    private Vector<File> devices;

    public VideoFinder() {
    }

    public String[] getAllDevices() {
        Vector<String> vdev = new Vector<String>();

        Iterator<File> itr = getDevices().iterator();
        while (itr.hasNext()) {
            File file = itr.next();
            vdev.add(file.getName());
        }

        String devices[] = new String[vdev.size()];
        vdev.toArray(devices);

        return devices;
    }

    public String[] getAllDevicesPath() {
        Vector<String> vdev = new Vector<String>();

        Iterator<File> itr = getDevices().iterator();
        while (itr.hasNext()) {
            File file = itr.next();
            vdev.add(file.getAbsolutePath());
        }

        String devices[] = new String[vdev.size()];
        vdev.toArray(devices);

        return devices;
    }

    public Vector<File> getDevices() {
        if (deviceRoot == null || driverName == null) {
            return null;
        }

        // The scan runs only on the first call; later calls return the cached list, so devices
        // added afterwards are not seen.
        if (devices == null) {
            devices = new Vector<File>();

            try {
                File fdev = new File("/dev");
                File files[] = fdev.listFiles();
                // If /dev cannot be listed, listFiles gives null and the resulting exception is
                // swallowed, leaving an empty list. The prefix test also matches names such as
                // video10.
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getAbsolutePath().startsWith(deviceRoot)) {
                        Log.d(TAG, "Found new device: " + files[i]);
                        devices.add(files[i]);
                    }
                }
            } catch (Exception e) {
            }
        }

        return devices;
    }
}
