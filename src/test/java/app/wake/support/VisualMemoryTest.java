/*
 * Checks how VisualMemory turns a photo description into an object name, counts rounds and judges
 * freshness over five minutes. Each test builds a new memory, so rounds and storedAt start from
 * their defaults.
 */
package app.wake.support;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The visual mode's memory: object name taken from the photo description, fresh for five minutes. */
@RunWith(AppRunner.class)
public class VisualMemoryTest {

    @Test
    public void nameIsTheTextAfterThePrefixUpToPunctuation() {
        VisualMemory memory = new VisualMemory();
        // The expected name begins after "这是" and stops before the full-width comma. The first
        // store sets rounds to 1.
        memory.store("这是一只猫，很可爱");
        assertEquals("只猫", memory.objectName);
        assertEquals(1, memory.rounds);

        // The expected name begins after "图片中是个" and stops before the full-width full stop.
        memory.store("图片中是个红色的杯子。");
        assertEquals("红色的杯子", memory.objectName);
    }

    @Test
    public void nameIsCappedAtTenCharactersOrFifteenWithoutAPrefix() {
        VisualMemory memory = new VisualMemory();
        // The expected name is the ten characters starting at 二, so the trailing 一十二 is dropped by
        // the cap.
        memory.store("这是一二三四五六七八九十十一十二");
        assertEquals("二三四五六七八九十十", memory.objectName);

        memory.store("ABCDEFGHIJKLMNOPQRST");
        // With no prefix, the first fifteen of the twenty letters are kept, A through O.
        assertEquals("ABCDEFGHIJKLMNO", memory.objectName);
    }

    @Test
    public void memoryIsFreshOnlyWithinFiveMinutesOfStore() {
        VisualMemory memory = new VisualMemory();
        assertFalse(memory.isFresh());
        memory.store("一本书");
        assertTrue(memory.isFresh());
        // Backdating storedAt by five minutes plus one millisecond puts it just outside the
        // window, so the test checks the limit from the stale side.
        memory.storedAt = System.currentTimeMillis() - 5 * 60 * 1000L - 1;
        assertFalse(memory.isFresh());
    }
}
