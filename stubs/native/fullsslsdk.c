/*
 * Stand-in for the native SSL SDK library "fullsslsdk" (absent here), native half: each native
 * method of com.pelvaro.sdk.ssl.androidnative (CitrixSSLSocketFactory, CitrixSSLSession,
 * CitrixSSLSocket, CitrixSSLInputStream, CitrixSSLOutputStream, CertificateHandler) calls the
 * static method of the same name in SslSdkNatives (stubs/, Java), which does the work on the
 * JVM's own TLS; instance methods pass their object first. Exceptions pass through.
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        stubs/native/fullsslsdk.c -o <dir>/libfullsslsdk.so   (run java with -Djava.library.path=<dir>)
 */
#include <jni.h>

#define PKG "com/pelvaro/sdk/ssl/androidnative/"
#define FN(cls, name) Java_com_pelvaro_sdk_ssl_androidnative_##cls##_##name

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, PKG "SslSdkNatives");
	return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : 0;
}

#define CALL(kind, fail, name, sig, ...) \
	jclass c; jmethodID m = find(env, &c, name, sig); \
	return m ? (*env)->CallStatic##kind##Method(env, c, m, __VA_ARGS__) : fail;

/* CitrixSSLSocketFactory */
JNIEXPORT jint JNICALL FN(CitrixSSLSocketFactory, initNative)(JNIEnv *env, jclass k, jint table)
{ CALL(Int, -1, "initNative", "(I)I", table) }
JNIEXPORT jint JNICALL FN(CitrixSSLSocketFactory, terminate)(JNIEnv *env, jclass k)
{ jclass c; jmethodID m = find(env, &c, "terminate", "()I"); return m ? (*env)->CallStaticIntMethod(env, c, m) : -1; }
JNIEXPORT jboolean JNICALL FN(CitrixSSLSocketFactory, nativeSetFIPSMode)(JNIEnv *env, jclass k, jint mode)
{ CALL(Boolean, JNI_FALSE, "nativeSetFIPSMode", "(I)Z", mode) }
JNIEXPORT jint JNICALL FN(CitrixSSLSocketFactory, nativeGetFIPSMode)(JNIEnv *env, jclass k)
{ jclass c; jmethodID m = find(env, &c, "nativeGetFIPSMode", "()I"); return m ? (*env)->CallStaticIntMethod(env, c, m) : 2; }
JNIEXPORT void JNICALL FN(CitrixSSLSocketFactory, nativeEnableDebug)(JNIEnv *env, jclass k, jboolean on)
{ jclass c; jmethodID m = find(env, &c, "nativeEnableDebug", "(Z)V"); if (m) (*env)->CallStaticVoidMethod(env, c, m, on); }
JNIEXPORT void JNICALL FN(CitrixSSLSocketFactory, nativeClearIdentities)(JNIEnv *env, jclass k)
{ jclass c; jmethodID m = find(env, &c, "nativeClearIdentities", "()V"); if (m) (*env)->CallStaticVoidMethod(env, c, m); }
JNIEXPORT jboolean JNICALL FN(CitrixSSLSocketFactory, nativeAddIdentity)(JNIEnv *env, jclass k, jstring nick, jbyteArray cert, jbyteArray key)
{ CALL(Boolean, JNI_FALSE, "nativeAddIdentity", "(Ljava/lang/String;[B[B)Z", nick, cert, key) }
JNIEXPORT jboolean JNICALL FN(CitrixSSLSocketFactory, nativeKeystoreSetRoot)(JNIEnv *env, jclass k, jstring root)
{ CALL(Boolean, JNI_FALSE, "nativeKeystoreSetRoot", "(Ljava/lang/String;)Z", root) }

/* CertificateHandler */
JNIEXPORT jobject JNICALL FN(CertificateHandler, getBinaryCertificateImage)(JNIEnv *env, jclass k, jstring handle)
{ CALL(Object, 0, "getBinaryCertificateImage", "(Ljava/lang/String;)[B", handle) }

/* CitrixSSLSession */
JNIEXPORT jint JNICALL FN(CitrixSSLSession, contextInitialise)(JNIEnv *env, jobject self)
{ CALL(Int, -1, "contextInitialise", "(L" PKG "CitrixSSLSession;)I", self) }
JNIEXPORT jint JNICALL FN(CitrixSSLSession, contextDestroy)(JNIEnv *env, jobject self)
{ CALL(Int, -1, "contextDestroy", "(L" PKG "CitrixSSLSession;)I", self) }

/* CitrixSSLSocket */
JNIEXPORT jint JNICALL FN(CitrixSSLSocket, contextSetParams)(JNIEnv *env, jobject self, jint ctx, jboolean trustAll, jobject factory)
{ CALL(Int, -1, "contextSetParams", "(L" PKG "CitrixSSLSocket;IZL" PKG "CitrixSSLSocketFactory;)I", self, ctx, trustAll, factory) }
JNIEXPORT jint JNICALL FN(CitrixSSLSocket, handshake)(JNIEnv *env, jobject self, jint ctx, jint reneg)
{ CALL(Int, -1, "handshake", "(L" PKG "CitrixSSLSocket;II)I", self, ctx, reneg) }

/* the SSL streams */
JNIEXPORT jint JNICALL FN(CitrixSSLInputStream, decrypt)(JNIEnv *env, jobject self, jint ctx)
{ CALL(Int, -1, "decrypt", "(L" PKG "CitrixSSLInputStream;I)I", self, ctx) }
JNIEXPORT jint JNICALL FN(CitrixSSLOutputStream, encrypt)(JNIEnv *env, jobject self, jint ctx, jbyteArray b, jint off, jint len)
{ CALL(Int, -1, "encrypt", "(L" PKG "CitrixSSLOutputStream;I[BII)I", self, ctx, b, off, len) }
