package quanero.apps.weddingcardmaker.comparator;

import java.io.File;

/**
 * Orders files by last-modified time, oldest first; the creations grids reverse it to show the
 * newest first.
 */
public class FileDateComparator extends FileComparator {

    public static final FileDateComparator INSTANCE = new FileDateComparator();

    @Override
    public int compare(File first, File second) {
        // Long.compare avoids overflowing an int difference; a missing file reports 0 and sorts
        // first.
        return Long.compare(first.lastModified(), second.lastModified());
    }
}
