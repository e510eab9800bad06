/*
 * Stand-in for the native offline speech synthesizer luma_tts (cn.alsabex.app.LocalTts). It runs
 * no voice model: it checks that the pack folder holds model.onnx and returns a tone at 16 kHz,
 * one short beep per character of the text, so the length follows the text. cancel() makes a
 * running call stop early; unload() forgets the loaded folder.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000

static volatile long generation;
static char loaded[4096];

static void fail(JNIEnv *env, const char *message) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT jstring JNICALL Java_cn_alsabex_app_LocalTts_engineVersion(JNIEnv *env, jclass type) {
	return (*env)->NewStringUTF(env, "luma_tts stand-in 1.0 (tones, no voice model)");
}

JNIEXPORT void JNICALL Java_cn_alsabex_app_LocalTts_cancel(JNIEnv *env, jclass type) {
	__sync_fetch_and_add(&generation, 1);
}

JNIEXPORT void JNICALL Java_cn_alsabex_app_LocalTts_unload(JNIEnv *env, jclass type) {
	loaded[0] = 0;
}

JNIEXPORT jobject JNICALL Java_cn_alsabex_app_LocalTts_generateNative(JNIEnv *env, jclass type, jstring directory,
		jstring family, jstring text, jint sid, jfloat speed, jint threads) {
	long token = generation;
	const char *folder = (*env)->GetStringUTFChars(env, directory, NULL);
	char file[4200];
	snprintf(file, sizeof file, "%s/model.onnx", folder);
	FILE *onnx = fopen(file, "rb");
	if (onnx != NULL) { fclose(onnx); snprintf(loaded, sizeof loaded, "%s", folder); }
	(*env)->ReleaseStringUTFChars(env, directory, folder);
	if (onnx == NULL) { fail(env, "luma_tts stand-in: model.onnx is missing"); return NULL; }
	jsize characters = (*env)->GetStringLength(env, text);
	int each = (int) (RATE * 0.06f / (speed > 0 ? speed : 1));
	jsize count = characters * each;
	if (count == 0) { fail(env, "luma_tts stand-in: nothing to say"); return NULL; }
	float *samples = malloc(sizeof(float) * count);
	for (jsize at = 0; at < count; at++) {
		if (at % each == 0 && generation != token) { free(samples); fail(env, "luma_tts stand-in: cancelled"); return NULL; }
		int position = at % each;
		double pitch = 180.0 + 20.0 * (sid % 8) + 40.0 * ((at / each) % 3);
		samples[at] = position < each * 3 / 4 ? (float) (0.3 * sin(2 * M_PI * pitch * at / RATE)) : 0.0f;
	}
	jfloatArray array = (*env)->NewFloatArray(env, count);
	(*env)->SetFloatArrayRegion(env, array, 0, count, samples);
	free(samples);
	jclass result = (*env)->FindClass(env, "cn/alsabex/app/LocalTts$AudioResult");
	jmethodID create = (*env)->GetMethodID(env, result, "<init>", "([FI)V");
	return (*env)->NewObject(env, result, create, array, RATE);
}
