/*
 * Drives BackgroundRecorderService through Robolectric with a scripted microphone and a local HTTP
 * backend. Each test checks what the service leaves in SharedPreferences, in the foreground
 * notification, in the wake and Wi-Fi locks, in the segment files under filesDir/rec/<sessionId>,
 * and in the chunks the backend stored. Each test gets a fresh backend on a free port, writing
 * into a temporary folder. Every service built through service() is recorded, so that stopAll()
 * can destroy it and wait for it to stop itself before the backend shuts down. Recording and
 * uploading run off the test thread, so checks poll with await() instead of asserting at once.
 */
package ru.ralroza.app.rec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRecorderServiceTest {

  /**
   * One second of mono 16-bit audio at this rate is 2 * RATE = 32000 bytes, which is how the size
   * waits below are derived.
   */
  private static final int RATE = 16000;

  /**
   * The backend stores each accepted chunk here as <sessionId>/<idx>.wav.
   */
  @Rule public TemporaryFolder stored = new TemporaryFolder();
  private HttpServer backend;
  /**
   * Every service built in a test, kept so stopAll() can tear it down even when an assertion
   * failed midway.
   */
  private final List<ServiceController<BackgroundRecorderService>> services = new ArrayList<>();

  @Before
  public void startBackend() throws IOException {
    // Port 0 lets the system pick a free port; url() reads it back from the server address.
    backend = BackendStub.start(0, "tok", stored.getRoot().toPath());
  }

  @After
  public void stopAll() throws InterruptedException {
    for (ServiceController<BackgroundRecorderService> c : services) {
      c.destroy();
      // Waiting for the self-stop lets the service's background upload finish before the backend
      // it talks to is stopped.
      await(() -> shadowOf(c.get()).isStoppedBySelf());
    }
    backend.stop(0);
  }

  @Test
  public void startRecordsMicrophoneIntoFirstSegment() throws Exception {
    ServiceController<BackgroundRecorderService> c = start("s1", "tok", offlineUrl(), 600, 5000);
    BackgroundRecorderService s = c.get();
    assertTrue(prefs().getBoolean("recording", false));
    assertEquals("s1", prefs().getString("sessionId", ""));
    assertEquals("tok", prefs().getString("token", ""));
    assertEquals(600, prefs().getInt("chunkSec", 0));
    assertEquals(1001, shadowOf(s).getLastForegroundNotificationId());
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals("bgrec", n.getChannelId());
    assertEquals("Идёт запись лекции", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("00:00:00 · отправлено: 0 · в очереди: 0", text(n));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(1, shadowOf(s.getApplicationContext().getSystemService(WifiManager.class))
        .getActiveLockCount());

    File seg = new File(s.getFilesDir(), "rec/s1/seg_000000.wav");
    // The 44 header bytes plus 2 bytes per sample give 10044 bytes for 5000 samples, so reaching
    // this length means the whole feed was written.
    await(() -> seg.length() == 44 + 2 * 5000);
    // The backend is unreachable, so the closed segment stays on disk.
    stop(c);
    // assertWav also checks the header sizes, which only become right once the segment is closed
    // on stop.
    assertWav(Files.readAllBytes(seg.toPath()), 5000);
  }

  @Test
  public void segmentRotatesAtSixtySecondsEvenWhenLessIsAsked() throws Exception {
    // 30 seconds are asked for, but the expected split is 60 * RATE samples in segment 0 and the
    // remaining RATE samples in segment 1.
    File dir = new File(start("s2", "tok", offlineUrl(), 30, 61 * RATE).get().getFilesDir(), "rec/s2");
    File next = new File(dir, "seg_000001.wav");
    await(() -> next.length() == 44 + 2 * RATE);
    assertWav(Files.readAllBytes(new File(dir, "seg_000000.wav").toPath()), 60 * RATE);
  }

  @Test
  public void rotatedSegmentIsUploadedAndProgressShown() throws Exception {
    // With the trailing slash the chunk is still expected at s3/0.wav, so the URL the service
    // builds must not depend on it.
    BackgroundRecorderService s = start("s3", "tok", url() + "/", 60, 61 * RATE).get();
    NotificationManager nm = s.getSystemService(NotificationManager.class);
    await(() -> text(shadowOf(nm).getNotification(1001)).contains("отправлено: 1"));
    assertEquals(1, prefs().getInt("uploaded", 0));
    assertWav(Files.readAllBytes(stored.getRoot().toPath().resolve("s3/0.wav")), 60 * RATE);
    // Once the backend has accepted a segment, the local copy is expected to be deleted.
    assertFalse(new File(s.getFilesDir(), "rec/s3/seg_000000.wav").exists());
    // Segment 0 is counted as sent while segment 1 is still queued, next to an hh:mm:ss elapsed
    // time.
    assertTrue(text(shadowOf(nm).getNotification(1001))
        .matches("\\d\\d:\\d\\d:\\d\\d · отправлено: 1 · в очереди: 1"));
  }

  @Test
  public void refusedUploadStaysOnDiskAndConflictCountsAsUploaded() throws Exception {
    // The wrong token makes the backend answer 401, and the segment must then survive the stop
    // with nothing counted.
    ServiceController<BackgroundRecorderService> c = start("s4", "wrong", url(), 60, 100);
    File seg = new File(c.get().getFilesDir(), "rec/s4/seg_000000.wav");
    await(() -> seg.length() == 44 + 200);
    stop(c);
    assertTrue(seg.exists());
    assertEquals(0, prefs().getInt("uploaded", -1));

    byte[] held = {1, 2, 3};
    // Placing s5/0.wav beforehand makes the backend answer 409. The service must treat that as
    // delivered: it deletes the segment and counts it, while the stored bytes stay untouched.
    Files.createDirectories(stored.getRoot().toPath().resolve("s5"));
    Files.write(stored.getRoot().toPath().resolve("s5/0.wav"), held);
    c = start("s5", "tok", url(), 60, 100);
    File conflicting = new File(c.get().getFilesDir(), "rec/s5/seg_000000.wav");
    await(() -> conflicting.length() == 44 + 200);
    stop(c);
    assertFalse(conflicting.exists());
    assertEquals(1, prefs().getInt("uploaded", 0));
    assertArrayEquals(held, Files.readAllBytes(stored.getRoot().toPath().resolve("s5/0.wav")));
  }

  @Test
  public void stopUploadsLastSegmentAndStops() throws Exception {
    ServiceController<BackgroundRecorderService> c = start("s6", "tok", url(), 60, 3000);
    BackgroundRecorderService s = c.get();
    File dir = new File(s.getFilesDir(), "rec/s6");
    // 3000 samples give 44 + 6000 bytes.
    await(() -> new File(dir, "seg_000000.wav").length() == 44 + 6000);
    stop(c);
    assertWav(Files.readAllBytes(stored.getRoot().toPath().resolve("s6/0.wav")), 3000);
    // The session folder stays, but with the last segment uploaded it holds no files.
    assertEquals(0, dir.list().length);
    assertFalse(prefs().getBoolean("recording", true));
    assertTrue(shadowOf(s).isForegroundStopped());
    assertTrue(shadowOf(s).getNotificationShouldRemoved());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(s).isStoppedBySelf());

    // stopService() ends in onDestroy alone, and uploads the last segment all the same.
    c = start("s7", "tok", url(), 60, 3000);
    File seg = new File(c.get().getFilesDir(), "rec/s7/seg_000000.wav");
    await(() -> seg.length() == 44 + 6000);
    // destroy() calls only onDestroy, with no ACTION_STOP sent.
    c.destroy();
    await(() -> !seg.exists());
    assertWav(Files.readAllBytes(stored.getRoot().toPath().resolve("s7/0.wav")), 3000);

    // A stop while the backend has not answered yet returns at once; the upload goes on behind it.
    try (ServerSocket silent = new ServerSocket(0)) {
      // The socket is bound but never accepts or answers, so the upload hangs waiting for a reply
      // while the stop call is timed.
      c = start("s9", "tok", "http://127.0.0.1:" + silent.getLocalPort(), 60, 100);
      File held = new File(c.get().getFilesDir(), "rec/s9/seg_000000.wav");
      await(() -> held.length() == 44 + 200);
      long sent = System.currentTimeMillis();
      c.withIntent(new Intent(BackgroundRecorderService.ACTION_STOP)).startCommand(0, 2);
      assertTrue(System.currentTimeMillis() - sent < 5000);
    }

    // A microphone that reads an error code ends the recording and stops the service.
    BackgroundRecorderService failed =
        start("s10", "tok", url(), 60, AudioRecord.ERROR_INVALID_OPERATION).get();
    // A Feed with a negative total returns ERROR_INVALID_OPERATION on every read.
    await(() -> shadowOf(failed).isStoppedBySelf());
    assertFalse(prefs().getBoolean("recording", true));
    assertTrue(shadowOf(failed).isForegroundStopped());
  }

  @Test
  public void nullIntentResumesSessionFromPrefsOrStops() throws Exception {
    // 3725 seconds are 1 h 2 min 5 s, so the resumed timer is expected to read 01:02:0x.
    long startedAt = System.currentTimeMillis() - 3725_000L;
    prefs().edit().putBoolean("recording", true).putString("sessionId", "s8")
        .putString("token", "tok").putString("baseUrl", url()).putInt("chunkSec", 60)
        .putLong("startedAt", startedAt).commit();
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec/s8");
    assertTrue(dir.mkdirs());
    // An existing 44-byte seg_000003 is expected to make the resumed recording carry on at index
    // 4.
    Files.write(new File(dir, "seg_000003.wav").toPath(), new byte[44]);
    ShadowAudioRecord.setSource(new Feed(RATE));
    // service(null) only creates the service, so onStartCommand is called by hand with the null
    // intent that a sticky restart delivers.
    BackgroundRecorderService s = service(null).get();
    assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 1));
    await(() -> new File(dir, "seg_000004.wav").length() == 44 + 2 * RATE);
    assertTrue(text(shadowOf(s).getLastForegroundNotification()).matches("01:02:0\\d · .*"));

    // With recording false in prefs there is nothing to resume, so the service must stop without
    // ever going foreground.
    prefs().edit().putBoolean("recording", false).commit();
    BackgroundRecorderService idle = service(null).get();
    assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(null, 0, 1));
    assertTrue(shadowOf(idle).isStoppedBySelf());
    assertNull(shadowOf(idle).getLastForegroundNotification());
  }

  @Test
  public void startWithoutSessionIdStopsItself() {
    Intent intent = new Intent(BackgroundRecorderService.ACTION_START);
    BackgroundRecorderService s = service(intent).get();
    assertEquals(Service.START_NOT_STICKY, s.onStartCommand(intent, 0, 1));
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertFalse(new File(s.getFilesDir(), "rec").exists());
    // The refusal is checked through the BgRec log, and no rec folder may have been created.
    assertTrue(ShadowLog.getLogsForTag("BgRec").stream().anyMatch(l -> l.msg.contains("no sessionId")));
  }

  // ---------- helpers ----------

  /** Starts the service as Android does, with the microphone giving the first {@code samples}. */
  private ServiceController<BackgroundRecorderService> start(
      String sessionId, String token, String baseUrl, int chunkSec, int samples) {
    // The source is set before the service is built, so its recorder reads from this feed.
    ShadowAudioRecord.setSource(new Feed(samples));
    // Start id 1 here; stop() later sends id 2 to the same service.
    return service(new Intent(BackgroundRecorderService.ACTION_START)
        .putExtra(BackgroundRecorderService.EXTRA_SESSION_ID, sessionId)
        .putExtra(BackgroundRecorderService.EXTRA_TOKEN, token)
        .putExtra(BackgroundRecorderService.EXTRA_BASE_URL, baseUrl)
        .putExtra(BackgroundRecorderService.EXTRA_CHUNK_SEC, chunkSec)).startCommand(0, 1);
  }

  private ServiceController<BackgroundRecorderService> service(Intent intent) {
    ServiceController<BackgroundRecorderService> c =
        Robolectric.buildService(BackgroundRecorderService.class, intent).create();
    services.add(c);
    return c;
  }

  /** Sends ACTION_STOP and waits until the service has stopped itself. */
  private static void stop(ServiceController<BackgroundRecorderService> c) throws InterruptedException {
    c.withIntent(new Intent(BackgroundRecorderService.ACTION_STOP)).startCommand(0, 2);
    await(() -> shadowOf(c.get()).isStoppedBySelf());
  }

  private String url() {
    return "http://127.0.0.1:" + backend.getAddress().getPort();
  }

  /** A local port that nothing listens on: the backend is offline. */
  private static String offlineUrl() throws IOException {
    // The port is released when the socket closes, so connections to it are refused and every
    // upload fails.
    try (ServerSocket free = new ServerSocket(0)) {
      return "http://127.0.0.1:" + free.getLocalPort();
    }
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences(BackgroundRecorderService.PREFS, Context.MODE_PRIVATE);
  }

  private static String text(Notification n) {
    // A missing notification gives an empty string, so the contains and matches checks fail as
    // assertions instead of throwing.
    return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  private static short sample(int i) {
    // A position-dependent pattern that wraps as a short, for example i = 1100 gives 34100, stored
    // as -31436; a lost or shifted sample breaks the match.
    return (short) (i * 31);
  }

  /** A 16 kHz mono 16-bit WAV whose header sizes match and whose data are samples 0..count-1. */
  private static void assertWav(byte[] wav, int count) {
    // Expected layout: RIFF size at 4, format 1 and channel count 1 at 20 and 22, byte rate 32000
    // at 28, block align 2 at 32, data size at 40.
    ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(44 + 2 * count, wav.length);
    assertEquals("RIFF", new String(wav, 0, 4));
    assertEquals(wav.length - 8, b.getInt(4));
    assertEquals("WAVEfmt ", new String(wav, 8, 8));
    assertEquals(16, b.getInt(16));
    assertEquals(1, b.getShort(20));
    assertEquals(1, b.getShort(22));
    assertEquals(RATE, b.getInt(24));
    assertEquals(2 * RATE, b.getInt(28));
    assertEquals(2, b.getShort(32));
    assertEquals(16, b.getShort(34));
    assertEquals("data", new String(wav, 36, 4));
    assertEquals(2 * count, b.getInt(40));
    // Samples are compared by absolute index, so these checks only fit segments whose data starts
    // at sample 0.
    for (int i = 0; i < count; i++) assertEquals(sample(i), b.getShort(44 + 2 * i));
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 1000 times 10 ms apart, about 10 seconds, then asserts once more so a timeout
    // fails the test.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(done.getAsBoolean());
  }

  /** The microphone: samples 0..total-1, at most 1000 a read, then nothing; a negative total is a
   * read error code. */
  private static final class Feed implements ShadowAudioRecord.AudioRecordSource {
    private final int total;
    private int pos;

    Feed(int total) {
      this.total = total;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
      // A negative total is returned unchanged on every read, so the service sees an error code
      // each time.
      if (total < 0) return total;
      // Each read is capped at the request, at 1000 and at what is left: a total of 2500 gives
      // 1000, 1000, 500 and then 0.
      int n = Math.min(Math.min(size, 1000), total - pos);
      if (n == 0) {
        // Once the samples run out, reads return 0 after a short pause, so the reader does not
        // spin.
        try { Thread.sleep(5); } catch (InterruptedException ignored) {}
      }
      for (int i = 0; i < n; i++) data[offset + i] = sample(pos + i);
      pos += n;
      return n;
    }
  }
}
