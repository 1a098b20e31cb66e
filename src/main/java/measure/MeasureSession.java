/*
 * A measurement whose listener TaskRunner task 10 tells that measuring stopped.
 */
package measure;

public class MeasureSession {
    public BleCommandListener listener;
}
