/*
 * Looks up a file's owner through java.nio file attributes.
 */
package oracle.dbsysmodel.driver.sdk.productdriver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class OUIDriver {

    /**
     * The name of the file's owner.
     */
    public static String checkFileOwner(File file) {
        try {
            return Files.getOwner(file.toPath()).getName();
        } catch (IOException e) {
            // A failed lookup surfaces as an unchecked exception, never as a null name.
            throw new UncheckedIOException(e);
        }
    }
}
