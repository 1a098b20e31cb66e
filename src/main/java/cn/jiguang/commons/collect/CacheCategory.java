/*
 * Where CacheManager keeps a command's result: 0 memory and SpStore, 2 the bulk writer (the
 * location and Wi-Fi lists, ids 1100 and 1110, go to ListStore), 3 and 4 memory only.
 */
package cn.jiguang.commons.collect;

public final class CacheCategory {
    private CacheCategory() {
    }

    public static int getCategory(int cmd) {
        if (cmd == 1100 || cmd == 1110) {
            return 2;
        }
        return 0;
    }
}
