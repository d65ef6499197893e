/*
 * Stand-in for Media3's ScaleAndRotateTransformation (androidx.media3 is served by no registry
 * here): a video effect that the stand-in Transformer, which decodes nothing, does not apply.
 */
package androidx.media3.effect;

public final class ScaleAndRotateTransformation {
    private ScaleAndRotateTransformation() { }

    public static final class Builder {
        public Builder setScale(float scaleX, float scaleY) {
            return this;
        }

        public ScaleAndRotateTransformation build() {
            return new ScaleAndRotateTransformation();
        }
    }
}
