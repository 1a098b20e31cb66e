/*
 * Stand-in for sherpa-onnx's OnlineRecognizerConfig (not served by any registry here): the model,
 * endpoint detection and decoding method of a streaming recognizer.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerConfig {
    private OnlineModelConfig modelConfig = new OnlineModelConfig();
    private EndpointConfig endpointConfig = new EndpointConfig();
    private boolean enableEndpoint = true;
    private String decodingMethod = "greedy_search";

    public void setModelConfig(OnlineModelConfig modelConfig) {
        this.modelConfig = modelConfig;
    }

    public void setEndpointConfig(EndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    public void setEnableEndpoint(boolean enableEndpoint) {
        this.enableEndpoint = enableEndpoint;
    }

    public void setDecodingMethod(String decodingMethod) {
        this.decodingMethod = decodingMethod;
    }
}
