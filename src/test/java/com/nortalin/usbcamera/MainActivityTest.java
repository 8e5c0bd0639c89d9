/*
 * Drives MainActivity through Robolectric, with ShadowScreenSurfaceView standing in for the
 * screen. start stores the device path under DEVICE in the default shared preferences before it
 * builds the activity. screen() returns the last bitmap the shadow posted. waitFor polls while
 * idling the main looper, so that posted messages, and the Toasts they show, get handled. end
 * tears the activity down and deletes both frame files after each test, so no test sees another's
 * device.
 */
package com.nortalin.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.nortalin.usbcamera.stubs.ShadowScreenSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final File DEVICE = new File("/dev/video92");
    private static final File OTHER = new File("/dev/video94");
    private static final int COLOUR = 0xFF3366CC;

    /**
     * Static so that the helpers and end reach the current activity; the settings test replaces it
     * with a fresh one.
     */
    private static ActivityController<MainActivity> controller;

    private static MainActivity start(String device) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEVICE", device).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static Bitmap screen() {
        ShadowScreenSurfaceView surface = Shadow.extract(controller.get().findViewById(R.id.preview));
        return surface.getScreen();
    }

    private static boolean showsInTheMiddle(int colour) {
        Bitmap screen = screen();
        return screen != null && screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) == colour;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Makes up to 200 tries 25 ms apart, about 5 seconds, then asserts once more so a
        // condition that never held fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The number of threads running a render loop. */
    private static long loops() {
        // Counts the live threads whose stack contains CameraThread.run, so a loop that outlives a
        // toggle raises the count above one.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(CameraThread.class.getName())
                        && frame.getMethodName().equals("run"))).count();
    }

    /**
     * Reads the same array MainActivity formats. The tests use index 0 for a save with its path, 1
     * for a missing device, 2 for capture without preview and 3 for a failed save.
     */
    private static String message(int what) {
        return controller.get().getResources().getStringArray(R.array.messages)[what];
    }

    @After
    public void end() {
        controller.pause().stop().destroy();
        DEVICE.delete();
        OTHER.delete();
    }

    @Test
    public void previewShowsTheFrameScaledIntoTheMiddleAndToggles() throws Exception {
        CameraTest.writeFrames(DEVICE, COLOUR);
        MainActivity activity = start(DEVICE.getPath());
        waitFor(() -> showsInTheMiddle(COLOUR));

        Bitmap screen = screen();
        // The frame is drawn into the middle, so with the corner off-colour and the centre on it,
        // the frame does not fill the screen.
        assertNotEquals(COLOUR, screen.getPixel(0, 0));
        // Scaling keeps the frame's shape, so it reaches either the left and right edges or the
        // top and bottom ones.
        assertTrue(screen.getPixel(0, screen.getHeight() / 2) == COLOUR
                || screen.getPixel(screen.getWidth() / 2, 0) == COLOUR);

        activity.findViewById(R.id.preview_button).performClick();
        // The shadow makes a new bitmap on each lockCanvas, so the same object 300 ms later means
        // nothing was posted after the stop.
        Thread.sleep(300);
        Bitmap stopped = screen();
        Thread.sleep(300);
        assertSame(stopped, screen());

        activity.findViewById(R.id.preview_button).performClick();
        waitFor(() -> screen() != stopped);

        // Off and on at once: the old loop ends and only the new one draws.
        activity.findViewById(R.id.preview_button).performClick();
        activity.findViewById(R.id.preview_button).performClick();
        // Gives the stopped loop time to leave run before the threads are counted.
        Thread.sleep(500);
        assertEquals(1, loops());
    }

    @Test
    public void captureSavesTheFrameOnlyWhilePreviewing() throws Exception {
        CameraTest.writeFrames(DEVICE, COLOUR);
        MainActivity activity = start(DEVICE.getPath());
        waitFor(() -> showsInTheMiddle(COLOUR));

        activity.findViewById(R.id.capture_button).performClick();
        // String.valueOf turns the null that is returned before any Toast into the text "null",
        // which does not match.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved"));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/USBCamera").listFiles();
        assertEquals(1, saved.length);
        assertEquals(String.format(message(0), saved[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        int pixel = BitmapFactory.decodeFile(saved[0].getPath()).getPixel(320, 240);
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares the blue, green and red bytes (0xCC, 0x66, 0x33 for shifts 0, 8, 16) within
            // 3, which allows for small changes from encoding. Alpha is not compared.
            assertEquals((COLOUR >> shift) & 0xFF, (pixel >> shift) & 0xFF, 3);
        }

        // A file in the folder's place: the save fails and says so.
        File folder = saved[0].getParentFile();
        // A plain file at the folder's path keeps the folder from being created, so the next save
        // must fail.
        assertTrue(saved[0].delete() && folder.delete() && folder.createNewFile());
        activity.findViewById(R.id.capture_button).performClick();
        waitFor(() -> message(3).equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.preview_button).performClick();
        activity.findViewById(R.id.capture_button).performClick();
        // Once preview is off, capture reports message 2 straight away, so a single idle of the
        // looper is enough.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message(2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingDeviceIsReported() throws Exception {
        // No file is written at this path, so opening the camera fails.
        start("/dev/video93");
        waitFor(() -> message(1).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsChooseTheCameraToPreview() throws Exception {
        CameraTest.writeFrames(DEVICE, COLOUR);
        CameraTest.writeFrames(OTHER, 0xFF00FF00);
        MainActivity activity = start(DEVICE.getPath());
        activity.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        ListPreference device = (ListPreference) settings.findPreference("DEVICE");
        // Entries are the file names and values are the full paths, so findIndexOfValue maps a
        // path to the name shown for it.
        assertEquals("video92", device.getEntries()[device.findIndexOfValue(DEVICE.getPath())]);
        int other = device.findIndexOfValue(OTHER.getPath());
        assertEquals("video94", device.getEntries()[other]);
        // Position 0 opens the first preference on the screen, which the following cast takes to
        // be the DEVICE list.
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        shadowOf((AlertDialog) device.getDialog()).clickOnItem(other);
        // The dialog posts its own dismissal to its window after a choice; dismiss it as that would.
        device.getDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OTHER.getPath(), PreferenceManager.getDefaultSharedPreferences(settings).getString("DEVICE", ""));

        controller.pause().stop().destroy();
        // Built without start(), so the value chosen in the dialog stays in the preferences and
        // the new preview must show the green frames from OTHER.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> showsInTheMiddle(0xFF00FF00));
    }
}
