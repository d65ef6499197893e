/*
 * Drives MainActivity in Robolectric through its settings, recording, export and status controls,
 * and checks the preferences it writes and the activity and service intents it sends. Each test
 * resets the static status fields of RecorderService and ExportService, opens the activity, finds
 * views by type in screen order or by exact text, and clicks them. A service status change is
 * shown by setting those static fields, broadcasting the CHANGED action and draining the main
 * looper, so the activity shows the new values before the assertions run.
 */
package com.talnotia.skazkarecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The same "settings" file the activity writes, so reading it right after a click shows what the
   * click stored.
   */
  private final SharedPreferences settings = app.getSharedPreferences("settings", 0);
  private MainActivity activity;

  /**
   * The activity reads these static fields when it builds its status line, so each test starts
   * from an idle state: no recording, no export, an empty message and progress -1.
   */
  @Before public void setUp() {
    RecorderService.active = false;
    ExportService.active = false;
    ExportService.message = "";
    ExportService.progress = -1;
  }

  private MainActivity open() {
    // setup() carries the activity through create, start and resume, so its views exist before
    // views() walks them.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return activity;
  }

  /** The views of a type on screen, in their order. */
  private <T extends View> List<T> views(Class<T> type) {
    List<T> found = new ArrayList<>();
    // Children are inserted at the front in their own order, which makes the walk a preorder
    // depth-first one: for a group with children A and B, A is taken next and A's children come
    // before B.
    List<View> pending = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
    while (!pending.isEmpty()) {
      View view = pending.remove(0);
      if (type.isInstance(view)) found.add(type.cast(view));
      if (view instanceof ViewGroup) {
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
          pending.add(index, ((ViewGroup) view).getChildAt(index));
        }
      }
    }
    return found;
  }

  private TextView text(String shown) {
    // Buttons and Switches are TextViews too, so this also finds a button by its label; a missing
    // text fails the test with that text.
    for (TextView view : views(TextView.class)) if (view.getText().toString().equals(shown)) return view;
    throw new AssertionError("no " + shown);
  }

  private void changed() {
    // setPackage keeps the broadcast inside this app; idling the main looper runs the activity's
    // receiver before the caller asserts.
    app.sendBroadcast(new Intent("com.talnotia.skazkarecorder.CHANGED").setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void settingsWriteTheirPreferences() {
    open();
    // Turning the overlay switch on stores the preference and opens the system overlay-permission
    // screen for this package.
    views(Switch.class).get(0).performClick();
    assertTrue(settings.getBoolean("overlay", false));
    Intent permission = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
    assertEquals("package:com.talnotia.skazkarecorder", permission.getDataString());

    // Each click on the theme label moves the stored theme one step: system, then light, then
    // dark, then back to system.
    text("Тема: как в системе").performClick();
    assertEquals("light", settings.getString("theme", ""));
    text("Тема: светлая").performClick();
    text("Тема: тёмная").performClick();
    assertEquals("system", settings.getString("theme", ""));

    text("English").performClick();
    assertEquals("en", settings.getString("language", ""));
  }

  @Test public void recordAsksForConsentAndStopStops() {
    open();
    text("Запись").performClick();
    // Record first starts the screen-capture consent screen for a result; a cancelled result
    // starts no service.
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(app).getNextStartedService());

    text("Запись").performClick();
    Intent grant = Phone.grant();
    // A granted result is passed on unchanged: the START intent carries the result code as "code"
    // and the grant as "data".
    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, grant);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(RecorderService.START, start.getAction());
    assertEquals(Activity.RESULT_OK, start.getIntExtra("code", 0));
    assertEquals(grant, start.getParcelableExtra("data", Intent.class));

    RecorderService.active = true;
    RecorderService.elapsed = 125000;
    changed();
    // 125000 ms is 125 s, that is 2 min 5 s, shown as "2:05" in the first TextView, the status
    // line.
    assertEquals("Запись 2:05", views(TextView.class).get(0).getText().toString());
    text("Стоп").performClick();
    assertEquals(RecorderService.STOP, shadowOf(app).getNextStartedService().getAction());
  }

  @Test public void exportSendsTheChosenOptionsAndShowsTheOutcome() throws Exception {
    // Committed before open() so the activity builds its labels in English.
    settings.edit().putString("language", "en").commit();
    Phone.encoder(MediaFormat.MIMETYPE_VIDEO_AVC, "c2.phone.avc.encoder", true);
    // 1024 MiB of free cache space, enough for the 1000-byte recording made next.
    Phone.freeSpace(app, 1024);
    Uri source = Phone.recording(app, new byte[1000], 1920, 1080);
    open();
    List<Spinner> choices = views(Spinner.class);
    // The second item of each spinner; the extras checked below show what these choices send.
    choices.get(0).setSelection(1);
    choices.get(1).setSelection(1);
    // Finds the saved recording listed under its file name.
    text(source.getLastPathSegment());
    text("Export").performClick();
    Intent empty = shadowOf(app).getNextStartedService();
    // The intent from the first Export, with the end field still empty, is run through
    // ExportService, whose failure message the activity then shows.
    Robolectric.buildService(ExportService.class, empty).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Export could not start · Invalid export range", views(TextView.class).get(0).getText().toString());

    // The second field holds the end in seconds: "5" gives endMs 5000, while the start stays 0.
    views(EditText.class).get(1).setText("5");
    text("Export").performClick();
    Intent export = shadowOf(app).getNextStartedService();
    assertEquals(ExportService.START, export.getAction());
    assertEquals(source, export.getParcelableExtra("source", Uri.class));
    assertEquals(0, export.getLongExtra("startMs", -1));
    assertEquals(5000, export.getLongExtra("endMs", 0));
    assertEquals(720, export.getIntExtra("side", 0));
    assertEquals("H264", export.getStringExtra("codec"));
    assertEquals("BALANCED", export.getStringExtra("compression"));
  }

  @Test public void statusFollowsTheExportAndCancelSendsItsAction() {
    open();
    // Cancel is hidden while no export is active.
    assertEquals(View.GONE, text("Отменить обработку").getVisibility());
    ExportService.active = true;
    ExportService.message = "Сохранение копии…";
    ExportService.progress = 40;
    changed();
    // The export message and its progress are joined by " · " with a percent sign.
    assertEquals("Сохранение копии… · 40%", views(TextView.class).get(0).getText().toString());
    text("Отменить обработку").performClick();
    assertEquals(ExportService.CANCEL, shadowOf(app).getNextStartedService().getAction());
  }
}
