/*
 * Stand-in for liboffload_jni.so (and its copy libhostJNI_device.so), the device side of the
 * device's native libraries (see README): HafServer.start() listens on this machine's loopback,
 * at the port of haf.device.port, and answers each request on its own thread with what
 * Offload.offloadFuncEntry returns, or with the text of what it throws.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>

#include "haf_net.h"

static JavaVM *jvm;
static jclass offload;
static jmethodID offloadFuncEntry;

static void haf_answer(int fd, unsigned char status, const void *data, uint32_t len) {
    if (haf_send_all(fd, &status, 1) == 0) {
        haf_send_frame(fd, data, len);
    }
}

static void haf_call(JNIEnv *env, int fd, const char *clazz, const char *method, const char *bytes, uint32_t len) {
    jbyteArray args = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, args, 0, (jsize) len, (const jbyte *) bytes);
    jbyteArray result = (*env)->CallStaticObjectMethod(env, offload, offloadFuncEntry,
                                                       (*env)->NewStringUTF(env, clazz),
                                                       (*env)->NewStringUTF(env, method), args);
    jthrowable error = (*env)->ExceptionOccurred(env);
    if (error != NULL) {
        (*env)->ExceptionClear(env);
        jmethodID toString = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString",
                                                 "()Ljava/lang/String;");
        jstring text = (*env)->CallObjectMethod(env, error, toString);
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        haf_answer(fd, 1, chars, strlen(chars));
        (*env)->ReleaseStringUTFChars(env, text, chars);
        return;
    }
    jsize size = (*env)->GetArrayLength(env, result);
    jbyte *data = (*env)->GetByteArrayElements(env, result, NULL);
    haf_answer(fd, 0, data, (uint32_t) size);
    (*env)->ReleaseByteArrayElements(env, result, data, JNI_ABORT);
}

static void *haf_serve(void *arg) {
    int fd = (int) (intptr_t) arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    uint32_t len;
    char *clazz = haf_recv_frame(fd, &len, -1);
    char *method = clazz ? haf_recv_frame(fd, &len, -1) : NULL;
    char *bytes = method ? haf_recv_frame(fd, &len, -1) : NULL;
    if (bytes != NULL) {
        (*env)->PushLocalFrame(env, 16);
        haf_call(env, fd, clazz, method, bytes, len);
        (*env)->PopLocalFrame(env, NULL);
    }
    free(clazz);
    free(method);
    free(bytes);
    close(fd);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void *haf_accept(void *arg) {
    int server = (int) (intptr_t) arg;
    for (;;) {
        int fd = accept(server, NULL, NULL);
        pthread_t thread;
        if (fd >= 0 && pthread_create(&thread, NULL, haf_serve, (void *) (intptr_t) fd) == 0) {
            pthread_detach(thread);
        } else if (fd >= 0) {
            close(fd);
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_huawei_haf_api_HafServer_start(JNIEnv *env, jclass cls) {
    (*env)->GetJavaVM(env, &jvm);
    offload = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/huawei/haf/api/Offload"));
    offloadFuncEntry = (*env)->GetStaticMethodID(env, offload, "offloadFuncEntry",
                                                 "(Ljava/lang/String;Ljava/lang/String;[B)[B");
    struct sockaddr_in addr = {0};
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    addr.sin_port = htons(haf_port(env));
    int server = socket(AF_INET, SOCK_STREAM, 0);
    int on = 1;
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    pthread_t thread;
    if (bind(server, (struct sockaddr *) &addr, sizeof(addr)) || listen(server, 64)
        || pthread_create(&thread, NULL, haf_accept, (void *) (intptr_t) server)) {
        char message[256];
        snprintf(message, sizeof(message), "the device can't listen on port %d: %s", ntohs(addr.sin_port),
                 strerror(errno));
        close(server);
        haf_throw(env, message);
        return;
    }
    pthread_detach(thread);
}
