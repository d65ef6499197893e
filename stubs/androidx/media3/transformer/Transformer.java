/*
 * Stand-in for Media3's Transformer (androidx.media3 is served by no registry here). It decodes
 * and encodes nothing: start copies the clip's source, read through the Context's ContentResolver,
 * byte for byte into the output file on a worker thread, ignoring the clip range, the effects, the
 * MIME types and the encoder factory. getProgress reports the share copied once started. The
 * outcome, onCompleted or onError with an ExportException whose name tells the failure, is posted
 * to the looper the Transformer was built on. cancel stops the copy, removes the partial output
 * and calls no listener.
 */
package androidx.media3.transformer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 1;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) { }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) { }
    }

    private final ContentResolver resolver;
    private final List<Listener> listeners;
    private final Handler handler;
    private volatile int progress;
    private volatile boolean cancelled;
    private Thread worker;

    private Transformer(Context context, List<Listener> listeners, Looper looper) {
        this.resolver = context.getContentResolver();
        this.listeners = listeners;
        this.handler = new Handler(looper);
    }

    public void start(EditedMediaItem item, String path) {
        if (worker != null) throw new IllegalStateException("Export already started");
        Uri source = item.mediaItem.uri;
        File output = new File(path);
        worker = new Thread(() -> copy(source, output), "TransformerCopy");
        worker.start();
    }

    private void copy(Uri source, File output) {
        ExportException failure = null;
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(source, "r");
             InputStream input = resolver.openInputStream(source);
             OutputStream stream = new FileOutputStream(output)) {
            if (descriptor == null || input == null) throw new FileNotFoundException(String.valueOf(source));
            long total = descriptor.getStatSize();
            long copied = 0;
            byte[] buffer = new byte[65536];
            int read;
            while (!cancelled && (read = input.read(buffer)) >= 0) {
                stream.write(buffer, 0, read);
                copied += read;
                if (total > 0) progress = (int) Math.min(99, copied * 100 / total);
            }
        } catch (FileNotFoundException missing) {
            failure = new ExportException("Source unavailable", missing, "ERROR_CODE_IO_FILE_NOT_FOUND");
        } catch (IOException error) {
            failure = new ExportException("Copy failed", error, "ERROR_CODE_IO_UNSPECIFIED");
        }
        if (cancelled) {
            output.delete();
            return;
        }
        if (failure == null) progress = 100;
        ExportException error = failure;
        handler.post(() -> {
            if (cancelled) return;
            for (Listener listener : listeners) {
                if (error == null) listener.onCompleted(new Composition(), new ExportResult());
                else listener.onError(new Composition(), new ExportResult(), error);
            }
        });
    }

    public int getProgress(ProgressHolder holder) {
        if (worker == null) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Stops the copy, interrupting a read that waits, and waits for the worker to remove its partial output. */
    public void cancel() {
        cancelled = true;
        if (worker == null) return;
        worker.interrupt();
        try {
            worker.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder setAudioMimeType(String mimeType) {
            return this;
        }

        public Builder setEncoderFactory(Codec.EncoderFactory encoderFactory) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            Looper looper = Looper.myLooper();
            return new Transformer(context, listeners, looper != null ? looper : Looper.getMainLooper());
        }
    }
}
