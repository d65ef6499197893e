/*
 * Stand-in for Media3's ExportResult (androidx.media3 is served by no registry here): the outcome
 * handed to the stand-in Transformer's listeners.
 */
package androidx.media3.transformer;

public final class ExportResult {
    ExportResult() { }
}
