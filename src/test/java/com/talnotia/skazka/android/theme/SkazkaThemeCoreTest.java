/*
 * Checks that "light" and "dark" ignore night mode while "system" follows it, and that each
 * palette's text contrasts with its surface.
 */
package com.talnotia.skazka.android.theme;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkazkaThemeCoreTest {
    @Test public void lightAndDarkAreFixedAndSystemFollowsNightMode() {
        ThemePalette light = SkazkaThemeCore.resolve("light", true);
        ThemePalette dark = SkazkaThemeCore.resolve("dark", false);
        assertNotEquals(light.surface, dark.surface);
        // The low byte of an ARGB int is blue, used here as a brightness probe.
        assertTrue((light.surface & 0xFF) > (light.onSurface & 0xFF));
        assertTrue((dark.surface & 0xFF) < (dark.onSurface & 0xFF));
        assertSame(dark, SkazkaThemeCore.resolve("system", true));
        assertSame(light, SkazkaThemeCore.resolve("system", false));
    }
}
