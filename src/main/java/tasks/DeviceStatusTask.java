/*
 * Posted to the UI thread with a status reply of the humidifier: copies power, gear level, UV lamp,
 * timer and humidity into the dispatcher's BucketActivity and shows the rebuilt status text.
 */
package tasks;

import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.DeviceEventDispatcher;

public final class DeviceStatusTask implements Runnable {
    public final DeviceEventDispatcher dispatcher;
    public final int power;
    public final int level;
    public final int uvLamp;
    public final int timer;
    public final int humidity;
    public final int kind;

    public DeviceStatusTask(DeviceEventDispatcher dispatcher, int power, int level, int uvLamp, int timer, int humidity, int kind) {
        this.dispatcher = dispatcher;
        this.power = power;
        this.level = level;
        this.uvLamp = uvLamp;
        this.timer = timer;
        this.humidity = humidity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BucketActivity activity = (BucketActivity) dispatcher.owner;
        activity.powerOn = power == 1;
        activity.gear = level;
        activity.uvOn = uvLamp == 1;
        activity.timerHours = timer;
        activity.humidity = humidity;
        activity.setStatusText(activity.buildStatusText());
    }
}
