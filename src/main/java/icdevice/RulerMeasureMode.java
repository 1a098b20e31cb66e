/*
 * Ruler measurement mode, either a straight length or a girth.
 */
package icdevice;

public enum RulerMeasureMode {
    ICRulerMeasureModeLength,
    ICRulerMeasureModeGirth,
}
