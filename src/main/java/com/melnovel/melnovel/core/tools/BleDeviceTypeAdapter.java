/*
 * Serializes a BleDevice to a JSON object holding its model, mac, state fields and a nested
 * advertisementData object, and rebuilds a BleDevice from such JSON. Writing emits every field,
 * but reading keeps only model, mac and the advertisement fields and skips every other key, so
 * state and time values do not survive a round trip. Manufacturer data travels as Base64 text and
 * service UUIDs as an array of strings.
 */
package com.melnovel.melnovel.core.tools;

import android.os.ParcelUuid;
import android.util.Base64;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.melnovel.melnovel.core.enums.ProtocolType;
import com.melnovel.melnovel.core.models.AdvertisementData;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BleDeviceTypeAdapter extends TypeAdapter<BleDevice> {

    @Override
    public void write(JsonWriter out, BleDevice device) throws IOException {
        out.beginObject();
        out.name("model").value(device.getModel());
        out.name("mac").value(device.getMac());
        out.name("cUuid").value("");
        // Stored as the enum constant name; read ignores this key and always sets
        // ProtocolType.ble.
        out.name("protocolType").value(device.protocolType.name());
        out.name("state").value(device.getState());
        out.name("lastState").value(device.getLastState());
        out.name("updateTime").value(device.getUpdateTime());
        out.name("lastUpdateTime").value(device.getLastUpdateTime());

        out.name("advertisementData").beginObject();
        out.name("kCBAdvDataLocalName").value(device.advertisementData.getkCBAdvDataLocalName());
        out.name("kCBAdvDataRxPrimaryPHY").value(device.advertisementData.getkCBAdvDataRxPrimaryPHY());
        out.name("kCBAdvDataRxSecondaryPHY").value(device.advertisementData.getkCBAdvDataRxSecondaryPHY());
        out.name("kCBAdvDataIsConnectable").value(device.advertisementData.iskCBAdvDataIsConnectable());
        out.name("kCBAdvDataTimestamp").value(device.advertisementData.getkCBAdvDataTimestamp());

        // Encoded URL-safe and without '=' padding, so 4 bytes become 6 characters instead of 8;
        // read below detects which Base64 form it is given.
        String manufacturerDataBase64 = Base64.encodeToString(device.advertisementData.getkCBAdvDataManufacturerData(), Base64.URL_SAFE | Base64.NO_PADDING);
        out.name("kCBAdvDataManufacturerData").value(manufacturerDataBase64);

        out.name("kCBAdvDataServiceUUIDs");
        out.beginArray();

        // A null UUID list still yields an empty JSON array, so read always sees the same token
        // type for this key.
        if (device.advertisementData.getkCBAdvDataServiceUUIDs() != null) {
            device.advertisementData.getkCBAdvDataServiceUUIDs().forEach(uuid -> writeUuid(out, uuid));
        }

        out.endArray();

        out.name("kCBAdvDataRemoteId").value(device.advertisementData.getkCBAdvDataRemoteId());
        out.endObject();
        out.endObject();
    }

    /**
     * Called from a forEach lambda, which cannot throw checked exceptions, so the IOException is
     * rethrown unchecked.
     */
    public static void writeUuid(JsonWriter out, ParcelUuid uuid) {
        try {
            out.value(uuid.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BleDevice read(JsonReader in) throws IOException {
        // Only these three values are collected; every other top-level key is dropped by the
        // default branch.
        AdvertisementData advertisementData = null;
        String model = null;
        String mac = null;
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "model":
                    model = in.nextString();
                    break;
                case "mac":
                    mac = in.nextString();
                    break;
                case "advertisementData":
                    // Each value is stored under its JSON key with the type its reader call
                    // yields: String, Integer, Boolean, Double, List of String or byte[].
                    // AdvertisementData is then built from this map.
                    Map map = new HashMap();
                    in.beginObject();
                    while (in.hasNext()) {
                        String clz = in.nextName();
                        switch (clz) {
                            case "kCBAdvDataLocalName":
                                map.put(clz, in.nextString());
                                break;
                            case "kCBAdvDataRxPrimaryPHY":
                                map.put(clz, in.nextInt());
                                break;
                            case "kCBAdvDataRxSecondaryPHY":
                                map.put(clz, in.nextInt());
                                break;
                            case "kCBAdvDataIsConnectable":
                                map.put(clz, in.nextBoolean());
                                break;
                            case "kCBAdvDataTimestamp":
                                map.put(clz, in.nextDouble());
                                break;
                            case "kCBAdvDataServiceUUIDs":
                                // Accepts either a JSON array of strings or one comma-separated
                                // string, so "a,b" becomes ["a", "b"]; any other token is skipped
                                // and the key stays absent from the map.
                                if (in.peek() == JsonToken.BEGIN_ARRAY) {
                                    ArrayList<String> uuids = new ArrayList<>();
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        uuids.add(in.nextString());
                                    }
                                    in.endArray();
                                    map.put(clz, uuids);
                                } else if (in.peek() == JsonToken.STRING) {
                                     map.put(clz,Arrays.asList( in.nextString().split(",")));
                                }else {//不识别，skip 掉
                                    in.skipValue();
                                }
                                break;
                            case "kCBAdvDataManufacturerData":
                                String manufactureData = in.nextString();
                                // A trailing '=' or any '+' or '/' marks standard Base64, decoded
                                // with DEFAULT; otherwise the URL-safe, unpadded form that write
                                // produces is assumed.
                                map.put(clz, manufactureData.endsWith("=") || manufactureData.contains("+") || manufactureData.contains("/") ? Base64.decode(manufactureData, Base64.DEFAULT) : Base64.decode(manufactureData, Base64.URL_SAFE | Base64.NO_PADDING));
                                break;
                            case "kCBAdvDataRemoteId":
                                map.put(clz, in.nextString());
                                break;
                            default:
                                in.skipValue();
                        }
                    }
                    in.endObject();
                    advertisementData = new AdvertisementData(map);
                    break;
                default:
                    in.skipValue();
            }
        }
        in.endObject();

        // When the advertised local name is empty, the model string stands in as the name.
        if(advertisementData.getkCBAdvDataLocalName().isEmpty()){
            advertisementData.setkCBAdvDataLocalName(model);
        }
        BleDevice device = new BleDevice(mac, model, advertisementData);
        // The protocol type is always ble here, whatever the JSON's protocolType said.
        device.protocolType =  ProtocolType.ble;
        return device;
    }

}
