/*
 * The colours of one theme that the app's code-built views paint with: a surface and the text and
 * icon colour drawn on it. Values are ARGB ints, as View and Drawable setters take them.
 */
package com.talnotia.skazka.android.theme;

/** A surface colour and the readable content colour on top of it. */
public final class ThemePalette {
    public final int surface;
    public final int onSurface;

    public ThemePalette(int surface, int onSurface) {
        this.surface = surface;
        this.onSurface = onSurface;
    }
}
