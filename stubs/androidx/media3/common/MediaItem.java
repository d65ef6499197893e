/*
 * Stand-in for Media3's MediaItem (androidx.media3 is served by no registry here): the source Uri
 * of a clip and the builders that its callers use. The stand-in Transformer copies whole sources,
 * so the clipping range is accepted and not kept.
 */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /** The clip's source, read by the stand-in Transformer. */
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static final class Builder {
        private Uri uri;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setClippingConfiguration(ClippingConfiguration clipping) {
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri);
        }
    }

    public static final class ClippingConfiguration {
        private ClippingConfiguration() { }

        public static final class Builder {
            public Builder setStartPositionMs(long startPositionMs) {
                return this;
            }

            public Builder setEndPositionMs(long endPositionMs) {
                return this;
            }

            public ClippingConfiguration build() {
                return new ClippingConfiguration();
            }
        }
    }
}
