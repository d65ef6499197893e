/*
 * Stand-in for Media3's Effects (androidx.media3 is served by no registry here): audio processors
 * and video effects that the stand-in Transformer, which decodes nothing, does not apply.
 */
package androidx.media3.transformer;

import java.util.List;

public final class Effects {
    public Effects(List<?> audioProcessors, List<?> videoEffects) { }
}
