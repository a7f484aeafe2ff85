/*
 * Stand-in for the native SIP user agent library libzentalia_comms.so that
 * com.zentalia.comms.LPAVSCommsJNI loads (not served anywhere). It registers
 * nothing on a network: it keeps the user agent and its one call as a small
 * state machine and answers LPAVSCommsJNI's native methods from that state.
 *
 * User agent state (SipUserAgentStateContext.sipUserAgentState):
 *   UNREGISTERED -> IDLE          start after init, while AVS and network are connected
 *   IDLE -> INBOUND_RINGING       notifyNativeCallRinging
 *   INBOUND_RINGING -> ACTIVE     acceptCall / notifyNativeCallActivated
 *   INBOUND_RINGING/ACTIVE -> STOPPING   stopCall
 *   INBOUND_RINGING/ACTIVE/STOPPING -> IDLE   notifyNativeCallTerminated
 *   any -> UNREGISTERED           a connectivity event that disconnects, or stop
 *                                 (stop also ends the init: the agent must be initialised again)
 * Return codes: 0 done, COMMS_NOT_INITIALIZED before init, COMMS_INVALID_STATE
 * for a call out of order, COMMS_UNKNOWN_DIRECTIVE for a directive not handled here.
 *
 * Built with: gcc -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -shared -fPIC
 *             -o target/native/libzentalia_comms.so stubs/native/zentalia_comms.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define STATE_UNREGISTERED 0
#define STATE_IDLE 1
#define STATE_INBOUND_RINGING 2
#define STATE_ACTIVE 3
#define STATE_STOPPING 4

#define COMMS_OK 0
#define COMMS_NOT_INITIALIZED -1
#define COMMS_INVALID_STATE -2
#define COMMS_UNKNOWN_DIRECTIVE -3

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int initialized;
    int started;
    int avsConnected;
    int networkConnected;
    char *url;
    char *domain;
    char *userId;
    int state;
    int callType;
    char *displayName;
    int selfMuted;
    int otherMuted;
} ua;

static void set_string(JNIEnv *env, char **dst, jstring src) {
    free(*dst);
    *dst = NULL;
    if (src != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, src, NULL);
        if (chars != NULL) {
            *dst = strdup(chars);
            (*env)->ReleaseStringUTFChars(env, src, chars);
        }
    }
}

static void clear_call(void) {
    ua.callType = 0;
    free(ua.displayName);
    ua.displayName = NULL;
    ua.selfMuted = 0;
    ua.otherMuted = 0;
}

/* Registers when started and connected; drops registration and call when not. */
static void update_registration(void) {
    if (ua.started && ua.avsConnected && ua.networkConnected) {
        if (ua.state == STATE_UNREGISTERED) {
            ua.state = STATE_IDLE;
        }
    } else {
        clear_call();
        ua.state = STATE_UNREGISTERED;
    }
}

static int in_call(void) {
    return ua.state == STATE_INBOUND_RINGING || ua.state == STATE_ACTIVE;
}

static int accept_call(void) {
    if (ua.state != STATE_INBOUND_RINGING) {
        return COMMS_INVALID_STATE;
    }
    ua.state = STATE_ACTIVE;
    return COMMS_OK;
}

static int stop_call(void) {
    if (!in_call()) {
        return COMMS_INVALID_STATE;
    }
    ua.state = STATE_STOPPING;
    return COMMS_OK;
}

static int set_mute(int *flag, int value) {
    if (!in_call()) {
        return COMMS_INVALID_STATE;
    }
    *flag = value;
    return COMMS_OK;
}

JNIEXPORT void JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_initSipUserAgent(
        JNIEnv *env, jobject thiz, jstring url, jstring domain, jstring userId) {
    pthread_mutex_lock(&lock);
    set_string(env, &ua.url, url);
    set_string(env, &ua.domain, domain);
    set_string(env, &ua.userId, userId);
    ua.initialized = 1;
    ua.started = 0;
    ua.avsConnected = 1;
    ua.networkConnected = 1;
    clear_call();
    ua.state = STATE_UNREGISTERED;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_startSipUserAgent(
        JNIEnv *env, jobject thiz, jstring deviceUDID) {
    int result = COMMS_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    if (ua.initialized) {
        ua.started = 1;
        update_registration();
        result = COMMS_OK;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_stop(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    ua.initialized = 0;
    ua.started = 0;
    update_registration();
    pthread_mutex_unlock(&lock);
}

/* A connectivity event sets its flag and registers or unregisters to match. */
static int set_connectivity(int *flag, jboolean connected) {
    int result = COMMS_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    if (ua.initialized) {
        *flag = connected ? 1 : 0;
        update_registration();
        result = COMMS_OK;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_handleAvsConnectivityEvent(
        JNIEnv *env, jobject thiz, jboolean connected) {
    return set_connectivity(&ua.avsConnected, connected);
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_handleNetworkConnectivityEvent(
        JNIEnv *env, jobject thiz, jboolean connected, jstring connectionName) {
    return set_connectivity(&ua.networkConnected, connected);
}

JNIEXPORT jobject JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_getSipUserAgentStateContext(
        JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->FindClass(env, "com/zentalia/comms/SipUserAgentStateContext");
    if (cls == NULL) {
        return NULL;
    }
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject context = ctor != NULL ? (*env)->NewObject(env, cls, ctor) : NULL;
    if (context == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    int state = ua.state;
    int callType = ua.callType;
    int selfMuted = ua.selfMuted;
    int otherMuted = ua.otherMuted;
    char *displayName = ua.displayName != NULL ? strdup(ua.displayName) : NULL;
    pthread_mutex_unlock(&lock);

    (*env)->SetIntField(env, context, (*env)->GetFieldID(env, cls, "sipUserAgentState", "I"), state);
    (*env)->SetIntField(env, context, (*env)->GetFieldID(env, cls, "callType", "I"), callType);
    (*env)->SetBooleanField(env, context, (*env)->GetFieldID(env, cls, "selfMuted", "Z"),
                            selfMuted ? JNI_TRUE : JNI_FALSE);
    (*env)->SetBooleanField(env, context, (*env)->GetFieldID(env, cls, "otherMuted", "Z"),
                            otherMuted ? JNI_TRUE : JNI_FALSE);
    if (displayName != NULL) {
        jstring name = (*env)->NewStringUTF(env, displayName);
        free(displayName);
        if (name == NULL) {
            return NULL;
        }
        (*env)->SetObjectField(env, context,
                               (*env)->GetFieldID(env, cls, "displayName", "Ljava/lang/String;"), name);
    }
    return context;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_notifyNativeCallRinging(
        JNIEnv *env, jobject thiz, jint callType, jstring displayName) {
    int result = COMMS_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    if (ua.initialized) {
        result = COMMS_INVALID_STATE;
        if (ua.state == STATE_IDLE) {
            clear_call();
            ua.callType = callType;
            set_string(env, &ua.displayName, displayName);
            ua.state = STATE_INBOUND_RINGING;
            result = COMMS_OK;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_notifyNativeCallActivated(
        JNIEnv *env, jobject thiz) {
    int result = COMMS_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    if (ua.initialized) {
        result = accept_call();
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_notifyNativeCallTerminated(
        JNIEnv *env, jobject thiz) {
    int result = COMMS_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    if (ua.initialized) {
        result = COMMS_INVALID_STATE;
        if (in_call() || ua.state == STATE_STOPPING) {
            clear_call();
            ua.state = STATE_IDLE;
            result = COMMS_OK;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_acceptCall(JNIEnv *env, jobject thiz) {
    int result = COMMS_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    if (ua.initialized) {
        result = accept_call();
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_stopCall(JNIEnv *env, jobject thiz) {
    int result = COMMS_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    if (ua.initialized) {
        result = stop_call();
    }
    pthread_mutex_unlock(&lock);
    return result;
}

static int mute(int *flag, int value) {
    int result = COMMS_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    if (ua.initialized) {
        result = set_mute(flag, value);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_muteSelf(JNIEnv *env, jobject thiz) {
    return mute(&ua.selfMuted, 1);
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_unmuteSelf(JNIEnv *env, jobject thiz) {
    return mute(&ua.selfMuted, 0);
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_muteOther(JNIEnv *env, jobject thiz) {
    return mute(&ua.otherMuted, 1);
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_unmuteOther(JNIEnv *env, jobject thiz) {
    return mute(&ua.otherMuted, 0);
}

/* Comms call directives, by name with or without their namespace ("Namespace.Name"). */
JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_handleDirective(
        JNIEnv *env, jobject thiz, jstring directiveName, jstring directivePayload) {
    char *qualified = NULL;
    set_string(env, &qualified, directiveName);
    const char *dot = qualified != NULL ? strrchr(qualified, '.') : NULL;
    const char *name = dot != NULL ? dot + 1 : qualified;
    int result = COMMS_NOT_INITIALIZED;
    pthread_mutex_lock(&lock);
    if (ua.initialized) {
        if (name != NULL && strcmp(name, "Answer") == 0) {
            result = accept_call();
        } else if (name != NULL && strcmp(name, "Stop") == 0) {
            result = stop_call();
        } else {
            result = COMMS_UNKNOWN_DIRECTIVE;
        }
    }
    pthread_mutex_unlock(&lock);
    free(qualified);
    return result;
}
