/*
 * Stand-in for the native on-device LLM engine luma_llm (cn.alsabex.app.LocalLlm). It runs no
 * model: a translation task answers with a text made from the given text, a lookup task with a
 * JSON object made from the word, and generate() answers any prompt with a short text. cancel()
 * makes a running call stop early; unload() forgets the loaded model path.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static volatile long generation;
static char loaded[4096];

static void fail(JNIEnv *env, const char *message) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

/* Opens the model file as the real engine would; 0 when it cannot be read. */
static int load(JNIEnv *env, jstring path) {
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *model = fopen(file, "rb");
	if (model != NULL) { fclose(model); snprintf(loaded, sizeof loaded, "%s", file); }
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (model == NULL) fail(env, "luma_llm stand-in: model file is not readable");
	return model != NULL;
}

/* Works through the text a little at a time so that cancel() can cut a call short. */
static int work(JNIEnv *env, long token, size_t length) {
	for (size_t step = 0; step < length / 16 + 1; step++) {
		if (generation != token) { fail(env, "luma_llm stand-in: cancelled"); return 0; }
		usleep(1000);
	}
	return 1;
}

/* Appends text to out as the body of a JSON string. */
static void escape(char *out, size_t size, const char *text) {
	size_t at = strlen(out);
	for (; *text && at + 7 < size; text++) {
		unsigned char c = (unsigned char) *text;
		if (c == '"' || c == '\\') { out[at++] = '\\'; out[at++] = c; }
		else if (c < 0x20) at += snprintf(out + at, size - at, "\\u%04x", c);
		else out[at++] = c;
	}
	out[at] = 0;
}

JNIEXPORT jstring JNICALL Java_cn_alsabex_app_LocalLlm_engineVersion(JNIEnv *env, jclass type) {
	return (*env)->NewStringUTF(env, "luma_llm stand-in 1.0 (no model is run)");
}

JNIEXPORT jlong JNICALL Java_cn_alsabex_app_LocalLlm_cancellationToken(JNIEnv *env, jclass type) {
	return generation;
}

JNIEXPORT void JNICALL Java_cn_alsabex_app_LocalLlm_cancel(JNIEnv *env, jclass type) {
	__sync_fetch_and_add(&generation, 1);
}

JNIEXPORT void JNICALL Java_cn_alsabex_app_LocalLlm_unload(JNIEnv *env, jclass type) {
	loaded[0] = 0;
}

JNIEXPORT jstring JNICALL Java_cn_alsabex_app_LocalLlm_generate(JNIEnv *env, jclass type, jstring path,
		jstring family, jstring prompt, jint threads, jint context) {
	if (!load(env, path)) return NULL;
	const char *text = (*env)->GetStringUTFChars(env, prompt, NULL);
	char answer[512];
	snprintf(answer, sizeof answer, "Stand-in reply to: %.400s", text);
	(*env)->ReleaseStringUTFChars(env, prompt, text);
	return (*env)->NewStringUTF(env, answer);
}

JNIEXPORT jstring JNICALL Java_cn_alsabex_app_LocalLlm_generateTask(JNIEnv *env, jclass type, jstring path,
		jstring family, jstring task, jstring piece, jstring sentence, jstring style, jstring customStyle,
		jint threads, jint context, jlong token) {
	if (!load(env, path)) return NULL;
	const char *kind = (*env)->GetStringUTFChars(env, task, NULL);
	const char *text = (*env)->GetStringUTFChars(env, piece, NULL);
	const char *tone = (*env)->GetStringUTFChars(env, style, NULL);
	size_t length = strlen(text);
	char *answer = calloc(1, length * 6 + 512);
	if (strcmp(kind, "lookup") == 0) {
		char word[400] = "";
		snprintf(word, sizeof word, "%.90s", text);
		strcpy(answer, "{\"word\":\"");
		escape(answer, length * 6 + 512, word);
		strcat(answer, "\",\"translation\":\"（释义）");
		escape(answer, length * 6 + 512, word);
		strcat(answer, "\",\"usage\":\"本机模型替身对“");
		escape(answer, length * 6 + 512, word);
		strcat(answer, "”的用法说明。\",\"phrases\":[]}");
	} else {
		snprintf(answer, length * 6 + 512, "【译文·%s】%s", tone, text);
	}
	(*env)->ReleaseStringUTFChars(env, task, kind);
	(*env)->ReleaseStringUTFChars(env, piece, text);
	(*env)->ReleaseStringUTFChars(env, style, tone);
	jstring result = work(env, token, length) ? (*env)->NewStringUTF(env, answer) : NULL;
	free(answer);
	return result;
}
