/*
 * Drives RecorderService directly through onStartCommand with START, PAUSE and STOP intents, using
 * Phone's grant so the service gets a projection whose callbacks the test collects. It checks the
 * static status fields, the recordings counted by RecordingStore, the CHANGED broadcast and the
 * floating overlay panel taken from ShadowWindowManagerImpl's views. Time passes only when a test
 * calls idleFor, so elapsed times come out exact. assertCleared is the shared end state: all flags
 * false, elapsed 0, the service stopped by itself and no overlay.
 */
package com.talnotia.skazkarecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.media.projection.IMediaProjectionCallback;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by the grant's proxy when the service registers its projection callback; the
   * system-stop test calls onStop on the first one.
   */
  private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
  private RecorderService service;

  /**
   * The service is only created here; recording begins with start().
   */
  @Before public void setUp() {
    RecorderService.active = false;
    RecorderService.ready = false;
    RecorderService.paused = false;
    RecorderService.elapsed = 0;
    service = Robolectric.buildService(RecorderService.class).create().get();
  }

  private void send(String action) {
    service.onStartCommand(new Intent(app, RecorderService.class).setAction(action), 0, 1);
  }

  private void start() {
    // The same shape as the consent result: RESULT_OK as "code" and the grant intent as "data".
    service.onStartCommand(new Intent(app, RecorderService.class).setAction(RecorderService.START)
      .putExtra("code", Activity.RESULT_OK).putExtra("data", Phone.grant(callbacks)), 0, 1);
  }

  private void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private List<View> overlay() {
    // The overlay is added through the WindowManager, so its views are found in the shadow's view
    // list.
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
    return windows.getViews();
  }

  /** Delivers the service intent that the overlay's button sent. */
  private void press(int button) {
    ((ViewGroup) ((ViewGroup) overlay().get(0)).getChildAt(1)).getChildAt(button).performClick();
    // A click only sends a service intent, which Robolectric records rather than delivers, so it
    // is handed to onStartCommand here and idleFor(0) runs what that posts.
    Intent sent = shadowOf(app).getNextStartedService();
    service.onStartCommand(sent, 0, 2);
    idleFor(0);
  }

  private void assertCleared() {
    // Checks the static flags together with elapsed, so a cleared service shows no recording,
    // readiness or pause and a count back at 0.
    assertFalse(RecorderService.active || RecorderService.ready || RecorderService.paused);
    assertEquals(0, RecorderService.elapsed);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(overlay().isEmpty());
  }

  @Test public void startThenStopSavesTheRecording() {
    start();
    assertTrue(RecorderService.active && RecorderService.ready);
    // The recording is not listed while it is still being written; STOP saves it.
    assertEquals(0, new RecordingStore(app).list().size());
    send(RecorderService.STOP);
    assertEquals(1, new RecordingStore(app).list().size());
    assertCleared();
    assertEquals("com.talnotia.skazkarecorder.CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
  }

  @Test public void elapsedLeavesOutThePause() {
    start();
    idleFor(3000);
    send(RecorderService.PAUSE);
    assertTrue(RecorderService.paused);
    idleFor(5000);
    // 3000 ms recorded before the pause; the 5000 ms spent paused add nothing.
    assertEquals(3000, RecorderService.elapsed);
    send(RecorderService.PAUSE);
    idleFor(2000);
    assertFalse(RecorderService.paused);
    // Resumed for 2000 ms: 3000 + 2000 = 5000.
    assertEquals(5000, RecorderService.elapsed);
  }

  @Test public void overlayControlsTheRecording() {
    // The overlay needs both the permission and the "overlay" preference.
    ShadowSettings.setCanDrawOverlays(true);
    app.getSharedPreferences("settings", 0).edit().putBoolean("overlay", true).commit();
    start();
    idleFor(0);
    ViewGroup panel = (ViewGroup) overlay().get(0);
    TextView label = (TextView) panel.getChildAt(0);
    Button pause = (Button) ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
    assertEquals("Запись 0:00", label.getText().toString());
    assertEquals("Ⅱ", pause.getText().toString());
    ShadowSettings.setCanDrawOverlays(false);
    idleFor(500);
    // Losing the permission removes the panel within the next 500 ms of clock time.
    assertTrue("no permission", overlay().isEmpty());
    ShadowSettings.setCanDrawOverlays(true);
    app.getSharedPreferences("settings", 0).edit().putBoolean("overlay", false).commit();
    idleFor(500);
    assertTrue("overlay off", overlay().isEmpty());
    app.getSharedPreferences("settings", 0).edit().putBoolean("overlay", true).commit();
    // Both conditions hold again, so the panel is rebuilt; by now 0 + 500 + 500 + 1000 = 2000 ms
    // have passed, shown as "0:02".
    idleFor(1000);
    panel = (ViewGroup) overlay().get(0);
    label = (TextView) panel.getChildAt(0);
    pause = (Button) ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
    assertEquals("Запись 0:02", label.getText().toString());

    // Button 0 pauses: the label switches to the pause wording and the button to the play sign.
    press(0);
    assertTrue(RecorderService.paused);
    assertEquals("Пауза 0:02", label.getText().toString());
    assertEquals("▶", pause.getText().toString());

    // A drag stays on screen, 24 dp clear of the top and bottom edges.
    Rect screen = app.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
    // Converts 24 dp to pixels for the bottom margin checked below.
    float density = app.getResources().getDisplayMetrics().density;
    long now = SystemClock.uptimeMillis();
    label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    // A move of (-9000, 9000) goes far past the screen, so x is held at 0 and y at the lowest
    // place that keeps the panel 24 dp above the bottom edge.
    label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -9000, 9000, 0));
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
    assertEquals(0, params.x);
    assertEquals(screen.height() - panel.getHeight() - Math.round(24 * density), params.y);

    // Button 2 closes the panel for this recording only: it stays gone after 1000 ms although
    // permission and preference still allow it.
    press(2);
    assertTrue(overlay().isEmpty());
    idleFor(1000);
    assertTrue("hidden for the recording", overlay().isEmpty());
    send(RecorderService.STOP);
    // A new recording shows the panel again.
    start();
    idleFor(500);
    assertEquals(1, overlay().size());
    // Button 1 stops, which saves the second recording and clears the service.
    press(1);
    assertEquals(2, new RecordingStore(app).list().size());
    assertCleared();
  }

  @Test public void systemEndingTheProjectionSavesTheRecording() throws Exception {
    start();
    // The system ending the projection is handled like STOP: the recording is saved and the
    // service clears.
    callbacks.get(0).onStop();
    idleFor(0);
    assertEquals(1, new RecordingStore(app).list().size());
    assertCleared();
  }

  @Test public void startWithoutGrantLeavesNothing() {
    // RESULT_CANCELED without grant data: the service stops at once and no file is left in the
    // app's external Movies directory.
    service.onStartCommand(new Intent(app, RecorderService.class).setAction(RecorderService.START)
      .putExtra("code", Activity.RESULT_CANCELED), 0, 1);
    assertCleared();
    assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_MOVIES).list().length);
  }
}
