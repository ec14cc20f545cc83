/*
 * Downloads one URL into a file in the app's files directory while a non-cancelable horizontal
 * progress dialog is shown. download() shows the dialog, builds an OkHttp client whose network
 * interceptor wraps each response body in ProgressResponseBody, and starts a worker thread that
 * runs the call and copies the body into the file. As the copy reads the body, the counting source
 * reports cumulative bytes to a listener that updates the dialog's percentage. Whether the
 * download succeeds or fails, the dialog is then dismissed and CompletionCallback.onDone runs on
 * the UI thread.
 */
package com.pelvelin.cfaexam.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Source;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class FileDownloader {

    private Activity activity;
    private ProgressDialog progressDialog;
    private String fileName;
    private String url;
    /**
     * Optional; when null, the download finishes without notifying anyone.
     */
    private CompletionCallback listener;

    public FileDownloader(Activity activity, String url, String file, CompletionCallback listener) {
        this.activity = activity;
        this.url = url;
        this.fileName = file;

        this.listener = listener;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("下载中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        // Because the dialog can't be cancelled, it stays up until the worker thread's finally
        // block dismisses it.
        progressDialog.setCancelable(false);
    }

    public void download() {
        if (progressDialog != null) {
            progressDialog.show();
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();

        final ProgressListener progressListener = new ProgressListener() {
            // This is state of the one listener instance, so the content length is printed once
            // per download() call.
            boolean firstUpdate = true;

            @Override
            public void onProgress(long progress, long total, boolean done) {

                if (done) {
                    System.out.println("completed");
                } else {
                    if (firstUpdate) {
                        firstUpdate = false;
                        if (total == -1) {
                            System.out.println("content-length: unknown");
                        } else {
                            System.out.format("content-length: %d\n", total);
                        }
                    }

                    System.out.println(progress);
                    if (total != -1) {
                        // Multiplying before dividing keeps integer division from truncating: 512
                        // of 2048 bytes gives 51200 / 2048 = 25. The percentage is skipped when
                        // the length is unknown (-1).
                        System.out.format("%d%% done\n", (100 * progress) / total);
                        if (progressDialog != null) {
                            progressDialog.setProgress((int) ((100 * progress) / total) );
                        }
                    }
                }
            }
        };

        // The interceptor wraps each response body in ProgressResponseBody so that reading it
        // reports to progressListener. Timeouts of 5 and 30 seconds are set here.
        OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), progressListener))
                        .build();
        }).connectTimeout(5, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // execute() blocks until the response arrives, which is why the call runs on
                    // this thread rather than the UI thread.
                    Response response = client.newCall(request).execute();

                    if (!response.isSuccessful()) {
                        response.close();
                        // Thrown inside the try, so an HTTP error status takes the same path as a
                        // network failure: the file is deleted and the toast is shown.
                        throw new IOException("Unexpected code " + response);
                    }

                    // Streaming through byteStream() is what drives ProgressResponseBody's read(),
                    // so progress updates arrive during this copy.
                    org.apache.commons.io.FileUtils.copyInputStreamToFile(response.body().byteStream(), FileUtil.getFilesFile(activity, fileName));
                } catch (IOException e) {
                    // A download cut off partway leaves no partial file behind.
                    FileUtil.getFilesFile(activity, fileName).delete();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "下载结束", Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Reached after success and failure alike, so onDone by itself does not tell
                    // whether the file was written.
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.onDone();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Listener for making method call on activity UI thread.
     */
    public interface CompletionCallback {

        void onDone();
    }

    /**
     * Forwards the content type and length of the wrapped body and changes only how its bytes are
     * read.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private okio.BufferedSource bufferedSource;
        private final ResponseBody delegate;
        private final ProgressListener progressListener;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.delegate = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public okio.BufferedSource source() {
            // The source is wrapped once and cached, so repeated source() calls share one buffer
            // and one running byte count.
            if (bufferedSource == null) {
                bufferedSource = okio.Okio.buffer(source(delegate.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new okio.ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(okio.Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // The total is fetched from the delegate on every read. done is true only on
                    // the end-of-stream read, which adds nothing to the count.
                    progressListener.onProgress(totalBytesRead, delegate.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }


    }

    /**
     * Receives the running byte count, the expected length (-1 when unknown) and whether the
     * stream has ended.
     */
    interface ProgressListener {

        void onProgress(long progress, long total, boolean done);
    }
}
