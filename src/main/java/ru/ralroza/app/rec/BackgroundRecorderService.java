/*
 * Records microphone audio in a foreground service and sends it to a server as separate numbered
 * WAV segments. A record thread turns 16-bit mono PCM into little-endian bytes for WavWriter and
 * switches to a new file once a segment's duration reaches chunkSec. A flush thread and each
 * rotation hand finished files to a single-thread upload executor, which PUTs each file and
 * deletes it on success. Session parameters, the next segment index, the upload count and a
 * recording flag are kept in SharedPreferences so that a restart with a null intent can continue
 * the same session and numbering.
 */
package ru.ralroza.app.rec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Foreground-сервис фоновой записи аудио для нативного приложения «Конспекты».
 *
 * Захватывает PCM 16кГц/моно/16bit, пишет сегменты seg_000000.wav (каждые <= chunkSec секунд)
 * в filesDir/rec/<sessionId>/. Каждые 30 секунд и при ротации сегмента заливает готовые файлы
 * на бэкенд в фоновом потоке с повторными попытками (устойчиво к потере соединения).
 *
 * Старт: Intent с action ACTION_START и extras sessionId, token, baseUrl, chunkSec.
 * Стоп:  Intent с action ACTION_STOP или stopService().
 */
public class BackgroundRecorderService extends Service {

  public static final String ACTION_START = "ru.ralroza.app.rec.START";
  public static final String ACTION_STOP = "ru.ralroza.app.rec.STOP";
  public static final String EXTRA_SESSION_ID = "sessionId";
  public static final String EXTRA_TOKEN = "token";
  public static final String EXTRA_BASE_URL = "baseUrl";
  public static final String EXTRA_CHUNK_SEC = "chunkSec";

  /**
   * Name of the SharedPreferences file that holds sessionId, token, baseUrl, chunkSec, startedAt,
   * nextIdx, uploaded and the recording flag.
   */
  public static final String PREFS = "bgrec";

  private static final String CHANNEL_ID = "bgrec";
  private static final int NOTIF_ID = 1001;
  private static final String TAG = "BgRec";

  private static final int SAMPLE_RATE = 16000;
  private static final int CHANNEL_CFG = AudioFormat.CHANNEL_IN_MONO;
  private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

  /**
   * Read by the record, flush and stop threads; it is volatile so the loops see it cleared. It is
   * true from startRecording until stopRecording or onDestroy.
   */
  private volatile boolean running = false;
  private Thread recordThread;
  private Thread flushThread;
  private AudioRecord audioRecord;
  private WavWriter writer;
  /**
   * The segment being written, or null between closing one file and opening the next;
   * enqueueAllPending reads it to skip the open file.
   */
  private volatile File currentFile;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;

  // Параметры сессии
  private String sessionId = "";
  private String token = "";
  private String baseUrl = "";
  /**
   * Segment length limit in seconds; every assignment clamps it to at least 60.
   */
  private int chunkSec = 600;
  private long startedAt = 0L;
  /**
   * Index the next segment file will take; it is written to prefs each time one is consumed.
   */
  private int nextIdx = 0;

  private File recDir;
  private SharedPreferences prefs;
  /**
   * A single worker runs uploads one at a time in queue order; the same file can be queued several
   * times, and the exists check inside each task absorbs the repeats.
   */
  private final ExecutorService uploads = Executors.newSingleThreadExecutor();
  private final Object uploadLock = new Object();

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    createChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      // The stop waits on the record thread and the upload queue, so it runs off the main thread.
      new Thread(this::stopRecording, "bgrec-stop").start();
      return START_NOT_STICKY;
    }

    if (intent != null && ACTION_START.equals(intent.getAction())) {
      sessionId = safe(intent.getStringExtra(EXTRA_SESSION_ID));
      token = safe(intent.getStringExtra(EXTRA_TOKEN));
      baseUrl = trimSlash(safe(intent.getStringExtra(EXTRA_BASE_URL)));
      // A chunkSec extra of 30 becomes 60, and a missing extra gives 600.
      chunkSec = Math.max(60, intent.getIntExtra(EXTRA_CHUNK_SEC, 600));
      startedAt = System.currentTimeMillis();
      // resumeFromPrefs reads these values back; nextIdx and uploaded restart at 0 for a new
      // session. apply() writes in the background.
      prefs.edit()
          .putString("sessionId", sessionId)
          .putString("token", token)
          .putString("baseUrl", baseUrl)
          .putInt("chunkSec", chunkSec)
          .putLong("startedAt", startedAt)
          .putInt("nextIdx", 0)
          .putInt("uploaded", 0)
          .putBoolean("recording", true)
          .apply();
    } else {
      // Перезапуск системой после смерти процесса — восстанавливаем параметры.
      resumeFromPrefs();
    }

    // The id is empty when ACTION_START carried no sessionId, or when a restart found the
    // recording flag false.
    if (sessionId.isEmpty()) {
      Log.w(TAG, "no sessionId, stopping");
      stopSelf();
      return START_NOT_STICKY;
    }

    acquireLocks();
    startForegroundCompat();
    startRecording();
    // START_STICKY lets the system recreate the service after its process dies; that redelivery
    // has a null intent and goes through resumeFromPrefs.
    return START_STICKY;
  }

  private void resumeFromPrefs() {
    // With no recording in progress, the fields keep their values, so a fresh instance keeps an
    // empty sessionId and onStartCommand stops.
    if (!prefs.getBoolean("recording", false)) return;
    sessionId = safe(prefs.getString("sessionId", ""));
    token = safe(prefs.getString("token", ""));
    baseUrl = trimSlash(safe(prefs.getString("baseUrl", "")));
    chunkSec = Math.max(60, prefs.getInt("chunkSec", 600));
    // The original start time is kept, so the notification timer continues across a restart
    // instead of resetting.
    startedAt = prefs.getLong("startedAt", System.currentTimeMillis());
    nextIdx = prefs.getInt("nextIdx", 0);
  }

  // ========== Запись ==========

  private void startRecording() {
    // A repeated start command while threads are already running does nothing.
    if (running) return;
    recDir = new File(new File(getFilesDir(), "rec"), sessionId);
    if (!recDir.exists() && !recDir.mkdirs()) {
      Log.e(TAG, "cannot create dir " + recDir);
      stopSelf();
      return;
    }
    // Продолжаем нумерацию, если сегменты уже есть (перезапуск).
    nextIdx = Math.max(nextIdx, maxFileIdx() + 1);
    running = true;
    recordThread = new Thread(this::recordLoop, "bgrec-audio");
    recordThread.start();
    flushThread = new Thread(this::flushLoop, "bgrec-flush");
    flushThread.start();
  }

  private void recordLoop() {
    int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CFG, ENCODING);
    // Example: with a minimum buffer of 1280 bytes, max(2560, 8192) gives 8192 bytes.
    int bufBytes = Math.max(minBuf * 2, 8192);
    try {
      audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
          CHANNEL_CFG, ENCODING, bufBytes);
      if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
        Log.e(TAG, "AudioRecord init failed");
        return;
      }
      audioRecord.startRecording();
      newWriter();
      // Two bytes per 16-bit sample, so 8192 bytes hold 4096 samples.
      short[] pcm = new short[bufBytes / 2];
      while (running) {
        int n = audioRecord.read(pcm, 0, pcm.length);
        if (n > 0) {
          // short[] -> little-endian bytes
          byte[] bytes = new byte[n * 2];
          for (int i = 0; i < n; i++) {
            // Example: sample -2 is 0xFFFE, giving low byte 0xFE first and then 0xFF.
            int s = pcm[i];
            bytes[i * 2] = (byte) (s & 0xff);
            bytes[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
          }
          try {
            // The field is copied to a local so a null check and the write use the same object.
            WavWriter w = writer;
            if (w != null) w.write(bytes, bytes.length);
          } catch (Exception e) {
            Log.e(TAG, "write failed", e);
            break;
          }
          WavWriter w = writer;
          // Rotation is checked after every write, so a segment can run past chunkSec by at most
          // one read buffer.
          if (w != null && w.getDurationSec() >= chunkSec) {
            rotate();
          }
        } else if (n < 0) {
          Log.e(TAG, "AudioRecord.read error " + n);
          break;
        }
      }
    } catch (SecurityException se) {
      Log.e(TAG, "no RECORD_AUDIO permission", se);
    } catch (Exception e) {
      Log.e(TAG, "record loop error", e);
    } finally {
      // Runs on every exit path, so the open segment is closed before the microphone is released.
      finalizeCurrent();
      try {
        if (audioRecord != null) {
          try { audioRecord.stop(); } catch (Exception ignored) {}
          audioRecord.release();
        }
      } catch (Exception ignored) {}
      audioRecord = null;
      // A loop that ends on its own (no microphone, no permission, a read error) stops the service.
      if (running) new Thread(this::stopRecording, "bgrec-stop").start();
    }
  }

  private void newWriter() {
    // Closes the previous writer if one is still open.
    if (writer != null) writer.close();
    int idx = nextIdx++;
    // The index is saved before the file is opened, so a restart cannot hand out the same index
    // again.
    prefs.edit().putInt("nextIdx", nextIdx).apply();
    // Example: index 7 gives seg_000007.wav.
    currentFile = new File(recDir, String.format(Locale.US, "seg_%06d.wav", idx));
    try {
      writer = new WavWriter(currentFile, SAMPLE_RATE, 1, 16);
    } catch (Exception e) {
      Log.e(TAG, "cannot open writer", e);
      // While the writer is null, samples read afterwards are not written and no rotation happens.
      writer = null;
    }
    updateNotification();
  }

  private void rotate() {
    // The file is captured first because finalizeCurrent clears currentFile.
    File done = currentFile;
    finalizeCurrent();
    // Each finished segment is queued at once instead of waiting for the next flush.
    if (done != null) enqueueUpload(done);
    newWriter();
  }

  private void finalizeCurrent() {
    try {
      if (writer != null) writer.close();
    } catch (Exception ignored) {}
    writer = null;
    currentFile = null;
  }

  // ========== Выгрузка ==========

  private void flushLoop() {
    // Sleeps first, so the first flush happens 30 seconds after start; an interrupt from
    // stopRecording ends the loop.
    while (running) {
      try {
        Thread.sleep(30_000);
      } catch (InterruptedException e) {
        return;
      }
      enqueueAllPending();
      // Refreshes the elapsed time shown even when nothing was uploaded.
      updateNotification();
    }
  }

  private void enqueueAllPending() {
    // listFiles returns null if the directory is missing or cannot be read.
    File[] files = recDir != null ? recDir.listFiles() : null;
    if (files == null) return;
    // currentFile is read once so the skip check uses a single value for the whole pass.
    File cur = currentFile;
    for (File f : files) {
      if (!f.getName().endsWith(".wav")) continue;
      if (cur != null && f.equals(cur)) continue;
      enqueueUpload(f);
    }
  }

  private void enqueueUpload(File file) {
    // Skipped after shutdown, because execute would then throw RejectedExecutionException.
    if (file == null || !file.exists() || uploads.isShutdown()) return;
    uploads.execute(() -> {
      synchronized (uploadLock) {
        // A file deleted by an earlier task for the same path makes a duplicate task end here.
        if (!file.exists()) return;
        if (uploadFile(file)) {
          file.delete();
          // The read-modify-write of the counter happens under uploadLock.
          int up = prefs.getInt("uploaded", 0) + 1;
          prefs.edit().putInt("uploaded", up).apply();
          updateNotification();
        }
      }
    });
  }

  private boolean uploadFile(File file) {
    HttpURLConnection conn = null;
    try {
      // The segment index from the file name becomes the chunk number in the URL.
      int idx = idxFromName(file.getName());
      URL url = new URL(baseUrl + "/api/sessions/" + sessionId + "/chunks/" + idx);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("PUT");
      conn.setDoOutput(true);
      conn.setConnectTimeout(15_000);
      conn.setReadTimeout(120_000);
      // A fixed length sends the body without chunked encoding and lets the connection declare
      // Content-Length from the file size.
      conn.setFixedLengthStreamingMode(file.length());
      conn.setRequestProperty("Authorization", "Bearer " + token);
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      byte[] buf = new byte[65536];
      try (FileInputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }
      int code = conn.getResponseCode();
      // A 2xx or 409 response counts as success and the file is deleted. Any other code or
      // exception returns false and leaves the file on disk, so the next flush retries it.
      return (code >= 200 && code < 300) || code == 409;
    } catch (Exception e) {
      Log.w(TAG, "upload failed " + file.getName() + ": " + e.getMessage());
      return false;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private int idxFromName(String name) {
    try {
      // Non-digits are stripped, so seg_000042.wav gives 42.
      return Integer.parseInt(name.replaceAll("\\D+", ""));
    } catch (Exception e) {
      // A name without digits makes parseInt("") throw, which yields 0.
      return 0;
    }
  }

  private int maxFileIdx() {
    File[] files = recDir != null ? recDir.listFiles() : null;
    // Starting at -1 makes an empty directory yield nextIdx 0 via max + 1.
    int max = -1;
    if (files == null) return max;
    for (File f : files) {
      if (!f.getName().endsWith(".wav")) continue;
      max = Math.max(max, idxFromName(f.getName()));
    }
    return max;
  }

  // ========== Остановка ==========

  private void stopRecording() {
    // Order matters: stop the loops, let the record thread close the last segment, then queue
    // everything left, end the flush thread, and finally drain the queue.
    running = false;
    if (recordThread != null) {
      // The wait on the record thread is capped at 15 seconds.
      try { recordThread.join(15_000); } catch (InterruptedException ignored) {}
    }
    // Дозагружаем всё оставшееся и ждём завершения очереди.
    enqueueAllPending();
    // The flush thread ends before the queue is shut down, so it can no longer queue onto it.
    if (flushThread != null) flushThread.interrupt();
    try { if (flushThread != null) flushThread.join(); } catch (InterruptedException ignored) {}
    uploads.shutdown();
    // Uploads still queued after 120 seconds are not waited for.
    try { uploads.awaitTermination(120, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    // Clearing the flag stops a later sticky restart from resuming this session.
    prefs.edit().putBoolean("recording", false).apply();
    stopForegroundCompat();
    releaseLocks();
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // stopService() ends here without ACTION_STOP: the last segment is closed and uploaded as well,
    // off the main thread.
    if (running) new Thread(this::stopRecording, "bgrec-stop").start();
    running = false;
    finalizeCurrent();
    releaseLocks();
    // Also cleared here so stopService() without ACTION_STOP does not leave the session marked as
    // recording.
    prefs.edit().putBoolean("recording", false).apply();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  // ========== Уведомление ==========

  private void createChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(
          CHANNEL_ID, "Фоновая запись", NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("Запись аудио лекции");
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) nm.createNotificationChannel(ch);
    }
  }

  private Notification buildNotification() {
    // Example: 3725 seconds elapsed gives h=1, m=2, s=5, shown as 01:02:05.
    long elapsed = startedAt > 0 ? (System.currentTimeMillis() - startedAt) / 1000 : 0;
    long h = elapsed / 3600;
    long m = (elapsed % 3600) / 60;
    long s = elapsed % 60;
    String time = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    int uploaded = prefs.getInt("uploaded", 0);
    // This counts every .wav in the session directory, including the segment being written.
    int pending = countWav();
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("Идёт запись лекции")
        .setContentText(time + " · отправлено: " + uploaded + " · в очереди: " + pending)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOnlyAlertOnce(true)
        .build();
  }

  private int countWav() {
    File[] files = recDir != null ? recDir.listFiles() : null;
    if (files == null) return 0;
    int c = 0;
    for (File f : files) if (f.getName().endsWith(".wav")) c++;
    return c;
  }

  /**
   * Reuses NOTIF_ID, so the foreground notification is replaced in place; failures are ignored
   * because this runs from worker threads.
   */
  private void updateNotification() {
    try {
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) nm.notify(NOTIF_ID, buildNotification());
    } catch (Exception ignored) {}
  }

  private void startForegroundCompat() {
    Notification n = buildNotification();
    // From Android Q on, the microphone foreground-service type is passed explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } else {
      startForeground(NOTIF_ID, n);
    }
  }

  private void stopForegroundCompat() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      stopForeground(STOP_FOREGROUND_REMOVE);
    } else {
      stopForeground(true);
    }
  }

  // ========== Локи ==========

  private void acquireLocks() {
    try {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm != null && wakeLock == null) {
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bgrec:cpu");
        // Non-counted locks are undone by one release; together with the null checks, repeated
        // start commands hold a single lock each.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
      }
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wm != null && wifiLock == null) {
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "bgrec:wifi");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
      }
    } catch (Exception e) {
      Log.w(TAG, "locks failed", e);
    }
  }

  private void releaseLocks() {
    try {
      // Release only when held, then drop the reference so acquireLocks can create new locks.
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (Exception ignored) {}
    wakeLock = null;
    try {
      if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    } catch (Exception ignored) {}
    wifiLock = null;
  }

  private static String safe(String s) {
    return s == null ? "" : s;
  }

  /**
   * Example: "host//" loses each trailing slash and becomes "host", so appending "/api/..." does
   * not produce a double slash.
   */
  private static String trimSlash(String s) {
    if (s == null) return "";
    while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
    return s;
  }
}
