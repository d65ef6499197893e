/*
 * Checks UpdateUtil's record-style hashing, its description format and how close treats
 * closeables, executors and anything else.
 */
package com.talnotia.skazka.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class UpdateUtilTest {
    /** The record fold: each field's hash added after multiplying the running value by 31. */
    private static int fold(int... hashes) {
        int result = 0;
        for (int hash : hashes) result = 31 * result + hash;
        return result;
    }

    @Test public void hashesFoldFieldsInOrder() {
        long halves = 0x1_0000_0002L; // folds to 1 ^ 2 = 3
        String a = "a";
        int h = a.hashCode();
        // -1L hashes to 0 because its two halves are equal. null contributes 0.
        assertEquals(fold(1, 2, 3, 0, h, 0, h, 0, h), UpdateUtil.hash(1, 2, halves, -1L, a, null, a, null, a));
        assertEquals(fold(3, 5, 3, h, 0, h), UpdateUtil.hash(halves, 5L, halves, a, null, a));
        assertEquals(fold(3, h, 0, h, 0), UpdateUtil.hash(halves, a, null, a, null));
        assertEquals(fold(3, h, 0, h, 0, h), UpdateUtil.hash(halves, a, null, a, null, a));
        assertEquals(fold(0, h), UpdateUtil.hash(null, a));
        assertEquals(fold(h, 0, h, 0), UpdateUtil.hash(a, null, a, null));
        // 1231 and 1237 are Boolean's hashes for true and false. Three nulls leave 1231 multiplied
        // by 31 three times.
        assertEquals(31 * 31 * 31 * 1231, UpdateUtil.hash(true, null, null, null));
        assertEquals(fold(1237, h, 0, h, 0, h, 0, h, 0, h, 0),
            UpdateUtil.hash(false, a, null, a, null, a, null, a, null, a, null));
        assertEquals(fold(1231, 1237, 1, 2, 3, 4, 5, h, 0, h),
            UpdateUtil.hash(true, false, 1, 2, 3, 4, 5, a, null, a));
    }

    @Test public void describeNamesFields() {
        // Field names come from the semicolon list, and the class's simple name heads the text.
        // The surplus value "extra" is left out.
        assertEquals("Integer[x=3, y=a]", UpdateUtil.describe(new Object[] {3, "a", "extra"}, Integer.class, "x;y"));
        assertEquals("Integer[]", UpdateUtil.describe(new Object[0], Integer.class, ""));
    }

    @Test public void closeReleasesWhatItCanAndRejectsTheRest() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        UpdateUtil.close((AutoCloseable) () -> closed.set(true));
        assertTrue(closed.get());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        AtomicBoolean ran = new AtomicBoolean();
        // The first task holds the single thread, so close returning with both tasks run shows it
        // waits for queued work before reporting termination.
        executor.execute(() -> sleep(100));
        executor.execute(() -> ran.set(true));
        UpdateUtil.close(executor);
        assertTrue(ran.get() && executor.isTerminated());

        // Neither a String nor null can be closed.
        assertThrows(IllegalArgumentException.class, () -> UpdateUtil.close("text"));
        assertThrows(IllegalArgumentException.class, () -> UpdateUtil.close(null));
    }

    /**
     * Swallows the interrupt so the executor task ends quietly.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
