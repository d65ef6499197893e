/*
 * Keeps the app's recordings as MP4 files in its own movies folder and addresses them by file
 * Uris, which stay the same from create to finish. A new entry starts pending, marked by a hidden
 * file beside it, and nothing lists or owns it while a recording or a copy is written into it;
 * finish either publishes it by removing the mark or deletes it. Only published files count as
 * saved recordings.
 */
package com.talnotia.skazkarecorder;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app's saved recordings and the pending entries being written. */
final class RecordingStore {
  private final File folder;

  RecordingStore(Context context) {
    folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
  }

  /**
   * Makes a new, empty, pending entry named after the current time; a name already taken moves
   * the stamp on by one millisecond. The mark is made first, so the entry is never listed early.
   */
  Uri create() throws IOException {
    if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
      throw new IOException("Storage unavailable");
    }
    for (long stamp = System.currentTimeMillis(); ; stamp++) {
      File file = new File(folder, "Skazka-" + stamp + ".mp4");
      // The mark also claims the name against a second create running on another thread.
      if (!file.exists() && mark(file).createNewFile()) {
        file.createNewFile();
        return Uri.fromFile(file);
      }
    }
  }

  /** Publishes a pending entry when keep is true; otherwise deletes the entry, pending or not. */
  void finish(Uri uri, boolean keep) {
    File file = new File(uri.getPath());
    if (keep && !file.isFile()) throw new IllegalStateException("Recording unavailable");
    if (!keep) file.delete();
    mark(file).delete();
  }

  /** True only for a saved recording in this store's folder. */
  boolean owns(Uri uri) {
    if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) return false;
    File file = new File(uri.getPath());
    return file.isFile() && isSaved(file) && folder != null
      && folder.getAbsoluteFile().equals(file.getAbsoluteFile().getParentFile());
  }

  /** The saved recordings, newest first: names carry their creation time. */
  List<Uri> list() {
    List<Uri> recordings = new ArrayList<>();
    File[] files = folder == null ? null : folder.listFiles();
    if (files == null) return recordings;
    List<String> names = new ArrayList<>();
    for (File file : files) {
      if (file.isFile() && isSaved(file)) names.add(file.getName());
    }
    names.sort(Collections.reverseOrder());
    for (String name : names) recordings.add(Uri.fromFile(new File(folder, name)));
    return recordings;
  }

  private static boolean isSaved(File file) {
    return file.getName().endsWith(".mp4") && !mark(file).exists();
  }

  /** The hidden file that marks an entry as pending. */
  private static File mark(File file) {
    return new File(file.getParentFile(), "." + file.getName() + ".pending");
  }
}
