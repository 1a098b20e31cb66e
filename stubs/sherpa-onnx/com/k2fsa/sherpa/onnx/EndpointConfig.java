/*
 * Stand-in for sherpa-onnx's EndpointConfig (not served by any registry here): the endpoint rules
 * of a recognizer; the app sets rule 1.
 */
package com.k2fsa.sherpa.onnx;

public class EndpointConfig {
    private EndpointRule rule1;

    public void setRule1(EndpointRule rule1) {
        this.rule1 = rule1;
    }
}
