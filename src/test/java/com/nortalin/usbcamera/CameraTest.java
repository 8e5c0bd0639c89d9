package com.nortalin.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final File DEVICE = new File("/dev/video91");

    /** Writes 640x480 raw RGB frames to a stand-in camera: pixel (x, y) of frame k is (x, y, k) mod 256. */
    static void writeFrames(File device, int count) throws IOException {
        byte[] frame = new byte[640 * 480 * 3];
        try (FileOutputStream out = new FileOutputStream(device)) {
            for (int k = 0; k < count; k++) {
                for (int i = 0; i < 640 * 480; i++) {
                    frame[3 * i] = (byte) (i % 640);
                    frame[3 * i + 1] = (byte) (i / 640);
                    frame[3 * i + 2] = (byte) k;
                }
                out.write(frame);
            }
        }
    }

    @After
    public void removeDevice() {
        DEVICE.delete();
    }

    @Test
    public void readsFramesOfItsOwnSizeInTurn() throws IOException {
        writeFrames(DEVICE, 2);
        Camera camera = new Camera(640, 480, 91);
        assertTrue(camera.open());
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

        assertTrue(camera.getFrame(bmp));
        assertEquals(0xFF000000, bmp.getPixel(0, 0));
        assertEquals(0xFF7F2E00, bmp.getPixel(639, 302));
        assertTrue(camera.getFrame(bmp));
        assertEquals(0xFF7F2E01, bmp.getPixel(639, 302));

        assertFalse(camera.getFrame(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
        assertFalse(camera.getFrame(null));
        camera.close();
        assertFalse(camera.isOpen());
    }

    @Test
    public void openRetriesUntilTheDeviceExists() throws IOException {
        Camera camera = new Camera(640, 480, 91);
        assertFalse(camera.open());
        writeFrames(DEVICE, 1);
        assertTrue(camera.open());
        camera.close();
    }
}
