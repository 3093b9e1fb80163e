package me.draridor.chopsticks.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerioTest {

    @Test
    public void writeReplacesFileAndReadEndsEachLine() {
        Loggerio logger = new Loggerio(RuntimeEnvironment.getApplication(), "log.txt");
        assertNull(logger.readData());

        logger.writeData("one\ntwo");
        assertEquals("one\ntwo\n", logger.readData());

        logger.writeData("three");
        assertEquals("three\n", logger.readData());
    }
}
