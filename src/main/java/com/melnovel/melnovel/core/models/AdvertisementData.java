/*
 * Holds one BLE advertisement in a platform-neutral form, built either from an Android ScanResult
 * or from a map keyed by kCBAdvData names, and turned back into such a map by toMap. When the map
 * lacks manufacturer data, a raw advertisement byte array is synthesized from the local name and
 * remoteId for a few known models. When it lacks service UUIDs, a shared list is chosen by name
 * prefix.
 */
package com.melnovel.melnovel.core.models;

import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.melnovel.melnovel.core.tools.DeviceNameParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvertisementData {
    public String localName;

    /**
     * From a ScanResult this holds the whole raw scan record, not only the manufacturer field.
     */
    public byte[] manufacturerData;

    public String remoteId;

     public int  rxPrimaryPhy;

     public  int rxSecondaryPhy;

     public boolean connectable;

    public double timestamp;

    public List<ParcelUuid> serviceUuids;

    /**
     * Reads the name, raw record bytes, address and service UUIDs from the scan; the two PHY
     * values and connectable are set to fixed 1, 2 and true rather than read from the scan.
     */
    public  AdvertisementData( ScanResult scanResult){
        localName= scanResult.getScanRecord().getDeviceName();
        rxPrimaryPhy=1;
        rxSecondaryPhy=2;
        connectable = true;
        // The nanosecond timestamp is kept as a double.
        timestamp= (double) scanResult.getTimestampNanos();
        manufacturerData= scanResult.getScanRecord().getBytes();
        remoteId = scanResult.getDevice().getAddress().toUpperCase();

        serviceUuids = scanResult.getScanRecord().getServiceUuids();
    }

    /**
     * Every key is optional, and absent keys take the defaults shown. A key present with a null
     * value bypasses its default, so a null PHY, connectable or timestamp value fails on unboxing,
     * and a null remoteId fails at toUpperCase.
     */
    public  AdvertisementData( Map<String, Object> scanResult){
        localName= (String) scanResult.getOrDefault("kCBAdvDataLocalName", "");
        // The cast needs an Integer. Likewise the timestamp must be a Double, so an Integer or
        // Long there throws ClassCastException.
        rxPrimaryPhy= (int) scanResult.getOrDefault("kCBAdvDataRxPrimaryPHY",0);
        rxSecondaryPhy=(int) scanResult.getOrDefault("kCBAdvDataRxSecondaryPHY",0);
        connectable = (boolean) scanResult.getOrDefault("kCBAdvDataIsConnectable",false);
        timestamp= (double) scanResult.getOrDefault("kCBAdvDataTimestamp",(double)0);
        remoteId = ((String)scanResult.getOrDefault("kCBAdvDataRemoteId","")).toUpperCase();

        byte[]  manufacturerDataTij = (byte[]) scanResult.getOrDefault("kCBAdvDataManufacturerData",new byte[0]);
        // Non-empty supplied bytes are used unchanged; absent, null or empty bytes fall through to
        // synthesis keyed on the parsed model.
        if (manufacturerDataTij != null && manufacturerDataTij.length > 0) {
            this.manufacturerData = manufacturerDataTij;
        }else{
            byte[]  nameByte ;
            byte[] samsBytes;
            byte[] macBytes;
            byte[] commonData;
            String  model = DeviceNameParser.parse(
                    localName
            );

            // Only the models named in the cases get synthesized bytes; every other model ends in
            // the default branch with an empty array.
            switch (model) {
                case "galvilio":
                case "E263":
                case "MY_SCALE":
                case "AAA002":
                    // 基础广播数据（MY_SCALE 样式）
                    byte[] baseData = advHeader;
                    // 转换 MAC 地址为字节数组（注意 MAC 地址要反转）
                    String macAddress = remoteId;
                    // The result is the 22-byte advHeader followed by the six MAC bytes from
                    // parseMac in reversed order, 28 bytes in all. The header is the same for
                    // every device in this group, whatever its localName.
                    macBytes = parseMac(macAddress);

                    // 创建最终数据数组：基础数据 + MAC 地址
                    commonData = new byte[baseData.length + macBytes.length];
                    // 复制基础数据
                    System.arraycopy(baseData, 0, commonData, 0, baseData.length);
                    // 复制 MAC 地址
                    System.arraycopy(macBytes, 0, commonData, baseData.length, macBytes.length);
                    manufacturerDataTij = commonData;
                    break;


                case "22071":
                case "E22017":
                    // Layout is five fixed bytes, the name bytes, twelve fixed bytes, then six
                    // reversed MAC bytes. With a name of n bytes the array holds 46 + n bytes, the
                    // MAC sits at 17 + n to 22 + n, and everything after it stays zero. For
                    // example, n = 9 gives 55 bytes with the MAC at 26 to 31.
                    nameByte = localName.getBytes();

                    String macAddresss  = remoteId;
                    macBytes = parseMac(macAddresss);
                    commonData = new byte[46 + nameByte.length];
                    commonData[0] = 0x02;
                    commonData[1] = 0x01;
                    commonData[2] = 0x06;
                    commonData[3] = (byte) (nameByte.length + 1);
                    commonData[4] = 0x09;
                    System.arraycopy(nameByte, 0, commonData, 5, nameByte.length);
                    commonData[5 + nameByte.length] = (byte) 0x03;
                    commonData[6 + nameByte.length] = (byte) 0x02;
                    commonData[7 + nameByte.length] = (byte) 0xB0;
                    commonData[8 + nameByte.length] = (byte) 0xFF;
                    commonData[9 + nameByte.length] = (byte) 0x03;
                    commonData[10 + nameByte.length] = (byte) 0x02;
                    commonData[11 + nameByte.length] = (byte) 0x30;
                    commonData[12 + nameByte.length] = (byte) 0x15;
                    commonData[13 + nameByte.length] = (byte) 0x11;
                    commonData[14 + nameByte.length] = (byte) 0xFF;
                    commonData[15 + nameByte.length] = (byte) 0xAC;
                    commonData[16 + nameByte.length] = (byte) 0x28;
                    System.arraycopy(macBytes, 0, commonData, 17 + nameByte.length, macBytes.length);
                    manufacturerDataTij = commonData;
                    break;
                case "E5100YC":
                case "E5100YD1":
                    // Unlike the E22017 branch, this one and the two below copy remoteId as text
                    // bytes rather than parsing it, and follow the name with a two-byte code
                    // chosen by model.
                    nameByte = localName.getBytes();
                    macBytes  = remoteId.getBytes();
                    samsBytes = new byte[]{0x54, 0x31};
                    // Since model is E5100YC or E5100YD1 here, only those cases apply: E5100YC
                    // keeps the initial 0x54, 0x31 and E5100YD1 takes 0x54, 0x41.
                    switch (model) {
                        case "E5100YC":
                            break;
                        case "E5200YA":
                            samsBytes = new byte[]{0x54, 0x33};
                            break;
                        case "E5200YC":
                            samsBytes = new byte[]{0x54, 0x34};
                            break;
                        case "E5100YD1":
                            samsBytes = new byte[]{0x54, 0x41};
                            break;
                        default:
                            samsBytes = new byte[]{0x54, 0x04};
                            break;
                    }
                    // The size is 20 + 2 + remoteId length + name length, but the data ends at
                    // index 9 + name + 2 + remoteId length - 1, so eleven trailing bytes stay
                    // zero. For example, a 9-byte name and the 17-byte remoteId AA:BB:CC:DD:EE:FF
                    // give 48 bytes, with the data ending at index 36.
                    commonData = new byte[20 + samsBytes.length + macBytes.length + nameByte.length];
                    commonData[0] = 0x02;
                    commonData[1] = 0x01;
                    commonData[2] = 0x06;
                    commonData[3] = 0x03;
                    commonData[4] = 0x02;
                    commonData[5] = 0x0F;
                    commonData[6] = 0x18;
                    // Only E5100YD1 sets this byte to 0x13; E5100YC and both E5200 branches below
                    // use 0x12.
                    commonData[7] = "E5100YD1".equals(model) ? (byte) 0x13 : (byte) 0x12;

                    commonData[8] = 0x09;
                    System.arraycopy(nameByte, 0, commonData, 9, nameByte.length);
                    System.arraycopy(samsBytes, 0, commonData, 9 + nameByte.length, samsBytes.length);
                    System.arraycopy(macBytes, 0, commonData, 9 + samsBytes.length + nameByte.length, macBytes.length);
                    manufacturerDataTij = commonData;
                    break;
                case "E5200YA":
                    nameByte = localName.getBytes();
                    macBytes  = remoteId.getBytes();
                    // With model fixed to E5200YA here, the switch always picks 0x54, 0x33; the
                    // layout matches the E5100 branch, with byte 7 at 0x12.
                    switch (model) {
                        case "E5100YC":
                            samsBytes = new byte[]{0x54, 0x31};
                            break;
                        case "E5200YA":
                            samsBytes = new byte[]{0x54, 0x33};
                            break;
                        case "E5200YC":
                            samsBytes = new byte[]{0x54, 0x34};
                            break;
                        case "E5100YD1":
                            samsBytes = new byte[]{0x54, 0x41};
                            break;
                        default:
                            samsBytes = new byte[]{0x54, 0x04};
                            break;
                    }
                    commonData = new byte[20 + samsBytes.length + macBytes.length + nameByte.length];
                    commonData[0] = 0x02;
                    commonData[1] = 0x01;
                    commonData[2] = 0x06;
                    commonData[3] = 0x03;
                    commonData[4] = 0x02;
                    commonData[5] = 0x0F;
                    commonData[6] = 0x18;
                    commonData[7] = (byte) 0x12;

                    commonData[8] = 0x09;
                    System.arraycopy(nameByte, 0, commonData, 9, nameByte.length);
                    System.arraycopy(samsBytes, 0, commonData, 9 + nameByte.length, samsBytes.length);
                    System.arraycopy(macBytes, 0, commonData, 9 + samsBytes.length + nameByte.length, macBytes.length);
                    manufacturerDataTij = commonData;
                    break;
                case "E5200YC":
                    nameByte = localName.getBytes();
                    macBytes = remoteId.getBytes();
                    // Likewise this switch always picks 0x54, 0x34 for E5200YC, with the same
                    // layout and sizes as above.
                    switch (model) {
                        case "E5100YC":
                            samsBytes = new byte[]{0x54, 0x31};
                            break;
                        case "E5200YA":
                            samsBytes = new byte[]{0x54, 0x33};
                            break;
                        case "E5200YC":
                            samsBytes = new byte[]{0x54, 0x34};
                            break;
                        case "E5100YD1":
                            samsBytes = new byte[]{0x54, 0x41};
                            break;
                        default:
                            samsBytes = new byte[]{0x54, 0x04};
                            break;
                    }

                    commonData = new byte[20 + samsBytes.length + macBytes.length + nameByte.length];
                    commonData[0] = 0x02;
                    commonData[1] = 0x01;
                    commonData[2] = 0x06;
                    commonData[3] = 0x03;
                    commonData[4] = 0x02;
                    commonData[5] = 0x0F;
                    commonData[6] = 0x18;
                    commonData[7] = (byte) 0x12;
                    commonData[8] = 0x09;
                    System.arraycopy(nameByte, 0, commonData, 9, nameByte.length);
                    System.arraycopy(samsBytes, 0, commonData, 9 + nameByte.length, samsBytes.length);
                    System.arraycopy(macBytes, 0, commonData, 9 + samsBytes.length + nameByte.length, macBytes.length);
                    manufacturerDataTij = commonData;
                    break;
                default:
                    // Unknown models get an empty array, so manufacturerData is never null after
                    // this constructor.
                    manufacturerDataTij = new byte[0];
                    break;
            }
        }

        this.manufacturerData = manufacturerDataTij;


        // Unchecked cast: the list must hold UUID strings. A malformed entry makes
        // ParcelUuid.fromString throw, and a non-String element fails with ClassCastException in
        // the loop.
        List<String> serviceUuids =(List<String>) scanResult.getOrDefault("kCBAdvDataServiceUUIDs", new ArrayList<String>());


        if (serviceUuids != null && !serviceUuids.isEmpty()) {
            // 将字符串转换为 ParcelUuid
            List<ParcelUuid> tmp = new ArrayList<>(serviceUuids.size());
            for (String str : serviceUuids) {
                tmp.add(ParcelUuid.fromString(str));
            }
             this.serviceUuids= tmp;
        } else {
            // 未带service时，按设备名补上已知的service
            String name = localName == null ? "" : localName;
            // Checks prefixes of the raw name rather than the parsed model, so both "E263-1234"
            // and "22071" match here.
            if (name.startsWith("MY_SCALE") || name.startsWith("galvilio") || name.startsWith("AAA002")
                    || name.startsWith("E263") || name.startsWith("E22017") || name.startsWith("22071")) {
                // Both fallbacks are shared, unmodifiable lists. Adding to what
                // getkCBAdvDataServiceUUIDs returns then throws UnsupportedOperationException, so
                // replace the list through the setter instead.
                this.serviceUuids = knownServiceUuids;
            } else {
                this.serviceUuids = noServiceUuids;
            }
        }
    }

    /**
     * Writes the same keys the map constructor reads, so feeding the result back restores the same
     * field values, except that an empty manufacturer array or empty service list is refilled from
     * the name.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> mapData= new HashMap<>();
        mapData.put( "kCBAdvDataLocalName",this.localName);
        mapData.put("kCBAdvDataRxPrimaryPHY",this.rxPrimaryPhy);
        mapData.put("kCBAdvDataRxSecondaryPHY",this.rxSecondaryPhy);
        mapData.put("kCBAdvDataIsConnectable",this.connectable);
        mapData.put("kCBAdvDataTimestamp",this.timestamp);
        // The array itself is stored, not a copy, so edits through the map show in this object.
        mapData.put("kCBAdvDataManufacturerData",this.manufacturerData);

        List<String> tempList =new ArrayList<>();
        // A null service list becomes an empty list rather than a null value.
        if (this.serviceUuids != null) {
            for (ParcelUuid parcelUuid : this.serviceUuids) {
                tempList.add(parcelUuid.toString()); // ParcelUuid.toString() 返回 UUID 的字符串形式
            }
        }

        mapData.put("kCBAdvDataServiceUUIDs",tempList);
        mapData.put("kCBAdvDataRemoteId",this.remoteId);
        return mapData;
    }

    /**
     * These kCBAdvData-named accessors read and write the public fields directly, with no checks,
     * and keep the key naming used by toMap.
     */
    public String getkCBAdvDataLocalName() {
        return localName;
    }

    public void setkCBAdvDataLocalName(String localName) {
        this.localName = localName;
    }


    public byte[] getkCBAdvDataManufacturerData() {
        return manufacturerData;
    }

    public void setkCBAdvDataManufacturerData(byte[] manufacturerData) {
        this.manufacturerData = manufacturerData;
    }

    public String getkCBAdvDataRemoteId() {
        return remoteId;
    }

    public void setkCBAdvDataRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public int getkCBAdvDataRxPrimaryPHY() {
        return rxPrimaryPhy;
    }

    public void setkCBAdvDataRxPrimaryPHY(int rxPrimaryPhy) {
        this.rxPrimaryPhy = rxPrimaryPhy;
    }

    public int getkCBAdvDataRxSecondaryPHY() {
        return rxSecondaryPhy;
    }

    public void setkCBAdvDataRxSecondaryPHY(int rxSecondaryPhy) {
        this.rxSecondaryPhy = rxSecondaryPhy;
    }

    public boolean iskCBAdvDataIsConnectable() {
        return connectable;
    }

    public void setkCBAdvDataIsConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public double getkCBAdvDataTimestamp() {
        return timestamp;
    }

    public void setkCBAdvDataTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public List<ParcelUuid> getkCBAdvDataServiceUUIDs() {
        return serviceUuids;
    }

    public void setkCBAdvDataServiceUUIDs(List<ParcelUuid> serviceUUIDs) {
        this.serviceUuids = serviceUUIDs;
    }



    // 已知的service UUID，用于字符串比较
    public static final List<ParcelUuid> knownServiceUuids = Collections.unmodifiableList(
            Arrays.asList(
                    ParcelUuid.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"),
                    ParcelUuid.fromString("00001530-0000-1000-8000-00805f9b34fb")
            )
    );

    /**
     * Fixed 22-byte prefix used for the galvilio, E263, MY_SCALE and AAA002 models; parseMac output
     * is appended after it.
     */
    public static final byte[] advHeader = new byte[] {
            // 标准 BLE 广播格式
            (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x03, (byte) 0x03, (byte) 0xB0, (byte) 0xFF,
            // 设备名称
            (byte) 0x0A, (byte) 0x09, (byte) 0x45, (byte) 0x32, (byte) 0x36, (byte) 0x33,
            (byte) 0x2D, (byte) 0x30, (byte) 0x30, (byte) 0x35, (byte) 0x34,
            // 厂商数据
            (byte) 0x09, (byte) 0xFF, (byte) 0xAC, (byte) 0x27
    };

    public static final List<ParcelUuid> noServiceUuids = Collections.emptyList();
    /**
     * 解析 MAC 地址字符串为字节数组
     * @param macAddress MAC 地址字符串，前 12 个字符为连续的十六进制数字
     * @return MAC 地址字节数组（顺序与字符串相反）
     */
    public static byte[] parseMac(String macAddress) {
        // The output is always six bytes; a null input or one shorter than 12 characters yields
        // six zero bytes instead of an error.
        byte[] macBytes = new byte[6];

        if (macAddress != null) {
            macAddress = macAddress.replace(":", "");
        }
        if (macAddress == null || macAddress.length() < 12) {
            return macBytes;
        }

        for (int i = 0; i < 6; i++) {
            // 从末尾开始提取每个字节
            int index = (5 - i) * 2;
            int high = Character.digit(macAddress.charAt(index), 16);
            int low = Character.digit(macAddress.charAt(index + 1), 16);
            macBytes[i] = (byte) ((high << 4) | low);
        }

        return macBytes;
    }
}
