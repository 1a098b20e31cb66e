/*
 * Drives EcgSyncHandler directly, with a BleCommandHandler double that records every frame sent
 * and every onDone call, so no device is involved. Header tests call initFromHeader and read the
 * counts it stores. Resend tests mark received bits by hand, call handleResend, and decode the one
 * frame sent back through EcgPacketParser. One test swaps the static SyncMetrics.cacheDir and
 * restores it, since that value is shared with the other tests.
 */
package ecg;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.protocol.EcgBean;
import app.protocol.MessageBean;
import ble.BleCommandHandler;
import sync.SyncMetrics;
import sync.SyncPrefs;

/**
 * The ECG recorder's history sync: the header seq gives the packet counts, and a resend request
 * (command 36) lists the first 40 packets still missing.
 */
@RunWith(AppRunner.class)
public class EcgSyncHandlerTest {

    private final List<byte[]> sent = new ArrayList<>();
    private final List<EcgBean> done = new ArrayList<>();
    /**
     * Kept apart from done because onDone may be called with a null record, which the list stores
     * as an ordinary entry.
     */
    private boolean doneCalled;
    private EcgSyncHandler sync;

    @Before
    public void setUp() {
        // Only the constructor's work with the application context matters here; the instance is
        // dropped.
        new SyncPrefs(RuntimeEnvironment.getApplication());
        sync = new EcgSyncHandler();
        sync.bleHandler = new BleCommandHandler() {
            @Override
            public void send(byte[] data) {
                sent.add(data);
            }

            @Override
            public void onDone(EcgBean ecgBean) {
                doneCalled = true;
                done.add(ecgBean);
            }
        };
    }

    /** The resend request as the device reads it: state and the listed packet numbers. */
    private MessageBean sentRequest() {
        // Exactly one frame must have been sent. The parser gets each byte with its index, and
        // only the result for the final byte is kept, so that result must be the completed
        // message.
        assertEquals(1, sent.size());
        byte[] frame = sent.get(0);
        EcgPacketParser parser = new EcgPacketParser();
        MessageBean bean = null;
        for (int i = 0; i < frame.length; i++) bean = parser.parseByte(frame[i], i);
        assertNotNull("the request frame does not parse", bean);
        assertEquals(36, bean.cmd);
        return bean;
    }

    private static int[] listed(MessageBean bean) {
        // Payload layout: one unsigned count byte, then that many 4-byte little-endian packet
        // numbers. Two numbers make 1 + 2 × 4 = 9 bytes, and any extra byte fails the hasRemaining
        // check.
        ByteBuffer buffer = ByteBuffer.wrap(bean.payload).order(ByteOrder.LITTLE_ENDIAN);
        int[] seqs = new int[buffer.get() & 0xFF];
        for (int i = 0; i < seqs.length; i++) seqs[i] = buffer.getInt();
        assertFalse(buffer.hasRemaining());
        return seqs;
    }

    @Test
    public void theHeaderGivesTheNonEcgAndEcgPacketCounts() {
        // The top two bits are set and the upper half holds 3, so the non-ECG count is 3. The ECG
        // count is the lower 30 bits, 3 × 65536 + 5 = 196613, and progress covers both, 196616.
        int header = 0x80000000 | 0x40000000 | (3 << 16) | 5;
        assertTrue(sync.initFromHeader(header));
        assertEquals(3, sync.nonEcgData.total);
        assertEquals(3 * 65536 + 5, sync.ecgRecord.count);
        assertEquals(3 + 3 * 65536 + 5, sync.progress.total);
        assertFalse(doneCalled);
    }

    @Test
    public void aHeaderWithoutEcgPacketsEndsTheSyncWithoutARecord() {
        // The low bits are non-zero (196608), but the top two bits are clear, and the handler
        // reports completion with a null record.
        assertFalse(sync.initFromHeader(3 << 16));
        assertTrue(doneCalled);
        assertNull(done.get(0));
    }

    @Test
    public void aNonEcgResendListsTheFirstFortyMissingPackets() {
        sync.nonEcgData = new AutoScrollTask(50);
        // Packets 0, 1, 3 and 4 of 50 are marked. The missing ones are 2 and 5 to 49, 46 in all,
        // and the request stops at 40 of them: 2, 5, …, 43.
        for (int i = 0; i < 5; i++) if (i != 2) sync.nonEcgData.received.setBit(i);
        // The last argument picks the section: 0 here for non-ECG data, echoed as the request's
        // state. A value of 1 selects the ECG record.
        sync.handleResend(new MessageBean((byte) 36, 0, null, (byte) 0));
        MessageBean request = sentRequest();
        assertEquals(0, request.state);
        int[] seqs = listed(request);
        assertEquals(40, seqs.length);
        assertEquals(2, seqs[0]);
        assertEquals(5, seqs[1]);
        assertEquals(43, seqs[39]);
    }

    @Test
    public void aNonEcgFileThatCannotBeWrittenIsNotReportedComplete() {
        File cacheDir = SyncMetrics.cacheDir;
        // This subdirectory does not exist. With both packets received the handler sends nothing,
        // and the finally block restores the static for later tests.
        SyncMetrics.cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing");
        try {
            sync.nonEcgData = new AutoScrollTask(2);
            sync.nonEcgData.received.setBit(0);
            sync.nonEcgData.received.setBit(1);
            sync.handleResend(new MessageBean((byte) 36, 0, null, (byte) 0));
            assertTrue(sent.isEmpty());
        } finally {
            SyncMetrics.cacheDir = cacheDir;
        }
    }

    @Test
    public void anEcgResendListsTheMissingEcgPackets() {
        sync.ecgRecord = new EcgRecord(70, sync);
        // Only packets 1 and 64 of 70 are left unmarked, so the list holds just these two, in
        // ascending order.
        for (int i = 0; i < 70; i++) if (i != 1 && i != 64) sync.ecgRecord.received.setBit(i);
        sync.handleResend(new MessageBean((byte) 36, 0, null, (byte) 1));
        MessageBean request = sentRequest();
        assertEquals(1, request.state);
        int[] seqs = listed(request);
        assertEquals(2, seqs.length);
        assertEquals(1, seqs[0]);
        assertEquals(64, seqs[1]);
    }
}
