/*
 * Stand-in for the native TTS engine "jxytts" (libjxytts.so, loaded by com.ralvitra.tts.engine.TTSEngine),
 * which is not available: the same JNI methods, handing the speech to Debian's espeak-ng. Text comes from
 * the input callback as GBK; PCM goes to the output callback as 16-bit mono at 16000 Hz.
 */
#include <jni.h>
#include <espeak-ng/speak_lib.h>
#include <iconv.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define OUT_RATE 16000
#define CHUNK 1024 /* samples per output callback */

/* engine language (PARAM_LANG_MODE): Mandarin, Cantonese, English, Mandarin + English, Cantonese + English */
static const char *voices[] = { "cmn-latn-pinyin", "yue", "en", "cmn-latn-pinyin", "yue" };
static const char silence[] = "<&^*(Silence="; /* TextToSpeech.playSilence: the marker, then milliseconds */

typedef struct {
	volatile int stop, own, ended; /* own: the stop came from a callback, on the synthesis thread */
	int busy;
	pthread_t th; /* the thread in ttsSynthesize */
	jlong param[8]; /* by TTSEngine.PARAM_*: 1 pitch, 2 speed, 3 volume, 5 language */
	jobject in, out;
} engine;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER; /* espeak is global: one text at a time */
static int rate; /* espeak's sample rate once initialised */
static short *pcm;
static size_t len, cap;
static volatile int *cur_stop;
static jclass bbCls, liCls;
static jfieldID fBytes, fValue;
static jmethodID bbNew;

static engine *eng(jlong h) { return h == -1 || h == 0 ? NULL : (engine *)(intptr_t)h; }

static void grow(size_t n) {
	if (len + n > cap)
		pcm = realloc(pcm, (cap = (len + n) * 2) * sizeof(short));
}

static int collect(short *wav, int n, espeak_EVENT *ev) {
	if (wav && n > 0) {
		grow(n);
		memcpy(pcm + len, wav, n * sizeof(short));
		len += n;
	}
	return *cur_stop;
}

static void drop(JNIEnv *env, engine *e) {
	if (e->in) (*env)->DeleteGlobalRef(env, e->in);
	if (e->out) (*env)->DeleteGlobalRef(env, e->out);
	free(e);
}

/* Speaks one UTF-8 text; returns its PCM at OUT_RATE (malloc'd), the sample count in *m. */
static short *speak(engine *e, const char *u, size_t *m) {
	pthread_mutex_lock(&mu);
	len = 0;
	cur_stop = &e->stop;
	if (!strncmp(u, silence, sizeof silence - 1)) {
		long ms = atol(u + sizeof silence - 1);
		size_t n = ms > 0 ? (size_t)ms * rate / 1000 : 0;
		grow(n);
		memset(pcm, 0, n * sizeof(short));
		len = n;
	} else {
		espeak_SetVoiceByName(voices[e->param[5]]);
		espeak_SetParameter(espeakRATE, espeakRATE_MINIMUM + (int)e->param[2] * (espeakRATE_NORMAL - espeakRATE_MINIMUM) / 10, 0);
		espeak_SetParameter(espeakVOLUME, (int)e->param[3] * 10, 0);
		espeak_SetParameter(espeakPITCH, (int)e->param[1] * 5, 0);
		espeak_Synth(u, strlen(u) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL);
	}
	*m = len * OUT_RATE / rate;
	short *o = malloc(*m * sizeof(short) + 1);
	for (size_t i = 0; i < *m; i++) { /* linear interpolation from espeak's rate */
		double p = (double)i * rate / OUT_RATE, f = p - (size_t)p;
		size_t j = (size_t)p;
		o[i] = (short)(j + 1 < len ? pcm[j] * (1 - f) + pcm[j + 1] * f : pcm[j]);
	}
	pthread_mutex_unlock(&mu);
	return o;
}

JNIEXPORT void JNICALL Java_com_ralvitra_tts_engine_TTSEngine_initIDs(JNIEnv *env, jclass c) {
	if (bbCls)
		return;
	bbCls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/ralvitra/tts/engine/ByteBuffer"));
	liCls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/ralvitra/tts/engine/LongInt"));
	fBytes = (*env)->GetFieldID(env, bbCls, "arrBytes", "[B");
	fValue = (*env)->GetFieldID(env, liCls, "nValue", "J");
	bbNew = (*env)->GetMethodID(env, bbCls, "<init>", "()V");
}

JNIEXPORT jint JNICALL Java_com_ralvitra_tts_engine_TTSEngine_ttsInit(JNIEnv *env, jclass c, jobject am,
		jstring appID, jstring projectPath, jobject pEnginer) {
	pthread_mutex_lock(&mu);
	if (rate <= 0 && (rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0)) > 0)
		espeak_SetSynthCallback(collect);
	pthread_mutex_unlock(&mu);
	if (rate <= 0)
		return -1;
	engine *e = calloc(1, sizeof *e);
	e->param[1] = e->param[2] = e->param[3] = 10;
	(*env)->SetLongField(env, pEnginer, fValue, (jlong)(intptr_t)e);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvitra_tts_engine_TTSEngine_ttsEnd(JNIEnv *env, jclass c, jlong h) {
	engine *e = eng(h);
	if (!e)
		return -1;
	e->stop = 1;
	pthread_mutex_lock(&mu); /* a running ttsSynthesize frees it when it returns */
	int busy = e->busy;
	e->ended = 1;
	pthread_mutex_unlock(&mu);
	if (!busy)
		drop(env, e);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvitra_tts_engine_TTSEngine_ttsSynthStop(JNIEnv *env, jclass c, jlong h) {
	engine *e = eng(h);
	if (!e)
		return -1;
	e->stop = 1;
	if (pthread_equal(e->th, pthread_self()))
		e->own = 1;
	return 0;
}

static jint setCB(JNIEnv *env, jlong h, jobject cb, int out) {
	engine *e = eng(h);
	if (!e)
		return -1;
	jobject *p = out ? &e->out : &e->in;
	if (*p) (*env)->DeleteGlobalRef(env, *p);
	*p = (*env)->NewGlobalRef(env, cb);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvitra_tts_engine_TTSEngine_ttsSetInputTextCB(JNIEnv *env, jclass c, jlong h,
		jobject cb) {
	return setCB(env, h, cb, 0);
}

JNIEXPORT jint JNICALL Java_com_ralvitra_tts_engine_TTSEngine_ttsSetOutputVoiceCB(JNIEnv *env, jclass c, jlong h,
		jobject cb) {
	return setCB(env, h, cb, 1);
}

/* Pitch, speed and volume take 0..20 (10 is espeak's normal); the language 0..4; other modes are kept. */
JNIEXPORT jint JNICALL Java_com_ralvitra_tts_engine_TTSEngine_ttsSetParam(JNIEnv *env, jclass c, jlong h,
		jint mode, jlong v) {
	engine *e = eng(h);
	if (!e || mode < 0 || mode >= 8 || (mode >= 1 && mode <= 3 && (v < 0 || v > 20)) || (mode == 5 && (v < 0 || v > 4)))
		return -1;
	e->param[mode] = v;
	return 0;
}

JNIEXPORT jfloat JNICALL Java_com_ralvitra_tts_engine_TTSEngine_ttsGetLibVersion(JNIEnv *env, jclass c) {
	return (jfloat)atof(espeak_Info(NULL));
}

/* Calls the output callback with a ByteBuffer holding a (may be NULL). */
static void output(JNIEnv *env, engine *e, jmethodID cb, jlong h, jbyteArray a, jlong flag) {
	jobject b = (*env)->NewObject(env, bbCls, bbNew);
	(*env)->SetObjectField(env, b, fBytes, a);
	(*env)->CallIntMethod(env, e->out, cb, h, b, flag);
	(*env)->DeleteLocalRef(env, b);
}

/*
 * After ttsSynthStop: TextToSpeech calls it before it marks itself stopped, and counts this method's return
 * as an acknowledgement only after that. So this waits, calling the output callback without data (flag 1),
 * until a callback has seen the stop and called ttsSynthStop itself; an engine ended by ttsEnd does not wait.
 */
static void settle(JNIEnv *env, engine *e, jmethodID cb, jlong h) {
	while (!e->own && !e->ended && !(*env)->ExceptionCheck(env)) {
		output(env, e, cb, h, NULL, 1);
		if (!e->own)
			usleep(1000);
	}
}

/*
 * Asks the input callback for a text, speaks it, hands its PCM to the output callback in chunks with flag
 * 1, then calls it once with flag 0 (it may wait there for more text) and asks again; returns when the
 * input callback gives no text or after a stop (ttsSynthStop cuts the text short).
 */
JNIEXPORT jint JNICALL Java_com_ralvitra_tts_engine_TTSEngine_ttsSynthesize(JNIEnv *env, jclass c, jlong h) {
	engine *e = eng(h);
	if (!e || !e->in || !e->out)
		return -1;
	jclass ic = (*env)->GetObjectClass(env, e->in), oc = (*env)->GetObjectClass(env, e->out);
	jmethodID inCb = (*env)->GetMethodID(env, ic, "callBackProc",
			"(Lcom/ralvitra/tts/engine/ByteBuffer;Lcom/ralvitra/tts/engine/LongInt;)I");
	jmethodID outCb = (*env)->GetMethodID(env, oc, "callBackProc", "(JLcom/ralvitra/tts/engine/ByteBuffer;J)I");
	iconv_t cd = iconv_open("UTF-8", "GBK");
	pthread_mutex_lock(&mu);
	e->th = pthread_self();
	e->stop = e->own = 0;
	e->busy = 1;
	pthread_mutex_unlock(&mu);
	while (!(*env)->ExceptionCheck(env)) {
		jobject tb = (*env)->NewObject(env, bbCls, bbNew), ml = (*env)->AllocObject(env, liCls);
		int r = (*env)->CallIntMethod(env, e->in, inCb, tb, ml);
		jbyteArray text = (*env)->GetObjectField(env, tb, fBytes);
		jlong n = (*env)->GetLongField(env, ml, fValue);
		(*env)->DeleteLocalRef(env, tb);
		(*env)->DeleteLocalRef(env, ml);
		if (r != 0 || !text || n <= 0 || (*env)->ExceptionCheck(env))
			break;
		jbyte *g = (*env)->GetByteArrayElements(env, text, NULL);
		size_t il = (size_t)n, ol = 2 * il + 1, m;
		char *u = malloc(ol), *ip = (char *)g, *op = u;
		iconv(cd, NULL, NULL, NULL, NULL);
		iconv(cd, &ip, &il, &op, &ol);
		*op = 0;
		(*env)->ReleaseByteArrayElements(env, text, g, JNI_ABORT);
		(*env)->DeleteLocalRef(env, text);
		short *o = speak(e, u, &m);
		free(u);
		for (size_t i = 0; i < m && !e->stop && !(*env)->ExceptionCheck(env); i += CHUNK) {
			jsize k = (jsize)((m - i < CHUNK ? m - i : CHUNK) * sizeof(short));
			jbyteArray a = (*env)->NewByteArray(env, k);
			(*env)->SetByteArrayRegion(env, a, 0, k, (jbyte *)(o + i));
			output(env, e, outCb, h, a, 1);
			(*env)->DeleteLocalRef(env, a);
		}
		free(o);
		if (e->stop)
			settle(env, e, outCb, h);
		if (e->own || (*env)->ExceptionCheck(env))
			break;
		output(env, e, outCb, h, NULL, 0);
		if (e->stop) {
			settle(env, e, outCb, h);
			break;
		}
	}
	iconv_close(cd);
	(*env)->DeleteLocalRef(env, ic);
	(*env)->DeleteLocalRef(env, oc);
	pthread_mutex_lock(&mu);
	e->busy = 0;
	int ended = e->ended;
	pthread_mutex_unlock(&mu);
	if (ended)
		drop(env, e);
	return 0;
}
