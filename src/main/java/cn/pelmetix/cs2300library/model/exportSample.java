/*
 * One white-cell analysis of the CS2300: the seven readings with the patient's age, and per reading
 * the reference range text (bz) and the -1/0/1 flag against it (cs) that utils fills in.
 */
package cn.pelmetix.cs2300library.model;

/**
 * Plain data holder with no constructor or checks. A field never set reads as 0.0, 0 or null, so a
 * caller can't tell an unset reading from a real zero.
 */
public class exportSample {
    /**
     * Age is kept as three separate ints. No setter normalises them against each other or rejects
     * negatives.
     */
    private int age;
    private int agemonth;
    private int ageday;
    /**
     * Each of the seven readings uses the same three fields: the double value, its bz range text
     * and its cs flag. Adding a reading means adding all three fields with their getters and
     * setters.
     */
    private double wbc;
    private String wbcbz;
    /**
     * Because an int defaults to 0, a sample whose flag was never filled in looks the same as one
     * whose flag was set to 0.
     */
    private int wbccs;
    private double neu;
    private String neubz;
    private int neucs;
    private double lym;
    private String lymbz;
    private int lymcs;
    private double mid;
    private String midbz;
    private int midcs;
    /**
     * The three per readings have their own bz and cs fields. Nothing in this class ties them to
     * neu, lym or mid or checks them against wbc.
     */
    private double neuper;
    private String neuperbz;
    private int neupercs;
    private double lymper;
    private String lymperbz;
    private int lympercs;
    private double midper;
    private String midperbz;
    private int midpercs;

    /**
     * All accessors read or write the field directly. Doubles keep whatever is passed, NaN
     * included, and strings keep the reference given, null included.
     */
    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAgemonth() {
        return agemonth;
    }

    public void setAgemonth(int agemonth) {
        this.agemonth = agemonth;
    }

    public int getAgeday() {
        return ageday;
    }

    public void setAgeday(int ageday) {
        this.ageday = ageday;
    }

    public double getWbc() {
        return wbc;
    }

    public void setWbc(double wbc) {
        this.wbc = wbc;
    }

    public String getWbcbz() {
        return wbcbz;
    }

    public void setWbcbz(String wbcbz) {
        this.wbcbz = wbcbz;
    }

    public int getWbccs() {
        return wbccs;
    }

    public void setWbccs(int wbccs) {
        this.wbccs = wbccs;
    }

    public double getNeu() {
        return neu;
    }

    public void setNeu(double neu) {
        this.neu = neu;
    }

    public String getNeubz() {
        return neubz;
    }

    public void setNeubz(String neubz) {
        this.neubz = neubz;
    }

    public int getNeucs() {
        return neucs;
    }

    public void setNeucs(int neucs) {
        this.neucs = neucs;
    }

    public double getLym() {
        return lym;
    }

    public void setLym(double lym) {
        this.lym = lym;
    }

    public String getLymbz() {
        return lymbz;
    }

    public void setLymbz(String lymbz) {
        this.lymbz = lymbz;
    }

    public int getLymcs() {
        return lymcs;
    }

    public void setLymcs(int lymcs) {
        this.lymcs = lymcs;
    }

    public double getMid() {
        return mid;
    }

    public void setMid(double mid) {
        this.mid = mid;
    }

    public String getMidbz() {
        return midbz;
    }

    public void setMidbz(String midbz) {
        this.midbz = midbz;
    }

    public int getMidcs() {
        return midcs;
    }

    public void setMidcs(int midcs) {
        this.midcs = midcs;
    }

    public double getNeuper() {
        return neuper;
    }

    public void setNeuper(double neuper) {
        this.neuper = neuper;
    }

    public String getNeuperbz() {
        return neuperbz;
    }

    public void setNeuperbz(String neuperbz) {
        this.neuperbz = neuperbz;
    }

    public int getNeupercs() {
        return neupercs;
    }

    public void setNeupercs(int neupercs) {
        this.neupercs = neupercs;
    }

    /**
     * The getter returns the stored double unrounded. Any formatting for display or export is left
     * to the caller.
     */
    public double getLymper() {
        return lymper;
    }

    public void setLymper(double lymper) {
        this.lymper = lymper;
    }

    public String getLymperbz() {
        return lymperbz;
    }

    public void setLymperbz(String lymperbz) {
        this.lymperbz = lymperbz;
    }

    public int getLympercs() {
        return lympercs;
    }

    public void setLympercs(int lympercs) {
        this.lympercs = lympercs;
    }

    public double getMidper() {
        return midper;
    }

    public void setMidper(double midper) {
        this.midper = midper;
    }

    public String getMidperbz() {
        return midperbz;
    }

    public void setMidperbz(String midperbz) {
        this.midperbz = midperbz;
    }

    public int getMidpercs() {
        return midpercs;
    }

    /**
     * The setter accepts any int, not only -1, 0 or 1.
     */
    public void setMidpercs(int midpercs) {
        this.midpercs = midpercs;
    }
}
