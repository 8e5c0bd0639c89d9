/*
 * Shows camera frames on a SurfaceView and saves JPEG snapshots. Surface creation reads the chosen
 * device from shared preferences, builds a Camera, starts the render loop and opens the device;
 * surface destruction stops the loop and closes it. The loop thread reads frames into one shared
 * bitmap, scales it into a letterboxed destination rectangle and, when a capture is requested,
 * writes that bitmap to storage. Results reach the UI through the Handler given to setHandler as
 * integer message codes, with the saved file path in a Bundle.
 */
package com.nortalin.usbcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * SurfaceView that owns a render loop thread; the loop runs while isRunning is true and it is the
 * latest loop, and paints roughly every 100 ms.
 */
public class CameraThread extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final String TAG = "CameraThread";

    private static final boolean DEBUG = false;

    private static final int IMG_WIDTH = 640;
    private static final int IMG_HEIGHT = 480;

    /**
     * Compared against the current thread on every loop pass, so starting a new loop makes any
     * older one exit even if isRunning never went false in between.
     */
    private volatile Thread mainLoop = null;
    private Bitmap bmp = null;
    private volatile boolean isRunning = false;
    /**
     * Set from the caller's thread and consumed by the loop thread, which saves and then clears
     * it, so the bitmap is written between frame reads rather than during one.
     */
    private volatile boolean doCapture = false;

    private int surfaceWidth;
    private int surfaceHeight;

    private Rect dstRect;
    private Rect srcRect;

    private SurfaceHolder holder;

    private Camera camera;

    private Handler handler;

    private SharedPreferences preferences;

    protected Context context;

    public CameraThread(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFocusable(true);

        holder = getHolder();
        holder.addCallback(this);

        dstRect = new Rect();
        srcRect = new Rect();

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                surfaceHeight = getMeasuredHeight();
                surfaceWidth = getMeasuredWidth();
                return true;
            }
        });
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    /**
     * Toggles preview: starting spawns a new loop thread, stopping only clears the flag so the
     * loop exits on its next pass, as does a loop that a newer one replaced.
     */
    public void doPreview(){
        if (!isRunning) {
            isRunning = true;
            mainLoop = new Thread(this);
            mainLoop.start();
            // Message 1 is sent whenever a frame source is missing: here the camera is closed, and
            // in run a capture found no bitmap.
            if (!camera.isOpen()) {
                handler.sendEmptyMessage(1);
            }
        } else {
            isRunning = false;
        }
    }

    public void doCapture(){
        if (isRunning) {
            doCapture = true;
        } else {
            handler.sendEmptyMessage(2);
        }
    }

    public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        preferences = context.getSharedPreferences("com.nortalin.usbcamera" + "_preferences", Context.MODE_PRIVATE);
        String deviceName = preferences.getString("DEVICE", "");
        int deviceNumber = 0;

        try {
            // extract the device number from "/dev/video%d"
            deviceNumber = Integer.parseInt(deviceName.substring(10, deviceName.length()), 10);
        } catch (Exception ex) {
        }

        // Initialize the camera with the desired size
        camera = new Camera(IMG_WIDTH, IMG_HEIGHT, deviceNumber);

        // The loop starts before the device is opened; until startPreview creates the bitmap it
        // only paints the background.
        isRunning = true;
        mainLoop = new Thread(this);
        mainLoop.start();
        startPreview();

        // handler must already be set through setHandler, as it is used here without a null check.
        if (!camera.isOpen()) {
            Log.i(TAG, "Device not found");
            handler.sendEmptyMessage(1);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag ends the loop after its current pass; close, being synchronized in
        // Camera, waits for any getFrame already running.
        isRunning = false;
        stopPreview();
    }

    public void run() {
        Log.i(TAG, "start loop.");

        Paint paint = new Paint();

        while (isRunning && mainLoop == Thread.currentThread()) {
            try {
                long t1 = System.currentTimeMillis();

                // A null canvas means the surface is not ready; continue skips the sleep, so the
                // lock is retried at once.
                Canvas c = getHolder().lockCanvas();

                if (c == null) {
                    continue;
                }

                // A default Paint fills opaque black, erasing the previous frame and the letterbox
                // bars.
                c.drawRect(0, 0, getWidth(), getHeight(), paint);

                // With the camera open, a new frame is drawn only if the read succeeded; with it
                // closed, the last frame read is redrawn, so the picture freezes instead of
                // vanishing.
                if (camera.isOpen() && bmp != null) {
                    if (camera.getFrame(bmp)) {
                        c.drawBitmap(bmp, srcRect, dstRect, null);
                    }
                } else if (bmp != null) {
                    c.drawBitmap(bmp, srcRect, dstRect, null);
                }

                if (doCapture) {
                    if (bmp != null) {
                        saveBitmapToJPG();
                    } else {
                        doCapture = false;
                        handler.sendEmptyMessage(1);
                    }
                }
                getHolder().unlockCanvasAndPost(c);
                long t2 = System.currentTimeMillis();
                // Pads each pass to about 100 ms; a pass taking 30 ms sleeps for 70.
                if ((t2 - t1) < 100) {
                    Thread.sleep(100 - (t2 - t1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "finish loop.");
    }

    /**
     * Start the preview of the frames coming from the camera.
     */
    public void startPreview() {
        if (!camera.isOpen()) {
            if (camera.open()) {
                int w, h, x, y;

                int bmpWidth = camera.getFrameWidth();
                int bmpHeight = camera.getFrameHeight();
                bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);

                w = bmpWidth;
                h = bmpHeight;
                // With w and h equal to the bitmap size, this is the whole bitmap, from (0,0) to
                // (640,480).
                srcRect.set((bmpWidth - w) / 2, (bmpHeight - h) / 2, (bmpWidth + w) / 2, (bmpHeight + h) / 2);

                w = surfaceWidth;
                h = surfaceHeight;
                // Shrinks one side to keep the 4:3 aspect. For a 1080x1920 surface, 1080*480/640
                // is 810, so h becomes 810 and the image sits at y = (1920-810)/2 = 555; for
                // 1920x1080, w becomes 1080*640/480 = 1440 and x is 240.
                if (h > (w * bmpHeight) / bmpWidth) {
                    h = (w * bmpHeight) / bmpWidth;
                } else if (w > (h * bmpWidth) / bmpHeight) {
                    w = (h * bmpWidth) / bmpHeight;
                }
                x = (surfaceWidth - w) / 2;

                y = (surfaceHeight - h) / 2;
                dstRect.set(x, y, x + w, y + h);
            }
        }
    }

    /**
     * Stop the preview of the frames coming from the camera.
     */
    public void stopPreview() {
        camera.close();
    }

    public void saveBitmapToJPG(){
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/USBCamera");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The name comes from getDateSerial and is precise to the second, so two captures in the
        // same second share a name and the later one truncates and replaces the earlier file.
        file = new File(file + "/" + getDateSerial()+ ".jpg");

        try {
            file.createNewFile();
            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
                fileOut.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Reset so a failed save is not retried each frame; message 3 reports the failure.
            doCapture = false;
            handler.sendEmptyMessage(3);
            return;
        }
        // Cleared only after the file is written, then the path is reported as message 0.
        doCapture = false;

        captureReport(file.getAbsolutePath());
    }

    public String getDateSerial() {
        String dateSerial = "";
        Calendar cal = Calendar.getInstance();
        dateSerial += cal.get(Calendar.YEAR);
        // Calendar months count from zero, hence the +1; each field below is zero-padded to two
        // digits, giving the form yyyyMMdd_HHmmss.
        int value = cal.get(Calendar.MONTH) + 1;
        if (value < 10) {
            dateSerial += "0" + value;
        } else {
            dateSerial += value;
        }
        value = cal.get(Calendar.DATE);
        if (value < 10) {
            dateSerial += "0" + value;
        } else {
            dateSerial += value;
        }
        dateSerial += "_";
        value = cal.get(Calendar.HOUR_OF_DAY);
        if (value < 10) {
            dateSerial += "0" + value;
        } else {
            dateSerial += value;
        }
        value = cal.get(Calendar.MINUTE);
        if (value < 10) {
            dateSerial += "0" + value;
        } else {
            dateSerial += value;
        }
        value = cal.get(Calendar.SECOND);
        if (value < 10) {
            dateSerial += "0" + value;
        } else {
            dateSerial += value;
        }

        return dateSerial;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void captureReport(String reportString) {
        if (null != handler) {
            Message msg = new Message();
            // Message 0 carries the saved path under the key "data"; nothing is sent when no
            // handler is set.
            msg.what = 0;
            Bundle bd = new Bundle();
            bd.putString("data", reportString);
            msg.setData(bd);
            handler.sendMessage(msg);
        }
    }
}
