/*
 * Runs BackgroundRecorderService once against a running backend, with a synthetic tone standing in
 * for the microphone. It starts the service from system properties and prints the notification
 * text about every 5 seconds for the requested time. Then it sends ACTION_STOP, waits until the
 * service stops itself, and prints the segment files still in the session folder.
 */
package ru.ralroza.app.rec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Example start, not a test (a plain {@code mvn test} skips it): does the host's part for one
 * recording against a running backend, as README says:
 * {@code mvn -q test -Dtest=RecorderExample -DbaseUrl=... -Dtoken=... -DsessionId=... -DchunkSec=60 -Dseconds=75}
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

  @Test
  public void record() throws Exception {
    String sessionId = System.getProperty("sessionId");
    ShadowAudioRecord.setSource(new Tone());
    ServiceController<BackgroundRecorderService> c = Robolectric.buildService(
        BackgroundRecorderService.class, new Intent(BackgroundRecorderService.ACTION_START)
            .putExtra(BackgroundRecorderService.EXTRA_SESSION_ID, sessionId)
            .putExtra(BackgroundRecorderService.EXTRA_TOKEN, System.getProperty("token"))
            .putExtra(BackgroundRecorderService.EXTRA_BASE_URL, System.getProperty("baseUrl"))
            .putExtra(BackgroundRecorderService.EXTRA_CHUNK_SEC, Integer.getInteger("chunkSec", 600)))
        .create().startCommand(0, 1);
    NotificationManager nm = c.get().getSystemService(NotificationManager.class);
    // Without the properties, the run lasts 75 seconds and chunks default to 600 seconds.
    long end = System.currentTimeMillis() + Long.getLong("seconds", 75) * 1000;
    while (System.currentTimeMillis() < end) {
      // Sleeps at most 5 seconds and never past the end; the floor of 1 ms keeps the argument
      // positive.
      Thread.sleep(Math.min(5000, Math.max(1, end - System.currentTimeMillis())));
      System.out.println(shadowOf(nm).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    c.withIntent(new Intent(BackgroundRecorderService.ACTION_STOP)).startCommand(0, 2);
    while (!shadowOf(c.get()).isStoppedBySelf()) Thread.sleep(100);
    System.out.println("segments left: "
        + Arrays.toString(new File(c.get().getFilesDir(), "rec/" + sessionId).list()));
  }

  /** The microphone: a 440 Hz tone, given at the pace of real time. */
  private static final class Tone implements ShadowAudioRecord.AudioRecordSource {
    private final long start = System.nanoTime();
    private long given;

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
      // Samples that real time has made due at 16 kHz, minus those already handed out: 0.5 s in,
      // with 6000 given, 2000 are due.
      long due = (System.nanoTime() - start) * 16000 / 1_000_000_000L - given;
      // When ahead of real time, the read returns 0 after 20 ms, which paces the recorder to
      // wall-clock speed.
      if (due <= 0) {
        try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        return 0;
      }
      int n = (int) Math.min(size, due);
      for (int i = 0; i < n; i++) {
        // A 440 Hz sine at amplitude 8000, indexed by given + i so the phase runs on unbroken
        // across reads.
        data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (given + i) / 16000));
      }
      given += n;
      return n;
    }
  }
}
