/*
 * Runs the shared BleSerialReader singleton through a ServiceTask on the test thread, with a
 * scripted input and a byte buffer as output, and checks that only whole frames are echoed. The
 * singleton keeps its state between tests, so @After resets it.
 */
package serial;

import static org.junit.Assert.assertArrayEquals;

import com.pelverex.ai.jobs.AppRunner;
import com.pelverex.ai.service.ServiceTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The serial read loop (ServiceTask kind 21): frames AA 55 len cmd payload, each one echoed back. */
@RunWith(AppRunner.class)
public class BleSerialReaderTest {

    private final BleSerialReader reader = BleSerialReader.INSTANCE;

    @After
    public void stop() {
        reader.running = false;
        reader.input = null;
        reader.output = null;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void dropsAMisalignedHeaderAndKeepsTheStartOfTheNextFrame() {
        // The first chunk starts with AA but not AA 55, so none of it is echoed. The second holds
        // a whole frame, where length 2 covers cmd and one payload byte, and it ends with the AA
        // 55 of a frame that the third chunk completes.
        ArrayDeque<byte[]> reads = new ArrayDeque<>(Arrays.asList(
                bytes(0xAA, 0x00, 0x02, 0x05, 0x06),
                bytes(0xAA, 0x55, 0x02, 0x01, 0x02, 0xAA, 0x55),
                bytes(0x02, 0x03, 0x04)));
        reader.input = new InputStream() {
            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] chunk) {
                byte[] next = reads.poll();
                if (next == null) {
                    // Clearing the flag before returning -1 is what ends the loop inside run().
                    reader.running = false;
                    return -1;
                }
                System.arraycopy(next, 0, chunk, 0, next.length);
                return next.length;
            }
        };
        ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        reader.output = echoed;
        reader.running = true;

        new ServiceTask(reader, 21, null).run();

        assertArrayEquals(bytes(0xAA, 0x55, 0x02, 0x01, 0x02, 0xAA, 0x55, 0x02, 0x03, 0x04), echoed.toByteArray());
    }
}
