// Replacement for Fast Android Networking's ANRequest: a GET through OkHttp whose answer is parsed
// off the main thread and delivered on it.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private static final List<ANRequest> running = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final GetRequestBuilder builder;
    private Call call;
    private volatile boolean cancelled;

    private interface Parser<T> {
        T parse(byte[] body) throws Exception;
    }

    private interface Answer<T> {
        void onResponse(T value);

        void onError(ANError error);
    }

    ANRequest(GetRequestBuilder builder) {
        this.builder = builder;
    }

    public static synchronized void cancelTag(Object tag) {
        for (ANRequest request : new ArrayList<>(running)) {
            if (tag != null && tag.equals(request.builder.tag)) {
                request.cancel(true);
            }
        }
    }

    public void cancel(boolean forceCancel) {
        cancelled = true;
        if (call != null) call.cancel();
        synchronized (ANRequest.class) {
            running.remove(this);
        }
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        execute(body -> new JSONArray(new String(body, "UTF-8")), new Answer<JSONArray>() {
            @Override public void onResponse(JSONArray value) {
                listener.onResponse(value);
            }

            @Override public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsBitmap(final BitmapRequestListener listener) {
        execute(this::decodeBitmap, new Answer<Bitmap>() {
            @Override public void onResponse(Bitmap value) {
                listener.onResponse(value);
            }

            @Override public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    private Bitmap decodeBitmap(byte[] body) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = builder.bitmapConfig;
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, options);
        if (bitmap == null) throw new IOException("not an image");
        // Each side is capped separately, so a 400 × 300 image with max width 200 and no max
        // height becomes 200 × 300. Fast Android Networking scales such images keeping their
        // aspect ratio.
        int width = builder.maxWidth > 0 ? Math.min(builder.maxWidth, bitmap.getWidth()) : bitmap.getWidth();
        int height = builder.maxHeight > 0 ? Math.min(builder.maxHeight, bitmap.getHeight()) : bitmap.getHeight();
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private <T> void execute(final Parser<T> parser, final Answer<T> answer) {
        synchronized (ANRequest.class) {
            running.add(this);
        }
        call = AndroidNetworking.getClient().newCall(new Request.Builder().url(builder.url).tag(builder.tag).build());
        call.enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) {
                deliver(null, new ANError(0, e.getMessage(), e), answer);
            }

            @Override public void onResponse(Call c, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        deliver(null, new ANError(r.code(), r.message(), null), answer);
                        return;
                    }
                    deliver(parser.parse(r.body().bytes()), null, answer);
                } catch (Exception e) {
                    deliver(null, new ANError(0, e.getMessage(), e), answer);
                }
            }
        });
    }

    private <T> void deliver(final T value, final ANError error, final Answer<T> answer) {
        mainHandler.post(() -> {
            synchronized (ANRequest.class) {
                running.remove(this);
            }
            if (cancelled) return;
            if (error != null) {
                answer.onError(error);
            } else {
                answer.onResponse(value);
            }
        });
    }

    public static class GetRequestBuilder {
        private final String url;
        private Object tag;
        private Priority priority = Priority.MEDIUM;
        private int maxWidth;
        private int maxHeight;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            // The priority is stored but never read here, so all requests go to OkHttp alike. Fast
            // Android Networking uses it to order requests in its own executor.
            this.priority = priority;
            return this;
        }

        public GetRequestBuilder setBitmapMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public GetRequestBuilder setBitmapMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public GetRequestBuilder setBitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
