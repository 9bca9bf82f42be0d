/*
 * Stand-in for the game engine library (libun5.so and libun5_v80.so, the names EngineBridge asks
 * for). The PS2 engine itself is not rebuilt here. This plain library implements every native the
 * app's Kotlin declares (GameActivity, OnlineBridge, TouchBridge), keeps what it is given and
 * answers from that: it runs no game, draws nothing and plays no match of its own.
 *
 * - nativeStart(root, fresh_start) reads <root>/un5_settings.txt, <root>/online/session.txt and
 *   <root>/online/training.txt as the engine does at boot.
 * - nativeInput/nativeSetting/nativePause/nativeQuit keep the pad state, settings and run state.
 * - OnlineBridge: while a session is armed every pad change is queued as a packet for the relay
 *   (nativeRelayOut), hellos go out while linking, and the first packet in (nativeRelayIn) turns
 *   "linking" into "playing". nativeStatus reports all of this as "key=value;...".
 * - TouchBridge: no game means no known scene (0, no switch) and no fight result; a menu tap
 *   maps to the row it hits (upper third: up, lower third: down, else confirm).
 *
 * Built by the Maven build (tools/engine-stub.sh) with gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_SETTINGS 128
#define MAX_QUEUE 64
#define PKT 8

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;

static int running, paused, fresh_start;
static int pad_buttons, pad_lx = 128, pad_ly = 128, pad_rx = 128, pad_ry = 128;
static long long started_ms;

static char set_key[MAX_SETTINGS][64];
static int set_val[MAX_SETTINGS];
static int set_count;

/* Online state, from the session file and the relay. */
static char phase[16] = "offline";
static char reason[64];
static char peer[64];
static int host, delay, relay, received, sent, peer_pad;
static unsigned char out_q[MAX_QUEUE][PKT];
static int out_head, out_len;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void put_setting(const char *key, int value) {
    for (int i = 0; i < set_count; i++)
        if (strcmp(set_key[i], key) == 0) { set_val[i] = value; return; }
    if (set_count == MAX_SETTINGS) return;
    snprintf(set_key[set_count], sizeof set_key[0], "%s", key);
    set_val[set_count++] = value;
}

static FILE *open_in(const char *root, const char *name) {
    char path[1024];
    snprintf(path, sizeof path, "%s/%s", root, name);
    return fopen(path, "r");
}

/* Lines "key=value"; calls fn for each one, the newline stripped. */
static void read_pairs(FILE *f, void (*fn)(const char *, const char *)) {
    char line[512];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *eq = strchr(line, '=');
        if (!eq || eq == line) continue;
        *eq = 0;
        fn(line, eq + 1);
    }
    fclose(f);
}

static void on_setting(const char *k, const char *v) { put_setting(k, atoi(v)); }

static void on_session(const char *k, const char *v) {
    if (strcmp(k, "peer") == 0) snprintf(peer, sizeof peer, "%s", v);
    else if (strcmp(k, "role") == 0) host = strcmp(v, "host") == 0;
    else if (strcmp(k, "delay") == 0) delay = atoi(v);
    else if (strcmp(k, "relay") == 0) relay = strcmp(v, "1") == 0;
}

/* Queues one packet for the relay: sequence number, buttons and left stick. */
static void queue_packet(void) {
    if (out_len == MAX_QUEUE) { out_head = (out_head + 1) % MAX_QUEUE; out_len--; }
    unsigned char *p = out_q[(out_head + out_len) % MAX_QUEUE];
    unsigned seq = (unsigned) sent + (unsigned) out_len;
    p[0] = seq; p[1] = seq >> 8; p[2] = seq >> 16; p[3] = seq >> 24;
    p[4] = pad_buttons; p[5] = pad_buttons >> 8; p[6] = pad_lx; p[7] = pad_ly;
    out_len++;
    pthread_cond_signal(&queued);
}

static int online(void) {
    return strcmp(phase, "linking") == 0 || strcmp(phase, "playing") == 0;
}

/* ---- GameActivity ------------------------------------------------------------------------ */

JNIEXPORT void JNICALL Java_com_calrelix_hiddenleaf_engine_GameActivity_nativeStart(
        JNIEnv *env, jobject self, jstring jroot, jboolean fresh) {
    const char *root = (*env)->GetStringUTFChars(env, jroot, NULL);
    pthread_mutex_lock(&lock);
    running = 1; paused = 0; started_ms = now_ms();
    pad_buttons = 0; pad_lx = pad_ly = pad_rx = pad_ry = 128;
    out_len = 0; received = sent = peer_pad = 0; reason[0] = 0; peer[0] = 0; host = delay = relay = 0;
    fresh_start = fresh; set_count = 0;
    FILE *f = open_in(root, "un5_settings.txt");
    if (f) read_pairs(f, on_setting);
    snprintf(phase, sizeof phase, "offline");
    f = open_in(root, "online/session.txt");
    if (f) { read_pairs(f, on_session); snprintf(phase, sizeof phase, "linking"); }
    else if ((f = open_in(root, "online/training.txt"))) {
        fclose(f);
        snprintf(phase, sizeof phase, "training");
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jroot, root);
}

JNIEXPORT void JNICALL Java_com_calrelix_hiddenleaf_engine_GameActivity_nativeInput(
        JNIEnv *env, jobject self, jint buttons, jint lx, jint ly, jint rx, jint ry) {
    pthread_mutex_lock(&lock);
    pad_buttons = buttons; pad_lx = lx; pad_ly = ly; pad_rx = rx; pad_ry = ry;
    if (online()) queue_packet();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_calrelix_hiddenleaf_engine_GameActivity_nativeSetting(
        JNIEnv *env, jobject self, jstring jkey, jint value) {
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    pthread_mutex_lock(&lock);
    put_setting(key, value);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
}

JNIEXPORT void JNICALL Java_com_calrelix_hiddenleaf_engine_GameActivity_nativePause(
        JNIEnv *env, jobject self, jboolean p) {
    pthread_mutex_lock(&lock);
    paused = p;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_calrelix_hiddenleaf_engine_GameActivity_nativeQuit(
        JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    running = 0;
    if (online()) { snprintf(phase, sizeof phase, "over"); snprintf(reason, sizeof reason, "the player left"); }
    pthread_mutex_unlock(&lock);
}

/* ---- OnlineBridge ------------------------------------------------------------------------ */

JNIEXPORT jbyteArray JNICALL Java_com_calrelix_hiddenleaf_engine_OnlineBridge_nativeRelayOut(
        JNIEnv *env, jclass cls, jint timeout_ms) {
    unsigned char pkt[PKT];
    int have = 0;
    pthread_mutex_lock(&lock);
    if (out_len == 0) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += timeout_ms / 1000;
        until.tv_nsec += (long) (timeout_ms % 1000) * 1000000L;
        if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; }
        while (out_len == 0)
            if (pthread_cond_timedwait(&queued, &lock, &until) != 0) break;
        /* Nothing to send while linking: a hello tells the peer this side is there. */
        if (out_len == 0 && strcmp(phase, "linking") == 0) queue_packet();
    }
    if (out_len > 0) {
        memcpy(pkt, out_q[out_head], PKT);
        out_head = (out_head + 1) % MAX_QUEUE; out_len--; sent++;
        have = 1;
    }
    pthread_mutex_unlock(&lock);
    if (!have) return NULL;
    jbyteArray arr = (*env)->NewByteArray(env, PKT);
    (*env)->SetByteArrayRegion(env, arr, 0, PKT, (const jbyte *) pkt);
    return arr;
}

JNIEXPORT void JNICALL Java_com_calrelix_hiddenleaf_engine_OnlineBridge_nativeRelayIn(
        JNIEnv *env, jclass cls, jbyteArray data) {
    pthread_mutex_lock(&lock);
    if (online()) {
        received++;
        snprintf(phase, sizeof phase, "playing");
        if ((*env)->GetArrayLength(env, data) >= PKT) {
            jbyte b[PKT];
            (*env)->GetByteArrayRegion(env, data, 0, PKT, b);
            peer_pad = (unsigned char) b[4] | (unsigned char) b[5] << 8;
        }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_calrelix_hiddenleaf_engine_OnlineBridge_nativeLeave(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (online()) { snprintf(phase, sizeof phase, "over"); snprintf(reason, sizeof reason, "the player left"); }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_calrelix_hiddenleaf_engine_OnlineBridge_nativeStatus(
        JNIEnv *env, jclass cls) {
    char s[4096];
    pthread_mutex_lock(&lock);
    /* field: frames of the ~60 Hz tick since start, the clock the cover bars follow. */
    long long field = running ? (now_ms() - started_ms) * 60 / 1000 : 0;
    int n = snprintf(s, sizeof s,
        "phase=%s;reason=%s;peer=%s;p1=%d;delay=%d;relay=%d;want_relay=%d;field=%lld;"
        "recv=%d;sent=%d;peer_pad=%d;fresh=%d;running=%d;paused=%d;pad=%d;lx=%d;ly=%d;rx=%d;ry=%d",
        phase, reason, peer, host, delay, relay, relay && received == 0 && online(), field,
        received, sent, peer_pad, fresh_start, running, paused, pad_buttons, pad_lx, pad_ly, pad_rx, pad_ry);
    for (int i = 0; i < set_count && n < (int) sizeof s - 80; i++)
        n += snprintf(s + n, sizeof s - n, ";set.%s=%d", set_key[i], set_val[i]);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, s);
}

/* ---- TouchBridge ------------------------------------------------------------------------- */

JNIEXPORT jint JNICALL Java_com_calrelix_hiddenleaf_engine_TouchBridge_nativeScene(
        JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_calrelix_hiddenleaf_engine_TouchBridge_nativeMenuTap(
        JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    return y < 1.0f / 3 ? 1 : y > 2.0f / 3 ? 3 : 2;
}

JNIEXPORT jstring JNICALL Java_com_calrelix_hiddenleaf_engine_TouchBridge_nativeMatchResult(
        JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "fight=0;win_fight=0;winner=0");
}
