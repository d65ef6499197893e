/*
 * Sets up Robolectric's simulated phone for the tests: video encoders in ShadowMediaCodecList,
 * free cache space in ShadowStatFs, a saved recording whose video size
 * ShadowMediaMetadataRetriever reports, and a screen-capture grant built on a dynamic proxy.
 * runUntil lets a test step the main looper while worker threads finish their part. All members
 * are static helpers called before or during a test.
 */
package com.talnotia.skazkarecorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests give Robolectric's phone: encoders, free space, media metadata and grants. */
public final class Phone {
  private Phone() {}

  /** Registers an encoder for mime at level 5.1, which takes 1080p at 30 fps. */
  public static void encoder(String mime, String name, boolean hardware, int colorFormat, int level) {
    // Any mime other than AVC gets the HEVC Main profile.
    boolean avc = mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC);
    CodecProfileLevel profile = new CodecProfileLevel();
    profile.profile = avc ? CodecProfileLevel.AVCProfileHigh : CodecProfileLevel.HEVCProfileMain;
    profile.level = level;
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mime);
    // The hardware flag sets both hardware acceleration and its opposite, software-only, so a
    // codec is never marked as both.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
      .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
      .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
        .setIsEncoder(true).setProfileLevels(new CodecProfileLevel[] {profile})
        .setColorFormats(new int[] {colorFormat}).build()).build());
  }

  public static void encoder(String mime, String name, boolean hardware) {
    // COLOR_FormatSurface lets the encoder take its input from a Surface; level 5.1 is picked to
    // match the mime.
    encoder(mime, name, hardware, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
      mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? CodecProfileLevel.AVCLevel51 : CodecProfileLevel.HEVCMainTierLevel51);
  }

  /** Free space of the app's cache, in MiB. */
  public static void freeSpace(Context context, int mebibytes) {
    // ShadowStatFs counts in 4096-byte blocks, so 256 blocks make 1 MiB: 1024 MiB gives 262144
    // free and available blocks out of 1 << 20 in total.
    ShadowStatFs.registerStats(context.getCacheDir(), 1 << 20, mebibytes * 256, mebibytes * 256);
  }

  /** A saved recording of the store holding bytes, with the video size the retriever reports. */
  static Uri recording(Context context, byte[] bytes, int width, int height) throws Exception {
    RecordingStore store = new RecordingStore(context);
    // The store hands out a pending Uri with a file path; finish(pending, true) saves it, and only
    // then does it show in list().
    Uri pending = store.create();
    Files.write(Paths.get(pending.getPath()), bytes);
    store.finish(pending, true);
    // Takes the first listed recording, which is the one just saved when the store held no others.
    Uri saved = store.list().get(0);
    // The metadata is keyed by the saved Uri's data source, so a retriever opened on that Uri
    // reports width and height as decimal strings.
    DataSource source = DataSource.toDataSource(context, saved);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
    return saved;
  }

  /**
   * The system's screen-capture grant, as the consent screen's result data. The callbacks that
   * MediaProjection registers are collected, so a test can end the projection as the system does.
   */
  static Intent grant(List<IMediaProjectionCallback> callbacks) {
    Binder binder = new Binder();
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
      new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
        // Any IMediaProjectionCallback passed to any projection method is kept, which is how a
        // test later reaches onStop.
        for (Object arg : args == null ? new Object[0] : args) {
          if (arg instanceof IMediaProjectionCallback) callbacks.add((IMediaProjectionCallback) arg);
        }
        if (method.getName().equals("asBinder")) return binder;
        Class<?> type = method.getReturnType();
        // Every other call gets a default value: false, 0, 0L or null, going by the method's
        // return type.
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        return type == long.class ? (Object) 0L : null;
      });
    Binder grant = new Binder() {
      // Code that turns this binder into an IMediaProjection through queryLocalInterface gets the
      // proxy directly, with no other process involved.
      @Override public IInterface queryLocalInterface(String descriptor) { return projection; }
    };
    Bundle extras = new Bundle();
    extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, grant);
    return new Intent().putExtras(extras);
  }

  static Intent grant() {
    // For tests that never end the projection: the callbacks are collected and dropped.
    return grant(new ArrayList<>());
  }

  /** Runs main-looper tasks one at a time until the condition holds, waiting on worker threads. */
  public static void runUntil(BooleanSupplier condition) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Checks the condition before each step and fails after 2000 steps, so sleeping alone can take
    // at most about 10 s.
    for (int wait = 0; !condition.getAsBoolean(); wait++) {
      assertTrue("timed out", wait < 2000);
      // An idle looper means the work is on another thread, so it sleeps 5 ms; otherwise it runs
      // just one task and checks again.
      if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
    }
  }
}
