/*
 * Runs GattWriteQueue on Robolectric's paused main looper with a disconnected RecorderHolder, so
 * no frame is ever answered, then moves the clock forward to reach the response timeouts. Each
 * test puts a SendBean straight into the queue list and calls sendFrontFrame. It then watches
 * three things: the codes the SendBean's callback receives, retryCount, and which entry is at the
 * head of the queue.
 */
package app.ble2;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.dispatch.TaskDispatcher;
import app.ecg.SendBean;
import device.data.RecorderHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Response timeouts of the BLE command queue: 3 s with two resends for requests, one 30 s try for group 3. */
@RunWith(AppRunner.class)
public class GattWriteQueueTest {

    private GattWriteQueue queue;
    /**
     * Codes passed to each SendBean's callback; -1 is the code for a final timeout.
     */
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void disconnectedQueue() {
        RecorderHolder state = new RecorderHolder();
        state.connected = false;
        queue = new GattWriteQueue(new TaskDispatcher(state, 11));
        queue.sendEnabled = true;
    }

    private SendBean enqueue(int groupType) {
        // Priority-2 bean whose callback records only the code; command and group are set
        // afterwards.
        SendBean bean = new SendBean(2, (code, value, data) -> codes.add(code), new byte[] {1, 2, 3});
        bean.command = 0x0A01;
        bean.groupType = groupType;
        queue.queue.add(bean);
        queue.sendFrontFrame();
        return bean;
    }

    private void after(long ms) {
        // Moves the looper clock forward and runs every delayed task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void unansweredRequestIsResentTwiceThenReportedAsFailedAndDropped() {
        SendBean request = enqueue(1);
        SendBean next = new SendBean(1, null, new byte[] {9});
        queue.queue.add(next);
        assertTrue(queue.sending.get());

        // Two 3 s timeouts give two resends, no callback yet, and the request still at the head.
        after(3000);
        after(3000);
        assertEquals(2, queue.retryCount);
        assertTrue(codes.isEmpty());
        assertSame(request, queue.queue.get(0));

        // The third timeout, 9 s in, reports -1, resets retryCount and drops the request, so next
        // comes to the head.
        after(3000);
        assertEquals(List.of(-1), codes);
        assertEquals(0, queue.retryCount);
        assertSame(next, queue.queue.get(0));
    }

    @Test
    public void groupThreeEntryIsNotRetried() {
        enqueue(3);

        after(3000);
        assertTrue(codes.isEmpty());

        // 3 s + 27 s = 30 s: only then does the group-3 entry fail; retryCount staying 0 shows it
        // was never resent.
        after(27000);
        assertEquals(List.of(-1), codes);
        assertTrue(queue.queue.isEmpty());
        assertEquals(0, queue.retryCount);
    }
}
