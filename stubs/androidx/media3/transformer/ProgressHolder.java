/*
 * Stand-in for Media3's ProgressHolder (androidx.media3 is served by no registry here): receives
 * a percentage from Transformer.getProgress.
 */
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
