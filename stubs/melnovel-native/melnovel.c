/*
 * Stand-in for the Melnovel health-meter SDK's native library libmelnovel.so (not served by any
 * registry here), which Melnovel loads in its static block. The library decodes the meters' own
 * packets; without the vendor's decoder nothing is decoded, so nativeDecodeData hands nothing on
 * to its DecodeInterface. Built by app/pom.xml with gcc into app/target/native.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_melnovel_melnovel_Melnovel_nativeDecodeData(JNIEnv *env, jobject self,
        jbyteArray data, jobject parent) {
}
