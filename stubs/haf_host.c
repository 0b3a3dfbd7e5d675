/*
 * Stand-in for libhostJNI.so, the host side of the device's native libraries (see README):
 * HostJNI's calls go over TCP to the device stand-in (haf_device.c) at the given ip and the port
 * of haf.device.port. This device needs no deployment, so the init paths are only taken.
 */
#include <stdio.h>

#include "haf_net.h"

JNIEXPORT void JNICALL Java_com_huawei_haf_api_HostJNI_setInitPath(JNIEnv *env, jclass cls,
                                                                    jstring devicePath, jstring configPath) {
}

JNIEXPORT jboolean JNICALL Java_com_huawei_haf_api_HostJNI_hostOffloadInitConfig(JNIEnv *env, jclass cls,
                                                                                  jstring devicePath,
                                                                                  jstring configPath) {
    return JNI_TRUE;
}

static int haf_request(int fd, JNIEnv *env, jstring className, jstring method, jobject buffer) {
    const char *clazz = (*env)->GetStringUTFChars(env, className, NULL);
    const char *name = (*env)->GetStringUTFChars(env, method, NULL);
    int failed = haf_send_frame(fd, clazz, strlen(clazz)) || haf_send_frame(fd, name, strlen(name))
                 || haf_send_frame(fd, (*env)->GetDirectBufferAddress(env, buffer),
                                   (uint32_t) (*env)->GetDirectBufferCapacity(env, buffer));
    (*env)->ReleaseStringUTFChars(env, className, clazz);
    (*env)->ReleaseStringUTFChars(env, method, name);
    return failed;
}

/* Waits at most timeout seconds for the answer; 0 waits without a limit. */
JNIEXPORT jbyteArray JNICALL Java_com_huawei_haf_api_HostJNI_hostOffload(JNIEnv *env, jclass cls, jstring method,
                                                                         jstring className, jobject buffer,
                                                                         jstring ip, jint timeout) {
    char message[512];
    struct sockaddr_in addr = {0};
    addr.sin_family = AF_INET;
    addr.sin_port = htons(haf_port(env));
    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    int valid = inet_pton(AF_INET, host, &addr.sin_addr) == 1;
    snprintf(message, sizeof(message), "%s:%d", host, ntohs(addr.sin_port));
    (*env)->ReleaseStringUTFChars(env, ip, host);
    if (!valid) {
        haf_throw(env, strcat(message, " is not a numeric device address"));
        return NULL;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (connect(fd, (struct sockaddr *) &addr, sizeof(addr)) || haf_request(fd, env, className, method, buffer)) {
        snprintf(message + strlen(message), sizeof(message) - strlen(message), " can't be reached: %s",
                 strerror(errno));
        close(fd);
        haf_throw(env, message);
        return NULL;
    }
    long long deadline = timeout > 0 ? haf_now_ms() + timeout * 1000LL : -1;
    unsigned char status;
    uint32_t len = 0;
    char *answer = haf_recv_all(fd, &status, 1, deadline) ? NULL : haf_recv_frame(fd, &len, deadline);
    close(fd);
    if (answer == NULL) {
        snprintf(message + strlen(message), sizeof(message) - strlen(message), " gave no answer: %s",
                 errno == ETIMEDOUT ? "timed out" : strerror(errno));
        haf_throw(env, message);
        return NULL;
    }
    jbyteArray result = NULL;
    if (status) {
        haf_throw(env, answer);
    } else {
        result = (*env)->NewByteArray(env, (jsize) len);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) len, (const jbyte *) answer);
    }
    free(answer);
    return result;
}
