/*
 * Stand-in for the unit's USB GPIO board (JNI for dalmetix.GPIO.GPIOMediator); see README.
 * The board holds 16 one-byte features. A 16-byte request 'G','C',size,id,cmd,feature,value on
 * endpoint 0x01 gets a feature (cmd 3) or sets it (cmd 4); the reply waits for a read on 0x81.
 */
#include <jni.h>
#include <string.h>
#include <pthread.h>

#define PRODUCT_ID 62240
#define VENDOR_ID 42778
#define ERROR_NO_DEVICE -4
#define ERROR_TIMEOUT -7
#define ERROR_NOT_FOUND -9
#define FEATURE_COUNT 16
#define REPLY_SIZE 16
#define GET_FEATURE 3
#define SET_FEATURE 4

/* POWER (0) and POWER2 (9) start powered; BUTTON (4) and UNIT_READY (14) start at 0. */
static unsigned char __Features[FEATURE_COUNT] = { [0] = 1, [9] = 1 };
static unsigned char __Reply[REPLY_SIZE];
static int __ReplyPending;
static pthread_mutex_t __Lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_Initialize(JNIEnv *env, jobject self, jint product, jint vendor)
{
    return (product == PRODUCT_ID && vendor == VENDOR_ID) ? 0 : ERROR_NO_DEVICE;
}

JNIEXPORT void JNICALL Java_dalmetix_GPIO_GPIOMediator_Close(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkWrite(JNIEnv *env, jobject self, jint endPoint, jbyteArray data, jint size, jint timeout)
{
    unsigned char request[REPLY_SIZE] = { 0 };

    if (endPoint != 0x01)
        return ERROR_NOT_FOUND;
    int n = size < REPLY_SIZE ? size : REPLY_SIZE;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)request);

    pthread_mutex_lock(&__Lock);
    int feature = request[5] % FEATURE_COUNT;
    if (request[0] == 'G' && request[1] == 'C' && (request[4] == GET_FEATURE || request[4] == SET_FEATURE))
    {
        if (request[4] == SET_FEATURE)
            __Features[feature] = request[6];
        else
            request[6] = __Features[feature];
        memcpy(__Reply, request, REPLY_SIZE);
        __ReplyPending = 1;
    }
    pthread_mutex_unlock(&__Lock);
    return size;
}

/* Result layout: [int32 n][n reply bytes][int32 status], little-endian; status n or an error. */
JNIEXPORT jbyteArray JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkRead(JNIEnv *env, jobject self, jint endPoint, jbyteArray data, jint size, jint timeout)
{
    unsigned char result[4 + REPLY_SIZE + 4] = { 0 };
    int n = 0, status = ERROR_NOT_FOUND;

    pthread_mutex_lock(&__Lock);
    if (endPoint == 0x81)
    {
        status = ERROR_TIMEOUT;
        if (__ReplyPending)
        {
            n = size < REPLY_SIZE ? size : REPLY_SIZE;
            memcpy(result + 4, __Reply, n);
            __ReplyPending = 0;
            status = n;
        }
    }
    pthread_mutex_unlock(&__Lock);

    for (int b = 0; b < 4; b++)
    {
        result[b] = (unsigned char)(n >> (8 * b));
        result[4 + n + b] = (unsigned char)(status >> (8 * b));
    }
    jbyteArray array = (*env)->NewByteArray(env, 8 + n);
    (*env)->SetByteArrayRegion(env, array, 0, 8 + n, (jbyte *)result);
    return array;
}
