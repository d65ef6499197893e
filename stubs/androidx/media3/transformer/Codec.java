/*
 * Stand-in for Media3's Codec (androidx.media3 is served by no registry here): the encoder type
 * and the factory interface that callers implement. The stand-in Transformer asks no factory for
 * an encoder, since it encodes nothing.
 */
package androidx.media3.transformer;

import android.media.metrics.LogSessionId;

import androidx.media3.common.Format;

public interface Codec {
    interface EncoderFactory {
        Codec createForAudioEncoding(Format format, LogSessionId logSessionId) throws ExportException;

        Codec createForVideoEncoding(Format format, LogSessionId logSessionId) throws ExportException;

        boolean audioNeedsEncoding();

        boolean videoNeedsEncoding();
    }
}
