/*
 * Turns one input into another by one of many fixed conversions, picked by the mode given at
 * construction. Modes 6 to 15 read metric readings out of a string map through
 * CombinedAiAdvice.extractMetricValue. The other modes unwrap context providers, context items,
 * sensor events, sensors and GATT services, or turn numbers into strings, and any mode above 19
 * runs an OpenCV conversion on a Mat. Each mode casts its input to one fixed type, so passing the
 * wrong type for a mode throws ClassCastException.
 */
package app.callbacks;

import android.bluetooth.BluetoothGattService;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import app.session.ContextItem;

import com.melnovel.melnovel.core.tools.Crc16Calculator;
import com.melnovel.melnovel.core.tools.CrcModel;
import com.melnovel.melnovel.platforms.yucheng.DecodeYc;
import com.pelverex.ai.service.CombinedAiAdvice;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import resetPayState.TextTruncator;

import sdk.context.ContextProvider;

/**
 * Maps an input value to another value; the mode selects the mapping.
 */
public final class ValueMapper implements Function {
    /**
     * Set once at construction; it alone decides which branch apply takes.
     */
    public final int mode;

    public ValueMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object input) {
        // Every case returns, so only a mode outside 0 to 19 reaches the Mat conversion after the
        // switch.
        switch (this.mode) {
            case 0: {
                return ((ContextProvider)input).getContextInfo();
            }
            case 1: {
                return ((ContextItem)input).content;
            }
            case 2: {
                return Crc16Calculator.buildTable((CrcModel)input);
            }
            case 3: {
                return String.valueOf((Integer)input);
            }
            case 4: {
                return String.valueOf((Double)input);
            }
            case 5: {
                return DecodeYc.formatTwo((Integer)input);
            }
            case 6: {
                return CombinedAiAdvice.extractMetricValue("\u8840\u7cd6", (Map)input);
            }
            case 7: {
                return CombinedAiAdvice.extractMetricValue("\u5c3f\u9178", (Map)input);
            }
            case 8: {
                // Looks up two metric keys in the same map. When both are present they go to
                // TextTruncator.join with "/" between them; otherwise the non-null one is
                // returned, or null when both are missing.
                Map<String, String> map = (Map<String, String>)input;
                String string2 = CombinedAiAdvice.extractMetricValue("\u6536\u7f29\u538b", map);
                String string3 = CombinedAiAdvice.extractMetricValue("\u8212\u5f20\u538b", map);
                if (string2 != null && string3 != null) {
                    return TextTruncator.join(string2, "/", string3);
                }
                if (string2 == null) return string3;
                return string2;
            }
            case 9: {
                return CombinedAiAdvice.extractMetricValue("\u8840\u916e", (Map)input);
            }
            case 10: {
                Map map = (Map)input;
                // This fixed default is returned when the map is null or empty, or when no entry
                // qualifies.
                String result = "\u6b63\u5e38";
                if (map != null) {
                    Iterator iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        String s = (String)((Map.Entry)iterator.next()).getValue();
                        // An entry qualifies when its value contains the first marker text but not
                        // the second. The first such entry in iteration order wins and the loop
                        // stops, so with several matching entries the result depends on the map's
                        // ordering.
                        if (s != null && s.contains("\u9633\u6027") && !s.contains("\u9634\u6027")) {
                            Matcher matcher = CombinedAiAdvice.numberPattern.matcher(s);
                            // Prefers the first match of numberPattern in that value; when there
                            // is no match, the marker text itself is returned.
                            String group = matcher.find() ? matcher.group() : null;
                            result = group != null ? group : "\u9633\u6027";
                            break;
                        }
                    }
                }
                return result;
            }
            case 11: {
                return CombinedAiAdvice.extractMetricValue("\u603b\u80c6\u56fa\u9187", (Map)input);
            }
            case 12: {
                return CombinedAiAdvice.extractMetricValue("\u7518\u6cb9\u4e09\u916f", (Map)input);
            }
            case 13: {
                return CombinedAiAdvice.extractMetricValue("\u9ad8\u5bc6\u5ea6\u8102\u86cb\u767d", (Map)input);
            }
            case 14: {
                return CombinedAiAdvice.extractMetricValue("\u4f4e\u5bc6\u5ea6\u8102\u86cb\u767d", (Map)input);
            }
            case 15: {
                return CombinedAiAdvice.extractMetricValue("TC/HDL", (Map)input);
            }
            case 16: {
                return ((SensorEvent)input).sensor;
            }
            case 17: {
                // getType gives an int, which is boxed to an Integer because apply returns Object.
                return ((Sensor)input).getType();
            }
            case 18: {
                return ((BluetoothGattService)input).getUuid();
            }
            case 19: {
                return String.valueOf((Integer)input);
            }
        }
        // Any other mode treats the input as an OpenCV Mat and has Imgproc.cvtColor write into a new Mat
        // with code 44, which is returned.
        Mat mat = (Mat)input;
        Mat mat2 = new Mat();
        Imgproc.cvtColor(mat, mat2, 44);
        return mat2;
    }
}
