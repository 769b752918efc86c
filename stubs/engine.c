/*
 * Stand-in for the app's native engine (libspark.so), which is not part of this project.
 * It implements every `native` method of the Java code so that the app runs under Robolectric:
 * each callback logs its name and arguments through android.util.Log under the tag "SparkEngine",
 * initializeJNIAdapter keeps the resources path it is given, onSendMessage answers through the
 * view model's callback with the message it got, and getUserName/getPassword return the system
 * properties spark.engine.user and spark.engine.password (empty when unset).
 * Built by build/android.sh with gcc; not the product's engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char resources_path[4096];

static void log_line(JNIEnv *env, const char *format, ...)
{
    char line[8192];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "SparkEngine");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* A Java string as UTF-8 in buffer, "null" for null. */
static const char *chars(JNIEnv *env, jstring s, char *buffer, size_t size)
{
    if (s == NULL) {
        snprintf(buffer, size, "null");
        return buffer;
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buffer, size, "%s", utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return buffer;
}

static jstring property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring)(*env)->CallStaticObjectMethod(env, system, get,
                                                   (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
}

/* MainViewModel */
JNIEXPORT void JNICALL Java_com_dalmevik_caldavo_Spark_ui_main_MainViewModel_initializeJNIAdapter(JNIEnv *env, jobject self, jstring resources)
{
    chars(env, resources, resources_path, sizeof resources_path);
    log_line(env, "initializeJNIAdapter(%s)", resources_path);
}

JNIEXPORT void JNICALL Java_com_dalmevik_caldavo_Spark_ui_main_MainViewModel_releaseJNIAdapter(JNIEnv *env, jobject self)
{
    log_line(env, "releaseJNIAdapter()");
}

JNIEXPORT void JNICALL Java_com_dalmevik_caldavo_Spark_ui_main_MainViewModel_onSendMessage(JNIEnv *env, jobject self, jstring message)
{
    char arg[4096];
    log_line(env, "onSendMessage(%s)", chars(env, message, arg, sizeof arg));
    jclass model = (*env)->GetObjectClass(env, self);
    jmethodID callback = (*env)->GetMethodID(env, model, "callback", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, callback, message);
}

/* FileAdapter */
JNIEXPORT void JNICALL Java_com_dalmevik_sparksandboxui_FileAdapter_onCopyContentURIToFilePath(JNIEnv *env, jobject self, jstring result, jint options)
{
    char arg[4096];
    log_line(env, "onCopyContentURIToFilePath(%s, %d)", chars(env, result, arg, sizeof arg), options);
}

JNIEXPORT void JNICALL Java_com_dalmevik_sparksandboxui_FileAdapter_onCopyFilePathToContentURI(JNIEnv *env, jobject self, jint options)
{
    log_line(env, "onCopyFilePathToContentURI(%d)", options);
}

JNIEXPORT void JNICALL Java_com_dalmevik_sparksandboxui_FileAdapter_onOpenFileURI(JNIEnv *env, jobject self, jstring uri, jboolean isExperiment, jint resultCode)
{
    char arg[4096];
    log_line(env, "onOpenFileURI(%s, %s, %d)", chars(env, uri, arg, sizeof arg), isExperiment ? "true" : "false", resultCode);
}

JNIEXPORT void JNICALL Java_com_dalmevik_sparksandboxui_FileAdapter_onSaveFilePath(JNIEnv *env, jobject self, jstring uri, jint resultCode)
{
    char arg[4096];
    log_line(env, "onSaveFilePath(%s, %d)", chars(env, uri, arg, sizeof arg), resultCode);
}

JNIEXPORT void JNICALL Java_com_dalmevik_sparksandboxui_FileAdapter_onSelectMedia(JNIEnv *env, jobject self, jstring uri)
{
    char arg[4096];
    log_line(env, "onSelectMedia(%s)", chars(env, uri, arg, sizeof arg));
}

JNIEXPORT jstring JNICALL Java_com_dalmevik_sparksandboxui_FileAdapter_getUserName(JNIEnv *env, jobject self)
{
    return property(env, "spark.engine.user");
}

JNIEXPORT jstring JNICALL Java_com_dalmevik_sparksandboxui_FileAdapter_getPassword(JNIEnv *env, jobject self)
{
    return property(env, "spark.engine.password");
}

JNIEXPORT void JNICALL Java_com_dalmevik_sparksandboxui_FileAdapter_onEmailServiceComplete(JNIEnv *env, jobject self, jstring output)
{
    char arg[4096];
    log_line(env, "onEmailServiceComplete(%s)", chars(env, output, arg, sizeof arg));
}

/* FileTransferAdapter */
JNIEXPORT void JNICALL Java_com_dalmevik_sparksandboxui_FileTransferAdapter_onDownloadCompleted(JNIEnv *env, jobject self, jboolean success, jstring location)
{
    char arg[4096];
    log_line(env, "onDownloadCompleted(%s, %s)", success ? "true" : "false", chars(env, location, arg, sizeof arg));
}

JNIEXPORT void JNICALL Java_com_dalmevik_sparksandboxui_FileTransferAdapter_onUploadCompleted(JNIEnv *env, jobject self, jboolean success, jstring response)
{
    char arg[4096];
    log_line(env, "onUploadCompleted(%s, %s)", success ? "true" : "false", chars(env, response, arg, sizeof arg));
}

/* CaldavoBLEDevice */
JNIEXPORT void JNICALL Java_com_caldavo_devicecomm_bluetooth_CaldavoBLEDevice_onAddDevice(JNIEnv *env, jobject self, jstring info)
{
    char arg[4096];
    log_line(env, "onAddDevice(%s)", chars(env, info, arg, sizeof arg));
}

JNIEXPORT void JNICALL Java_com_caldavo_devicecomm_bluetooth_CaldavoBLEDevice_onUpdateDeviceFlags(JNIEnv *env, jobject self, jint hash, jboolean pressed, jboolean servo, jint angle)
{
    log_line(env, "onUpdateDeviceFlags(%d, %s, %s, %d)", hash, pressed ? "true" : "false", servo ? "true" : "false", angle);
}

JNIEXPORT void JNICALL Java_com_caldavo_devicecomm_bluetooth_CaldavoBLEDevice_onUpdateRSSI(JNIEnv *env, jobject self, jint hash, jint rssi, jint status)
{
    log_line(env, "onUpdateRSSI(%d, %d, %d)", hash, rssi, status);
}

JNIEXPORT void JNICALL Java_com_caldavo_devicecomm_bluetooth_CaldavoBLEDevice_onDeviceError(JNIEnv *env, jobject self, jint hash, jint code)
{
    log_line(env, "onDeviceError(%d, %d)", hash, code);
}

JNIEXPORT void JNICALL Java_com_caldavo_devicecomm_bluetooth_CaldavoBLEDevice_onDisconnectDevice(JNIEnv *env, jobject self, jint hash, jint state)
{
    log_line(env, "onDisconnectDevice(%d, %d)", hash, state);
}

JNIEXPORT void JNICALL Java_com_caldavo_devicecomm_bluetooth_CaldavoBLEDevice_onRecvData(JNIEnv *env, jobject self, jint hash, jint characteristic, jbyteArray data)
{
    char hex[4096] = "";
    jsize length = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    for (jsize i = 0; i < length && i < (jsize)(sizeof hex / 2 - 1); i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char)bytes[i]);
    if (bytes)
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    log_line(env, "onRecvData(%d, %d, %s)", hash, characteristic, hex);
}

/* CaldavoPowerHandler */
JNIEXPORT void JNICALL Java_com_caldavo_devicecomm_android_CaldavoPowerHandler_onNativePause(JNIEnv *env, jobject self)
{
    log_line(env, "onNativePause()");
}

JNIEXPORT void JNICALL Java_com_caldavo_devicecomm_android_CaldavoPowerHandler_onNativeResume(JNIEnv *env, jobject self)
{
    log_line(env, "onNativeResume()");
}
