/*
 * Groups three-character codes into nine public static lists filled at class load, and answers
 * whether a given code appears in any of them. The strings in codesG, codesH and codesI are the
 * same four that ClarityFilter keeps in skipCodes, so the two places hold separate copies of those
 * codes.
 */
package app.util;

import java.util.ArrayList;

public abstract class CodeLists {

    public static final ArrayList<String> codesA =new ArrayList<>();

    static {
        codesA.add("zzy");
        codesA.add("u01");
        codesA.add("pl0");
    }

    public static final ArrayList<String> codesB =new ArrayList<>();

    static {
        codesB.add("cf1");
        codesB.add("cfr");
        codesB.add("der");
        codesB.add("xjr");
        codesB.add("bnr");
        codesB.add("jgr");
        codesB.add("xzr");
        codesB.add("air");
        codesB.add("qxr");
        codesB.add("bgr");
        codesB.add("zhr");
        codesB.add("mds");
        codesB.add("sys");
        codesB.add("m1s");
        codesB.add("m2r");
        codesB.add("xhr");
        codesB.add("lgr");
    }

    public static final ArrayList<String> codesC =new ArrayList<>();

    static {
        codesC.add("blp");
        codesC.add("f6r");
        codesC.add("f2r");
        codesC.add("nkq");
    }

    public static final ArrayList<String> codesD =new ArrayList<>();

    static {
        codesD.add("f3r");
    }

    public static final ArrayList<String> codesE =new ArrayList<>();

    static {
        codesE.add("gst");
    }

    public static final ArrayList<String> codesF =new ArrayList<>();

    static {
        codesF.add("a2r");
        codesF.add("mpr");
        codesF.add("amr");
    }

    public static final ArrayList<String> codesG =new ArrayList<>();

    static {
        codesG.add("ysc");
        codesG.add("vdc");
    }

    public static final ArrayList<String> codesH =new ArrayList<>();

    static {
        codesH.add("zyc");
    }

    public static final ArrayList<String> codesI =new ArrayList<>();

    static {
        codesI.add("csc");
    }

    /// 判断给定编码是否属于任一已知的编码列表。
    public static boolean isKnownCode(String code) {
        return codesA.contains(code)
                || codesB.contains(code)
                || codesC.contains(code)
                || codesD.contains(code)
                || codesE.contains(code)
                || codesF.contains(code)
                || codesG.contains(code)
                || codesH.contains(code)
                || codesI.contains(code);
    }
}
