/*
 * Stand-in for sherpa-onnx's OnlineTransducerModelConfig (not served by any registry here): the
 * paths of a streaming transducer's encoder, decoder and joiner models.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineTransducerModelConfig {
    private String encoder = "";
    private String decoder = "";
    private String joiner = "";

    public void setEncoder(String encoder) {
        this.encoder = encoder;
    }

    public void setDecoder(String decoder) {
        this.decoder = decoder;
    }

    public void setJoiner(String joiner) {
        this.joiner = joiner;
    }
}
