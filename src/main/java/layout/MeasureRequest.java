/*
 * The sizes and modes a widget is measured with, and the results the measurer writes back.
 */
package layout;

public class MeasureRequest {
    public int widthMode;
    public int heightMode;
    public int width;
    public int height;
    public int measuredWidth;
    public int measuredHeight;
    public int measuredBaseline;
    public boolean measuredHasBaseline;
}
