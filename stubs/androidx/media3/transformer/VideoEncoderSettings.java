/*
 * Stand-in for Media3's VideoEncoderSettings (androidx.media3 is served by no registry here): the
 * requested bitrate, which no encoder of the stand-in uses.
 */
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    private VideoEncoderSettings() { }

    public static final class Builder {
        public Builder setBitrate(int bitrate) {
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings();
        }
    }
}
