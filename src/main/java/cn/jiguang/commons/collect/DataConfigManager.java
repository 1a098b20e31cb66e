/*
 * The collection settings (DataConfig) known per command id.
 */
package cn.jiguang.commons.collect;

import java.util.concurrent.ConcurrentHashMap;

public final class DataConfigManager {
    private static final DataConfigManager INSTANCE = new DataConfigManager();

    private final ConcurrentHashMap<Integer, DataConfig> configs = new ConcurrentHashMap<>();

    private DataConfigManager() {
    }

    public static DataConfigManager getInstance() {
        return INSTANCE;
    }

    /** The settings of the command, or null when none are known. */
    public DataConfig getConfig(int cmd) {
        return configs.get(cmd);
    }
}
