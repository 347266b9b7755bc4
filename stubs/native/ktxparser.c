/* Stands for the app's native library ktxparser (KTXParserLib.java). On a device it uploads KTX
 * textures to the GPU; here it reads the KTX header only and hands back a WOLTexture with a new
 * texture id, GL_TEXTURE_2D and the size. Assets are read through the AssetManager kept by
 * createAssetManager; a missing asset gives null. */
#include <jni.h>
#include <string.h>

#define GL_TEXTURE_2D 0x0DE1
#define KTX_HEADER_SIZE 64

static const unsigned char KTX_IDENTIFIER[12] = {0xAB, 'K', 'T', 'X', ' ', '1', '1', 0xBB, '\r', '\n', 0x1A, '\n'};

static jobject sAssetManager;
static jint sNextTextureId = 1;

static unsigned int headerField(const unsigned char *header, int index) {
    const unsigned char *p = header + 12 + index * 4;
    if (header[12] == 0x04) { /* endianness 0x04030201 written big-endian */
        return (unsigned int) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
    }
    return (unsigned int) p[3] << 24 | p[2] << 16 | p[1] << 8 | p[0];
}

static jobject textureFromHeader(JNIEnv *env, const unsigned char *header, jint length) {
    if (length < KTX_HEADER_SIZE || memcmp(header, KTX_IDENTIFIER, 12) != 0) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "com/zenlevio/imuscle/wolengine/WOLClasses/WOLTexture");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IIII)V");
    return (*env)->NewObject(env, cls, init, sNextTextureId++, GL_TEXTURE_2D,
                             (jint) headerField(header, 6), (jint) headerField(header, 7));
}

JNIEXPORT jobject JNICALL Java_com_zenlevio_imuscle_wolengine_WOLClasses_KTXParserLib_loadTextureFromBuffer(
        JNIEnv *env, jclass cls, jobject buffer, jint length) {
    return textureFromHeader(env, (*env)->GetDirectBufferAddress(env, buffer), length);
}

JNIEXPORT jobject JNICALL Java_com_zenlevio_imuscle_wolengine_WOLClasses_KTXParserLib_parseTextureWithPath(
        JNIEnv *env, jclass cls, jstring path) {
    if (sAssetManager == NULL) {
        return NULL;
    }
    jclass managerClass = (*env)->GetObjectClass(env, sAssetManager);
    jmethodID open = (*env)->GetMethodID(env, managerClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject stream = (*env)->CallObjectMethod(env, sAssetManager, open, path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass streamClass = (*env)->GetObjectClass(env, stream);
    jbyteArray bytes = (*env)->NewByteArray(env, KTX_HEADER_SIZE);
    jint read = (*env)->CallIntMethod(env, stream, (*env)->GetMethodID(env, streamClass, "read", "([B)I"), bytes);
    (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, streamClass, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    unsigned char header[KTX_HEADER_SIZE];
    (*env)->GetByteArrayRegion(env, bytes, 0, KTX_HEADER_SIZE, (jbyte *) header);
    return textureFromHeader(env, header, read);
}

JNIEXPORT void JNICALL Java_com_zenlevio_imuscle_wolengine_WOLClasses_KTXParserLib_createAssetManager(
        JNIEnv *env, jclass cls, jobject assetManager) {
    if (sAssetManager != NULL) {
        (*env)->DeleteGlobalRef(env, sAssetManager);
    }
    sAssetManager = (*env)->NewGlobalRef(env, assetManager);
}
