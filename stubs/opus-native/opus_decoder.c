/*
 * Stand-in for the app's native Opus decoder library libopus-decoder.so (not in the project),
 * which OpusDecoder loads in its static block. It hands the glasses' packets on to Debian's libopus
 * (apt libopus-dev): one decoder for 8 kHz mono, each 40-byte packet decoded to 20 ms of 16-bit
 * PCM. Built by app/pom.xml with gcc into app/target/native.
 */
#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

#define SAMPLE_RATE 8000
#define FRAME_SAMPLES 160

JNIEXPORT jlong JNICALL Java_com_pelverex_ai_service_OpusDecoder_nativeCreateDecoder(JNIEnv *env, jobject self) {
    int error = 0;
    OpusDecoder *decoder = opus_decoder_create(SAMPLE_RATE, 1, &error);
    return error == OPUS_OK ? (jlong) (intptr_t) decoder : 0;
}

JNIEXPORT void JNICALL Java_com_pelverex_ai_service_OpusDecoder_nativeDestroyDecoder(JNIEnv *env, jobject self, jlong handle) {
    if (handle != 0) opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
}

/* frameCount packets of equal length; null when a packet doesn't decode */
JNIEXPORT jshortArray JNICALL Java_com_pelverex_ai_service_OpusDecoder_nativeDecodeMultipleFrames(JNIEnv *env, jobject self,
        jlong handle, jbyteArray data, jint frameCount) {
    if (handle == 0 || data == NULL || frameCount <= 0) return NULL;
    jsize length = (*env)->GetArrayLength(env, data);
    int packet = length / frameCount;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    opus_int16 *pcm = malloc(sizeof(opus_int16) * FRAME_SAMPLES * 6 * frameCount);
    int total = 0;
    for (int i = 0; i < frameCount && total >= 0; i++) {
        int n = opus_decode((OpusDecoder *) (intptr_t) handle, (const unsigned char *) bytes + i * packet, packet,
                pcm + total, FRAME_SAMPLES * 6, 0);
        total = n < 0 ? -1 : total + n;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    jshortArray out = NULL;
    if (total > 0) {
        out = (*env)->NewShortArray(env, total);
        (*env)->SetShortArrayRegion(env, out, 0, total, pcm);
    }
    free(pcm);
    return out;
}
