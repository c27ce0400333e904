/*
 * Stand-in for the native library libtelvanix-native100, which cannot be had.
 * JNI for com.telvanix.lib.util.NativeLib: GenKey, Encrypt, Decrypt, EncryptB64FX.
 * GenKey: key[i] = (i*37 + 0x5A) ^ seed[i % seedLen] ^ mode, 16 bytes (seedLen 0: seed byte 0).
 * Encrypt/Decrypt: RC4 (standard KSA over the key, then PRGA) over the first len bytes.
 * EncryptB64FX: Encrypt, then standard Base64 with padding and no line breaks, as ASCII bytes.
 */
#include <jni.h>
#include <stdlib.h>

static void rc4(const unsigned char *key, int keyLen, unsigned char *buf, int len)
{
	unsigned char s[256], t;
	int i, j = 0, k;
	for (i = 0; i < 256; i++)
		s[i] = (unsigned char) i;
	for (i = 0; i < 256 && keyLen > 0; i++) {
		j = (j + s[i] + key[i % keyLen]) & 0xff;
		t = s[i]; s[i] = s[j]; s[j] = t;
	}
	for (i = 0, j = 0, k = 0; k < len; k++) {
		i = (i + 1) & 0xff;
		j = (j + s[i]) & 0xff;
		t = s[i]; s[i] = s[j]; s[j] = t;
		buf[k] ^= s[(s[i] + s[j]) & 0xff];
	}
}

/* RC4 of data[0..len) under key (bytes past the array's end count as 0); NULL when an argument is missing. */
static unsigned char *cipher(JNIEnv *env, jbyteArray data, jbyteArray key, jint len)
{
	if (data == NULL || key == NULL || len < 0)
		return NULL;
	jsize n = (*env)->GetArrayLength(env, data), keyLen = (*env)->GetArrayLength(env, key);
	unsigned char *buf = calloc(len + 1, 1);
	unsigned char *k = malloc(keyLen + 1);
	(*env)->GetByteArrayRegion(env, data, 0, n < len ? n : len, (jbyte *) buf);
	(*env)->GetByteArrayRegion(env, key, 0, keyLen, (jbyte *) k);
	rc4(k, keyLen, buf, len);
	free(k);
	return buf;
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *buf, jint len)
{
	jbyteArray out = (*env)->NewByteArray(env, len);
	if (out != NULL)
		(*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_telvanix_lib_util_NativeLib_GenKey(JNIEnv *env, jclass cls, jbyteArray seed, jint seedLen, jint mode)
{
	unsigned char key[16], s[256] = { 0 };
	int i, n = seed == NULL ? 0 : (*env)->GetArrayLength(env, seed);
	if (seedLen > n)
		seedLen = n;
	if (seedLen > 256)
		seedLen = 256;
	if (seedLen > 0)
		(*env)->GetByteArrayRegion(env, seed, 0, seedLen, (jbyte *) s);
	for (i = 0; i < 16; i++)
		key[i] = (unsigned char) ((i * 37 + 0x5A) ^ s[seedLen > 0 ? i % seedLen : 0] ^ mode);
	return toArray(env, key, 16);
}

JNIEXPORT jbyteArray JNICALL Java_com_telvanix_lib_util_NativeLib_Encrypt(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key, jint len)
{
	unsigned char *buf = cipher(env, data, key, len);
	if (buf == NULL)
		return NULL;
	jbyteArray out = toArray(env, buf, len);
	free(buf);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_telvanix_lib_util_NativeLib_Decrypt(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key, jint len)
{
	return Java_com_telvanix_lib_util_NativeLib_Encrypt(env, cls, data, key, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_telvanix_lib_util_NativeLib_EncryptB64FX(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key, jint len)
{
	static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	unsigned char *buf = cipher(env, data, key, len);
	if (buf == NULL)
		return NULL;
	jint outLen = (len + 2) / 3 * 4, i, o = 0;
	unsigned char *enc = malloc(outLen + 1);
	for (i = 0; i < len; i += 3) {
		unsigned v = buf[i] << 16 | (i + 1 < len ? buf[i + 1] << 8 : 0) | (i + 2 < len ? buf[i + 2] : 0);
		enc[o++] = b64[v >> 18 & 63];
		enc[o++] = b64[v >> 12 & 63];
		enc[o++] = i + 1 < len ? b64[v >> 6 & 63] : '=';
		enc[o++] = i + 2 < len ? b64[v & 63] : '=';
	}
	jbyteArray out = toArray(env, enc, outLen);
	free(enc);
	free(buf);
	return out;
}
