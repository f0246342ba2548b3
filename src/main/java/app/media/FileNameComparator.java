/*
 * Orders files by the integer before the first dot of their names, so "9.jpg" precedes "10.jpg"; a
 * non-numeric prefix makes parseInt throw.
 */
package app.media;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator<File> {
    @Override
    public int compare(File f1, File f2) {
        final int difference = Integer.parseInt(f1.getName().split("\\.")[0]) - Integer.parseInt(f2.getName().split("\\.")[0]);
        return difference > 0 ? 1 : (difference == 0 ? 0 : -1);
    }
}
