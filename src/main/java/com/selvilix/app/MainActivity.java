/*
 * The app's start: shows one TextView, hands the audio clip it was sent (ACTION_SEND with
 * EXTRA_STREAM) to an OfflineSpeechChecker and shows the answer object as the view's text. Opened
 * without a clip, it still calls check, so the checker's own "invalid_audio" answer shows.
 */
package com.selvilix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public final class MainActivity extends Activity {
    private OfflineSpeechChecker checker;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView view = new TextView(this);
        setContentView(view);
        checker = new OfflineSpeechChecker(this);
        checker.check(readClip(), UUID.randomUUID().toString(), value -> runOnUiThread(() -> view.setText(value.toString())));
    }

    /**
     * Returns the sent clip as base64, or null when there is none or it can't be read.
     */
    private String readClip() {
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) return null;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[32_768];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (IOException exception) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        checker.close();
        super.onDestroy();
    }
}
