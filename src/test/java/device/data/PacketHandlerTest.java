/*
 * Reaches a PacketHandler through the connection that TaskDispatcher builds, then drives its send
 * queue and its forwarding of replies. The GattWriteQueue behind it is enabled by hand. Every
 * enqueue or reply is followed by 20 ms of main-looper time, so posted work runs before the queue
 * is read. The state checked is the queue's pending list and the listener the recorder holds
 * through a weak reference.
 */
package device.data;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ble2.GattWriteQueue;
import app.dispatch.TaskDispatcher;
import app.ecg.SendBean;
import device.DeviceConnection;
import listener.RealDataListener;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Replies of the YC band as DecodeYc hands them on: data packets (type 2) and real-time packets (type 3). */
@RunWith(AppRunner.class)
public class PacketHandlerTest {

    private PacketHandler handler;
    private GattWriteQueue queue;

    @Before
    public void connection() {
        handler = (PacketHandler) ((DeviceConnection) new TaskDispatcher(6).target).recorder.packetHandler;
        // The write queue comes from the same recorder through the handler's session, so the
        // handler and the queue share state.
        queue = (GattWriteQueue) handler.session.recorder.writeQueue;
        // Enabled here so that enqueued beans are processed.
        queue.sendEnabled = true;
    }

    private SendBean enqueue(int command) {
        // Every bean carries the same three bytes; only the command differs between them.
        SendBean bean = new SendBean(1, null, new byte[] {1, 2, 3});
        bean.command = command;
        handler.enqueue(bean);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return bean;
    }

    @Test
    public void aType35ReplyFinishesOnlyItsOwnCommand() {
        enqueue(0x0223);
        SendBean next = enqueue(0x0224);

        // 35 is 0x23, the low byte of 0x0223, so this reply finishes that bean and leaves the
        // 0x0224 one pending.
        handler.parseDataPacket(35, 2, new byte[] {0, 0}, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        assertEquals(List.of(next), new ArrayList<>(queue.queue));
    }

    @Test
    public void aType6RealTimePacketIsReportedUnderItsOwnCode() {
        List<Integer> codes = new ArrayList<>();
        // Records only the data type code; the map is ignored.
        RealDataListener listener = (dataType, map) -> codes.add(dataType);
        // as PlatformYc registers DecodeYc on the connection's state
        handler.session.recorder.dataRef = new WeakReference<>(listener);

        // A type 6 packet reaches the listener exactly once, under code 1542.
        handler.forwardRawResponse(6, null, new byte[] {1});

        assertEquals(List.of(1542), codes);
    }
}
