/*
 * Display units a kitchen scale can use, covering mass units and liquid volume variants for water
 * and milk.
 */
package icdevice;

public enum KitchenScaleUnit {
    ICKitchenScaleUnitG,
    ICKitchenScaleUnitMl,
    ICKitchenScaleUnitLb,
    ICKitchenScaleUnitOz,
    ICKitchenScaleUnitMg,
    ICKitchenScaleUnitMlMilk,
    ICKitchenScaleUnitFlOzWater,
    ICKitchenScaleUnitFlOzMilk,
}
