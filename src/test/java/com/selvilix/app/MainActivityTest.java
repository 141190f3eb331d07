/*
 * Runs MainActivity through AppHost.show and parses the text it shows as the checker's JSON
 * answer. A faint clip sent as EXTRA_STREAM should come back quiet, and an intent with no clip
 * should come back as invalid_audio.
 */
package com.selvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.selvilix.app.stubs.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsTheCheckersAnswerForTheSentClip() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.wav");
        // One second of a 16 kHz mono tone at 0.001 of full scale, faint enough to be answered
        // quiet.
        Files.write(clip.toPath(), OfflineSpeechCheckerTest.wav(16_000, 1, 1, 0.001, false));
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip));
        assertTrue(new JSONObject(AppHost.show(send)).getBoolean("quiet"));
        assertEquals("invalid_audio", new JSONObject(AppHost.show(new Intent())).getString("error"));
    }
}
