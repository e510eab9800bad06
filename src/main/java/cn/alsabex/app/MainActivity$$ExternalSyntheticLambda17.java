/*
 * Bundles a MainActivity with nine captured values into a Callable. Its call() forwards those
 * values, in field order, to _lambda$submitAI$15$cn_alsabex_app_MainActivity and returns that
 * method's result.
 */
package cn.alsabex.app;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda17 implements Callable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ AtomicReference f$8;
    public final /* synthetic */ String f$9;

    /**
     * Each field is final and set only here, so every call() passes the same values. The
     * AtomicReference is passed by reference, so anything the callee stores in it is visible to
     * whoever else holds it.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda17(MainActivity mainActivity, long j, boolean z, JSONObject jSONObject, String str, String str2, JSONObject jSONObject2, String str3, AtomicReference atomicReference, String str4) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = z;
        this.f$3 = jSONObject;
        this.f$4 = str;
        this.f$5 = str2;
        this.f$6 = jSONObject2;
        this.f$7 = str3;
        this.f$8 = atomicReference;
        this.f$9 = str4;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        // Any exception from the target method propagates unchanged, because call() declares
        // Exception.
        return this.f$0._lambda$submitAI$15$cn_alsabex_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
