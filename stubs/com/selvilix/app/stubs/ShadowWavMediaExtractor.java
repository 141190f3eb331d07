/*
 * A stand-in for Android's media extractor under Robolectric, which otherwise serves no track for a
 * file that a test has not registered. Given a path, it reads a 16-bit PCM WAV file (RIFF "fmt "
 * and "data" chunks) and hands ShadowMediaExtractor one "audio/raw" track with the file's sample
 * rate, channel count, PCM encoding and duration; any other file gets no track.
 */
package com.selvilix.app.stubs;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class ShadowWavMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.remaining() >= 12 && wav.getInt(0) == 0x46464952 && wav.getInt(8) == 0x45564157) {
                int channels = 0, rate = 0, bits = 0;
                for (int chunk = 12; chunk + 8 <= wav.limit();) {
                    int id = wav.getInt(chunk), size = wav.getInt(chunk + 4), body = chunk + 8;
                    if (size < 0 || body + size > wav.limit()) break;
                    if (id == 0x20746d66 && size >= 16 && wav.getShort(body) == 1) { // "fmt ", PCM
                        channels = wav.getShort(body + 2);
                        rate = wav.getInt(body + 4);
                        bits = wav.getShort(body + 14);
                    } else if (id == 0x61746164 && bits == 16 && channels > 0 && rate > 0) { // "data"
                        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
                        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                        format.setLong(MediaFormat.KEY_DURATION, size / (2L * channels) * 1_000_000L / rate);
                        addTrack(DataSource.toDataSource(path), format, Arrays.copyOfRange(wav.array(), body, body + size));
                        break;
                    }
                    chunk = body + size + (size & 1);
                }
            }
        } catch (IOException ignored) {
            // An unreadable file gets no track, like any other file that is no WAV.
        }
        super.setDataSource(path);
    }
}
