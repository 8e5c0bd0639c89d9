package com.nortalin.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Main screen: the live preview with buttons to toggle it, to capture a frame and to open the
 * settings; CameraThread's messages are shown to the user as Toasts.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final CameraThread preview = findViewById(R.id.preview);
        // A Handler on the main looper means messages sent from another thread are handled, and
        // the Toast shown, on the UI thread.
        preview.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.what indexes R.array.messages, so every value sent must be within that
                // array; a missing "data" string is formatted as "null".
                String text = getResources().getStringArray(R.array.messages)[msg.what];
                Toast.makeText(MainActivity.this, String.format(text, msg.getData().getString("data")),
                        Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.preview_button).setOnClickListener(v -> preview.doPreview());
        findViewById(R.id.capture_button).setOnClickListener(v -> preview.doCapture());
        findViewById(R.id.settings_button).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));
    }
}
