/*
 * Drives ExportService through Robolectric, from START to saved copy, cancel, refusal, low space,
 * timeout and failure. It checks the static status fields and that the store, the movies folder
 * and the cache hold nothing extra afterwards.
 */
package com.talnotia.skazkarecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ExportServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final byte[] bytes = new byte[300_000];
  private Uri source;

  /**
   * ExportService and RecorderService state is static and outlives each test, so it is reset here.
   * English is chosen so messages compare as English text.
   */
  @Before public void setUp() throws Exception {
    ExportService.active = false;
    ExportService.message = "";
    ExportService.progress = -1;
    RecorderService.active = false;
    app.getSharedPreferences("settings", 0).edit().putString("language", "en").commit();
    // A varying byte pattern, so a copy that drops or shifts bytes fails the comparison.
    for (int index = 0; index < bytes.length; index++) bytes[index] = (byte) (index * 31);
    Phone.encoder(MediaFormat.MIMETYPE_VIDEO_AVC, "c2.phone.avc.encoder", true);
    Phone.freeSpace(app, 1024);
    source = Phone.recording(app, bytes, 1920, 1080);
  }

  /**
   * Always from 0 s at a 720 shorter side and Balanced. Only the end and the codec vary.
   */
  private Intent export(Uri from, long endMs, String codec) {
    return new Intent(app, ExportService.class).setAction(ExportService.START).putExtra("source", from)
      .putExtra("startMs", 0L).putExtra("endMs", endMs).putExtra("side", 720)
      .putExtra("codec", codec).putExtra("compression", "BALANCED");
  }

  private ExportService start(Intent intent) {
    ExportService service = Robolectric.buildService(ExportService.class).create().get();
    service.onStartCommand(intent, 0, 1);
    return service;
  }

  /**
   * A later command to the same instance under a new start id.
   */
  private void send(ExportService service, String action) {
    service.onStartCommand(new Intent(app, ExportService.class).setAction(action), 0, 2);
  }

  /** Only the source is in the store, with no pending entry and no temp file left behind. */
  private void assertNothingLeft(ExportService service) {
    assertFalse(ExportService.active);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertEquals(List.of(source), new RecordingStore(app).list());
    // Counting raw entries also catches hidden pending marks, which list() skips.
    assertEquals(1, app.getExternalFilesDir(Environment.DIRECTORY_MOVIES).list().length);
    assertEquals(0, app.getCacheDir().list().length);
  }

  @Test public void exportSavesATrimmedCopyAsANewRecording() throws Exception {
    ExportService service = start(export(source, 5000, "H264"));
    assertTrue(ExportService.active);
    Phone.runUntil(() -> !ExportService.active);

    assertEquals("Copy saved", ExportService.message);
    assertEquals(100, ExportService.progress);
    List<Uri> recordings = new RecordingStore(app).list();
    assertEquals(2, recordings.size());
    // The copy is newer, so it lists first and the source second.
    assertEquals(source, recordings.get(1));
    assertArrayEquals(bytes, Files.readAllBytes(Paths.get(recordings.get(0).getPath())));
    assertEquals(0, app.getCacheDir().list().length);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertEquals("com.talnotia.skazkarecorder.CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
  }

  @Test public void cancelWhileEncodingOrCopyingKeepsNothing() throws Exception {
    // The first phase cancels right after START. The second waits until the copy is being saved.
    ExportService encoding = start(export(source, 5000, "H264"));
    send(encoding, ExportService.CANCEL);
    assertEquals("Export cancelled", ExportService.message);
    Phone.runUntil(() -> shadowOf(Looper.getMainLooper()).isIdle());
    assertNothingLeft(encoding);

    ExportService copying = start(export(source, 5000, "H264"));
    Phone.runUntil(() -> ExportService.message.equals("Saving the copy…"));
    // The copy is written and its outcome posted when the cancel arrives.
    Phone.runUntil(() -> !shadowOf(Looper.getMainLooper()).isIdle());
    send(copying, ExportService.CANCEL);
    Phone.runUntil(() -> !ExportService.active);
    assertEquals("Export cancelled", ExportService.message);
    assertEquals(-1, ExportService.progress);
    assertNothingLeft(copying);
  }

  @Test public void refusalsReportTheirReasonAndLeaveNothing() throws Exception {
    Uri outside = Uri.fromFile(app.getCacheDir()).buildUpon().appendPath("other.mp4").build();
    // Each row gives the source kind, end ms, codec and the expected reason. Only an AVC encoder
    // is registered, so H.265 is refused, and a 0–0 range is invalid.
    String[][] cases = {
      {"outside", "5000", "H264", "Source unavailable"},
      {"recording", "5000", "H264", "Source unavailable"},
      {"source", "5000", "H265", "Format unavailable. Select Auto or H.264."},
      {"source", "0", "H264", "Invalid export range"},
      {"full", "5000", "H264", "Not enough free storage"},
    };
    for (String[] refusal : cases) {
      // An active recording makes the source count as unavailable.
      RecorderService.active = refusal[0].equals("recording");
      Phone.freeSpace(app, refusal[0].equals("full") ? 63 : 1024);
      ExportService service = start(export(refusal[0].equals("outside") ? outside : source,
        Long.parseLong(refusal[1]), refusal[2]));
      assertEquals("Export could not start · " + refusal[3], ExportService.message);
      assertNothingLeft(service);
    }
  }

  @Test public void tickerAbortsWhenTheCacheRunsLow() throws Exception {
    // The source's read waits until the abort cancels the copy, so the encoding is still running.
    shadowOf(app.getContentResolver()).registerInputStream(source, new InputStream() {
      @Override public int read() throws IOException {
        try {
          new CountDownLatch(1).await();
        } catch (InterruptedException cancelled) {
        }
        throw new InterruptedIOException();
      }
    });
    ExportService service = start(export(source, 5000, "H264"));
    // Space drops after the start, so the next main-looper task, the ticker's check, sees it.
    Phone.freeSpace(app, 31);
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertEquals("Not enough free storage", ExportService.message);
    Phone.runUntil(() -> shadowOf(Looper.getMainLooper()).isIdle());
    assertNothingLeft(service);
  }

  @Test public void timeoutStopsTheExport() throws Exception {
    ExportService service = start(export(source, 5000, "H264"));
    // Calls the system's time-limit hook directly.
    service.onTimeout(1, 0);
    assertEquals("Processing time limit reached", ExportService.message);
    assertNothingLeft(service);
  }

  @Test public void failedTransformReportsItsErrorName() throws Exception {
    // A source that cannot be read makes the transform fail with an IO error code.
    shadowOf(app.getContentResolver()).registerInputStream(source, new InputStream() {
      @Override public int read() throws IOException { throw new IOException("unreadable"); }
    });
    ExportService service = start(export(source, 5000, "H264"));
    Phone.runUntil(() -> !ExportService.active);
    assertEquals("Video processing failed · ERROR_CODE_IO_UNSPECIFIED", ExportService.message);
    assertNothingLeft(service);
  }

  @Test public void secondExportWhileOneRunsIsIgnored() throws Exception {
    ExportService service = start(export(source, 5000, "H264"));
    String preparing = ExportService.message;
    // A second START while one runs must change nothing, and the first still finishes.
    service.onStartCommand(export(source, 1000, "H265"), 0, 2);
    assertEquals(preparing, ExportService.message);
    Phone.runUntil(() -> !ExportService.active);
    assertEquals("Copy saved", ExportService.message);
  }

  /**
   * Covers the store alone: a pending entry is neither listed nor owned, publishing lists it
   * newest first, deleting removes the file, and files outside the folder or a null Uri are never
   * owned.
   */
  @Test public void storeListsAndOwnsOnlySavedRecordings() throws Exception {
    RecordingStore store = new RecordingStore(app);
    Uri entry = store.create();
    assertEquals(List.of(source), store.list());
    assertFalse(store.owns(entry));
    store.finish(entry, true);
    assertEquals(List.of(entry, source), store.list());
    assertTrue(store.owns(entry));
    store.finish(entry, false);
    assertFalse(new File(entry.getPath()).exists());
    assertEquals(List.of(source), store.list());
    File outside = new File(app.getCacheDir(), "other.mp4");
    assertTrue(outside.createNewFile());
    assertFalse(store.owns(Uri.fromFile(outside)));
    assertFalse(store.owns(null));
  }
}
