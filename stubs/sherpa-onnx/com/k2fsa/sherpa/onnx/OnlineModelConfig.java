/*
 * Stand-in for sherpa-onnx's OnlineModelConfig (not served by any registry here): which streaming
 * model to run, its tokens file, thread count, debug flag, execution provider and model type.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineModelConfig {
    private OnlineTransducerModelConfig transducer = new OnlineTransducerModelConfig();
    private String tokens = "";
    private int numThreads = 1;
    private boolean debug;
    private String provider = "cpu";
    private String modelType = "";

    public void setTransducer(OnlineTransducerModelConfig transducer) {
        this.transducer = transducer;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
