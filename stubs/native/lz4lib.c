/* Stands for the app's native library lz4lib (LZ4Lib.java): decompresses a raw LZ4 block
 * between two direct buffers, handing the work on to the system's liblz4. */
#define LZ4_DISABLE_DEPRECATE_WARNINGS
#include <jni.h>
#include <lz4.h>

JNIEXPORT void JNICALL Java_com_zenlevio_imuscle_wolengine_WOLClasses_LZ4Lib_LZ4decompressFast(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint len) {
    LZ4_decompress_fast((const char *) (*env)->GetDirectBufferAddress(env, src),
                        (char *) (*env)->GetDirectBufferAddress(env, dst), len);
}
