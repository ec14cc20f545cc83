package com.pelvelin.cfaexam.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import d.b0;
import d.c0;
import d.f0;
import d.h0;
import d.i0;

import e.t;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Downloads url into the app files directory under fileName on a background thread. It shows a
 * horizontal progress dialog and calls the callback on the UI thread when finished.
 */
public final class FileDownloader {

    private Activity activity;
    private ProgressDialog progressDialog;
    private String fileName;
    private String url;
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
        // Not cancelable, so the dialog stays up until the download ends.
        progressDialog.setCancelable(false);
    }

    public void download() {
        if (progressDialog != null) {
            progressDialog.show();
        }

        f0.a_2 builder = new f0.a_2();
        builder.h(url);
        f0 request = builder.a();

        final ProgressListener progressListener = new ProgressListener() {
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
                        // total is -1 when the length is unknown, so percentages are computed only
                        // otherwise; e.g. 512 of 2048 bytes gives 25.
                        System.out.format("%d%% done\n", (100 * progress) / total);
                        if (progressDialog != null) {
                            progressDialog.setProgress((int) ((100 * progress) / total) );
                        }
                    }
                }
            }
        };

        // The interceptor wraps each response body in ProgressRequestBody so that reading it
        // reports to progressListener. Timeouts of 5 and 30 seconds are set here.
        c0 client = new c0.b_2().a(chain -> {
                h0 originalResponse = chain.b(chain.c());
                return originalResponse.N().b(new ProgressRequestBody(originalResponse.a(), progressListener))
                        .c();
        }).c(5, TimeUnit.SECONDS).e(30, TimeUnit.SECONDS).b();

        // The network call and the file write run off the UI thread; only the toast and the
        // callback are posted back.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    h0 response = client.r(request).a();

                    // A non-successful response becomes an IOException, so it takes the same toast
                    // path as a network failure.
                    if (!response.M()) throw new IOException("Unexpected code " + response);

                    f.a.a.a.a_2.a(response.a().G(), FileUtil.getFilesFile(activity, fileName));
                } catch (IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "下载结束", Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Runs in finally, so onDone fires after both success and failure.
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

    private static class ProgressRequestBody extends i0 {

        private e.e_2 bufferedSource;
        private final i0 delegate;
        private final ProgressListener progressListener;

        ProgressRequestBody(i0 responseBody, ProgressListener progressListener) {
            this.delegate = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public b0 J() {
            return delegate.J();
        }

        @Override
        public long I() {
            return delegate.I();
        }

        @Override
        public e.e_2 M() {
            // Created once and reused, so repeated calls share one wrapper and one running byte
            // count.
            if (bufferedSource == null) {
                bufferedSource = e.l.b(source(delegate.M()));
            }
            return bufferedSource;
        }

        private t source(t source) {
            return new e.h(source) {
                long totalBytesRead = 0L;

                @Override
                public long k(e.c_2 sink, long byteCount) {
                    long bytesRead = super.k(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // On the exhausting read, done is true and the count stays unchanged.
                    progressListener.onProgress(totalBytesRead, delegate.I(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }


    }

    interface ProgressListener {

        void onProgress(long progress, long total, boolean done);
    }
}
