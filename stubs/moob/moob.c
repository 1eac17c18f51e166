/* Stand-in for libmoob, the game's native engine, which is not in this repository. It draws nothing and has no
   game rules: it records what the Java side hands it (Engine.heard) and answers each poll of MoobRenderer from a
   queue that a driver fills in the game's part (Engine.ask). */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define QUEUES 7
#define QUEUE_SIZE 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int queue[QUEUES][QUEUE_SIZE], queued[QUEUES];
static char *heard;
static size_t used, size;
static jclass demo_activity;

static void record(const char *format, ...) {
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	pthread_mutex_lock(&lock);
	size_t n = strlen(line);
	if (used + n + 2 > size) {
		size = 2 * (used + n + 2);
		heard = realloc(heard, size);
	}
	memcpy(heard + used, line, n);
	used += n;
	heard[used++] = '\n';
	heard[used] = 0;
	pthread_mutex_unlock(&lock);
}

static jint take(int q) {
	jint id = 0;
	pthread_mutex_lock(&lock);
	if (queued[q] > 0) {
		id = queue[q][0];
		memmove(queue[q], queue[q] + 1, --queued[q] * sizeof(int));
	}
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT void JNICALL Java_moob_Engine_ask(JNIEnv *env, jclass c, jint q, jint id) {
	pthread_mutex_lock(&lock);
	if (queued[q] < QUEUE_SIZE) queue[q][queued[q]++] = id;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_moob_Engine_take(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	jstring lines = (*env)->NewStringUTF(env, used ? heard : "");
	used = 0;
	pthread_mutex_unlock(&lock);
	return lines;
}

static void record_string(JNIEnv *env, const char *name, jstring s) {
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	record("%s %s", name, chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

#define NATIVE(type, cls, name) JNIEXPORT type JNICALL Java_com_gallavel_aloneatwar2_##cls##_##name
#define HEARD(cls, name) NATIVE(void, cls, name)(JNIEnv *env, jclass c) { record(#name); }
#define POLL(name, q) NATIVE(jint, MoobRenderer, name)(JNIEnv *env, jclass c) { return take(q); }

NATIVE(void, DemoActivity, nativeSetJNI)(JNIEnv *env, jclass c) {
	if (!demo_activity) demo_activity = (*env)->NewGlobalRef(env, c);
	record("nativeSetJNI");
}
NATIVE(void, DemoActivity, nativeDidVideo)(JNIEnv *env, jclass c, jint status) { record("nativeDidVideo %d", status); }

HEARD(MoobGLSurface, nativeShake)
HEARD(MoobGLSurface, nativePause)
HEARD(MoobGLSurface, nativeRemoveAds)
HEARD(MoobGLSurface, nativeWillResignActive)
HEARD(MoobGLSurface, nativeDidBecomeActive)
NATIVE(jboolean, MoobGLSurface, nativeBack)(JNIEnv *env, jclass c) {
	record("nativeBack");
	return JNI_TRUE; /* no menus here: back leaves the game */
}
NATIVE(void, MoobGLSurface, nativeReturnName)(JNIEnv *env, jclass c, jstring name) { record_string(env, "nativeReturnName", name); }
NATIVE(void, MoobGLSurface, nativeReturnScores)(JNIEnv *env, jclass c, jstring name, jstring device_id, jint score) {
	const char *id = (*env)->GetStringUTFChars(env, device_id, NULL);
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	record("nativeReturnScores %s %s %d", chars, id, score);
	(*env)->ReleaseStringUTFChars(env, name, chars);
	(*env)->ReleaseStringUTFChars(env, device_id, id);
}
NATIVE(void, MoobGLSurface, nativeSendResult)(JNIEnv *env, jclass c, jint result) { record("nativeSendResult %d", result); }

NATIVE(void, MoobRenderer, nativeInit)(JNIEnv *env, jclass c, jstring path) {
	record_string(env, "nativeInit", path);
	/* at its start the engine tells the Java side that this is the full game */
	if (demo_activity)
		(*env)->CallStaticVoidMethod(env, demo_activity, (*env)->GetStaticMethodID(env, demo_activity, "InitJava", "(I)V"), 0);
}
HEARD(MoobRenderer, nativeInitGL)
HEARD(MoobRenderer, nativeRender)
NATIVE(void, MoobRenderer, nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { record("nativeResize %d %d", w, h); }
NATIVE(void, MoobRenderer, nativeTouch)(JNIEnv *env, jclass c, jint act, jint x, jint y, jint id) { record("nativeTouch %d %d %d %d", act, x, y, id); }

/* the queues, in the order of Engine's constants */
POLL(nativePlaySound, 0)
POLL(nativePlaySoundLoop, 1)
POLL(nativeStopSound, 2)
POLL(nativeAchivments, 3)
POLL(nativeScoreL1, 4)
POLL(nativeAdHide, 5)
POLL(nativeVoidCall, 6)
