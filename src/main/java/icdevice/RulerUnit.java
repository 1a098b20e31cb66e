/*
 * Length units for ruler readings: centimetres, inches, or feet plus inches.
 */
package icdevice;

public enum RulerUnit {
    ICRulerUnitCM,
    ICRulerUnitInch,
    ICRulerUnitFtInch
}
