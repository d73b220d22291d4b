/*
 * Stand-in for the native game engine, libMachine: a plain engine with one open game that scores
 * a point on each release, keeps the high score through GamePlayer.NativeGetStr, plays a short
 * tone and fills the shared bitmap with a colour that follows the score. It implements the native
 * methods that com.fendavan.machine.GamePlayer declares and calls its static callbacks back.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TOUCH_UP 33
#define CMD_DOPLAY 1
#define CMD_DESTROY 2
#define TONE_RATE 22050
#define TONE_SAMPLES 1100

static jint sOpenGame = 0;
static jint sLastGame = 0;
static int sScore = 0;
static int sHighScore = 0;

static void callStatic(JNIEnv *env, jobject player, const char *name, const char *sig, jvalue *args,
                       jvalue *result) {
    jclass cls = (*env)->GetObjectClass(env, player);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (sig[strlen(sig) - 1] == 'V') {
        (*env)->CallStaticVoidMethodA(env, cls, m, args);
    } else if (sig[strlen(sig) - 1] == 'I') {
        result->i = (*env)->CallStaticIntMethodA(env, cls, m, args);
    } else {
        result->l = (*env)->CallStaticObjectMethodA(env, cls, m, args);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static int readHighScore(JNIEnv *env, jobject player) {
    jvalue args[2], result;
    args[0].i = 0;
    args[1].l = NULL;
    callStatic(env, player, "NativeGetStr", "(ILjava/lang/String;)Ljava/lang/String;", args, &result);
    if (result.l == NULL) {
        return 0;
    }
    const char *text = (*env)->GetStringUTFChars(env, result.l, NULL);
    int value = atoi(text);
    (*env)->ReleaseStringUTFChars(env, result.l, text);
    return value;
}

static void storeHighScore(JNIEnv *env, jobject player, int score) {
    char text[16];
    jvalue args[2], result;
    snprintf(text, sizeof text, "%d", score);
    args[0].i = 1;
    args[1].l = (*env)->NewStringUTF(env, text);
    callStatic(env, player, "NativeGetStr", "(ILjava/lang/String;)Ljava/lang/String;", args, &result);
}

static void playTone(JNIEnv *env, jobject player) {
    jshort pcm[TONE_SAMPLES];
    int period = TONE_RATE / (440 + 40 * (sScore % 10));
    for (int i = 0; i < TONE_SAMPLES; i++) {
        pcm[i] = (i % period) < period / 2 ? 6000 : -6000;
    }
    jshortArray array = (*env)->NewShortArray(env, TONE_SAMPLES);
    (*env)->SetShortArrayRegion(env, array, 0, TONE_SAMPLES, pcm);
    jvalue args[2], result;
    args[0].l = array;
    args[1].i = TONE_SAMPLES;
    callStatic(env, player, "PlayPCM", "([SI)I", args, &result);
    (*env)->DeleteLocalRef(env, array);
}

static void renderFrame(JNIEnv *env, jobject player) {
    jvalue result;
    callStatic(env, player, "GetSurfaceBitmap", "()Landroid/graphics/Bitmap;", NULL, &result);
    if (result.l != NULL) {
        jclass cls = (*env)->GetObjectClass(env, result.l);
        jmethodID erase = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
        jint colour = (jint)(0xFF000000u | ((unsigned)(40 + 23 * sScore) & 0xFF) << 16 | 0x8040u);
        (*env)->CallVoidMethod(env, result.l, erase, colour);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, result.l);
    }
    callStatic(env, player, "Update", "()V", NULL, &result);
}

JNIEXPORT jint JNICALL Java_com_fendavan_machine_GamePlayer_OpenGame(
        JNIEnv *env, jobject thiz, jstring url, jobject ptr, jint num, jint width, jint height) {
    if (ptr == NULL || num == 0) {
        return 0;
    }
    sScore = 0;
    sHighScore = readHighScore(env, thiz);
    jvalue args[4], result;
    args[0].i = TONE_RATE;
    args[1].i = 1;
    args[2].i = 16;
    args[3].i = TONE_SAMPLES * 2;
    callStatic(env, thiz, "OpenAudio", "(IIII)I", args, &result);
    sOpenGame = ++sLastGame;
    return sOpenGame;
}

JNIEXPORT jint JNICALL Java_com_fendavan_machine_GamePlayer_HandleEvent(
        JNIEnv *env, jobject thiz, jint gameId, jint type, jint x, jint y, jint action, jstring str) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fendavan_machine_GamePlayer_HandleTouchEvent(
        JNIEnv *env, jobject thiz, jint gameId, jint x, jint y, jint action) {
    if (gameId == 0 || gameId != sOpenGame) {
        return 0;
    }
    if (action == TOUCH_UP) {
        sScore++;
        playTone(env, thiz);
        if (sScore > sHighScore) {
            sHighScore = sScore;
            storeHighScore(env, thiz, sScore);
        }
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_com_fendavan_machine_GamePlayer_GamePlayerControl(
        JNIEnv *env, jobject thiz, jint gameId, jint cmd, jint value) {
    if (gameId == 0 || gameId != sOpenGame) {
        return 0;
    }
    jvalue result;
    if (cmd == CMD_DOPLAY) {
        renderFrame(env, thiz);
    } else if (cmd == CMD_DESTROY) {
        callStatic(env, thiz, "DestroyAudio", "()V", NULL, &result);
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_com_fendavan_machine_GamePlayer_MsgControl(
        JNIEnv *env, jobject thiz, jstring func, jstring name, jstring msg) {
    const char *f = (*env)->GetStringUTFChars(env, func, NULL);
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int handled = strcmp(f, "ScoreObject") == 0 && strcmp(n, "SetScore") == 0;
    (*env)->ReleaseStringUTFChars(env, func, f);
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (!handled) {
        return 0;
    }
    const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
    sScore = sHighScore = atoi(m);
    (*env)->ReleaseStringUTFChars(env, msg, m);
    return 1;
}

/* FNV-1a over the text's UTF-8 bytes: the e= value that signs leaderboard requests. */
JNIEXPORT jlong JNICALL Java_com_fendavan_machine_GamePlayer_GetStrURL(
        JNIEnv *env, jobject thiz, jstring id) {
    const char *text = (*env)->GetStringUTFChars(env, id, NULL);
    unsigned int hash = 2166136261u;
    for (const unsigned char *p = (const unsigned char *)text; *p; p++) {
        hash = (hash ^ *p) * 16777619u;
    }
    (*env)->ReleaseStringUTFChars(env, id, text);
    return (jlong)hash;
}

JNIEXPORT jint JNICALL Java_com_fendavan_machine_GamePlayer_DestroyPlayer(JNIEnv *env, jobject thiz) {
    sOpenGame = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_fendavan_machine_GamePlayer_onComplete(JNIEnv *env, jobject thiz) {
}
