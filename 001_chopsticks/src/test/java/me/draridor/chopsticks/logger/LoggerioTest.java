/*
 * Checks that Loggerio reads back null before any write, that each write replaces the file rather
 * than appending, and that a read ends every line with a newline. It then counts this process's
 * open descriptors on the file to show that none stay open after writes and reads.
 */
package me.draridor.chopsticks.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerioTest {

    @Test
    public void writeReplacesFileAndReadEndsEachLine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Loggerio logger = new Loggerio(context, "log.txt");
        assertNull(logger.readData());

        logger.writeData("one\ntwo");
        assertEquals("one\ntwo\n", logger.readData());

        logger.writeData("three");
        // Only "three\n" remains, so the earlier text was overwritten.
        assertEquals("three\n", logger.readData());
        assertEquals(0, openHandles(context.getFileStreamPath("log.txt")));
    }

    /**
     * Resolves each /proc/self/fd link and compares it with the file's canonical path. This works
     * only on Linux-like systems.
     */
    private static int openHandles(File file) throws Exception {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath()))
                    count++;
            } catch (Exception gone) {
                // The descriptor was closed while listing.
            }
        }
        return count;
    }
}
