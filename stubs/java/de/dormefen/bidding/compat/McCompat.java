// Stand-in for the bidding core's McCompat: "opens" a file by handing its path on (printed).
package de.dormefen.bidding.compat;

import java.nio.file.Files;
import java.nio.file.Path;

public final class McCompat {
    private McCompat() {}

    /** Prints "[open] <path>"; false when there is no such file. */
    public static boolean openPath(Path path) {
        if (path == null || !Files.exists(path)) {
            return false;
        }
        System.out.println("[open] " + path.toAbsolutePath());
        return true;
    }
}
