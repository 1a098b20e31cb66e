/*
 * One event sent to every listener of a controller in listener-set mode.
 */
package app.speech;

public interface ModeSwitchController {
    void invoke(Object listener);
}
