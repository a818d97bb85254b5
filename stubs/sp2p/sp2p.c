/*
 * Stand-in for the device maker's native P2P library (libsp2p, beside libffmpeg), which talks to
 * the camera and can't be had here. It is not the real library: it keeps sessions by id and hands
 * out a moving test pattern (1920x1080 YUV420, about every 40 ms) and a square-wave tone (20 ms of
 * 8 kHz 16-bit mono PCM, about every 20 ms) in place of the camera's video and sound. Each call
 * that changes state prints one line to stderr, or to the file named by SP2P_LOG.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define W 1920
#define H 1080
#define FRAME (W * H * 3 / 2)
#define MAX_SESSIONS 16

typedef struct {
    int used;
    char source[512];
    int pts;
    long frames;
    long lastVideo, lastAudio;
} Session;

static Session sessions[MAX_SESSIONS];
static unsigned char *lastFrame;
static char voiceAddr[256];
static long voiceBytes;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static long nowMs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

static void say(const char *fmt, ...) {
    const char *path = getenv("SP2P_LOG");
    FILE *out = path ? fopen(path, "a") : stderr;
    va_list args;
    if (!out) out = stderr;
    va_start(args, fmt);
    fprintf(out, "sp2p: ");
    vfprintf(out, fmt, args);
    fputc('\n', out);
    va_end(args);
    if (out != stderr) fclose(out); else fflush(out);
}

static Session *find(int id) {
    return id >= 0 && id < MAX_SESSIONS && sessions[id].used ? &sessions[id] : NULL;
}

static void copyString(JNIEnv *env, jstring s, char *to, size_t size) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(to, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void setSource(int id, const char *kind, int pts, const char *source) {
    pthread_mutex_lock(&lock);
    Session *s = find(id);
    if (s) {
        snprintf(s->source, sizeof s->source, "%s:%s", kind, source);
        s->pts = pts;
        say("session %d plays %s at %d", id, s->source, pts);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_cn_garvotor_player_Sp2pJni_jniStart(JNIEnv *env, jclass c, jstring url) {
    char buf[512];
    int id = -1;
    copyString(env, url, buf, sizeof buf);
    pthread_mutex_lock(&lock);
    for (int i = 0; buf[0] && i < MAX_SESSIONS && id < 0; i++) {
        if (!sessions[i].used) {
            memset(&sessions[i], 0, sizeof sessions[i]);
            sessions[i].used = 1;
            snprintf(sessions[i].source, sizeof sessions[i].source, "live:%s", buf);
            id = i;
        }
    }
    say("start %s -> %d", buf, id);
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jbyteArray JNICALL Java_cn_garvotor_player_Sp2pJni_jniGetVideo(JNIEnv *env, jclass c, jint id) {
    jbyteArray out = NULL;
    pthread_mutex_lock(&lock);
    Session *s = find(id);
    long now = nowMs();
    if (s && now - s->lastVideo >= 40) {
        if (!lastFrame) lastFrame = malloc(FRAME);
        int shift = (int) (s->frames * 8 + s->pts);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                lastFrame[y * W + x] = ((x + shift) / 120 % 2) ? 200 : 40;
        memset(lastFrame + W * H, 64 + (int) (s->source[0] * 3 % 128), W * H / 4);
        memset(lastFrame + W * H * 5 / 4, 192 - (int) (s->frames % 64), W * H / 4);
        s->frames++;
        s->lastVideo = now;
        out = (*env)->NewByteArray(env, FRAME);
        (*env)->SetByteArrayRegion(env, out, 0, FRAME, (jbyte *) lastFrame);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_cn_garvotor_player_Sp2pJni_jniGetAudio(JNIEnv *env, jclass c, jint id) {
    jbyteArray out = NULL;
    pthread_mutex_lock(&lock);
    Session *s = find(id);
    long now = nowMs();
    if (s && now - s->lastAudio >= 20) {
        jshort pcm[160];
        for (int i = 0; i < 160; i++) pcm[i] = (i / 9) % 2 ? 4000 : -4000;
        s->lastAudio = now;
        out = (*env)->NewByteArray(env, sizeof pcm);
        (*env)->SetByteArrayRegion(env, out, 0, sizeof pcm, (jbyte *) pcm);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jint JNICALL Java_cn_garvotor_player_Sp2pJni_jniGetStatus(JNIEnv *env, jclass c, jint id) {
    pthread_mutex_lock(&lock);
    Session *s = find(id);
    int status = !s ? -1 : s->frames > 0 ? 5 : 1;
    pthread_mutex_unlock(&lock);
    return status;
}

JNIEXPORT void JNICALL Java_cn_garvotor_player_Sp2pJni_jniPlayCloud(JNIEnv *env, jclass c, jint id, jint pts) {
    setSource(id, "cloud", pts, "");
}

JNIEXPORT void JNICALL Java_cn_garvotor_player_Sp2pJni_jniPlayTF(JNIEnv *env, jclass c, jint id, jint pts) {
    setSource(id, "tf", pts, "");
}

JNIEXPORT void JNICALL Java_cn_garvotor_player_Sp2pJni_jniPlayAlbum(JNIEnv *env, jclass c, jint id, jstring file) {
    char buf[480];
    copyString(env, file, buf, sizeof buf);
    setSource(id, "album", 0, buf);
}

JNIEXPORT jstring JNICALL Java_cn_garvotor_player_Sp2pJni_jniSnapshot(JNIEnv *env, jclass c, jstring file) {
    char path[512];
    int ok = 0;
    copyString(env, file, path, sizeof path);
    pthread_mutex_lock(&lock);
    FILE *f = lastFrame && path[0] ? fopen(path, "wb") : NULL;
    if (f) {
        ok = fwrite(lastFrame, 1, FRAME, f) == FRAME;
        ok = fclose(f) == 0 && ok;
    }
    say("snapshot %s -> %s", path, ok ? "written" : "no frame");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, ok ? path : "");
}

JNIEXPORT void JNICALL Java_cn_garvotor_player_Sp2pJni_jniVoiceInit(JNIEnv *env, jclass c, jstring addr) {
    pthread_mutex_lock(&lock);
    copyString(env, addr, voiceAddr, sizeof voiceAddr);
    voiceBytes = 0;
    say("voice init %s", voiceAddr);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_garvotor_player_Sp2pJni_jniVoiceSend(JNIEnv *env, jclass c, jbyteArray audio, jint len) {
    pthread_mutex_lock(&lock);
    voiceBytes += len;
    say("voice send %s %d bytes, %ld in all", voiceAddr, len, voiceBytes);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_garvotor_player_Sp2pJni_jniVoiceClose(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    say("voice close %s after %ld bytes", voiceAddr, voiceBytes);
    voiceAddr[0] = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cn_garvotor_player_Sp2pJni_jniQuit(JNIEnv *env, jclass c, jint id) {
    pthread_mutex_lock(&lock);
    Session *s = find(id);
    if (s) s->used = 0;
    say("quit %d%s", id, s ? "" : " (unknown)");
    pthread_mutex_unlock(&lock);
}
