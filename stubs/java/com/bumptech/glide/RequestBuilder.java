// Stand-in for Glide's com.bumptech.glide.RequestBuilder (Glide is an AAR): downloads the URL with
// OkHttp into a disk cache under the app's cache dir (once per URL), then either decodes it into
// an ImageView on the main thread (into) or hands the cached file on (submit).
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads each URL once on a shared thread pool, into a cache file named by the hex SHA-256 of
 * the URL, writing a .tmp file first and then renaming it, and decodes it with power-of-two
 * sampling. Unlike Glide, into() keeps no record of the view it loads into, so an earlier load
 * that finishes later can overwrite a newer one. A failed load is only logged.
 */
public class RequestBuilder {
    private static final String TAG = "Glide";
    private static final String CACHE_DIR = "image_manager_disk_cache";
    private static final OkHttpClient sClient = new OkHttpClient();
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final Context mContext;
    private String mUrl;
    private int mWidth;
    private int mHeight;

    RequestBuilder(Context context) {
        mContext = context;
    }

    public RequestBuilder load(String url) {
        mUrl = url;
        return this;
    }

    /** The size the bitmap is downsampled towards (never below it). */
    public RequestBuilder override(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    public void into(final ImageView imageView) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = decode(download());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "load failed: " + mUrl, e);
                }
            }
        });
    }

    public Future<File> submit() {
        return sExecutor.submit(new Callable<File>() {
            @Override
            public File call() throws Exception {
                return download();
            }
        });
    }

    private File download() throws Exception {
        File dir = new File(mContext.getCacheDir(), CACHE_DIR);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(mUrl.getBytes(StandardCharsets.UTF_8));
        File file = new File(dir, new BigInteger(1, digest).toString(16));
        if (file.length() > 0) {
            return file;
        }
        dir.mkdirs();
        File tmp = new File(dir, file.getName() + ".tmp");
        try (Response response = sClient.newCall(new Request.Builder().url(mUrl).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + mUrl);
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {
                sink.writeAll(response.body().source());
            }
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
        return file;
    }

    private Bitmap decode(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (mWidth > 0 && mHeight > 0 && options.outWidth / (options.inSampleSize * 2) >= mWidth
                && options.outHeight / (options.inSampleSize * 2) >= mHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            throw new IOException("not an image: " + mUrl);
        }
        return bitmap;
    }
}
