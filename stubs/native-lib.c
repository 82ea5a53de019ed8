/*
 * Stand-in for the app's missing native library (libnative-lib.so). The real library hides its
 * strings and is not rewritten: each XxxFromJNI() here returns the environment variable Xxx,
 * or "" when it is unset.
 */
#include <jni.h>
#include <stdlib.h>

static jstring env_string(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL Java_com_synolix_tvstreamingpro_Util_Config_APPStoreKeyFromJNI(JNIEnv *env, jclass cls) {
    return env_string(env, "APPStoreKey");
}

JNIEXPORT jstring JNICALL Java_com_synolix_tvstreamingpro_Util_Config_BundleIDKeyFromJNI(JNIEnv *env, jclass cls) {
    return env_string(env, "BundleIDKey");
}

JNIEXPORT jstring JNICALL Java_com_synolix_tvstreamingpro_Util_Config_APIKeyFromJNI(JNIEnv *env, jclass cls) {
    return env_string(env, "APIKey");
}

JNIEXPORT jstring JNICALL Java_com_synolix_tvstreamingpro_Util_Config_AgetnKeyFromJNI(JNIEnv *env, jclass cls) {
    return env_string(env, "AgetnKey");
}

JNIEXPORT jstring JNICALL Java_com_synolix_tvstreamingpro_Util_Config_LicenseKeyFromJNI(JNIEnv *env, jclass cls) {
    return env_string(env, "LicenseKey");
}
