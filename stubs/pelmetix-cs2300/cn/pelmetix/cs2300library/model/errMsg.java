/*
 * Stand-in for the Pelmetix CS2300 SDK's model.errMsg (not served by any registry here): the code
 * and text of a failed analysis.
 */
package cn.pelmetix.cs2300library.model;

public class errMsg {
    private final int code;
    private final String description;

    public errMsg(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
