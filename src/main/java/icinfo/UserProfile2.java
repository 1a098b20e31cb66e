/*
 * The user (and unit settings) the IC device manager hands to a device or reads back from it.
 */
package icinfo;

import icdevice.RulerMeasureMode;
import icdevice.RulerUnit;
import icdevice.WeightUnit;

public class UserProfile2 {
    public int headType;
    public String nickName;
    public int nodeId;
    public int classNo;
    public int grade;
    public int studentNo;
    public int age;
    public int weight;
    public int height;
    /** 2: 男, 3: 女 */
    public int sex;
    public WeightUnit weightUnit;
    public RulerUnit rulerUnit;
    public RulerMeasureMode rulerMeasureMode;
}
