/*
 * Checks that buildMessage joins its parts in order and returns a StringBuilder that can still be
 * appended to.
 */
package app.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogMessageBuilderTest {
    @Test
    public void buildsAMessageThatCanBeAppendedTo() {
        StringBuilder message = LogMessageBuilder.buildMessage("frame ", 3, " of");
        assertEquals("frame 3 of", message.toString());
        assertEquals("frame 3 of 10", message.append(" 10").toString());
    }
}
