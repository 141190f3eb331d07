/*
 * Turns a base64-encoded audio clip into offline English speech recognition results, delivered as
 * a JSONObject. Each accepted request runs on one background worker thread. The clip is written to
 * a temporary cache file, decoded with MediaExtractor and MediaCodec, downmixed to mono and
 * resampled to 16 kHz 16-bit samples. A clip that is too quiet or too short is reported as quiet
 * without any recognition. Otherwise the Vosk model is unpacked from the app assets if needed,
 * loaded once, and reused for every later clip. Any failure becomes an object holding only "id"
 * and "error".
 */
package com.selvilix.app;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

public final class OfflineSpeechChecker implements AutoCloseable {
    /**
     * Called on the caller's thread for immediate rejections ("invalid_audio", "busy") and on the
     * worker thread for every other result.
     */
    public interface Callback { void result(JSONObject value); }
    /**
     * Checked twice: against the container's declared duration in microseconds, and against the
     * decoded frame count at the source sample rate.
     */
    private static final int MAX_AUDIO_SECONDS = 75;
    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Allows only one clip to be queued or running at a time; a second call made meanwhile gets
     * "busy" instead of waiting in the queue.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Read and written only from tasks on the single worker thread (ensureModel and the task
     * queued by close), so it needs no synchronization.
     */
    private Model model;
    /**
     * Volatile because the worker reads it inside the decode loop and before invoking the
     * callback, while close sets it from another thread.
     */
    private volatile boolean closed;

    public OfflineSpeechChecker(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Once closed, the call returns with no callback at all; rejections made before queuing may
     * carry a null id in the error object.
     */
    public void check(String audioBase64, String id, Callback callback) {
        if (closed) return;
        // A limit of 3,000,000 base64 characters decodes to at most about 2,250,000 bytes, so it
        // roughly matches the 2,000,000-byte cap checked after decoding.
        if (audioBase64 == null || id == null || audioBase64.length() > 3_000_000 || !id.matches("[a-zA-Z0-9-]{1,80}")) {
            callback.result(error(id, "invalid_audio"));
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            callback.result(error(id, "busy"));
            return;
        }
        // close may shut the worker down after the closed test above; the call then returns
        // silently like any other call after close, and frees busy again.
        try { worker.execute(() -> {
            JSONObject result;
            File input = null;
            try {
                // Malformed base64 throws IllegalArgumentException, which the catch below reports
                // as "recognition_unavailable".
                byte[] bytes = Base64.decode(audioBase64, Base64.DEFAULT);
                if (bytes.length < 100 || bytes.length > 2_000_000) throw new IOException("invalid_audio");
                // MediaExtractor is given a file path, so the bytes go to a temporary file in the
                // cache directory; the finally block deletes that file whatever the outcome.
                input = File.createTempFile("speech-", ".audio", context.getCacheDir());
                try (FileOutputStream stream = new FileOutputStream(input)) { stream.write(bytes); }
                Pcm pcm = decode(input);
                // 1600 samples is 0.1 s at 16 kHz, and RMS is measured on a full scale of 1.0; a
                // clip below either limit never triggers the model load.
                if (pcm.rms < 0.003 || pcm.samples.length < 1600) {
                    result = new JSONObject().put("text", "").put("words", new JSONArray()).put("confidence", 0).put("quiet", true);
                } else {
                    ensureModel();
                    result = recognize(pcm.samples).put("quiet", false);
                }
                // Duration is computed from the resampled count, for example 32,000 samples give
                // 2.0 s.
                result.put("id", id).put("rms", pcm.rms).put("duration", pcm.samples.length / 16_000.0);
            } catch (Exception | LinkageError exception) {
                result = error(id, "recognition_unavailable");
            } finally {
                if (input != null) input.delete();
            }
            // Cleared before the callback so the callback itself can start the next check without
            // getting "busy".
            busy.set(false);
            if (!closed) callback.result(result);
        }); } catch (RejectedExecutionException closing) { busy.set(false); }
    }

    /**
     * Any exception from put is swallowed, so the returned object may be partly filled.
     */
    private static JSONObject error(String id, String code) {
        JSONObject value = new JSONObject();
        try { value.put("id", id).put("error", code); } catch (Exception ignored) {}
        return value;
    }

    /**
     * The marker file is written only after extraction succeeds and final.mdl is present, so an
     * interrupted extraction runs again in full on the next call and overwrites the partial files.
     */
    private void ensureModel() throws IOException {
        if (model != null) return;
        File root = new File(context.getNoBackupFilesDir(), "speech-model");
        File modelDir = new File(root, "vosk-model-small-en-us-0.15");
        File ready = new File(root, "ready-v1");
        if (!ready.isFile() || !new File(modelDir, "am/final.mdl").isFile()) {
            if (!root.exists() && !root.mkdirs()) throw new IOException("model_directory");
            // The trailing separator stops a sibling directory whose name merely starts with
            // "speech-model" from passing the prefix test below; entries that resolve outside
            // root, such as those containing "..", are rejected.
            String rootPath = root.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[32_768];
            long total = 0;
            try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("speech-model/en-us.zip"))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    File output = new File(root, entry.getName());
                    if (!output.getCanonicalPath().startsWith(rootPath)) throw new IOException("model_path");
                    if (entry.isDirectory()) {
                        output.mkdirs();
                        continue;
                    }
                    File parent = output.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (FileOutputStream stream = new FileOutputStream(output)) {
                        for (int read; (read = zip.read(buffer)) != -1;) {
                            total += read;
                            // The count runs across all entries combined, so the whole archive's
                            // unpacked size is capped at 150,000,000 bytes.
                            if (total > 150_000_000) throw new IOException("model_size");
                            stream.write(buffer, 0, read);
                        }
                    }
                }
            }
            if (!new File(modelDir, "am/final.mdl").isFile()) throw new IOException("model_missing");
            try (FileOutputStream stream = new FileOutputStream(ready)) { stream.write(1); }
        }
        model = new Model(modelDir.getAbsolutePath());
    }

    /**
     * Feeds the samples in 4,000-sample chunks (0.25 s at 16 kHz), each packed into 8,000
     * little-endian bytes; the last chunk passes count * 2 as its length so leftover bytes from
     * the previous chunk are ignored.
     */
    private JSONObject recognize(short[] samples) throws IOException {
        StringBuilder text = new StringBuilder();
        JSONArray words = new JSONArray();
        try (Recognizer recognizer = new Recognizer(model, 16_000.0f)) {
            recognizer.setWords(true);
            byte[] chunk = new byte[8_000];
            for (int offset = 0; offset < samples.length; offset += 4_000) {
                int count = Math.min(4_000, samples.length - offset);
                for (int i = 0; i < count; i++) {
                    short value = samples[offset + i];
                    chunk[i * 2] = (byte) value;
                    chunk[i * 2 + 1] = (byte) (value >> 8);
                }
                // A true return marks the end of an utterance, so its text and words are collected
                // here; getFinalResult afterwards collects whatever remains.
                if (recognizer.acceptWaveForm(chunk, count * 2)) appendResult(recognizer.getResult(), text, words);
            }
            appendResult(recognizer.getFinalResult(), text, words);
        }
        double confidence = 0;
        try {
            // Confidence is the mean of each word's "conf"; for example 0.9 and 0.7 give 0.8, and
            // no words give 0.0.
            for (int i = 0; i < words.length(); i++) confidence += words.getJSONObject(i).optDouble("conf", 0);
            return new JSONObject().put("text", text.toString().trim()).put("words", words)
                    .put("confidence", words.length() > 0 ? confidence / words.length() : 0.0);
        } catch (Exception error) { throw new IOException("recognition_result", error); }
    }

    /**
     * Adds the fragment's text followed by a space, which recognize trims at the end, and copies
     * each word object from the "result" array.
     */
    private static void appendResult(String value, StringBuilder text, JSONArray words) throws IOException {
        try {
            JSONObject result = new JSONObject(value);
            String part = result.optString("text", "");
            if (!part.isEmpty()) text.append(part).append(' ');
            JSONArray parsed = result.optJSONArray("result");
            if (parsed != null) for (int i = 0; i < parsed.length(); i++) words.put(parsed.getJSONObject(i));
        } catch (Exception error) { throw new IOException("recognition_result", error); }
    }

    private Pcm decode(File source) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int sampleRate = 0, channelCount = 0, encoding = AudioFormat.ENCODING_PCM_16BIT;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int track = -1;
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                format = extractor.getTrackFormat(i);
                // format keeps the last track inspected, so when no audio track exists, track
                // stays -1 and the check below rejects the file.
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) { track = i; break; }
            }
            if (track < 0 || format == null) throw new IOException("audio_track");
            if (format.containsKey(MediaFormat.KEY_DURATION) && format.getLong(MediaFormat.KEY_DURATION) > MAX_AUDIO_SECONDS * 1_000_000L) throw new IOException("audio_too_long");
            extractor.selectTrack(track);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // A 20-second wall-clock limit; a close request also stops decoding at the next pass
            // through the loop.
            long deadline = System.nanoTime() + 20_000_000_000L;
            while (!outputDone) {
                if (closed || System.nanoTime() > deadline) throw new IOException("decode_timeout");
                if (!inputDone) {
                    // Input and output are handled in the same loop with 10 ms waits so that
                    // neither side blocks the other while the codec still holds buffers.
                    int input = codec.dequeueInputBuffer(10_000);
                    if (input >= 0) {
                        int read = extractor.readSampleData(codec.getInputBuffer(input), 0);
                        if (read < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // getSampleTime returns -1 when there is no sample, so it is clamped
                            // to 0.
                            codec.queueInputBuffer(input, 0, read, Math.max(0, extractor.getSampleTime()), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10_000);
                // The output format can differ from the track format, so rate, channels and
                // encoding are updated here; if it never changes, the track values and 16-bit
                // encoding stay in effect.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) encoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    if (info.size > 0 && buffer != null) {
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        byte[] copy = new byte[info.size];
                        buffer.get(copy);
                        output.write(copy);
                        // 24,000,000 bytes is 125 s of 48 kHz stereo 16-bit output (192,000 bytes
                        // per second).
                        if (output.size() > 24_000_000) throw new IOException("decoded_audio_too_long");
                    }
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(index, false);
                }
            }
        } finally {
            // A failing stop is ignored so that release still runs.
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) {}
                codec.release();
            }
            extractor.release();
        }
        if (sampleRate < 8_000 || sampleRate > 192_000 || channelCount < 1 || channelCount > 8) throw new IOException("audio_format");
        byte[] data = output.toByteArray();
        int bytes = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        if (encoding != AudioFormat.ENCODING_PCM_16BIT && encoding != AudioFormat.ENCODING_PCM_FLOAT) throw new IOException("pcm_format");
        // For example, 16-bit stereo uses 4 bytes per frame, so 176,400 bytes give 44,100 frames.
        int outputFrames = data.length / (bytes * channelCount);
        if (outputFrames > MAX_AUDIO_SECONDS * (long) sampleRate) throw new IOException("audio_too_long");
        float[] mono = new float[outputFrames];
        ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        double energy = 0;
        for (int frame = 0; frame < outputFrames; frame++) {
            float sum = 0;
            // Float samples are used as they are, and shorts are scaled by 1/32768 into [-1, 1);
            // channels are averaged and the result is clamped.
            for (int channel = 0; channel < channelCount; channel++) sum += bytes == 4 ? pcm.getFloat() : pcm.getShort() / 32768f;
            mono[frame] = Math.max(-1, Math.min(1, sum / channelCount));
            energy += mono[frame] * mono[frame];
        }
        // Downmix is done; resample to 16 kHz by area-weighted averaging of source frames.
        int samples = (int) ((long) outputFrames * 16_000L / sampleRate);
        // The count keeps the same duration, so 44,100 frames at 44,100 Hz give 16,000 samples.
        short[] resampled = new short[samples];
        double ratio = sampleRate / 16_000.0;
        for (int i = 0; i < samples; i++) {
            double start = i * ratio;
            double end = Math.min(outputFrames, (i + 1) * ratio);
            double sum = 0;
            // Each source frame is weighted by how much it overlaps [start, end); at 44.1 kHz the
            // ratio is 2.75625, so sample 0 gets frames 0 and 1 at weight 1 and frame 2 at
            // 0.75625. When upsampling, each span falls inside one frame, which is then copied.
            for (int frame = (int) start; frame < Math.ceil(end) && frame < outputFrames; frame++) {
                sum += mono[frame] * (Math.min(end, frame + 1) - Math.max(start, frame));
            }
            resampled[i] = (short) Math.round(Math.max(-1, Math.min(1, sum / (end - start))) * 32767);
        }
        // RMS comes from the mono signal at the source rate, before resampling, and is 0 when
        // nothing was decoded.
        return new Pcm(resampled, outputFrames > 0 ? Math.sqrt(energy / outputFrames) : 0);
    }

    /**
     * Close can be called more than once. The model is released by a task queued behind any
     * running check on the same worker, so it is never freed during recognition. shutdown still
     * lets queued tasks finish.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        worker.execute(() -> {
            if (model != null) { model.close(); model = null; }
        });
        worker.shutdown();
    }

    /**
     * samples are mono at 16 kHz; rms is measured on the source-rate mono signal.
     */
    private static final class Pcm {
        final short[] samples;
        final double rms;
        Pcm(short[] samples, double rms) { this.samples = samples; this.rms = rms; }
    }
}
