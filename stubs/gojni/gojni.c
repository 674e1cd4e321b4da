/*
 * Stand-in of the native core behind melvirio.Melvirio (the library gojni that go.Seq loads).
 * It keeps the core's state: start(config) keeps the config and listens on a free loopback
 * port, stop() closes it, and each call that fails returns its error, which lastError() gives.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int listener = -1;
static char *config;
static char last_error[256];

static jstring fail(JNIEnv *env, const char *error) {
    snprintf(last_error, sizeof last_error, "%s", error);
    return (*env)->NewStringUTF(env, last_error);
}

/* The state starts stopped with no error, as declared above: nothing more to set up. */
JNIEXPORT void JNICALL Java_melvirio_Melvirio__1init(JNIEnv *env, jclass cls) {
}

JNIEXPORT jstring JNICALL Java_melvirio_Melvirio_start(JNIEnv *env, jclass cls, jstring cfg) {
    if (listener >= 0) return fail(env, "already running");
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = 0};
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(fd, 16) < 0) {
        if (fd >= 0) close(fd);
        return fail(env, "cannot listen on loopback");
    }
    listener = fd;
    free(config);
    const char *chars = cfg ? (*env)->GetStringUTFChars(env, cfg, NULL) : "";
    config = strdup(chars);
    if (cfg) (*env)->ReleaseStringUTFChars(env, cfg, chars);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_melvirio_Melvirio_stop(JNIEnv *env, jclass cls) {
    if (listener < 0) return fail(env, "not running");
    close(listener);
    listener = -1;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_melvirio_Melvirio_status(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, listener >= 0 ? "running" : "stopped");
}

JNIEXPORT jstring JNICALL Java_melvirio_Melvirio_localAddr(JNIEnv *env, jclass cls) {
    struct sockaddr_in addr;
    socklen_t len = sizeof addr;
    char text[64] = "";
    if (listener >= 0 && getsockname(listener, (struct sockaddr *) &addr, &len) == 0) {
        char host[INET_ADDRSTRLEN];
        inet_ntop(AF_INET, &addr.sin_addr, host, sizeof host);
        snprintf(text, sizeof text, "%s:%d", host, ntohs(addr.sin_port));
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_melvirio_Melvirio_lastError(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, last_error);
}
