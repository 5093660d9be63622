/*
 * Stand-in for the remote support's native audio codec library (Speex, loaded by
 * RSSystem.loadNativeLibraryAC as "rsaudiocodec"): the natives of AudioEncoderSpeexNative and
 * AudioDecoderSpeexNative. It codes each 16-bit sample as one G.711 mu-law byte (not Speex), in
 * frames of Speex's sizes: 160, 320 or 640 samples for the band mode of the codec parameter.
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        stubs/native/rsaudiocodec.c -o <dir>/librsaudiocodec.so   (run java with -Djava.library.path=<dir>)
 */
#include <jni.h>

static int enc_frame = 0, dec_frame = 0;

static int frame_for(jint param)
{
	int mode = (param >> 16) & 0xFF;
	return mode == 2 ? 640 : (mode == 1 ? 320 : 160);
}

static unsigned char ulaw(int s)
{
	int sign = s < 0 ? 0x80 : 0, exp = 7, mant;
	if (s < 0) s = -s;
	if (s > 32635) s = 32635;
	s += 0x84;
	while (exp > 0 && !(s & (0x4000 >> (7 - exp)))) exp--;
	mant = (s >> (exp + 3)) & 0x0F;
	return (unsigned char) ~(sign | (exp << 4) | mant);
}

static short linear(unsigned char u)
{
	int t;
	u = ~u;
	t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
	return (short) ((u & 0x80) ? 0x84 - t : t - 0x84);
}

JNIEXPORT jboolean JNICALL Java_com_tellelin_avenger_ewrs_webmodule_rs_AudioEncoderSpeexNative_initEncoder(JNIEnv *env, jobject o, jint param, jint channels)
{
	if (channels != 1) return JNI_FALSE;
	enc_frame = frame_for(param);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_tellelin_avenger_ewrs_webmodule_rs_AudioEncoderSpeexNative_uninitEncoder(JNIEnv *env, jobject o)
{
	enc_frame = 0;
}

JNIEXPORT jint JNICALL Java_com_tellelin_avenger_ewrs_webmodule_rs_AudioEncoderSpeexNative_getEncoderFrameSizeInShort(JNIEnv *env, jobject o)
{
	return enc_frame;
}

JNIEXPORT jint JNICALL Java_com_tellelin_avenger_ewrs_webmodule_rs_AudioEncoderSpeexNative_encode(JNIEnv *env, jobject o,
	jshortArray input, jint in_off, jint in_size, jbyteArray output, jint out_off)
{
	jint n = in_size, room = (*env)->GetArrayLength(env, output) - out_off, i;
	jshort *in;
	jbyte *out;
	if (enc_frame == 0 || n < 0) return 0;
	if (n > room) n = room;
	in = (*env)->GetShortArrayElements(env, input, NULL);
	out = (*env)->GetByteArrayElements(env, output, NULL);
	for (i = 0; i < n; i++)
		out[out_off + i] = (jbyte) ulaw(in[in_off + i]);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	(*env)->ReleaseShortArrayElements(env, input, in, JNI_ABORT);
	return n;
}

JNIEXPORT jboolean JNICALL Java_com_tellelin_avenger_ewrs_webmodule_rs_AudioDecoderSpeexNative_initDecoder(JNIEnv *env, jobject o, jint param, jint channels)
{
	if (channels != 1) return JNI_FALSE;
	dec_frame = frame_for(param);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_tellelin_avenger_ewrs_webmodule_rs_AudioDecoderSpeexNative_uninitDecoder(JNIEnv *env, jobject o)
{
	dec_frame = 0;
}

JNIEXPORT jint JNICALL Java_com_tellelin_avenger_ewrs_webmodule_rs_AudioDecoderSpeexNative_getDecoderFrameSizeInShort(JNIEnv *env, jobject o)
{
	return dec_frame;
}

JNIEXPORT jint JNICALL Java_com_tellelin_avenger_ewrs_webmodule_rs_AudioDecoderSpeexNative_decode(JNIEnv *env, jobject o,
	jbyteArray input, jint in_off, jint in_size, jshortArray output, jint out_off, jint frames)
{
	jint n = in_size, room = (*env)->GetArrayLength(env, output) - out_off, i;
	jbyte *in;
	jshort *out;
	if (dec_frame == 0 || n < 0) return 0;
	if (n > room) n = room;
	in = (*env)->GetByteArrayElements(env, input, NULL);
	out = (*env)->GetShortArrayElements(env, output, NULL);
	for (i = 0; i < n; i++)
		out[out_off + i] = linear((unsigned char) in[in_off + i]);
	(*env)->ReleaseShortArrayElements(env, output, out, 0);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	return n;
}
