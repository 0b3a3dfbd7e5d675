/*
 * Stand-in for the device's native libraries (see README): the wire format shared by the host
 * side (haf_host.c) and the device side (haf_device.c), a TCP connection on this machine.
 * A request is three frames, class name, method name and argument bytes; the answer is one status
 * byte, 0 for the method's bytes or 1 for an error text, and one frame. A frame is a 4-byte
 * big-endian length and that many bytes.
 */
#ifndef HAF_NET_H
#define HAF_NET_H

#include <arpa/inet.h>
#include <errno.h>
#include <jni.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define HAF_DEFAULT_PORT 9527

/* Milliseconds since an arbitrary start, for deadlines. */
static long long haf_now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int haf_send_all(int fd, const void *data, size_t len) {
    const char *p = data;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) {
            return -1;
        }
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Receives len bytes before the deadline (-1: none); on a timeout errno is ETIMEDOUT. */
static int haf_recv_all(int fd, void *data, size_t len, long long deadline) {
    char *p = data;
    while (len > 0) {
        int wait = -1;
        if (deadline >= 0) {
            long long left = deadline - haf_now_ms();
            wait = left > 0 ? (int) left : 0;
        }
        struct pollfd pfd = {fd, POLLIN, 0};
        int ready = poll(&pfd, 1, wait);
        if (ready == 0) {
            errno = ETIMEDOUT;
            return -1;
        }
        ssize_t n = ready < 0 ? -1 : recv(fd, p, len, 0);
        if (n <= 0) {
            if (n == 0) {
                errno = ECONNRESET;
            }
            return -1;
        }
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

static int haf_send_frame(int fd, const void *data, uint32_t len) {
    uint32_t size = htonl(len);
    return haf_send_all(fd, &size, sizeof(size)) || haf_send_all(fd, data, len) ? -1 : 0;
}

/* Receives one frame into a new zero-terminated buffer, which the caller frees. */
static char *haf_recv_frame(int fd, uint32_t *len, long long deadline) {
    uint32_t size;
    if (haf_recv_all(fd, &size, sizeof(size), deadline)) {
        return NULL;
    }
    *len = ntohl(size);
    char *data = malloc((size_t) *len + 1);
    if (data == NULL || haf_recv_all(fd, data, *len, deadline)) {
        free(data);
        return NULL;
    }
    data[*len] = 0;
    return data;
}

/* The device's port: the system property haf.device.port, else HAF_DEFAULT_PORT. */
static int haf_port(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
                                                   (*env)->NewStringUTF(env, "haf.device.port"));
    int port = HAF_DEFAULT_PORT;
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        port = atoi(text);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
    return port;
}

static void haf_throw(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/huawei/haf/api/HafException"), message);
}

#endif
