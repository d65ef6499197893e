/*
 * Stand-in for Media3's DefaultEncoderFactory (androidx.media3 is served by no registry here). No
 * encoder is had here: both create methods fail with an ExportException, and the stand-in
 * Transformer, which copies without encoding, never calls them.
 */
package androidx.media3.transformer;

import android.content.Context;
import android.media.metrics.LogSessionId;

import androidx.media3.common.Format;

public final class DefaultEncoderFactory implements Codec.EncoderFactory {
    private DefaultEncoderFactory() { }

    @Override public Codec createForAudioEncoding(Format format, LogSessionId logSessionId) throws ExportException {
        throw new ExportException("No audio encoder in this stand-in", null, "ERROR_CODE_ENCODER_INIT_FAILED");
    }

    @Override public Codec createForVideoEncoding(Format format, LogSessionId logSessionId) throws ExportException {
        throw new ExportException("No video encoder in this stand-in", null, "ERROR_CODE_ENCODER_INIT_FAILED");
    }

    @Override public boolean audioNeedsEncoding() { return false; }

    @Override public boolean videoNeedsEncoding() { return false; }

    public static final class Builder {
        public Builder(Context context) { }

        public Builder setEnableFallback(boolean enableFallback) {
            return this;
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory();
        }
    }
}
