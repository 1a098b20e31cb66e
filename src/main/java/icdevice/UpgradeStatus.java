/*
 * Firmware upgrade outcome: success, still upgrading, or one of three failure kinds.
 */
package icdevice;

public enum UpgradeStatus {
    ICUpgradeStatusSuccess,
    ICUpgradeStatusUpgrading,
    ICUpgradeStatusFail,
    ICUpgradeStatusFailFileInvalid,
    ICUpgradeStatusFailNotSupport,
}
