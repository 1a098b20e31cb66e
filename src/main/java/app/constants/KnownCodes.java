/*
 * A static, mutable list seeded with three short code strings when the class loads.
 */
package app.constants;

import java.util.ArrayList;

public abstract class KnownCodes
{
    public static final ArrayList NAMES = new ArrayList();

    static
    {
        KnownCodes.NAMES.add("f6r");
        KnownCodes.NAMES.add("f2r");
        KnownCodes.NAMES.add("u01");
    }
}
