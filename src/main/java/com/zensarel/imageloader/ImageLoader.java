package com.zensarel.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.zensarel.Zensarel.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures (Facebook profile pictures) into ImageViews off the main thread, keeping the
 * results in a memory cache. Adapters reuse their ImageViews, so only the last request made for a
 * view is shown in it. A picture that cannot be fetched leaves the grey placeholder in the view.
 */
public class ImageLoader {
    private static final String TAG = "IMAGE_LOADER";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Shared by every loader, since each ZensarelActivity makes its own. Daemon threads, so a
     * download in progress never keeps the process alive.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "ImageLoader");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final LruCache<String, Bitmap> memoryCache;
    /**
     * The last key asked for each view. A finished load is only shown if it is still that key.
     */
    private final Map<ImageView, String> requests =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler;

    public ImageLoader(Context context) {
        handler = new Handler(context.getMainLooper());
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static String generateFacebookURL(String facebookId) {
        return "https://graph.facebook.com/" + facebookId + "/picture?type=large";
    }

    /**
     * Shows the picture at url in imageView, from the cache at once or else when it has loaded.
     * circle crops it to a centred circle (the avatars); false keeps it whole (the tiles of a
     * group's picture). Every caller passes false for the last flag, and it changes nothing here.
     */
    public void DisplayImage(String url, ImageView imageView, boolean circle, boolean unused) {
        String key = (circle ? "circle:" : "whole:") + url;
        requests.put(imageView, key);
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // A plain grey shape stands in until the picture arrives: round for people, square
            // for a group's tiles.
            imageView.setImageResource(circle ? R.drawable.fab_oval : R.color.asbestos);
            executorService.submit(new PhotoLoader(url, key, circle, imageView));
        }
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    private class PhotoLoader implements Runnable {
        private final String url;
        private final String key;
        private final boolean circle;
        private final WeakReference<ImageView> imageViewReference;

        PhotoLoader(String url, String key, boolean circle, ImageView imageView) {
            this.url = url;
            this.key = key;
            this.circle = circle;
            this.imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        public void run() {
            Bitmap loaded;
            try {
                loaded = download(url);
            } catch (Exception e) {
                Log.d(TAG, "Could not load " + url + ": " + e);
                return;
            }
            if (loaded == null) {
                Log.d(TAG, "Not a picture: " + url);
                return;
            }
            final Bitmap bitmap = circle ? cropToCircle(loaded) : loaded;
            memoryCache.put(key, bitmap);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = imageViewReference.get();
                    if (imageView != null && key.equals(requests.get(imageView))) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    private static Bitmap download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        try {
            InputStream inputStream = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Bitmap cropToCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Centres the source under the circle when it is not square.
        Matrix matrix = new Matrix();
        matrix.setTranslate((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
