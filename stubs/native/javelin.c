/*
 * Stand-in for the native key library libjavelin (loaded by JavelinApp.onCreate).
 * It holds no real key: every call returns a fixed placeholder value
 * (32 zero bytes, or an empty string).
 */
#include <jni.h>

#define KEY_LENGTH 32

/* NewByteArray fills the array with zero bytes. */
JNIEXPORT jbyteArray JNICALL Java_fennotia_javelin_JavelinFiles_kprvi(JNIEnv *env, jclass cls)
{
	return (*env)->NewByteArray(env, KEY_LENGTH);
}

JNIEXPORT jstring JNICALL Java_fennotia_javelin_JavelinFiles_sprvi(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_fennotia_javelin_JavelinFiles_sdrugi(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jbyteArray JNICALL Java_fennotia_javelin_JavelinGlobal_kdrugi(JNIEnv *env, jclass cls)
{
	return (*env)->NewByteArray(env, KEY_LENGTH);
}
