/*
 * Checks Camera against a file under /dev that writeFrames fills with raw 640x480 frames, three
 * bytes per pixel, one solid colour per frame. The first test reads two frames in turn into a
 * matching bitmap and expects opaque pixels of those colours. It then expects a bitmap of the
 * wrong shape, or null, to be refused, and close to leave the camera not open. The second test
 * expects open to fail before the file exists and to succeed after. removeDevice deletes the file
 * after each test.
 */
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

    /** Writes raw 640x480 RGB frames, one of each colour, to a stand-in camera. */
    static void writeFrames(File device, int... colours) throws IOException {
        byte[] frame = new byte[640 * 480 * 3];
        try (FileOutputStream out = new FileOutputStream(device)) {
            for (int colour : colours) {
                for (int i = 0; i < frame.length; i += 3) {
                    // The byte casts keep the low 8 bits of each shift, so 0x123456 gives the
                    // bytes 0x12, 0x34, 0x56 in red, green, blue order.
                    frame[i] = (byte) (colour >> 16);
                    frame[i + 1] = (byte) (colour >> 8);
                    frame[i + 2] = (byte) colour;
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
        writeFrames(DEVICE, 0x123456, 0xABCDEF);
        Camera camera = new Camera(640, 480, 91);
        assertTrue(camera.open());
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);

        assertTrue(camera.getFrame(bmp));
        // The frame carries no alpha, so each pixel is read back with an alpha of 0xFF added.
        assertEquals(0xFF123456, bmp.getPixel(0, 0));
        assertEquals(0xFF123456, bmp.getPixel(639, 479));
        assertTrue(camera.getFrame(bmp));
        assertEquals(0xFFABCDEF, bmp.getPixel(320, 240));

        // 480x640 has the same pixel count as the frame but the axes are swapped, and it is still
        // refused.
        assertFalse(camera.getFrame(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
        assertFalse(camera.getFrame(null));
        camera.close();
        assertFalse(camera.isOpen());
    }

    @Test
    public void openRetriesUntilTheDeviceExists() throws IOException {
        Camera camera = new Camera(640, 480, 91);
        assertFalse(camera.open());
        writeFrames(DEVICE, 0x123456);
        assertTrue(camera.open());
        camera.close();
    }
}
