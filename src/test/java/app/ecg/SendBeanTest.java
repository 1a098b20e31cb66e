/*
 * Plain JUnit, with no Android runner. Checks how SendBean orders itself in a
 * java.util.PriorityQueue, and how nextChunk cuts a payload into pieces, including an empty
 * payload and a replaced one.
 */
package app.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.PriorityQueue;

import org.junit.Test;

/** The send queue's order (higher priority first, then arrival) and the chunking of a payload. */
public class SendBeanTest {

    @Test
    public void queueServesHigherPriorityFirstThenArrivalOrder() {
        SendBean lowFirst = new SendBean(1, null, new byte[1]);
        SendBean high = new SendBean(2, null, new byte[1]);
        SendBean lowSecond = new SendBean(1, null, new byte[1]);
        PriorityQueue<SendBean> queue = new PriorityQueue<>();
        // lowSecond is added before lowFirst yet comes out after it, so arrival order follows
        // construction order, not insertion into the queue.
        queue.add(lowSecond);
        queue.add(lowFirst);
        queue.add(high);

        assertSame(high, queue.poll());
        assertSame(lowFirst, queue.poll());
        assertSame(lowSecond, queue.poll());
    }

    @Test
    public void largePayloadIsHandedOutInChunksOf100000Bytes() {
        // 250000 = 100000 + 100000 + 50000; the marker bytes sit at the first byte of the second
        // chunk and the last byte of the third.
        byte[] payload = new byte[250000];
        payload[100000] = 7;
        payload[249999] = 9;
        SendBean bean = new SendBean(1, null, payload);

        byte[] first = bean.nextChunk();
        byte[] second = bean.nextChunk();
        byte[] last = bean.nextChunk();

        assertEquals(100000, first.length);
        assertEquals(100000, second.length);
        assertEquals(7, second[0]);
        assertEquals(50000, last.length);
        assertEquals(9, last[49999]);
        assertNull(bean.nextChunk());
    }

    @Test
    public void emptyPayloadYieldsOneEmptyChunkAndNewPayloadStartsOver() {
        SendBean bean = new SendBean(1, null, new byte[0]);
        // An empty payload still gives one empty chunk before null.
        assertArrayEquals(new byte[0], bean.nextChunk());
        assertNull(bean.nextChunk());

        // A new payload restarts chunking from its first byte.
        bean.setPayload(0x0A01, new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, bean.nextChunk());
        assertNull(bean.nextChunk());
    }
}
