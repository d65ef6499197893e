/*
 * Runs one video export as a foreground service and keeps it going while the app is in the
 * background. The service checks the request, sizes and encodes the output into a cache file
 * through VideoExport, then copies that file into RecordingStore on a worker thread. A main-thread
 * ticker and the exporter's listener drive progress and completion. Every outcome ends in
 * finish(), which tears down and resets the static state that other components read after each
 * CHANGED broadcast.
 */
package com.talnotia.skazkarecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;

import com.talnotia.skazka.capture.VideoEncoding;
import com.talnotia.skazka.capture.VideoExport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** Keeps large media processing alive while the app is backgrounded. */
public final class ExportService extends Service {
  /**
   * These are the only actions handled; any other action, or START while an export is already
   * active, is ignored.
   */
  static final String START = "export";
  static final String CANCEL = "cancel-export";
  /**
   * Process-wide export state written only by this service and announced through changed();
   * progress is -1 while no percentage is known and 100 after a saved copy.
   */
  static volatile boolean active;
  static volatile String message = "";
  static volatile int progress = -1;
  /**
   * Every cancel path sets this and nothing in this class resets it, so it also stops the copy
   * thread between 64 KiB chunks.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private VideoExport export;
  private PowerManager.WakeLock wake;
  private Uri destination;
  private File temp;
  /**
   * True once encoding has completed and the copy thread is running; a cancel intent then leaves
   * finishing to that thread, so finish runs once with the cancelled message.
   */
  private volatile boolean publishing;
  /**
   * Polls every 500 ms on the main looper: aborts when the cache has under 32 MiB free, otherwise
   * copies the encoder's progress and rebroadcasts. Rescheduling stops once finish clears active
   * or export.
   */
  private final Runnable ticker = new Runnable() {
    @Override public void run() {
      if (!active || export == null) return;
      long cacheFree = new StatFs(getCacheDir().getAbsolutePath()).getAvailableBytes();
      if (cacheFree < 32L * 1024 * 1024) {
        cancelled.set(true);
        export.cancel();
        finish(false, tr("Недостаточно свободного места", "Not enough free storage"));
        return;
      }
      progress = export.progress();
      changed();
      handler.postDelayed(this, 500);
    }
  };

  /**
   * Creates the low-importance channel that the ongoing notification is posted to before
   * startForeground needs it.
   */
  @Override public void onCreate() {
    super.onCreate();
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("exports",
      tr("Обработка видео", "Video processing"), NotificationManager.IMPORTANCE_LOW));
  }

  /**
   * Returns START_NOT_STICKY on every path, so the system does not restart a killed export; a
   * redelivered null intent simply stops the service.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (CANCEL.equals(intent.getAction())) {
      cancelled.set(true);
      if (export != null) export.cancel();
      if (!publishing) {
        finish(false, tr("Обработка отменена", "Export cancelled"));
      }
      return START_NOT_STICKY;
    }
    if (!START.equals(intent.getAction()) || active) return START_NOT_STICKY;
    try {
      Uri source = intent.getParcelableExtra("source", Uri.class);
      // The source must belong to RecordingStore and no recording may be running; the throw lands
      // in the outer catch, which finishes with its message.
      if (!new RecordingStore(this).owns(source) || RecorderService.active) {
        throw new IllegalStateException("Source unavailable");
      }
      active = true;
      progress = -1;
      message = tr("Подготовка копии…", "Preparing a copy…");
      PendingIntent content = PendingIntent.getActivity(this, 80,
        new Intent(this, MainActivity.class).setAction("videos"),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent cancel = PendingIntent.getService(this, 81,
        new Intent(this, ExportService.class).setAction(CANCEL),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification = new Notification.Builder(this, "exports")
        .setSmallIcon(R.drawable.ic_notification).setContentTitle(tr("Обработка видео", "Video processing"))
        .setContentText(tr("Оригинал сохраняется", "Your original is preserved")).setContentIntent(content)
        .setOngoing(true).addAction(new Notification.Action.Builder(null,
          tr("Отмена", "Cancel"), cancel).build()).build();
      // Uses the media-processing foreground type from API 35 and the data-sync type on older
      // releases.
      int serviceType = Build.VERSION.SDK_INT >= 35
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
        : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
      startForeground(8, notification, serviceType);
      wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "SkazkaRecorder:export");
      // The lock times out after 6 hours (21,600,000 ms), so it lapses even if no teardown
      // releases it.
      wake.acquire(6L * 60 * 60 * 1000);
      long startMs = intent.getLongExtra("startMs", 0);
      long endMs = intent.getLongExtra("endMs", 0);
      int shorterSide = intent.getIntExtra("side", 0);
      float scale = 1f;
      try (MediaMetadataRetriever metadata = new MediaMetadataRetriever()) {
        metadata.setDataSource(this, source);
        int sourceWidth = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int sourceHeight = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        // The side extra caps the shorter source dimension and never upscales: for a 1920x1080
        // source and side 720, scale is 0.667 and the output is 1280x720. With side 1440 the scale
        // stays 1.
        if (shorterSide > 0) {
          scale = Math.min(1f, (float) shorterSide / Math.min(sourceWidth, sourceHeight));
        }
        // Scaled output size, rounded down to even dimensions.
        width = Math.max(16, Math.round(sourceWidth * scale) / 2 * 2);
        height = Math.max(16, Math.round(sourceHeight * scale) / 2 * 2);
      }
      VideoEncoding.Codec codec;
      try {
        codec = VideoEncoding.resolve(VideoEncoding.Codec.valueOf(intent.getStringExtra("codec")),
          width, height, 30.0);
      } catch (IllegalArgumentException unavailable) {
        throw new IllegalArgumentException(tr("Формат недоступен. Выбери Авто или H.264.",
          "Format unavailable. Select Auto or H.264."));
      }
      int bitrate = VideoEncoding.bitrate(codec,
        VideoEncoding.Quality.valueOf(intent.getStringExtra("compression")), width, height, 30.0);
      StatFs cacheStats = new StatFs(getCacheDir().getAbsolutePath());
      // Encoding needs 64 MiB free up front, twice the 32 MiB floor the ticker enforces while
      // encoding.
      if (cacheStats.getAvailableBytes() < 64L * 1024 * 1024) {
        throw new IOException("Not enough free storage");
      }
      temp = new File(getCacheDir(), "recorder-export-" + System.currentTimeMillis() + ".mp4");
      export = new VideoExport(this, bitrate, codec, new VideoExport.Listener() {
        // Ignored after cancellation or teardown. Otherwise the ticker is stopped so its storage
        // check cannot finish mid-copy, and the copy runs off the main thread.
        @Override public void completed() {
          if (cancelled.get() || !active) return;
          publishing = true;
          handler.removeCallbacks(ticker);
          message = tr("Сохранение копии…", "Saving the copy…");
          changed();
          new Thread(() -> publish(), "SkazkaVideoCopy").start();
        }
        @Override public void failed(String error) {
          // Skipped when finish has already run, for example after a cancel.
          if (!active) return;
          finish(false, tr("Не удалось обработать видео", "Video processing failed") + " · " + error);
        }
      });
      // The ticker is posted only after export is assigned, because it returns early while export
      // is null.
      export.start(source, startMs, endMs, scale, shorterSide > 0, temp.getAbsolutePath());
      handler.post(ticker);
      changed();
    } catch (Exception error) {
      finish(false, tr("Обработка не началась", "Export could not start") + " · " + error.getMessage());
    }
    return START_NOT_STICKY;
  }

  private int width;
  private int height;

  /**
   * Copies the finished temp file into a new RecordingStore entry in 64 KiB chunks on the worker
   * thread, then posts the outcome back to the main thread.
   */
  private void publish() {
    String error = null;
    boolean saved = false;
    try {
      if (cancelled.get()) throw new IOException("Cancelled");
      long storage = new StatFs(getCacheDir().getAbsolutePath()).getAvailableBytes();
      // The cache must hold the file plus 32 MiB: a 500 MiB export needs at least 532 MiB free.
      if (storage < temp.length() + 32L * 1024 * 1024) {
        throw new IOException("Not enough free storage");
      }
      destination = new RecordingStore(this).create();
      try (InputStream input = new FileInputStream(temp);
           OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
        if (output == null) throw new IOException("Output unavailable");
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) >= 0) {
          if (cancelled.get()) throw new IOException("Cancelled");
          output.write(buffer, 0, read);
        }
      }
      if (cancelled.get()) throw new IOException("Cancelled");
      // The entry is passed true only after the full copy succeeds without cancellation; any
      // earlier exception leaves saved false.
      new RecordingStore(this).finish(destination, true);
      saved = true;
    } catch (Exception exception) {
      error = exception.getMessage();
    }
    boolean completed = saved;
    String failure = error;
    // The main thread decides the outcome, and cancellation takes priority over both success and
    // the captured error: a copy finished before the cancel is discarded too.
    handler.post(() -> finish(completed && !cancelled.get(), cancelled.get()
      ? tr("Обработка отменена", "Export cancelled")
      : completed ? tr("Копия сохранена", "Copy saved")
      : tr("Не удалось сохранить копию", "Could not save copy") + " · " + failure));
  }

  /**
   * Shared teardown for success, failure, cancel and timeout. It releases the wake lock and passes
   * false for any destination that was not saved. It then deletes the temp file, resets shared
   * state, broadcasts, and stops the service. Errors while discarding the destination are
   * swallowed so teardown always completes.
   */
  private void finish(boolean saved, String text) {
    handler.removeCallbacks(ticker);
    if (wake != null && wake.isHeld()) wake.release();
    if (!saved && destination != null) {
      try {
        new RecordingStore(this).finish(destination, false);
      } catch (RuntimeException ignored) {
      }
    }
    if (temp != null) temp.delete();
    message = text;
    active = false;
    progress = saved ? 100 : -1;
    export = null;
    destination = null;
    changed();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /**
   * The broadcast is limited to this package, so only the app's own receivers see state changes.
   */
  private void changed() {
    sendBroadcast(new Intent("com.talnotia.skazkarecorder.CHANGED").setPackage(getPackageName()));
  }

  /**
   * The system calls this when the foreground service type's time limit runs out; the export is
   * cancelled and reported as timed out.
   */
  @Override public void onTimeout(int id, int type) {
    if (export != null) export.cancel();
    cancelled.set(true);
    finish(false, tr("Время обработки истекло", "Processing time limit reached"));
  }

  /**
   * Stops the exporter and the ticker and clears active even when the service is destroyed without
   * going through finish.
   */
  @Override public void onDestroy() {
    if (wake != null && wake.isHeld()) wake.release();
    handler.removeCallbacks(ticker);
    if (export != null) export.cancel();
    cancelled.set(true);
    active = false;
    super.onDestroy();
  }

  /**
   * Reads the language preference on every call; "ru" or a missing value gives Russian, and any
   * other value gives English.
   */
  private String tr(String ru, String en) {
    String language = getSharedPreferences("settings", MODE_PRIVATE).getString("language", "ru");
    return language.equals("ru") ? ru : en;
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
