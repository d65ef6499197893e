/*
 * Picks a MediaCodec encoder name for a codec at a given size and frame rate, turns an AUTO
 * preference into a concrete codec by probing HEVC before H.264, and estimates bitrate and
 * per-minute size. mimeType and bitrate accept only a resolved codec, so AUTO has to pass through
 * resolve first.
 */
package com.talnotia.skazka.capture;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/** Screen-video codec, resolution-dependent encoder selection, and bitrate defaults. */
public final class VideoEncoding {
    public enum Codec {
        AUTO, H264, H265;
        public String mimeType() { if (this == AUTO) throw new IllegalStateException("Resolve AUTO before encoding"); return this == H265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC; }
    }
    public enum Quality {COMPACT, BALANCED, HIGH}
    private VideoEncoding() { }

    /** Returns one encoder name only when it supports surface color format, size, and frame rate. */
    public static String encoder(Codec codec, int width, int height, double fps) {
        // Invalid input returns null rather than throwing, and resolve reads that as no encoder
        // available.
        if (codec == null || codec == Codec.AUTO || width < 16 || height < 16 || fps <= 0) return null;
        String fallback = null;
        // The first hardware match in list order wins at once, and a software H.264 match is kept
        // only in case no hardware match follows.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || info.isAlias()) continue;
            try {
                // This throws IllegalArgumentException when the codec lacks the MIME type, and the
                // catch below moves on to the next codec.
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(codec.mimeType());
                boolean surface = false;
                for (int color : caps.colorFormats) surface |= color == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
                if (surface && caps.getVideoCapabilities().areSizeAndRateSupported(width, height, fps)) {
                    // Prefer hardware encoders; only H.264 may fall back to a software encoder.
                    if (info.isHardwareAccelerated()) return info.getName();
                    if (codec == Codec.H264 && fallback == null) fallback = info.getName();
                }
            } catch (IllegalArgumentException ignored) { }
        }
        return fallback;
    }

    /** Resolves AUTO to a capable HEVC encoder, otherwise H.264, and rejects impossible targets. */
    public static Codec resolve(Codec preference, int width, int height, double fps) {
        // AUTO probes H.265 first and falls back to H.264 without checking it here, so the next
        // line throws if H.264 is also unavailable.
        Codec selected = preference == Codec.AUTO ? (encoder(Codec.H265, width, height, fps) != null ? Codec.H265 : Codec.H264) : preference;
        if (encoder(selected, width, height, fps) == null) throw new IllegalArgumentException("Video codec unavailable at this resolution and frame rate");
        return selected;
    }

    /** Calculates a conservative bitrate for resolution, frame rate, preset, and codec efficiency. */
    public static int bitrate(Codec codec, Quality quality, int width, int height, double fps) {
        if (codec == null || codec == Codec.AUTO || quality == null || width < 16 || height < 16 || fps <= 0) throw new IllegalArgumentException("Invalid video encoding options");
        // The base rate is one fifth of pixels per second, clamped to 2–20 Mbps. For example,
        // 1920x1080 at 30 fps gives 12,441,600, while 640x480 at 15 fps gives 921,600, which is
        // raised to 2,000,000.
        double base = Math.min(20_000_000.0, Math.max(2_000_000.0, (double) width * height * fps / 5.0));
        double presetFactor = quality == Quality.COMPACT ? 0.55 : quality == Quality.HIGH ? 1.5 : 1.0;
        double codecFactor = codec == Codec.H265 ? 0.65 : 1.0;
        // For example, 1080p30 BALANCED H.265 yields 12,441,600 × 0.65 = 8,087,040. The final
        // clamp keeps results within 0.5–30 Mbps, and 640x480 COMPACT H.265 gives 715,000.
        return (int) Math.min(30_000_000, Math.max(500_000, base * presetFactor * codecFactor));
    }

    /** Converts a bitrate to per-minute bytes; optional audio adds 128 kbps. */
    public static long bytesPerMinute(int videoBitsPerSecond, boolean stereoAudioPresent) {
        // The sum is widened to long before multiplying, so 8,000,000 bps with audio gives
        // 8,128,000 × 60 / 8 = 60,960,000 bytes.
        return (videoBitsPerSecond + (stereoAudioPresent ? 128_000L : 0L)) * 60L / 8L;
    }
}
