/*
 * Result of saving a static ECG recording (TaskRunner task 11): statistics and the .ecg file path.
 */
package bean;

public class EcgResultBean {
    public String label;
    public String level;
    public String startTime;
    public String length;
    public String flag;
    public String rate;
    public String status;
    public String remark;
    public String maxLevel;
    public String minLevel;
    public String preview;
    public String filePath;
}
