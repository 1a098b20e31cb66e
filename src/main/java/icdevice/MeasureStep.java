/*
 * Measurement stages: weight and center data, ADC and HR start/result pairs, then over.
 */
package icdevice;

public enum MeasureStep {
    ICMeasureStepMeasureWeightData,
    ICMeasureStepMeasureCenterData,
    ICMeasureStepAdcStart,
    ICMeasureStepAdcResult,
    ICMeasureStepHrStart,
    ICMeasureStepHrResult,
    ICMeasureStepMeasureOver
}
