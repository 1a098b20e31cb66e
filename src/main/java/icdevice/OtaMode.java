/*
 * Firmware update modes: automatic selection or one of three numbered modes.
 */
package icdevice;

public enum OtaMode {
    ICOTAModeAuto,
    ICOTAMode1,
    ICOTAMode2,
    ICOTAMode3,
}
