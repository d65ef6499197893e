/*
 * Stand-in for Media3's Format (androidx.media3 is served by no registry here): only the type that
 * an encoder factory's create methods take. It describes nothing, since the stand-in Transformer
 * decodes and encodes nothing.
 */
package androidx.media3.common;

public final class Format {
    private Format() { }
}
