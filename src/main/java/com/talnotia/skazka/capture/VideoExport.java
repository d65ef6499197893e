/*
 * Wraps a Media3 Transformer that clips a source video to a time range, optionally scales it down,
 * and writes it with both tracks re-encoded to the chosen video codec and AAC audio. The
 * constructor fixes the codec, bitrate and listener once. start then launches an export, and
 * progress and cancel query or stop it. Completion and errors reach the caller only through
 * Listener, with errors reduced to the export error code name.
 */
package com.talnotia.skazka.capture;

import android.content.Context;
import android.media.MediaFormat;
import android.media.metrics.LogSessionId;
import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.transformer.Codec;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.util.List;

/** Transformer bridge that re-encodes audio and video, exports a selected range, and optionally scales resolution. */
public final class VideoExport {
    public interface Listener { void completed(); void failed(String errorCode); }

    private final Transformer transformer;

    public VideoExport(Context context, int bitsPerSecond, Listener listener) {
        // This defaults to H.264, the only codec allowed encoder fallback.
        this(context, bitsPerSecond, VideoEncoding.Codec.H264, listener);
    }

    public VideoExport(Context context, int bitsPerSecond, VideoEncoding.Codec codec,
                       Listener listener) {
        // codec.mimeType() throws IllegalStateException for AUTO, so callers must pass a codec
        // already resolved by VideoEncoding.resolve.
        Transformer.Builder builder = new Transformer.Builder(context)
                .setVideoMimeType(codec.mimeType())
                .setAudioMimeType(MediaFormat.MIMETYPE_AUDIO_AAC)
                .addListener(new Transformer.Listener() {
                    @Override public void onCompleted(Composition c, ExportResult r) { listener.completed(); }
                    @Override public void onError(Composition c, ExportResult r, ExportException e) { listener.failed(e.getErrorCodeName()); }
                });
        // Encoder fallback is only allowed for H.264; a positive bitrate is requested explicitly.
        DefaultEncoderFactory.Builder factory = new DefaultEncoderFactory.Builder(context)
                .setEnableFallback(codec == VideoEncoding.Codec.H264);
        // A zero or negative bitrate leaves the factory's default encoder settings in place.
        if (bitsPerSecond > 0) factory.setRequestedVideoEncoderSettings(
                new VideoEncoderSettings.Builder().setBitrate(bitsPerSecond).build());
        DefaultEncoderFactory delegate = factory.build();
        // Forces both audio and video to be re-encoded.
        builder.setEncoderFactory(new Codec.EncoderFactory() {
            // Both create methods forward unchanged to the DefaultEncoderFactory, and the wrapper
            // only adds the needsEncoding answers below.
            @Override public Codec createForVideoEncoding(Format f, LogSessionId id) throws ExportException {
                return delegate.createForVideoEncoding(f, id);
            }
            @Override public Codec createForAudioEncoding(Format f, LogSessionId id) throws ExportException {
                return delegate.createForAudioEncoding(f, id);
            }
            // Returning true keeps Transformer from copying a track through unchanged, so the
            // requested formats and bitrate apply to both tracks.
            @Override public boolean audioNeedsEncoding() { return true; }
            @Override public boolean videoNeedsEncoding() { return true; }
        });
        transformer = builder.build();
    }

    public void start(Uri source, long startMs, long endMs, float resolutionScale,
                      boolean applyScale, String destination) {
        // The scale must lie in (0, 1], so output size is kept or reduced, and the end must come
        // strictly after the start.
        if (source == null || startMs < 0 || endMs <= startMs || resolutionScale <= 0f || resolutionScale > 1f)
            throw new IllegalArgumentException("Invalid export range");
        MediaItem item = new MediaItem.Builder().setUri(source)
                .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(startMs).setEndPositionMs(endMs).build()).build();
        EditedMediaItem.Builder edited = new EditedMediaItem.Builder(item);
        // When applyScale is false, the scale is still validated but no effect is added. A scale
        // of 0.5 halves both width and height.
        if (applyScale) edited.setEffects(new Effects(List.of(), List.of(
                new ScaleAndRotateTransformation.Builder().setScale(resolutionScale, resolutionScale).build())));
        // destination is an output file path.
        transformer.start(edited.build(), destination);
    }

    /**
     * Returns a percentage from 0 to 100 when Transformer reports one, or -1 when progress is
     * unavailable, for example before start.
     */
    public int progress() { ProgressHolder holder = new ProgressHolder(); return transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE ? holder.progress : -1; }
    public void cancel() { transformer.cancel(); }
}
