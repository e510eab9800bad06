package cn.alsabex.app;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    String _lambda$submitAI$15$cn_alsabex_app_MainActivity(long deadline, boolean lookup, JSONObject settings, String endpoint, String key, JSONObject options, String text, AtomicReference<java.net.HttpURLConnection> connection, String model) throws Exception {
        throw new UnsupportedOperationException("Cloud AI is not wired yet");
    }
}
