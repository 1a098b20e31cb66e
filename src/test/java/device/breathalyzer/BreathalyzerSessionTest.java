package device.breathalyzer;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The breathalyzer frame's CRC (reflected 0xA001, initial 0xFFFF) over the bytes before the CRC. */
public class BreathalyzerSessionTest {

    @Test
    public void theCrcIsModbus() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x4B37, BreathalyzerSession.computeCrc(check, check.length));
    }
}
