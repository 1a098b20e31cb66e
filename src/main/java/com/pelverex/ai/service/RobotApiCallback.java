/*
 * Turns the status code and raw body of a robot API request into exactly one success or error
 * delivery on a ResultListener, always through RobotApi.postSuccess or RobotApi.postError. The
 * kind chosen at construction decides how a successful body is read: as a list of memories, as no
 * payload at all, as a user profile, as a list of conversations, or as one robot. Every kind first
 * treats code -1 as a network failure. Any code outside 200–299 becomes an error whose message
 * RobotApi.buildErrorMessage builds from the code and body.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.model.Robot;
import com.pelverex.ai.model.RobotConversation;
import com.pelverex.ai.model.RobotMemory;
import com.pelverex.ai.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;

public final class RobotApiCallback implements CodeMessageListener {
    /**
     * Selects the branch in onResult: 0 reads memories, 1 and 2 only acknowledge, 3 reads a user
     * profile, 4 reads conversations, 5 looks up a robot and accepts 404, and 6 or any other value
     * reads a single robot.
     */
    public final int kind;
    /**
     * Receives exactly one postSuccess or postError per onResult call, because every branch
     * returns right after posting.
     */
    public final ResultListener listener;

    public RobotApiCallback(ResultListener resultListener, int kind) {
        this.kind = kind;
        this.listener = resultListener;
    }

    @Override // com.pelverex.ai.service.CodeMessageListener
    public final void onResult(int code, String body) {
        switch (this.kind) {
            case 0: {
                ResultListener resultListener = this.listener;
                // -1 is checked first, so it never reaches the generic message that
                // buildErrorMessage builds from a status code.
                if (code == -1) {
                    RobotApi.postError(resultListener, "网络请求失败");
                    return;
                } else if (code >= 200 && code < 300) {
                    try {
                        ArrayList items = new ArrayList();
                        // Any exception from extractJsonArray or fromJson lands in the catch below
                        // and becomes a parse error with the exception message appended.
                        JSONArray array = RobotApi.extractJsonArray(body);
                        for (int index = 0; index < array.length(); index++) {
                            RobotMemory memory = RobotMemory.fromJson(array.optJSONObject(index));
                            // Entries for which RobotMemory.fromJson returns null are dropped, so
                            // a three-element array with one unreadable entry yields two items; an
                            // empty array yields an empty list that is still posted as success.
                            if (memory != null) {
                                items.add(memory);
                            }
                        }
                        RobotApi.postSuccess(resultListener, items);
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(resultListener, "解析响应失败: " + e.getMessage());
                        return;
                    }
                } else {
                    // Covers every non-2xx status, such as 500 or 404, including 1xx and 3xx.
                    RobotApi.postError(resultListener, RobotApi.buildErrorMessage(code, body));
                    return;
                }
            }
            case 1: {
                ResultListener resultListener = this.listener;
                if (code == -1) {
                    RobotApi.postError(resultListener, "网络请求失败");
                    return;
                } else if (code >= 200 && code < 300) {
                    // Only the status matters for this kind; the body is never read, and the
                    // listener gets null as its result.
                    RobotApi.postSuccess(resultListener, null);
                    return;
                } else {
                    RobotApi.postError(resultListener, RobotApi.buildErrorMessage(code, body));
                    return;
                }
            }
            case 2: {
                ResultListener resultListener = this.listener;
                if (code == -1) {
                    RobotApi.postError(resultListener, "网络请求失败");
                    return;
                } else if (code >= 200 && code < 300) {
                    // Handled the same way as kind 1: a 2xx status is a bare success carrying
                    // null.
                    RobotApi.postSuccess(resultListener, null);
                    return;
                } else {
                    RobotApi.postError(resultListener, RobotApi.buildErrorMessage(code, body));
                    return;
                }
            }
            case 3: {
                ResultListener resultListener = this.listener;
                if (code == -1) {
                    RobotApi.postError(resultListener, "网络请求失败");
                    return;
                } else if (code >= 200 && code < 300) {
                    try {
                        // The body is first unwrapped by unwrapRobotJson, then read by
                        // UserProfile.fromJson; a failure uses the profile-specific parse message
                        // instead of the generic one.
                        RobotApi.postSuccess(resultListener, UserProfile.fromJson(RobotApi.unwrapRobotJson(body)));
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(resultListener, "解析资料失败: " + e.getMessage());
                        return;
                    }
                } else {
                    RobotApi.postError(resultListener, RobotApi.buildErrorMessage(code, body));
                    return;
                }
            }
            case 4: {
                ResultListener resultListener = this.listener;
                if (code == -1) {
                    RobotApi.postError(resultListener, "网络请求失败");
                    return;
                } else if (code >= 200 && code < 300) {
                    try {
                        ArrayList items = new ArrayList();
                        JSONArray array = RobotApi.extractJsonArray(body);
                        for (int index = 0; index < array.length(); index++) {
                            // Filtering is the same as for kind 0: null results from
                            // RobotConversation.fromJson are skipped.
                            RobotConversation conversation = RobotConversation.fromJson(array.optJSONObject(index));
                            if (conversation != null) {
                                items.add(conversation);
                            }
                        }
                        RobotApi.postSuccess(resultListener, items);
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(resultListener, "解析响应失败: " + e.getMessage());
                        return;
                    }
                } else {
                    RobotApi.postError(resultListener, RobotApi.buildErrorMessage(code, body));
                    return;
                }
            }
            case 5: {
                ResultListener resultListener = this.listener;
                if (code == -1) {
                    RobotApi.postError(resultListener, "网络请求失败");
                    return;
                } else if (code == 404) {
                    // No robot has been created yet
                    Log.d("RobotApi", "getRobot 404 未创建");
                    // 404 is tested before the 2xx range, so for this kind it never becomes an
                    // error. The listener then sees null both here and when parseRobot returns
                    // null for a 2xx body, so null alone cannot tell the two cases apart.
                    RobotApi.postSuccess(resultListener, null);
                    return;
                } else if (code >= 200 && code < 300) {
                    try {
                        // This branch parses with parseRobot, while kind 6 and the default branch
                        // use Robot.fromJson on unwrapRobotJson. The result is logged by name, or
                        // as null, before it is posted.
                        Robot robot = RobotApi.parseRobot(body);
                        StringBuilder sb = new StringBuilder("getRobot -> ");
                        sb.append(robot == null ? "null" : "name=" + robot.getName());
                        Log.d("RobotApi", sb.toString());
                        RobotApi.postSuccess(resultListener, robot);
                        return;
                    } catch (Exception e) {
                        Log.d("RobotApi", "getRobot 解析异常: " + e.getMessage());
                        RobotApi.postError(resultListener, "解析响应失败: " + e.getMessage());
                        return;
                    }
                } else {
                    RobotApi.postError(resultListener, RobotApi.buildErrorMessage(code, body));
                    return;
                }
            }
            case 6: {
                ResultListener resultListener = this.listener;
                if (code == -1) {
                    RobotApi.postError(resultListener, "网络请求失败");
                    return;
                } else if (code >= 200 && code < 300) {
                    try {
                        // Kind 6 and the default branch are identical, so any unknown kind is
                        // treated as a single-robot response.
                        RobotApi.postSuccess(resultListener, Robot.fromJson(RobotApi.unwrapRobotJson(body)));
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(resultListener, "解析响应失败: " + e.getMessage());
                        return;
                    }
                } else {
                    RobotApi.postError(resultListener, RobotApi.buildErrorMessage(code, body));
                    return;
                }
            }
            default: {
                ResultListener resultListener = this.listener;
                if (code == -1) {
                    RobotApi.postError(resultListener, "网络请求失败");
                    return;
                } else if (code >= 200 && code < 300) {
                    try {
                        RobotApi.postSuccess(resultListener, Robot.fromJson(RobotApi.unwrapRobotJson(body)));
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(resultListener, "解析响应失败: " + e.getMessage());
                        return;
                    }
                } else {
                    RobotApi.postError(resultListener, RobotApi.buildErrorMessage(code, body));
                    return;
                }
            }
        }
    }
}
