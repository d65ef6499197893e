/*
 * Shows a small draggable overlay window from RecorderService with the elapsed time and pause,
 * stop and hide buttons. update() reads the overlay preference, the overlay permission and
 * RecorderService's static state on each call. It builds the panel on first use, keeps it on
 * screen and refreshes its texts, or removes it. The buttons send intents back to RecorderService,
 * and dragging the label moves the window.
 */
package com.talnotia.skazkarecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazka.android.theme.ThemePalette;

import java.util.Locale;

/** A compact draggable overlay with recording controls. */
final class FloatingControls {
  private final RecorderService owner;
  private final WindowManager windows;
  private LinearLayout view;
  private WindowManager.LayoutParams params;
  private TextView label;
  private Button pause;
  /**
   * Set by the hide button and never cleared in this class, so the panel stays away for the life
   * of this instance.
   */
  private boolean hidden;

  FloatingControls(RecorderService owner) {
    this.owner = owner;
    this.windows = owner.getSystemService(WindowManager.class);
  }

  /**
   * Safe to call repeatedly: creates the window if needed, re-clamps its position and refreshes
   * the label and pause button.
   */
  void update() {
    boolean enabled = owner.getSharedPreferences("settings", Context.MODE_PRIVATE)
      .getBoolean("overlay", false) && Settings.canDrawOverlays(owner);
    if (!enabled || hidden || !RecorderService.ready) {
      remove();
      return;
    }
    if (view == null) show();
    // show() leaves view null when the window manager rejects the overlay; the next update
    // retries.
    if (view == null) return;
    Rect screen = windows.getCurrentWindowMetrics().getBounds();
    // Clamps to 0..screenWidth-panelWidth horizontally and keeps a 24 dp margin at top and bottom,
    // moving the window only when the position changed.
    int x = Math.max(0, Math.min(params.x, screen.width() - view.getWidth()));
    int y = Math.max(dp(24), Math.min(params.y, screen.height() - view.getHeight() - dp(24)));
    if (x != params.x || y != params.y) {
      params.x = x;
      params.y = y;
      try { windows.updateViewLayout(view, params); } catch (RuntimeException ignored) {}
    }
    // Elapsed is in milliseconds: 125000 gives "2:05".
    label.setText((RecorderService.paused ? tr("Пауза", "Paused") : tr("Запись", "Recording"))
      + String.format(Locale.ROOT, " %d:%02d", RecorderService.elapsed / 60000,
      RecorderService.elapsed / 1000 % 60));
    pause.setText(RecorderService.paused ? "▶" : "Ⅱ");
    pause.setContentDescription(RecorderService.paused
      ? tr("Продолжить запись", "Resume recording") : tr("Пауза записи", "Pause recording"));
  }

  /**
   * Builds the panel with colours from the saved theme and the current night mode, and creates
   * fresh layout params, so a re-shown panel starts at 8 dp, 120 dp.
   */
  private void show() {
    SharedPreferences preferences = owner.getSharedPreferences("settings", Context.MODE_PRIVATE);
    boolean dark = (owner.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
      == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    ThemePalette palette = SkazkaThemeCore.resolve(preferences.getString("theme", "system"), dark);
    view = new LinearLayout(owner);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setPadding(dp(8), dp(6), dp(8), dp(6));
    GradientDrawable background = new GradientDrawable();
    background.setColor(palette.surface);
    background.setCornerRadius(dp(18));
    view.setBackground(background);

    label = new TextView(owner);
    label.setTextColor(palette.onSurface);
    label.setTextSize(13);
    label.setPadding(dp(4), dp(4), dp(4), dp(4));
    label.setContentDescription(tr("Перетащи панель записи", "Drag recording controls"));
    view.addView(label);

    LinearLayout actions = new LinearLayout(owner);
    view.addView(actions);
    pause = key(actions, "Ⅱ", tr("Пауза записи", "Pause recording"), palette, () ->
      owner.startService(new Intent(owner, RecorderService.class).setAction(RecorderService.PAUSE)));
    key(actions, "■", tr("Остановить запись", "Stop recording"), palette, () ->
      owner.startService(new Intent(owner, RecorderService.class).setAction(RecorderService.STOP)));
    key(actions, "×", tr("Скрыть кнопки", "Hide controls"), palette, () -> {
      hidden = true;
      remove();
    });

    // Not focusable, so the overlay takes taps but never keyboard focus from the app beneath.
    params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      android.graphics.PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.START;
    params.x = dp(8);
    params.y = dp(120);
    // Dragging the label moves the whole panel, kept inside the screen bounds.
    label.setOnTouchListener(new View.OnTouchListener() {
      // The raw touch point and window position captured on ACTION_DOWN; moves are applied as
      // offsets from them.
      float startX, startY; int x, y;
      @Override public boolean onTouch(View touched, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          startX = event.getRawX(); startY = event.getRawY();
          x = params.x; y = params.y; return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
          Rect bounds = windows.getCurrentWindowMetrics().getBounds();
          params.x = Math.max(0, Math.min(bounds.width()
            - view.getWidth(), x + (int) (event.getRawX() - startX)));
          params.y = Math.max(dp(24), Math.min(bounds.height() - view.getHeight()
            - dp(24), y + (int) (event.getRawY() - startY)));
          try { windows.updateViewLayout(view, params); } catch (RuntimeException ignored) {}
          return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
          // A tap or the end of a drag is reported as a click so accessibility services see one.
          touched.performClick();
          return true;
        }
        return false;
      }
    });
    // On failure view is cleared so update() returns early instead of using a window that was
    // never added.
    try { windows.addView(view, params); } catch (RuntimeException ignored) { view = null; }
  }

  /**
   * Adds a 48 dp square button tinted with the surface colour that runs the action on click.
   */
  private Button key(LinearLayout parent, String text, String description,
      ThemePalette palette, Runnable action) {
    Button button = new Button(owner);
    button.setText(text);
    button.setTextColor(palette.onSurface);
    button.setBackgroundTintList(ColorStateList.valueOf(palette.surface));
    button.setContentDescription(description);
    // Both the TextView and View minimum widths are cleared so the fixed 48 dp width applies.
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    parent.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
    button.setOnClickListener(ignored -> action.run());
    return button;
  }

  /**
   * Errors from removing a window that is already gone are ignored; clearing view lets show()
   * rebuild it.
   */
  void remove() {
    if (view == null) return;
    try { windows.removeView(view); } catch (RuntimeException ignored) {}
    view = null;
  }

  /**
   * Converts dp to pixels, for example dp(24) at density 2.75 is 66.
   */
  private int dp(int value) {
    return Math.round(value * owner.getResources().getDisplayMetrics().density);
  }

  /**
   * Same rule as the service: "ru" or a missing value gives Russian, anything else English.
   */
  private String tr(String ru, String en) {
    String language = owner.getSharedPreferences("settings", Context.MODE_PRIVATE)
      .getString("language", "ru");
    return language.equals("ru") ? ru : en;
  }
}
