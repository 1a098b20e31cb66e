/*
 * Part of the glasses' stand-in (stubs/devices, standin.devices.Glasses), not the app's code: the
 * glasses' microphone encoder, which the stand-in loads as libglasses-mic.so. Debian's libopus
 * encodes 8 kHz mono PCM in 20 ms frames at a constant 16 kbps, so each packet is 40 bytes, as the
 * glasses send them. Built by app/pom.xml with gcc into app/target/native.
 */
#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

#define FRAME_SAMPLES 160
#define PACKET_BYTES 40

/* whole 20 ms frames of pcm, each to one 40-byte packet; null on an encoder error */
JNIEXPORT jbyteArray JNICALL Java_standin_devices_Glasses_encodeOpusFrames(JNIEnv *env, jclass type, jshortArray pcm) {
    int error = 0;
    OpusEncoder *encoder = opus_encoder_create(8000, 1, OPUS_APPLICATION_VOIP, &error);
    if (error != OPUS_OK) return NULL;
    opus_encoder_ctl(encoder, OPUS_SET_BITRATE(PACKET_BYTES * 8 * 50));
    opus_encoder_ctl(encoder, OPUS_SET_VBR(0));
    int frames = (*env)->GetArrayLength(env, pcm) / FRAME_SAMPLES;
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    unsigned char *out = calloc(frames > 0 ? frames : 1, PACKET_BYTES);
    for (int i = 0; i < frames && error >= 0; i++) {
        unsigned char packet[4000];
        int n = opus_encode(encoder, samples + i * FRAME_SAMPLES, FRAME_SAMPLES, packet, sizeof packet);
        if (n < 0 || n > PACKET_BYTES) error = -1;
        else for (int j = 0; j < n; j++) out[i * PACKET_BYTES + j] = packet[j];
    }
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    opus_encoder_destroy(encoder);
    jbyteArray result = NULL;
    if (error >= 0) {
        result = (*env)->NewByteArray(env, frames * PACKET_BYTES);
        (*env)->SetByteArrayRegion(env, result, 0, frames * PACKET_BYTES, (jbyte *) out);
    }
    free(out);
    return result;
}
