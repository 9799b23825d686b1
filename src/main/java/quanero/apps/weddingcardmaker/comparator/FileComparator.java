/*
 * Base for file comparators whose toString reports the concrete subclass's simple name.
 */
package quanero.apps.weddingcardmaker.comparator;

import java.io.File;
import java.util.Comparator;

abstract class FileComparator implements Comparator<File> {
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
