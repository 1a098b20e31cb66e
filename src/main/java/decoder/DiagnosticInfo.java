/*
 * One diagnostic report: its code and details.
 */
package decoder;

public class DiagnosticInfo {
    public int code;
    public Object details;
}
