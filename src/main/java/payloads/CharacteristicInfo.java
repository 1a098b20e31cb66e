/*
 * One characteristic reported in an upload-characteristics event.
 */
package payloads;

public class CharacteristicInfo {
    public String macAddress;
}
