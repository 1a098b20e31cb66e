/*
 * Classifies seven blood-count readings of an exportSample against reference ranges that depend on
 * the patient's age, and writes the results back into that same sample. AnalysisRecvData sends
 * each reading through resultdecidebz with an item code from 1 to 7. Every call shares one
 * StringBuilder: the callee appends the range text to it, and the caller clears it between
 * readings. resultdecidebz picks a table from the age fields, compares the reading with that
 * table's limits and returns a -1/0/1 flag. The sample is changed in place, and nothing is
 * returned to the caller.
 */
package cn.pelmetix.cs2300library;

import cn.pelmetix.cs2300library.model.exportSample;

/**
 * Carries no instance state that the classification uses, and both working methods are static, so
 * nothing needs to be constructed or set up before AnalysisRecvData is called.
 */
class utils {
    private static final String TAG = "utils";

    public utils() {
    }

    /**
     * Fills in the range text (the bz setters) and the flag (the cs setters) for each of the seven
     * readings, reading the age from the sample on every call. It always passes 0.0f as numberref,
     * so every reading goes through the age-based tables in resultdecidebz and never through the
     * plus-or-minus 10% branch. A null BloodReport fails on the first getter, before anything has
     * been written.
     */
    public static void AnalysisRecvData(exportSample BloodReport) {
        // One buffer is reused for all seven calls. It must be emptied before each call after the
        // first, because resultdecidebz appends to it rather than replacing its contents.
        StringBuilder cancetsmax = new StringBuilder();
        // Item 1 is paired with getWbc. The codes passed here must match the case labels in
        // resultdecidebz. A mismatched code still returns a result, just from the wrong row of the
        // table.
        int Wbccs = resultdecidebz(1, 0.0f, BloodReport.getWbc(), BloodReport.getAge(),
                BloodReport.getAgemonth(), BloodReport.getAgeday(), cancetsmax);
        // toString is taken before the buffer is cleared, so the stored text is a snapshot that
        // the later delete calls do not affect.
        BloodReport.setWbcbz(cancetsmax.toString());
        BloodReport.setWbccs(Wbccs);

        // Without this delete, the next setter would receive the previous range text with the new
        // one glued onto it, for example "3.5-9.51.8-6.3".
        cancetsmax.delete(0, cancetsmax.length());
        int Neucs = resultdecidebz(2, 0.0f, BloodReport.getNeu(), BloodReport.getAge(),
                BloodReport.getAgemonth(), BloodReport.getAgeday(), cancetsmax);
        BloodReport.setNeubz(cancetsmax.toString());
        BloodReport.setNeucs(Neucs);

        cancetsmax.delete(0, cancetsmax.length());
        int Lymcs = resultdecidebz(3, 0.0f, BloodReport.getLym(), BloodReport.getAge(),
                BloodReport.getAgemonth(), BloodReport.getAgeday(), cancetsmax);
        BloodReport.setLymbz(cancetsmax.toString());
        BloodReport.setLymcs(Lymcs);

        cancetsmax.delete(0, cancetsmax.length());
        int Midcs = resultdecidebz(4, 0.0f, BloodReport.getMid(), BloodReport.getAge(),
                BloodReport.getAgemonth(), BloodReport.getAgeday(), cancetsmax);
        BloodReport.setMidbz(cancetsmax.toString());
        BloodReport.setMidcs(Midcs);

        cancetsmax.delete(0, cancetsmax.length());
        // Items 5 to 7 are the percentage readings. Their tables use whole-number limits such as
        // 40-75, while items 1 to 4 use decimal limits.
        int Neuppercs = resultdecidebz(5, 0.0f, BloodReport.getNeuper(), BloodReport.getAge(),
                BloodReport.getAgemonth(), BloodReport.getAgeday(), cancetsmax);
        BloodReport.setNeuperbz(cancetsmax.toString());
        BloodReport.setNeupercs(Neuppercs);

        cancetsmax.delete(0, cancetsmax.length());
        int Lymppercs = resultdecidebz(6, 0.0f, BloodReport.getLymper(), BloodReport.getAge(),
                BloodReport.getAgemonth(), BloodReport.getAgeday(), cancetsmax);
        BloodReport.setLymperbz(cancetsmax.toString());
        BloodReport.setLympercs(Lymppercs);

        cancetsmax.delete(0, cancetsmax.length());
        int Midppercs = resultdecidebz(7, 0.0f, BloodReport.getMidper(), BloodReport.getAge(),
                BloodReport.getAgemonth(), BloodReport.getAgeday(), cancetsmax);
        BloodReport.setMidperbz(cancetsmax.toString());
        BloodReport.setMidpercs(Midppercs);
    }

    // Returns -1 below the reference range, 0 within it, 1 above it; appends the range text
    private static int resultdecidebz(int testitem, float numberref, double valuetmp, int age_y, int age_m, int age_d, StringBuilder Cancs_Cancb) {
        // On the age branch every path overwrites this -1. It only stays at -1 if no case assigns
        // it, and the shown branches always do assign it.
        int csyes_csno = -1;
        String tmpcancb = "";
        // A positive numberref replaces the age tables with a band from 90% to 110% of that value.
        // Zero or a negative value falls through to the age-based tables.
        if (numberref > 0.0F) {
            // Worked example: numberref 5.0 gives min 4.5 and max 5.5, within float precision.
            float min = 0.9F * numberref;
            float max = 1.1F * numberref;
            // Each limit is rounded to two decimals by scaling by 100, rounding and scaling back.
            // The result is still a float, so the text built below can carry float digits.
            min = (float) Math.round(min * 100.0F) * 0.01F;
            max = (float) Math.round(max * 100.0F) * 0.01F;
            // The range text is built from the same rounded limits that the comparisons use, so
            // the text and the flag agree on this branch.
            tmpcancb = min + "-" + max;
            csyes_csno = 0;
            // Both tests are strict, so a value exactly equal to min or max stays at 0. The float
            // limits are widened to double before the comparison.
            if (valuetmp < (double) min) {
                csyes_csno = -1;
            }

            if (valuetmp > (double) max) {
                csyes_csno = 1;
            }
        } else {
            //年参考范围比较
            int agetmp = age_m * 31 + age_y * 365 + age_d;
            // Age is turned into a day total that counts 31 days per month and 365 per year, and
            // into a separate month total that ignores days. Example: 1 year, 2 months, 3 days
            // gives 365 + 62 + 3 = 430 days and 14 months.
            int agetmpM = age_y * 12 + age_m;
            // Only a day total from 1 to 28 reaches the neonatal table in the final else. A zero
            // or negative total, or any total above 28, is handled by the chain inside this block.
            if (agetmp <= 0 || agetmp > 28) {
                // A zero day total, as with an age of 0/0/0, uses a table whose limits match the
                // over-216-month table exactly. The next checks are therefore never reached with
                // agetmp == 0.
                if (agetmp == 0) {
                    // Every table switches on the same item codes 1 to 7. A code outside that
                    // range hits default, which returns 0 with empty range text.
                    switch (testitem) {
                        case 1:        //  WBC;
                            csyes_csno = 0;
                            tmpcancb = "3.5-9.5";
                            // Limits are checked low first and then high. Since each table's lower
                            // limit is below its upper one, at most one of the two tests can fire.
                            if (valuetmp < 3.5) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 9.5) {
                                csyes_csno = 1;
                            }
                            break;
                        case 2:        //  NEU;
                            csyes_csno = 0;
                            tmpcancb = "1.8-6.3";
                            // Cutoffs written as long decimals such as 1.7999999523162841 are what
                            // valuetmp is actually compared against, not the printed "1.8". A
                            // reading at a printed boundary must be checked against the literal.
                            // For example, 1.1 is below 1.1000000238418579, so it returns -1 even
                            // though the text says 1.1-3.2.
                            if (valuetmp < 1.7999999523162841) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 6.3000001907348633) {
                                csyes_csno = 1;
                            }
                            break;
                        case 3:        //  LYM;
                            csyes_csno = 0;
                            tmpcancb = "1.1-3.2";
                            if (valuetmp < 1.1000000238418579) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 3.2000000476837158) {
                                csyes_csno = 1;
                            }
                            break;
                        case 4:        //  MXD;
                            csyes_csno = 0;
                            tmpcancb = "0.1-0.6";
                            if (valuetmp < 0.10000000149011611) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 0.60000002384185791) {
                                csyes_csno = 1;
                            }
                            break;
                        case 5:        //	NEU*；
                            csyes_csno = 0;
                            tmpcancb = "40-75";
                            if (valuetmp < 40) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 75) {
                                csyes_csno = 1;
                            }
                            break;
                        case 6:        //	LYM*；
                            csyes_csno = 0;
                            tmpcancb = "20-50";
                            if (valuetmp < 20) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 50) {
                                csyes_csno = 1;
                            }
                            break;
                        case 7:        //	MXD*；
                            csyes_csno = 0;
                            // The leading space in this text is appended to the buffer as-is and
                            // ends up in the stored bz string.
                            tmpcancb = " 3-10";
                            if (valuetmp < 3) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 10) {
                                csyes_csno = 1;
                            }
                            break;
                        // AnalysisRecvData never reaches this case because it passes only 1 to 7.
                        // The empty text means the caller's buffer stays empty for such a code.
                        default:
                            csyes_csno = 0;
                            tmpcancb = "";
                            break;
                    }
                }
                else if (agetmpM <= 24) { // 0~24月
                    // Reached when the day total is above 28 (or negative) and the month total is
                    // at most 24, so it covers ages from 29 days up to exactly 2 years. Example: 0
                    // years, 0 months, 29 days gives agetmp 29 and agetmpM 0, so this table is
                    // used. An age of 2 years, 0 months gives agetmpM 24 and still lands here.
                    switch (testitem) {
                        case 1:        //  WBC;
                            csyes_csno = 0;
                            tmpcancb = "4.3-14.6";
                            // This table has wider limits than the adult one. For example, WBC
                            // runs up to 14.6, and the lymphocyte percentage runs from 26 to 83.
                            if (valuetmp < 4.300000190734863) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 14.600000381469727) {
                                csyes_csno = 1;
                            }
                            break;
                        case 2:        //  NEU;
                            csyes_csno = 0;
                            tmpcancb = "0.6-7.5";
                            if (valuetmp < 0.6000000238418579) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 7.5) {
                                csyes_csno = 1;
                            }
                            break;
                        case 3:        //  LYM;
                            csyes_csno = 0;
                            tmpcancb = "2.4-10.7";
                            if (valuetmp < 2.4000000953674316) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 10.699999809265137) {
                                csyes_csno = 1;
                            }
                            break;
                        case 4:        //  MXD;
                            csyes_csno = 0;
                            // This is the only range text here with two decimal places. The
                            // comparisons below use the same two-decimal cutoffs, each widened
                            // from float.
                            tmpcancb = "0.15-1.89";
                            if (valuetmp < 0.15000000596046448) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 1.8899999856948853) {
                                csyes_csno = 1;
                            }
                            break;
                        case 5:        //	NEU*；
                            csyes_csno = 0;
                            tmpcancb = "7-57";
                            if (valuetmp < 7) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 57) {
                                csyes_csno = 1;
                            }
                            break;
                        case 6:        //	LYM*；
                            csyes_csno = 0;
                            tmpcancb = "26-83";
                            if (valuetmp < 26) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 83) {
                                csyes_csno = 1;
                            }
                            break;
                        case 7:        //	MXD*；
                            csyes_csno = 0;
                            tmpcancb = " 2-18";
                            if (valuetmp < 2) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 18) {
                                csyes_csno = 1;
                            }
                            break;
                        default:
                            csyes_csno = 0;
                            tmpcancb = "";
                            break;
                    }
                }
                else if ((agetmpM > 24) && (agetmpM <= 216)) {
                    // Covers month totals from 25 to 216. Example: 2 years, 1 month gives agetmpM
                    // 25, and 18 years, 0 months gives exactly 216, so both use this table.
                    switch (testitem) {
                        case 1:        //  WBC;
                            csyes_csno = 0;
                            tmpcancb = "4.1-12.7";
                            // Example trace: a WBC reading of 13.0 for an age of 10 years (agetmpM
                            // 120) is above 12.699999809265137, so the method returns 1 and
                            // appends "4.1-12.7".
                            if (valuetmp < 4.0999999046325684) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 12.699999809265137) {
                                csyes_csno = 1;
                            }
                            break;
                        case 2:        //  NEU;
                            csyes_csno = 0;
                            tmpcancb = "1.2-8.3";
                            if (valuetmp < 1.2000000476837158) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 8.3000001907348633) {
                                csyes_csno = 1;
                            }
                            break;
                        case 3:        //  LYM;
                            csyes_csno = 0;
                            tmpcancb = "1.2-6.5";
                            if (valuetmp < 1.2000000476837158) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 6.5) {
                                csyes_csno = 1;
                            }
                            break;
                        case 4:        //  MXD;
                            csyes_csno = 0;
                            tmpcancb = "0.12-0.92";
                            if (valuetmp < 0.11999999731779099) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 0.9200000166893005) {
                                csyes_csno = 1;
                            }
                            break;
                        case 5:        //	NEU*；
                            csyes_csno = 0;
                            tmpcancb = "22-77";
                            if (valuetmp < 22) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 77) {
                                csyes_csno = 1;
                            }
                            break;
                        case 6:        //	LYM*；
                            csyes_csno = 0;
                            tmpcancb = "17-69";
                            if (valuetmp < 17) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 69) {
                                csyes_csno = 1;
                            }
                            break;
                        case 7:        //	MXD*；
                            csyes_csno = 0;
                            tmpcancb = " 2-11";
                            if (valuetmp < 2) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 11) {
                                csyes_csno = 1;
                            }
                            break;
                        default:
                            csyes_csno = 0;
                            tmpcancb = "";
                            break;
                    }
                }
                else if ((agetmpM > 216)) {
                    // Any month total above 216 lands here. Since the two earlier tests cover
                    // everything up to 216, this condition always holds when it is reached, and
                    // one of the three tables always runs.
                    switch (testitem) {
                        case 1:        //  WBC;
                            csyes_csno = 0;
                            tmpcancb = "3.5-9.5";
                            // Example: 19 years, 0 months gives agetmpM 228. A WBC reading of 3.0
                            // is below 3.5, so the method returns -1 with the text "3.5-9.5".
                            if (valuetmp < 3.5) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 9.5) {
                                csyes_csno = 1;
                            }
                            break;
                        case 2:        //  NEU;
                            csyes_csno = 0;
                            tmpcancb = "1.8-6.3";
                            if (valuetmp < 1.7999999523162841) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 6.3000001907348633) {
                                csyes_csno = 1;
                            }
                            break;
                        case 3:        //  LYM;
                            csyes_csno = 0;
                            tmpcancb = "1.1-3.2";
                            if (valuetmp < 1.1000000238418579) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 3.2000000476837158) {
                                csyes_csno = 1;
                            }
                            break;
                        case 4:        //  MXD;
                            csyes_csno = 0;
                            tmpcancb = "0.1-0.6";
                            if (valuetmp < 0.10000000149011611) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 0.60000002384185791) {
                                csyes_csno = 1;
                            }
                            break;
                        case 5:        //	NEU*；
                            csyes_csno = 0;
                            tmpcancb = "40-75";
                            if (valuetmp < 40) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 75) {
                                csyes_csno = 1;
                            }
                            break;
                        case 6:        //	LYM*；
                            csyes_csno = 0;
                            tmpcancb = "20-50";
                            if (valuetmp < 20) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 50) {
                                csyes_csno = 1;
                            }
                            break;
                        case 7:        //	MXD*；
                            csyes_csno = 0;
                            tmpcancb = " 3-10";
                            if (valuetmp < 3) {
                                csyes_csno = -1;
                            }

                            if (valuetmp > 10) {
                                csyes_csno = 1;
                            }
                            break;
                        default:
                            csyes_csno = 0;
                            tmpcancb = "";
                            break;
                    }
                }
            }
            else { // 0~28天
                // Day totals from 1 to 28 use this table. Its limits match the adult table except
                // for WBC (15-20) and the lymphocyte percentage (20-40). Example: 0 years, 0
                // months, 10 days gives agetmp 10, and a WBC reading of 12 returns -1.
                switch (testitem) {
                    case 1:        //  WBC;
                        csyes_csno = 0;
                        // Neonatal WBC limits are whole numbers, so unlike most decimal cutoffs, a
                        // reading of exactly 15 or 20 stays at 0.
                        tmpcancb = "15-20";
                        if (valuetmp < 15) {
                            csyes_csno = -1;
                        }

                        if (valuetmp > 20) {
                            csyes_csno = 1;
                        }
                        break;
                    case 2:        //  NEU;
                        csyes_csno = 0;
                        tmpcancb = "1.8-6.3";
                        if (valuetmp < 1.7999999523162841) {
                            csyes_csno = -1;
                        }

                        if (valuetmp > 6.3000001907348633) {
                            csyes_csno = 1;
                        }
                        break;
                    case 3:        //  LYM;
                        csyes_csno = 0;
                        tmpcancb = "1.1-3.2";
                        if (valuetmp < 1.1000000238418579) {
                            csyes_csno = -1;
                        }

                        if (valuetmp > 3.2000000476837158) {
                            csyes_csno = 1;
                        }
                        break;
                    case 4:        //  MXD;
                        csyes_csno = 0;
                        tmpcancb = "0.1-0.6";
                        if (valuetmp < 0.10000000149011611) {
                            csyes_csno = -1;
                        }

                        if (valuetmp > 0.60000002384185791) {
                            csyes_csno = 1;
                        }
                        break;
                    case 5:        //	NEU*；
                        csyes_csno = 0;
                        tmpcancb = "40-75";
                        if (valuetmp < 40) {
                            csyes_csno = -1;
                        }

                        if (valuetmp > 75) {
                            csyes_csno = 1;
                        }
                        break;
                    case 6:        //	LYM*；
                        csyes_csno = 0;
                        // The upper limit here is 40, compared with 50 in the adult table. A
                        // reading of 45 is therefore flagged 1 for a newborn but 0 for an adult.
                        tmpcancb = "20-40";
                        if (valuetmp < 20) {
                            csyes_csno = -1;
                        }

                        if (valuetmp > 40) {
                            csyes_csno = 1;
                        }
                        break;
                    case 7:        //	MXD*；
                        csyes_csno = 0;
                        tmpcancb = " 3-10";
                        if (valuetmp < 3) {
                            csyes_csno = -1;
                        }

                        if (valuetmp > 10) {
                            csyes_csno = 1;
                        }
                        break;
                    default:
                        csyes_csno = 0;
                        tmpcancb = "";
                        break;
                }
            }
        }
        // The text is appended rather than assigned, which is why the caller must clear the buffer
        // between readings. On the default case an empty string is appended, so the buffer is left
        // unchanged.
        Cancs_Cancb.append(tmpcancb);
        // The flag and the appended text always come from the same branch and case, so the stored
        // bz and cs values describe the same range.
        return csyes_csno;
    }
}
