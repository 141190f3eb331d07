/*
 * Feeds OfflineSpeechChecker WAV clips that are built in memory and base64-encoded, then reads the
 * JSON answers its callback gets. Refusals are read from the queue straight away, because they
 * must arrive before check returns; other answers are awaited. The clips vary in rate, channels,
 * length and loudness, showing which answers need no model, when the model is unpacked, and how
 * overlapping and closed checks behave.
 */
package com.selvilix.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineSpeechCheckerTest {
    /**
     * Amplitudes are fractions of 16-bit full scale, and a sine's RMS is its amplitude over √2, so
     * about 0.000707 and 0.354.
     */
    private static final double FAINT = 0.001, LOUD = 0.5;
    private final Context context = RuntimeEnvironment.getApplication();
    private final OfflineSpeechChecker checker = new OfflineSpeechChecker(context);

    @After
    public void close() { checker.close(); }

    /**
     * A 16-bit PCM WAV file of a 440 Hz tone; with opposite set, every second channel carries the
     * tone negated.
     */
    static byte[] wav(int rate, int channels, double seconds, double amplitude, boolean opposite) {
        // At two bytes a sample, 1 s of 16 kHz mono is 16000 frames and 32000 data bytes after the
        // 44-byte header.
        int frames = (int) (rate * seconds), size = frames * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data size, followed by a 16-byte PCM fmt chunk with byte rate
        // rate×channels×2 and block align channels×2.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2))
                .putShort((short) 16).put("data".getBytes()).putInt(size);
        for (int frame = 0; frame < frames; frame++) {
            double value = amplitude * 32767 * Math.sin(2 * Math.PI * 440 * frame / rate);
            // Odd channels get the negated sample, so each stereo pair sums to zero, since a short
            // cast truncates symmetrically.
            for (int channel = 0; channel < channels; channel++) wav.putShort((short) (opposite && channel % 2 == 1 ? -value : value));
        }
        return wav.array();
    }

    static String clip(int rate, int channels, double seconds, double amplitude) {
        return Base64.getEncoder().encodeToString(wav(rate, channels, seconds, amplitude, false));
    }

    private JSONObject answer(String audio, String id) throws InterruptedException {
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        checker.check(audio, id, results::add);
        // This returns null after 30 s without an answer, so the caller's first get then throws
        // NullPointerException.
        return results.poll(30, SECONDS);
    }

    @Test
    public void badCallsAreRefusedOnTheCallersThreadAtOnce() {
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        // remove throws on an empty queue, so each assert also proves the answer came before check
        // returned; a good clip with the id "bad id!" is still refused.
        checker.check(clip(16_000, 1, 1, LOUD), "bad id!", results::add);
        assertEquals("invalid_audio", results.remove().optString("error"));
        // The refusal of null audio still echoes the given id.
        checker.check(null, "no-audio", results::add);
        JSONObject result = results.remove();
        assertEquals("invalid_audio", result.optString("error"));
        assertEquals("no-audio", result.optString("id"));
    }

    @Test
    public void quietOrShortClipIsQuietWithoutTheModel() throws Exception {
        JSONObject result = answer(clip(44_100, 2, 1, FAINT), "faint-1");
        assertEquals("faint-1", result.getString("id"));
        assertTrue(result.getBoolean("quiet"));
        assertEquals("", result.getString("text"));
        assertEquals(0, result.getJSONArray("words").length());
        assertEquals(0, result.getDouble("confidence"), 0);
        // Both channels carry the same tone, so averaging them keeps the mono RMS of 0.001/√2 ≈
        // 0.000707; the missing model directory shows a quiet answer unpacks nothing.
        assertEquals(FAINT / Math.sqrt(2), result.getDouble("rms"), 0.0001);
        assertEquals(1.0, result.getDouble("duration"), 0);
        assertFalse(new File(context.getNoBackupFilesDir(), "speech-model").exists());

        // 0.05 s is 800 samples at 16 kHz, and although its RMS is about 0.354, it is still
        // answered quiet.
        result = answer(clip(16_000, 1, 0.05, LOUD), "short");
        assertTrue(result.getBoolean("quiet"));
        assertTrue(result.getDouble("rms") > 0.3);
        assertEquals(0.05, result.getDouble("duration"), 0);
    }

    @Test
    public void channelsAreAveragedAndResampledTo16kHz() throws Exception {
        String cancelling = Base64.getEncoder().encodeToString(wav(44_100, 2, 1, LOUD, true));
        JSONObject result = answer(cancelling, "cancel");
        assertTrue(result.getBoolean("quiet"));
        // Averaging the opposite channels zeroes every frame, so the RMS is exactly 0.
        assertEquals(0, result.getDouble("rms"), 0);

        // 4000 samples at 8 kHz give a duration of 0.5, measured against the clip's own rate.
        assertEquals(0.5, answer(clip(8_000, 1, 0.5, FAINT), "rate-8k").getDouble("duration"), 0);
    }

    @Test
    public void loudClipUnpacksTheModelAndNeedsARealOne() throws Exception {
        // A loud 1 s clip gets past the quiet check and the model gets unpacked, yet the answer is
        // recognition_unavailable.
        JSONObject result = answer(clip(16_000, 1, 1, LOUD), "spoken");
        assertEquals("recognition_unavailable", result.getString("error"));
        assertEquals("spoken", result.getString("id"));
        File root = new File(context.getNoBackupFilesDir(), "speech-model");
        assertTrue(new File(root, "vosk-model-small-en-us-0.15/am/final.mdl").isFile());
        assertTrue(new File(root, "ready-v1").isFile());
    }

    @Test
    public void undecodableClipsAreRecognitionUnavailable() throws Exception {
        String tiny = clip(16_000, 1, 0.0002, LOUD);
        String noWav = Base64.getEncoder().encodeToString(new byte[1000]);
        // Text that isn't base64, a 3-frame clip, a faint 76 s clip at 8 kHz and 1000 zero bytes
        // with no RIFF header all get recognition_unavailable, so the long faint clip gets no
        // quiet answer.
        String[] clips = {"@@not base64@@", tiny, clip(8_000, 1, 76, FAINT), noWav};
        for (String clip : clips) {
            JSONObject result = answer(clip, "refused");
            assertEquals("recognition_unavailable", result.optString("error"));
            assertEquals("refused", result.optString("id"));
        }
    }

    @Test
    public void secondCheckIsBusyUntilTheFirstAnswers() throws Exception {
        // 5 s of 44.1 kHz stereo is 220500 frames, which keeps the first check running when the
        // second arrives.
        String clip = clip(44_100, 2, 5, FAINT);
        BlockingQueue<JSONObject> first = new LinkedBlockingQueue<>(), second = new LinkedBlockingQueue<>();
        checker.check(clip, "first", first::add);
        checker.check(clip, "second", second::add);
        // The busy answer is already queued when check returns, and a third check after the first
        // answer runs normally.
        assertEquals("busy", second.remove().optString("error"));
        assertTrue(first.poll(30, SECONDS).getBoolean("quiet"));
        assertTrue(answer(clip, "third").getBoolean("quiet"));
    }

    @Test
    public void closedCheckerCallsBackNothing() throws Exception {
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        checker.check(clip(44_100, 2, 5, FAINT), "running", results::add);
        // The running check never calls back after close, and neither do the later checks,
        // whatever their input.
        checker.close();
        checker.check(null, "after-close", results::add);
        checker.check(clip(16_000, 1, 1, FAINT), "after-close", results::add);
        // As if close ran between the closed test and the queuing: no throw, and no "busy" left.
        OfflineSpeechChecker closing = new OfflineSpeechChecker(context);
        closing.close();
        // Clearing the private closed flag after close lets check pass its closed test and then
        // meet a closed checker, and neither call may throw or answer busy.
        java.lang.reflect.Field closed = OfflineSpeechChecker.class.getDeclaredField("closed");
        closed.setAccessible(true);
        closed.set(closing, false);
        closing.check(clip(16_000, 1, 1, FAINT), "closing", results::add);
        closing.check(clip(16_000, 1, 1, FAINT), "closing", results::add);
        // Two seconds pass without an answer from any of the five checks.
        assertNull(results.poll(2, SECONDS));
    }
}
