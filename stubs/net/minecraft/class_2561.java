// Stand-in for Minecraft 1.20.1 Text (class_2561): literal or translatable chat text, resolved with the
// en_us.json language files of the loaded mods.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_2561 {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private final String content;
    private final boolean translatable;

    private class_2561(String content, boolean translatable) {
        this.content = content;
        this.translatable = translatable;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, false);
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(key, true);
    }

    /** The stand-in host's own: adds a language file's entries. */
    public static void addTranslations(Map<String, String> entries) {
        TRANSLATIONS.putAll(entries);
    }

    /** The words shown to the player. */
    public String getString() {
        return translatable ? TRANSLATIONS.getOrDefault(content, content) : content;
    }

    /**
     * Gives the shown words here, whereas Minecraft's Text gives a debug form such as
     * literal{...}.
     */
    @Override
    public String toString() {
        return getString();
    }
}
