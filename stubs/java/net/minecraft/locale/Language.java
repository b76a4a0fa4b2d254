// Stand-in for Minecraft's Language: the strings of every assets/*/lang/<code>.json on the
// classpath (directories and jars) for one language code; a missing key falls back to itself.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class Language {
    private static final Map<String, Language> CACHE = new ConcurrentHashMap<>();
    private static volatile String selected = "en_us";

    private final String code;
    private final Map<String, String> strings;

    private Language(String code, Map<String, String> strings) {
        this.code = code;
        this.strings = strings;
    }

    public static Language getInstance() { return forCode(selected); }

    public static void setSelected(String code) { selected = code; }

    /**
     * Only the requested code is loaded; Minecraft's client language loads en_us first and lays
     * the chosen language over it, so keys missing from that language show English text rather
     * than the key.
     */
    public static Language forCode(String code) { return CACHE.computeIfAbsent(code, Language::load); }

    public String code() { return code; }

    public boolean has(String key) { return strings.containsKey(key); }

    public String getOrDefault(String key) { return strings.getOrDefault(key, key); }

    private static Language load(String code) {
        Map<String, String> strings = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("assets"))) {
                URI uri = url.toURI();
                if (!"jar".equals(uri.getScheme())) {
                    readAssets(Path.of(uri), code, strings);
                    continue;
                }
                try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                    readAssets(fs.getPath("/assets"), code, strings);
                } catch (FileSystemAlreadyExistsException e) {
                    readAssets(FileSystems.getFileSystem(uri).getPath("/assets"), code, strings);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new Language(code, Map.copyOf(strings));
    }

    private static void readAssets(Path assets, String code, Map<String, String> into) throws IOException {
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : namespaces.sorted().toList()) {
                Path file = ns.resolve("lang").resolve(code + ".json");
                if (!Files.isRegularFile(file)) continue;
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
                        if (e.getValue().isJsonPrimitive()) into.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
    }
}
