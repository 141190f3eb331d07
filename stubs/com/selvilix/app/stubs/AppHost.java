/*
 * Stands in for a device's launcher under Robolectric: sends the WAV file named by -Dclip to
 * MainActivity as ACTION_SEND, waits for the answer and prints the text the screen shows. It runs
 * only when asked for by name: mvn -q test -Dtest=AppHost -Dclip=path/to/clip.wav
 */
package com.selvilix.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvilix.app.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws InterruptedException {
        Uri clip = Uri.fromFile(new File(System.getProperty("clip", "")).getAbsoluteFile());
        System.out.println(show(new Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, clip)));
    }

    /**
     * Starts MainActivity with the intent and returns the text its TextView shows once the answer
     * has arrived, or "" after 60 s without one.
     */
    public static String show(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView view = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (long deadline = System.nanoTime() + 60_000_000_000L; view.getText().length() == 0 && System.nanoTime() < deadline;) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }
}
