/*
 * Weight units for scale readings: kilograms, pounds, stone, or jin.
 */
package icdevice;

public enum WeightUnit {
    ICWeightUnitKg,
    ICWeightUnitLb,
    ICWeightUnitSt,
    ICWeightUnitJin
}
