/*
 * Stand-in for Media3's Composition (androidx.media3 is served by no registry here): what the
 * stand-in Transformer exported, handed to its listeners.
 */
package androidx.media3.transformer;

public final class Composition {
    Composition() { }
}
