/*
 * Bundles a MainActivity with nine captured values into a Callable. Its call() forwards those
 * values, in field order, to callCloud and returns that method's result.
 */
package cn.alsabex.app;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class CloudCall implements Callable {
    public final MainActivity activity;
    public final long deadline;
    public final boolean lookup;
    public final JSONObject body;
    public final String endpoint;
    public final String key;
    public final JSONObject options;
    public final String text;
    public final AtomicReference connection;
    public final String id;

    /**
     * Each field is final and set only here, so every call() passes the same values. The
     * AtomicReference is passed by reference, so anything the callee stores in it is visible to
     * whoever else holds it.
     */
    public CloudCall(MainActivity activity, long deadline, boolean lookup, JSONObject body, String endpoint, String key, JSONObject options, String text, AtomicReference connection, String id) {
        this.activity = activity;
        this.deadline = deadline;
        this.lookup = lookup;
        this.body = body;
        this.endpoint = endpoint;
        this.key = key;
        this.options = options;
        this.text = text;
        this.connection = connection;
        this.id = id;
    }

    @Override
    public final Object call() throws Exception {
        // Any exception from the target method propagates unchanged, because call() declares
        // Exception.
        return this.activity.callCloud(this.deadline, this.lookup, this.body, this.endpoint, this.key, this.options, this.text, this.connection, this.id);
    }
}
