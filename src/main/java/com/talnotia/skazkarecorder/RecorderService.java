/*
 * Records the screen as a foreground service. "start" takes the screen-capture consent, creates a
 * pending RecordingStore entry and records a virtual display of the projection into it with
 * MediaRecorder. "pause" toggles pause and resume, and "stop", or the system ending the
 * projection, publishes the entry, or discards it when the recorder failed. A main-thread ticker
 * keeps the static state current for FloatingControls and for the receivers of each CHANGED
 * broadcast.
 */
package com.talnotia.skazkarecorder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import com.talnotia.skazka.capture.VideoEncoding;

import java.io.File;

/** Records the screen while the app is in the background. */
public final class RecorderService extends Service {
  /** The actions handled; any other action, or START while a recording is active, is ignored. */
  static final String START = "start";
  static final String PAUSE = "pause";
  static final String STOP = "stop";
  /**
   * Process-wide recording state written only by this service: active from START until the end,
   * ready once the recorder runs, and elapsed in recorded milliseconds, paused time excluded.
   */
  static volatile boolean active;
  static volatile boolean ready;
  static volatile boolean paused;
  static volatile long elapsed;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaProjection projection;
  private MediaRecorder recorder;
  private VirtualDisplay display;
  private FloatingControls controls;
  private Uri destination;
  /** Milliseconds recorded before the running stretch, and the clock when that stretch began. */
  private long recorded;
  private long resumedAt;
  /** The system ending the projection stops the recording as STOP does. */
  private final MediaProjection.Callback ended = new MediaProjection.Callback() {
    @Override public void onStop() {
      if (active) stop();
    }
  };
  /** Polls every 500 ms on the main looper while recording and stops once stop clears active. */
  private final Runnable ticker = new Runnable() {
    @Override public void run() {
      if (!active) return;
      elapsed = paused ? recorded : recorded + SystemClock.elapsedRealtime() - resumedAt;
      controls.update();
      changed();
      handler.postDelayed(this, 500);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("recording",
      tr("Запись экрана", "Screen recording"), NotificationManager.IMPORTANCE_LOW));
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (PAUSE.equals(intent.getAction())) {
      pause();
    } else if (STOP.equals(intent.getAction())) {
      if (active) stop();
    } else if (START.equals(intent.getAction()) && !active) {
      start(intent.getIntExtra("code", Activity.RESULT_CANCELED),
        intent.getParcelableExtra("data", Intent.class));
    }
    return START_NOT_STICKY;
  }

  /**
   * Goes foreground before taking the projection, as the system requires; any failure releases
   * what was taken and discards the entry, so nothing is left behind.
   */
  private void start(int code, Intent data) {
    active = true;
    controls = new FloatingControls(this);
    try {
      PendingIntent content = PendingIntent.getActivity(this, 70,
        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification = new Notification.Builder(this, "recording")
        .setSmallIcon(R.drawable.ic_notification).setContentTitle(tr("Идёт запись экрана", "Recording the screen"))
        .setContentIntent(content).setOngoing(true).build();
      startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      projection = data == null ? null
        : getSystemService(MediaProjectionManager.class).getMediaProjection(code, data);
      if (projection == null) throw new IllegalStateException("Screen capture not allowed");
      projection.registerCallback(ended, handler);
      // The screen's full size, rounded down to even dimensions for the encoder.
      Rect screen = getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
      int width = screen.width() / 2 * 2;
      int height = screen.height() / 2 * 2;
      destination = new RecordingStore(this).create();
      recorder = new MediaRecorder(this);
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      recorder.setVideoSize(width, height);
      recorder.setVideoFrameRate(30);
      recorder.setVideoEncodingBitRate(VideoEncoding.bitrate(VideoEncoding.Codec.H264,
        VideoEncoding.Quality.BALANCED, width, height, 30.0));
      recorder.setOutputFile(new File(destination.getPath()));
      recorder.prepare();
      display = projection.createVirtualDisplay("SkazkaRecorder", width, height,
        getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        recorder.getSurface(), null, handler);
      recorder.start();
      recorded = 0;
      resumedAt = SystemClock.elapsedRealtime();
      ready = true;
      handler.post(ticker);
    } catch (Exception error) {
      finish(false);
    }
  }

  /** Pauses a running recording and resumes a paused one; ignored until the recorder runs. */
  private void pause() {
    if (!ready) return;
    long now = SystemClock.elapsedRealtime();
    if (paused) {
      recorder.resume();
      resumedAt = now;
    } else {
      recorder.pause();
      recorded += now - resumedAt;
    }
    paused = !paused;
    elapsed = recorded;
    controls.update();
    changed();
  }

  /** A recorder that fails to stop wrote no usable file, so its entry is discarded. */
  private void stop() {
    boolean saved = false;
    try {
      recorder.stop();
      saved = true;
    } catch (RuntimeException failed) {
    }
    finish(saved);
  }

  /**
   * Shared teardown: releases the recorder, the display and the projection, publishes or discards
   * the entry, clears the static state, broadcasts and stops the service. An entry whose file is
   * gone cannot be published and is discarded instead.
   */
  private void finish(boolean saved) {
    handler.removeCallbacks(ticker);
    active = false;
    ready = false;
    paused = false;
    elapsed = 0;
    if (controls != null) controls.remove();
    if (recorder != null) recorder.release();
    if (display != null) display.release();
    if (projection != null) {
      projection.unregisterCallback(ended);
      projection.stop();
    }
    if (destination != null) {
      try {
        new RecordingStore(this).finish(destination, saved);
      } catch (RuntimeException failed) {
        new RecordingStore(this).finish(destination, false);
      }
    }
    recorder = null;
    display = null;
    projection = null;
    destination = null;
    changed();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /** Limited to this package, as ExportService does. */
  private void changed() {
    sendBroadcast(new Intent("com.talnotia.skazkarecorder.CHANGED").setPackage(getPackageName()));
  }

  @Override public void onDestroy() {
    if (active) stop();
    super.onDestroy();
  }

  /** Same rule as the other classes: "ru" or a missing value gives Russian, anything else English. */
  private String tr(String ru, String en) {
    String language = getSharedPreferences("settings", MODE_PRIVATE).getString("language", "ru");
    return language.equals("ru") ? ru : en;
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
