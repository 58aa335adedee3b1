/*
 * Native hash for talvodor.Crypting.Digest over OpenSSL. The library keeps one hash state; its
 * saved form is the chaining words (MD5 little-endian, SHA big-endian) followed by the number of
 * bytes hashed as 8 little-endian bytes, and Resume loads such a state again.
 * Type codes are the HashType ordinals: MD5, SHA1, SHA224, SHA256, SHA384, SHA512.
 */
#include <jni.h>
#include <string.h>
#include <openssl/md5.h>
#include <openssl/sha.h>

enum { HT_MD5, HT_SHA1, HT_SHA224, HT_SHA256, HT_SHA384, HT_SHA512 };

static int __Type;
static MD5_CTX __Md5;
static SHA_CTX __Sha1;
static SHA256_CTX __Sha256;
static SHA512_CTX __Sha512;

static void Init(int type)
{
    __Type = type;
    switch (type)
    {
        case HT_MD5: MD5_Init(&__Md5); break;
        case HT_SHA1: SHA1_Init(&__Sha1); break;
        case HT_SHA224: SHA224_Init(&__Sha256); break;
        case HT_SHA256: SHA256_Init(&__Sha256); break;
        case HT_SHA384: SHA384_Init(&__Sha512); break;
        default: SHA512_Init(&__Sha512); break;
    }
}

/* Number of chaining words and their size in bytes. */
static int WordCount(int type)
{
    return type == HT_MD5 ? 4 : type == HT_SHA1 ? 5 : 8;
}

static int WordSize(int type)
{
    return type >= HT_SHA384 ? 8 : 4;
}

static unsigned long long GetWord(int type, int i)
{
    switch (type)
    {
        case HT_MD5: return i == 0 ? __Md5.A : i == 1 ? __Md5.B : i == 2 ? __Md5.C : __Md5.D;
        case HT_SHA1: return i == 0 ? __Sha1.h0 : i == 1 ? __Sha1.h1 : i == 2 ? __Sha1.h2 : i == 3 ? __Sha1.h3 : __Sha1.h4;
        case HT_SHA224: case HT_SHA256: return __Sha256.h[i];
        default: return __Sha512.h[i];
    }
}

static void SetWord(int type, int i, unsigned long long value)
{
    switch (type)
    {
        case HT_MD5: *(i == 0 ? &__Md5.A : i == 1 ? &__Md5.B : i == 2 ? &__Md5.C : &__Md5.D) = (MD5_LONG)value; break;
        case HT_SHA1: *(i == 0 ? &__Sha1.h0 : i == 1 ? &__Sha1.h1 : i == 2 ? &__Sha1.h2 : i == 3 ? &__Sha1.h3 : &__Sha1.h4) = (SHA_LONG)value; break;
        case HT_SHA224: case HT_SHA256: __Sha256.h[i] = (SHA_LONG)value; break;
        default: __Sha512.h[i] = value; break;
    }
}

/* OpenSSL counts bits, in Nl/Nh. */
static unsigned long long GetByteCount(int type)
{
    switch (type)
    {
        case HT_MD5: return (((unsigned long long)__Md5.Nh << 32) | __Md5.Nl) >> 3;
        case HT_SHA1: return (((unsigned long long)__Sha1.Nh << 32) | __Sha1.Nl) >> 3;
        case HT_SHA224: case HT_SHA256: return (((unsigned long long)__Sha256.Nh << 32) | __Sha256.Nl) >> 3;
        default: return __Sha512.Nl >> 3;
    }
}

static void SetByteCount(int type, unsigned long long count)
{
    unsigned long long bits = count << 3;
    switch (type)
    {
        case HT_MD5: __Md5.Nl = (MD5_LONG)bits; __Md5.Nh = (MD5_LONG)(count >> 29); break;
        case HT_SHA1: __Sha1.Nl = (SHA_LONG)bits; __Sha1.Nh = (SHA_LONG)(count >> 29); break;
        case HT_SHA224: case HT_SHA256: __Sha256.Nl = (SHA_LONG)bits; __Sha256.Nh = (SHA_LONG)(count >> 29); break;
        default: __Sha512.Nl = bits; __Sha512.Nh = count >> 61; break;
    }
}

JNIEXPORT jint JNICALL Java_talvodor_Crypting_Digest_Create(JNIEnv *env, jobject self, jint hashType)
{
    Init(hashType);
    return 0;
}

JNIEXPORT jint JNICALL Java_talvodor_Crypting_Digest_Update(JNIEnv *env, jobject self, jobject buffer, jint size)
{
    const void *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (data == NULL)
        return -1;

    switch (__Type)
    {
        case HT_MD5: MD5_Update(&__Md5, data, size); break;
        case HT_SHA1: SHA1_Update(&__Sha1, data, size); break;
        case HT_SHA224: case HT_SHA256: SHA256_Update(&__Sha256, data, size); break;
        default: SHA512_Update(&__Sha512, data, size); break;
    }
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_talvodor_Crypting_Digest_GetState(JNIEnv *env, jobject self, jint hashType, jint count)
{
    unsigned char state[72] = { 0 };
    int wordSize = WordSize(hashType);
    int p = 0;

    for (int i = 0; i < WordCount(hashType); i++)
    {
        unsigned long long word = GetWord(hashType, i);
        for (int b = 0; b < wordSize; b++)
        {
            int shift = hashType == HT_MD5 ? 8 * b : 8 * (wordSize - 1 - b);
            state[p++] = (unsigned char)(word >> shift);
        }
    }

    unsigned long long bytes = GetByteCount(hashType);
    for (int b = 0; b < 8; b++)
        state[p++] = (unsigned char)(bytes >> (8 * b));

    if (count > p)
        count = p;
    jbyteArray result = (*env)->NewByteArray(env, count);
    (*env)->SetByteArrayRegion(env, result, 0, count, (jbyte *)state);
    return result;
}

JNIEXPORT jint JNICALL Java_talvodor_Crypting_Digest_Resume(JNIEnv *env, jobject self, jint hashType, jbyteArray stateBytes, jint length)
{
    int wordSize = WordSize(hashType);
    int needed = WordCount(hashType) * wordSize + 8;
    unsigned char state[72];

    if (length < needed || (*env)->GetArrayLength(env, stateBytes) < needed)
        return -1;
    (*env)->GetByteArrayRegion(env, stateBytes, 0, needed, (jbyte *)state);

    Init(hashType);
    int p = 0;
    for (int i = 0; i < WordCount(hashType); i++)
    {
        unsigned long long word = 0;
        for (int b = 0; b < wordSize; b++)
        {
            int shift = hashType == HT_MD5 ? 8 * b : 8 * (wordSize - 1 - b);
            word |= (unsigned long long)state[p++] << shift;
        }
        SetWord(hashType, i, word);
    }

    unsigned long long bytes = 0;
    for (int b = 0; b < 8; b++)
        bytes |= (unsigned long long)state[p++] << (8 * b);
    SetByteCount(hashType, bytes);
    return 0;
}
