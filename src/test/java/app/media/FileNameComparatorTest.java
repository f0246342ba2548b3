/*
 * Checks that FileNameComparator orders files by the number before the first dot in the name, and
 * that a name with no number there throws NumberFormatException.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FileNameComparatorTest {
    @Test
    public void sortsByTheNumberBeforeTheFirstDot() {
        List<File> files = Arrays.asList(new File("9.jpg"), new File("10.jpg"), new File("2.png"));
        files.sort(new FileNameComparator());
        // Numeric order puts 9 before 10, where plain string order would put 10 first.
        assertEquals(Arrays.asList(new File("2.png"), new File("9.jpg"), new File("10.jpg")), files);
    }

    @Test
    public void nameWithNoNumberThrows() {
        assertThrows(NumberFormatException.class,
                () -> new FileNameComparator().compare(new File("cover.jpg"), new File("1.jpg")));
    }
}
