// Stand-in for Fabric's FabricLoader: game and config folders taken from the system property
// bidding.runDir (default "run" under the working directory), created when missing.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return created(Path.of(System.getProperty("bidding.runDir", "run")).toAbsolutePath());
    }

    public Path getConfigDir() {
        return created(getGameDir().resolve("config"));
    }

    private static Path created(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
