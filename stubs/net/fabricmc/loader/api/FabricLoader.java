// Stand-in for Fabric Loader's FabricLoader: finds the mods by their fabric.mod.json on the classpath, runs their
// entry points once, loads their en_us.json language files, and gives the config folder under the game folder
// (the working directory). Mixins are not applied: see the README.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2561;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private List<JsonObject> mods;
    private boolean mainStarted;
    private boolean clientStarted;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    /** Runs every mod's main entry points, and its client ones on the client; each runs once. */
    public synchronized void launch(EnvType side) {
        if (!mainStarted) {
            mainStarted = true;
            for (JsonObject mod : mods()) {
                loadLanguage(mod.get("id").getAsString());
            }
            getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        }
        if (side == EnvType.CLIENT && !clientStarted) {
            clientStarted = true;
            getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        }
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods()) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) {
                continue;
            }
            // Each entry must be a plain class-name string built through its no-argument
            // constructor, whereas Fabric Loader also accepts objects with an adapter and entries
            // that name a method or field.
            for (JsonElement entry : all.getAsJsonArray(key)) {
                try {
                    entrypoints.add(type.cast(Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException exception) {
                    // Fabric Loader reports such a failure as an EntrypointException instead.
                    throw new IllegalStateException("Cannot create entry point " + entry, exception);
                }
            }
        }
        return entrypoints;
    }

    private List<JsonObject> mods() {
        if (mods == null) {
            mods = new ArrayList<>();
            try {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return mods;
    }

    /**
     * Reads only en_us and only at the first launch, whereas Fabric Loader itself reads no
     * language files and leaves them to the game's resource loading.
     */
    private static void loadLanguage(String modId) {
        InputStream stream = FabricLoader.class.getResourceAsStream("/assets/" + modId + "/lang/en_us.json");
        if (stream == null) {
            return;
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            class_2561.addTranslations(entries);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
