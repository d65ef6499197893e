/*
 * Pins VideoEncoding's bitrate arithmetic, its size estimate and how it picks an encoder and a
 * codec. Encoder tests register fake encoders through Phone before asking.
 */
package com.talnotia.skazka.capture;

import static com.talnotia.skazka.capture.VideoEncoding.Codec.AUTO;
import static com.talnotia.skazka.capture.VideoEncoding.Codec.H264;
import static com.talnotia.skazka.capture.VideoEncoding.Codec.H265;
import static com.talnotia.skazka.capture.VideoEncoding.Quality.BALANCED;
import static com.talnotia.skazka.capture.VideoEncoding.Quality.COMPACT;
import static com.talnotia.skazka.capture.VideoEncoding.Quality.HIGH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.talnotia.skazkarecorder.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoEncodingTest {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC;

    /**
     * At 1920×1080×30 (62,208,000 pixels a second), the expected rates are 0.2 bits per pixel for
     * balanced H.264, 0.11 for compact and 0.13 for balanced H.265. The 640×480 and 4K cases
     * expect fixed floor and ceiling values instead.
     */
    @Test public void bitrateScalesPresetsCodecsAndClamps() {
        assertEquals(2_000_000, VideoEncoding.bitrate(H264, BALANCED, 640, 480, 15));
        assertEquals(12_441_600, VideoEncoding.bitrate(H264, BALANCED, 1920, 1080, 30));
        assertEquals(6_842_880, VideoEncoding.bitrate(H264, COMPACT, 1920, 1080, 30));
        assertEquals(8_087_040, VideoEncoding.bitrate(H265, BALANCED, 1920, 1080, 30));
        assertEquals(715_000, VideoEncoding.bitrate(H265, COMPACT, 640, 480, 30));
        assertEquals(20_000_000, VideoEncoding.bitrate(H264, BALANCED, 3840, 2160, 60));
        assertEquals(30_000_000, VideoEncoding.bitrate(H264, HIGH, 3840, 2160, 60));
        // AUTO has no bitrate or mime type of its own. A 15-pixel width and a zero frame rate are
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> VideoEncoding.bitrate(AUTO, HIGH, 1920, 1080, 30));
        assertThrows(IllegalArgumentException.class, () -> VideoEncoding.bitrate(H264, HIGH, 15, 1080, 30));
        assertThrows(IllegalArgumentException.class, () -> VideoEncoding.bitrate(H264, HIGH, 1920, 1080, 0));
        assertThrows(IllegalStateException.class, AUTO::mimeType);
    }

    @Test public void bytesPerMinuteAddsAudio() {
        // 8,000,000 bits a second for 60 s is 60,000,000 bytes. Audio adds 960,000 bytes, which is
        // 128,000 bits a second.
        assertEquals(60_000_000L, VideoEncoding.bytesPerMinute(8_000_000, false));
        assertEquals(60_960_000L, VideoEncoding.bytesPerMinute(8_000_000, true));
    }

    // MediaCodecList reads its codecs once, so each test registers its encoders before asking.
    @Test public void hardwareWinsAndH265NeverFallsBackToSoftware() {
        Phone.encoder(AVC, "soft.avc", false);
        Phone.encoder(AVC, "hard.avc", true);
        Phone.encoder(HEVC, "soft.hevc", false);
        // The hardware H.264 encoder beats the software one. H.265 with only a software encoder
        // yields null, so AUTO settles on H.264 and an explicit H.265 is refused.
        assertEquals("hard.avc", VideoEncoding.encoder(H264, 1920, 1080, 30));
        assertNull(VideoEncoding.encoder(H265, 1920, 1080, 30));
        assertEquals(H264, VideoEncoding.resolve(AUTO, 1920, 1080, 30));
        assertThrows(IllegalArgumentException.class, () -> VideoEncoding.resolve(H265, 1920, 1080, 30));
    }

    @Test public void encoderNeedsTheSurfaceFormatAndTheSizeElseH264FallsBack() {
        Phone.encoder(AVC, "buffers.avc", true, CodecCapabilities.COLOR_FormatYUV420Flexible, CodecProfileLevel.AVCLevel51);
        Phone.encoder(AVC, "small.avc", true, CodecCapabilities.COLOR_FormatSurface, CodecProfileLevel.AVCLevel1);
        Phone.encoder(AVC, "soft.avc", false);
        // buffers.avc lacks the surface colour format and small.avc's level is too low for
        // 1080p30, so soft.avc is taken. At 176×144×15, small.avc fits.
        assertEquals("soft.avc", VideoEncoding.encoder(H264, 1920, 1080, 30));
        assertEquals("small.avc", VideoEncoding.encoder(H264, 176, 144, 15));
    }

    @Test public void autoTakesH265WhenItCan() {
        Phone.encoder(AVC, "hard.avc", true);
        Phone.encoder(HEVC, "hard.hevc", true);
        // With hardware encoders for both codecs, AUTO prefers H.265.
        assertEquals(H265, VideoEncoding.resolve(AUTO, 1920, 1080, 30));
    }

    @Test public void noEncoderAtAllThrows() {
        // No encoder is registered in this test, so even AUTO fails.
        assertThrows(IllegalArgumentException.class, () -> VideoEncoding.resolve(AUTO, 1920, 1080, 30));
    }
}
