/*
 * Wraps a native camera driver loaded from the CameraJni library, with the frame size and device
 * number fixed at construction. open, close and getFrame are synchronized on the instance, so a
 * close waits for a frame read already in progress. isOpen records whether the native open
 * succeeded, so repeated opens or closes do nothing.
 */
package com.nortalin.usbcamera;

import android.graphics.Bitmap;

public class Camera {
    private boolean isOpen = false;
    
    private int IMG_WIDTH;
    private int IMG_HEIGHT;    
    private int CAMERA_BASE;

    static{
        System.loadLibrary("CameraJni");
    }

    public Camera(int img_width, int img_height,int device_base){
        IMG_WIDTH = img_width;
        IMG_HEIGHT = img_height;
        CAMERA_BASE = device_base;
    }
    
    public synchronized boolean open() {
        // Already open, return
        if (isOpen)
            return true;
        isOpen = openCamera(CAMERA_BASE);
        return isOpen;
    }

    public synchronized void close() {
        if (isOpen) {
            closeCamera();
            isOpen = false;
        }
    }

    public synchronized boolean getFrame(Bitmap bmp) {
        if (bmp == null) {
            return false;
        }
        // The native copy is only attempted when the bitmap matches the configured frame size;
        // otherwise the method returns false.
        if (bmp.getWidth() != IMG_WIDTH ||
                bmp.getHeight() != IMG_HEIGHT) {
            return false;
        }
        return getCameraFrame(bmp);
    }
    
    public boolean isOpen() {
        return isOpen;
    }
    

    public int getFrameWidth() {
        return IMG_WIDTH;
    }
    

    public int getFrameHeight() {
        return IMG_HEIGHT;
    }

    
    public native boolean openCamera(int base);
    public native boolean closeCamera();
    public native boolean getCameraFrame(Bitmap bmp);
}
