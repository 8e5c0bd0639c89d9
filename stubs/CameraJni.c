/*
 * Stand-in for the native library CameraJni, which drives a USB camera through the kernel's video
 * API. Here camera N is the file /dev/video<N> holding raw RGB frames, 3 bytes a pixel, of the
 * bitmap's width x height; frames are read in turn, from the start again at the end of the file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *camera = NULL;

JNIEXPORT jboolean JNICALL Java_com_nortalin_usbcamera_Camera_openCamera(JNIEnv *env, jobject self, jint base) {
    char path[32];
    if (camera != NULL) {
        fclose(camera);
    }
    snprintf(path, sizeof(path), "/dev/video%d", (int) base);
    camera = fopen(path, "rb");
    return camera != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_nortalin_usbcamera_Camera_closeCamera(JNIEnv *env, jobject self) {
    if (camera == NULL) {
        return JNI_FALSE;
    }
    fclose(camera);
    camera = NULL;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_nortalin_usbcamera_Camera_getCameraFrame(JNIEnv *env, jobject self, jobject bmp) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bmp);
    jint width = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    size_t size = (size_t) width * height * 3;
    unsigned char *rgb;
    jint *argb;
    jintArray pixels;
    size_t i;

    if (camera == NULL || size == 0) {
        return JNI_FALSE;
    }
    rgb = malloc(size);
    if (fread(rgb, 1, size, camera) != size) {
        rewind(camera);
        if (fread(rgb, 1, size, camera) != size) {
            free(rgb);
            return JNI_FALSE;
        }
    }
    argb = malloc(sizeof(jint) * width * height);
    for (i = 0; i < (size_t) width * height; i++) {
        argb[i] = (jint) (0xFF000000u | rgb[3 * i] << 16 | rgb[3 * i + 1] << 8 | rgb[3 * i + 2]);
    }
    free(rgb);
    pixels = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, pixels, 0, width * height, argb);
    free(argb);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, pixels);
    return !(*env)->ExceptionCheck(env);
}
