/*
 * Maps the saved theme preference to a palette. "light" and "dark" are fixed choices; any other
 * value, "system" being the default, follows the night mode that the caller reads from its
 * configuration. Each palette keeps near-black text on a light surface or near-white text on a
 * dark one, so content stays readable.
 */
package com.talnotia.skazka.android.theme;

/** Theme preference resolution shared by the app's code-built views. */
public final class SkazkaThemeCore {
    private static final ThemePalette LIGHT = new ThemePalette(0xFFF4F1EA, 0xFF1F1B16);
    private static final ThemePalette DARK = new ThemePalette(0xFF23211E, 0xFFF4F1EA);

    private SkazkaThemeCore() { }

    /** Returns the palette for a theme preference, where dark is the current night mode. */
    public static ThemePalette resolve(String theme, boolean dark) {
        if ("light".equals(theme)) return LIGHT;
        if ("dark".equals(theme)) return DARK;
        return dark ? DARK : LIGHT;
    }
}
