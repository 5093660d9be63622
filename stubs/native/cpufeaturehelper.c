/*
 * Stand-in for the app's native library "cpufeaturehelper" (absent here): the natives of
 * com.pelvaro.client.module.CPUFeatureHelper, answered from the architecture this library is
 * compiled for (NEON from the compiler's __ARM_NEON; ARMv8 counts as ARMv7 with NEON).
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        stubs/native/cpufeaturehelper.c -o <dir>/libcpufeaturehelper.so   (run java with -Djava.library.path=<dir>)
 */
#include <jni.h>

#if defined(__arm__) || defined(__aarch64__)
#define IS_ARM 1
#else
#define IS_ARM 0
#endif

#if defined(__aarch64__) || (defined(__ARM_ARCH) && __ARM_ARCH >= 7)
#define IS_ARMV7 1
#else
#define IS_ARMV7 0
#endif

#if defined(__aarch64__) || defined(__ARM_NEON)
#define HAS_NEON 1
#else
#define HAS_NEON 0
#endif

JNIEXPORT jboolean JNICALL Java_com_pelvaro_client_module_CPUFeatureHelper_isMIPS(JNIEnv *env, jclass c)
{
#if defined(__mips__)
	return JNI_TRUE;
#else
	return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL Java_com_pelvaro_client_module_CPUFeatureHelper_isX86(JNIEnv *env, jclass c)
{
#if defined(__i386__) || defined(__x86_64__)
	return JNI_TRUE;
#else
	return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL Java_com_pelvaro_client_module_CPUFeatureHelper_isARM(JNIEnv *env, jclass c)
{
	return IS_ARM ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_pelvaro_client_module_CPUFeatureHelper_isARMv7(JNIEnv *env, jclass c)
{
	return IS_ARMV7 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_pelvaro_client_module_CPUFeatureHelper_isARMv7Neon(JNIEnv *env, jclass c)
{
	return (IS_ARMV7 && HAS_NEON) ? JNI_TRUE : JNI_FALSE;
}
