/*
 * Serial link settings: the device file of the port the reader opens and the delay, in ms, after
 * which a connect that got no frame back is tried again.
 */
package com.melnovel.melnovel.core.configs;

public class SerialConfig {

    public String path;
    public long retryDelay;

    public SerialConfig() {
        this("/dev/ttyS1", 3000L);
    }

    public SerialConfig(String path, long retryDelay) {
        this.path = path;
        this.retryDelay = retryDelay;
    }
}
