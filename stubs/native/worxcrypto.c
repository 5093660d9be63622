/*
 * Stand-in for the app's native crypto library "worxcrypto" (absent here), native half: each
 * native method of com.pelvaro.work.MAM.encryption.WorxCrypto calls the static method of the same
 * name in WorxCryptoNatives (stubs/, Java), which does the work. Exceptions pass through.
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        stubs/native/worxcrypto.c -o <dir>/libworxcrypto.so   (run java with -Djava.library.path=<dir>)
 */
#include <jni.h>

#define FN(name) Java_com_pelvaro_work_MAM_encryption_WorxCrypto_##name
#define CALL(kind, fail, name, sig, ...) \
	jclass c = (*env)->FindClass(env, "com/pelvaro/work/MAM/encryption/WorxCryptoNatives"); \
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : 0; \
	return m ? (*env)->CallStatic##kind##Method(env, c, m, __VA_ARGS__) : fail;

JNIEXPORT jint JNICALL FN(nativeSetFipsMode)(JNIEnv *env, jclass k, jint mode)
{ CALL(Int, 0, "nativeSetFipsMode", "(I)I", mode) }
JNIEXPORT jboolean JNICALL FN(nativeFillWithRandom)(JNIEnv *env, jclass k, jbyteArray b)
{ CALL(Boolean, JNI_FALSE, "nativeFillWithRandom", "([B)Z", b) }
JNIEXPORT jobject JNICALL FN(nativePerformHash)(JNIEnv *env, jclass k, jint mode, jbyteArray in)
{ CALL(Object, 0, "nativePerformHash", "(I[B)[B", mode, in) }
JNIEXPORT jobject JNICALL FN(nativeEncryptOrDecrypt)(JNIEnv *env, jclass k, jbyteArray in, jboolean enc, jbyteArray key, jbyteArray iv)
{ CALL(Object, 0, "nativeEncryptOrDecrypt", "([BZ[B[B)[B", in, enc, key, iv) }
JNIEXPORT jobject JNICALL FN(PBEncryptNative)(JNIEnv *env, jclass k, jbyteArray in, jbyteArray salt, jint n, jcharArray pw)
{ CALL(Object, 0, "PBEncryptNative", "([B[BI[C)[B", in, salt, n, pw) }
JNIEXPORT jobject JNICALL FN(PBDecryptNative)(JNIEnv *env, jclass k, jbyteArray in, jbyteArray salt, jint n, jcharArray pw)
{ CALL(Object, 0, "PBDecryptNative", "([B[BI[C)[B", in, salt, n, pw) }
JNIEXPORT jobject JNICALL FN(PBDecryptNativeLegacy)(JNIEnv *env, jclass k, jbyteArray in, jbyteArray salt, jint n, jcharArray pw)
{ CALL(Object, 0, "PBDecryptNativeLegacy", "([B[BI[C)[B", in, salt, n, pw) }
JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass k, jstring path, jstring name, jcharArray entropy)
{ CALL(Long, 0, "create", "(Ljava/lang/String;Ljava/lang/String;[C)J", path, name, entropy) }
JNIEXPORT jlong JNICALL FN(open)(JNIEnv *env, jclass k, jstring path, jstring name, jcharArray entropy)
{ CALL(Long, 0, "open", "(Ljava/lang/String;Ljava/lang/String;[C)J", path, name, entropy) }
JNIEXPORT jboolean JNICALL FN(close)(JNIEnv *env, jclass k, jlong id)
{ CALL(Boolean, JNI_FALSE, "close", "(J)Z", id) }
JNIEXPORT jboolean JNICALL FN(wipe)(JNIEnv *env, jclass k, jstring path, jstring name)
{ CALL(Boolean, JNI_FALSE, "wipe", "(Ljava/lang/String;Ljava/lang/String;)Z", path, name) }
JNIEXPORT jboolean JNICALL FN(update)(JNIEnv *env, jclass k, jstring path, jstring name, jcharArray oldE, jcharArray newE)
{ CALL(Boolean, JNI_FALSE, "update", "(Ljava/lang/String;Ljava/lang/String;[C[C)Z", path, name, oldE, newE) }
JNIEXPORT jobject JNICALL FN(getValue)(JNIEnv *env, jclass k, jlong id, jstring item)
{ CALL(Object, 0, "getValue", "(JLjava/lang/String;)[B", id, item) }
JNIEXPORT jboolean JNICALL FN(setValue)(JNIEnv *env, jclass k, jlong id, jstring item, jbyteArray data)
{ CALL(Boolean, JNI_FALSE, "setValue", "(JLjava/lang/String;[B)Z", id, item, data) }
JNIEXPORT jboolean JNICALL FN(deleteItem)(JNIEnv *env, jclass k, jlong id, jstring item)
{ CALL(Boolean, JNI_FALSE, "deleteItem", "(JLjava/lang/String;)Z", id, item) }
