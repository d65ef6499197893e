/*
 * The app's one screen, built in code: a status line, the Record / Stop button, the settings that
 * the services and FloatingControls read, the export options and the saved recordings, each with
 * its Export button. While the screen is visible a receiver refreshes it on every CHANGED
 * broadcast from RecorderService and ExportService.
 */
package com.talnotia.skazkarecorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.talnotia.skazka.capture.VideoEncoding;

import java.util.List;
import java.util.Locale;

/** Starts and stops recordings, holds the settings and exports saved recordings. */
public final class MainActivity extends Activity {
  /**
   * Request code that pairs the consent request with its answer; onActivityResult ignores any
   * other request code.
   */
  private static final int CAPTURE = 1;
  /** Shorter-side caps in the order of the size choice; 0 keeps the original size. */
  private static final int[] SIDES = {0, 720, 1080};
  /**
   * Order the theme button cycles through. An unknown stored value has index -1, so the next press
   * stores "system".
   */
  private static final String[] THEMES = {"system", "light", "dark"};
  /**
   * Each CHANGED broadcast only triggers refresh, which rereads the services' static fields and
   * nothing from the intent.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) { refresh(); }
  };
  private SharedPreferences preferences;
  private TextView status;
  private Button record;
  private Button cancel;
  private EditText start;
  private EditText end;
  private Spinner side;
  private Spinner codec;
  private Spinner compression;
  private LinearLayout videos;
  /** The recordings on screen, so the list is rebuilt only when the store changes. */
  private List<Uri> shown;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The same "settings" file that tr and RecorderService read the language from.
    preferences = getSharedPreferences("settings", MODE_PRIVATE);
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(dp(16), dp(16), dp(16), dp(16));
    // The column sits in a ScrollView so the settings and a long recording list can still be
    // reached on short screens.
    ScrollView scroll = new ScrollView(this);
    scroll.addView(column);
    setContentView(scroll);

    status = new TextView(this);
    status.setTextSize(16);
    column.addView(status);
    record = new Button(this);
    // RecorderService.active is read at click time. A running recording is sent STOP; otherwise
    // the system consent dialog opens, and its answer comes back to onActivityResult under
    // CAPTURE.
    record.setOnClickListener(ignored -> {
      if (RecorderService.active) {
        startService(new Intent(this, RecorderService.class).setAction(RecorderService.STOP));
      } else {
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), CAPTURE);
      }
    });
    column.addView(record);

    // Turning the overlay on without the permission opens the system's screen for this app.
    Switch overlay = new Switch(this);
    overlay.setText(tr("Плавающие кнопки", "Floating controls"));
    overlay.setChecked(preferences.getBoolean("overlay", false));
    // The choice is saved even while the permission is missing.
    overlay.setOnCheckedChangeListener((ignored, on) -> {
      preferences.edit().putBoolean("overlay", on).apply();
      if (on && !Settings.canDrawOverlays(this)) {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName())));
      }
    });
    column.addView(overlay);
    Button language = new Button(this);
    // The button names the other language. Pressing it stores that language's code, and recreate
    // rebuilds the screen so every tr label is read again.
    language.setText(tr("English", "Русский"));
    language.setOnClickListener(ignored -> {
      preferences.edit().putString("language", tr("en", "ru")).apply();
      recreate();
    });
    column.addView(language);
    Button theme = new Button(this);
    theme.setText(themeLabel());
    theme.setOnClickListener(ignored -> {
      // "system" (0) gives 1, "light", and "dark" (2) gives 3 % 3 = 0, "system". Only the
      // preference and this label change here.
      int next = (List.of(THEMES).indexOf(preferences.getString("theme", "system")) + 1) % THEMES.length;
      preferences.edit().putString("theme", THEMES[next]).apply();
      theme.setText(themeLabel());
    });
    column.addView(theme);

    // Range fields that export reads through millis.
    start = seconds(column, tr("Начало, с", "Start, s"));
    end = seconds(column, tr("Конец, с", "End, s"));
    // Spinner positions index arrays by order. Size indexes SIDES, and codec and compression index
    // the VideoEncoding enums' values(), so each label list must match that order.
    side = choice(column, tr("Исходный размер", "Original size"), "720p", "1080p");
    codec = choice(column, tr("Авто", "Auto"), "H.264", "H.265");
    compression = choice(column, tr("Компактно", "Compact"), tr("Сбалансированно", "Balanced"),
      tr("Высокое качество", "High quality"));
    // Balanced is chosen by its ordinal, so the default follows the enum rather than a fixed
    // position.
    compression.setSelection(VideoEncoding.Quality.BALANCED.ordinal());
    // Shown only while ExportService.active, as refresh sets it.
    cancel = new Button(this);
    cancel.setText(tr("Отменить обработку", "Cancel export"));
    cancel.setOnClickListener(ignored ->
      startService(new Intent(this, ExportService.class).setAction(ExportService.CANCEL)));
    column.addView(cancel);
    videos = new LinearLayout(this);
    videos.setOrientation(LinearLayout.VERTICAL);
    column.addView(videos);
  }

  /**
   * The receiver exists only between onStart and onStop, so this refresh catches what was
   * broadcast while it was off. RECEIVER_NOT_EXPORTED admits only this app's broadcasts.
   */
  @Override protected void onStart() {
    super.onStart();
    registerReceiver(receiver, new IntentFilter("com.talnotia.skazkarecorder.CHANGED"), RECEIVER_NOT_EXPORTED);
    refresh();
  }

  @Override protected void onStop() {
    unregisterReceiver(receiver);
    super.onStop();
  }

  /** A refused consent starts nothing. */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request != CAPTURE || result != RESULT_OK || data == null) return;
    // The result code and the consent intent go out as "code" and "data", which RecorderService
    // passes to getMediaProjection.
    startService(new Intent(this, RecorderService.class).setAction(RecorderService.START)
      .putExtra("code", result).putExtra("data", data));
  }

  /** Reads the services' static state; elapsed 125000 gives "Recording 2:05". */
  private void refresh() {
    if (RecorderService.active) {
      // Minutes are not folded into hours: 3725000 ms shows as "62:05". Locale.ROOT keeps the
      // digits ASCII.
      status.setText((RecorderService.paused ? tr("Пауза", "Paused") : tr("Запись", "Recording"))
        + String.format(Locale.ROOT, " %d:%02d", RecorderService.elapsed / 60000,
        RecorderService.elapsed / 1000 % 60));
    } else {
      // A negative progress adds nothing; 42 appends " · 42%".
      status.setText(ExportService.message
        + (ExportService.progress >= 0 ? " · " + ExportService.progress + "%" : ""));
    }
    record.setText(RecorderService.active ? tr("Стоп", "Stop") : tr("Запись", "Record"));
    cancel.setVisibility(ExportService.active ? View.VISIBLE : View.GONE);
    // shown starts null, so the first refresh always builds the rows. After that they are rebuilt
    // only when the Uri list differs in content or order.
    List<Uri> recordings = new RecordingStore(this).list();
    if (recordings.equals(shown)) return;
    shown = recordings;
    videos.removeAllViews();
    for (Uri recording : recordings) {
      LinearLayout row = new LinearLayout(this);
      TextView name = new TextView(this);
      name.setText(recording.getLastPathSegment());
      row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      Button export = new Button(this);
      export.setText(tr("Экспорт", "Export"));
      // Each button captures its own row's Uri.
      export.setOnClickListener(ignored -> export(recording));
      row.addView(export);
      videos.addView(row);
    }
  }

  /** Sends the options above the list; ExportService itself checks the range. */
  private void export(Uri recording) {
    // The fields are read at click time, so the current options apply to whichever row was
    // pressed.
    startService(new Intent(this, ExportService.class).setAction(ExportService.START)
      .putExtra("source", recording)
      .putExtra("startMs", millis(start))
      .putExtra("endMs", millis(end))
      .putExtra("side", SIDES[side.getSelectedItemPosition()])
      .putExtra("codec", VideoEncoding.Codec.values()[codec.getSelectedItemPosition()].name())
      .putExtra("compression", VideoEncoding.Quality.values()[compression.getSelectedItemPosition()].name()));
  }

  /** A whole-seconds field of at most six digits; an empty field counts as 0. */
  private EditText seconds(LinearLayout parent, String hint) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setInputType(InputType.TYPE_CLASS_NUMBER);
    field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
    parent.addView(field);
    return field;
  }

  private static long millis(EditText field) {
    String text = field.getText().toString();
    // Six digits cap the value at 999999 s, which is 999,999,000 ms.
    return text.isEmpty() ? 0 : Long.parseLong(text) * 1000;
  }

  private Spinner choice(LinearLayout parent, String... labels) {
    Spinner spinner = new Spinner(this);
    // Adapter positions follow the order of the labels.
    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
    parent.addView(spinner);
    return spinner;
  }

  private String themeLabel() {
    String theme = preferences.getString("theme", "system");
    return tr("Тема: ", "Theme: ") + (theme.equals("light") ? tr("светлая", "light")
      : theme.equals("dark") ? tr("тёмная", "dark") : tr("как в системе", "system"));
  }

  private int dp(int value) {
    // At density 2.625, dp(16) is 42 pixels.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /** Same rule as the services: "ru" or a missing value gives Russian, anything else English. */
  private String tr(String ru, String en) {
    // Read on every call, so labels built after recreate follow a changed preference.
    String language = getSharedPreferences("settings", MODE_PRIVATE).getString("language", "ru");
    return language.equals("ru") ? ru : en;
  }
}
