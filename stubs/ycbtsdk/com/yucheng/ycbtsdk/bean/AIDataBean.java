/*
 * Stand-in for the YC BT SDK's AIDataBean (not served by any registry here): the result of the
 * SDK's AI diagnosis, which the app receives and does not read.
 */
package com.yucheng.ycbtsdk.bean;

public class AIDataBean {
}
