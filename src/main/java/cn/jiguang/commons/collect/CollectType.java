/*
 * The kind of work a collector task is, by which the schedule executor queues it.
 */
package cn.jiguang.commons.collect;

public enum CollectType {
    DEVICE_INFO
}
