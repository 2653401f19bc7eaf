/*
 * Streams a file to the HTTP client in 2048-byte chunks and reports upload progress, completion or
 * failure to a listener on the main thread. The client calls writeTo on its own thread. Each
 * notice is posted to the main looper, so the listener runs later and in order.
 */
package ru.quarebex.android.app.webservices;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    public interface IUploadListener {
        void onProgressUpdate(int percentage);
        void onError();
        void onFinish();
    }

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    private File mFile;
    private IUploadListener listener;
    /** Written on the upload thread and read by the progress tasks on the main thread. */
    private volatile long uploaded;

    private MediaType contentType = MediaType.parse("image/*");

    private String mPath;

    public ProgressRequestBody(final File file,  final IUploadListener listener) {
        this.mFile = file;
        this.listener = listener;
    }

    public void setContentType(MediaType contentType)
    {
        this.contentType = contentType;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    /**
     * Progress is posted before each chunk is counted, but the task reads uploaded when it runs.
     * For a 5000-byte file the chunks are 2048, 2048 and 904, and a task that runs after the
     * second add shows 100 * 4096 / 5000 = 81.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(mFile);
        // Reset so a repeated write of the same body counts from zero.
        uploaded = 0;

        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                // update progress on UI thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgressUpdate((int)(100 * uploaded / fileLength));
                    }
                });

                uploaded += read;
                sink.write(buffer, 0, read);
            }
            // Finish means every byte went to the sink, not that the server replied.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
            // Rethrown, so the HTTP client fails the request instead of sending a cut body as whole.
            throw ex;
        } finally {
            // Closes the file on success and on failure alike.
            in.close();
        }
    }
}
