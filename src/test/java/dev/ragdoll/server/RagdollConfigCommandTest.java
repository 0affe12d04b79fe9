package dev.ragdoll.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import dev.ragdoll.TestHost;
import dev.ragdoll.client.ClientRagdollManager;
import dev.ragdoll.config.RagdollServerConfig;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RagdollConfigCommandTest {
    @Test
    void operatorsListGetSetAndReloadThePhysicsConfig() throws Exception {
        try (TestHost host = new TestHost()) {
            class_3222 player = host.joinLocal("Steve");
            List<String> out = new ArrayList<>();
            class_2168 console = new class_2168(host.server, 4, text -> out.add(text.getString()));
            class_2168 op = new class_2168(player, 2);
            // Level 0 throws a syntax error, while the op (2) and the console (4) get through.
            assertThrows(CommandSyntaxException.class, () -> host.server.executeCommand(new class_2168(player, 0), "/ragdoll config"));
            host.server.executeCommand(op, "/ragdoll config");
            assertEquals("/ragdoll config list|get <ключ>|set <ключ> <значение>|reload", player.messages().get(0).getString());

            int keys = RagdollServerConfig.keys().size();
            // list returns the key count and sends one message per section, each headed by its
            // name, so the total line count is keys plus sections.
            assertEquals(keys, host.server.executeCommand(console, "ragdoll config list"));
            assertEquals(List.of("[air]", "[core]", "[explosion]", "[external]", "[grab]", "[interaction]", "[surface]", "[water]"),
                    out.stream().map(message -> message.lines().findFirst().orElse("")).toList());
            assertEquals(keys + out.size(), out.stream().mapToLong(message -> message.lines().count()).sum());
            assertTrue(out.get(1).contains("\ncore.gravity=-9.0\n"), out.get(1));
            out.clear();
            // get and set word an unknown key differently, and a non-numeric value is refused as
            // not finite.
            for (String line : List.of("get core.gravity", "get nope", "set nope 1", "set core.gravity x")) {
                host.server.executeCommand(console, "ragdoll config " + line);
            }
            assertEquals(List.of("core.gravity = -9.0", "Неизвестный параметр: nope", "Unknown config key: nope",
                    "Value must be a finite number"), out);

            player.method_5859(0.5D, 66.0D, 0.5D);
            host.tick(1);
            host.client.pressKey(GLFW.GLFW_KEY_R);
            host.tick(20);
            assertTrue(player.method_5740());
            out.clear();
            // 30 is clamped to 20.0, then saved and applied. Applying ends the active ragdoll
            // where it is and tells its client.
            host.server.executeCommand(console, "ragdoll config set core.gravity 30");
            assertEquals(List.of("core.gravity = 20.0 (сохранено и применено)"), out);
            host.tick(1);
            assertFalse(player.method_5740(), "the ragdoll ends in place");
            assertNull(ClientRagdollManager.instance().renderSampleFor(player.method_5628()), "its client is told");
            Path file = FabricLoader.getInstance().getConfigDir().resolve(RagdollServerConfig.FILE_NAME);
            Properties saved = new Properties();
            saved.load(new StringReader(Files.readString(file)));
            // The saved file holds every key, not just the one that changed.
            assertEquals(keys, saved.size());
            assertEquals("20.0", saved.getProperty("core.gravity"));

            double before = player.method_5829().method_1005().method_10214();
            host.client.pressKey(GLFW.GLFW_KEY_R);
            host.tick(12);
            // With gravity at +20, the next ragdoll rises more than 1.5 in 12 ticks.
            assertTrue(player.method_5829().method_1005().method_10214() > before + 1.5D, "the next ragdoll falls upwards");

            // Reload reads edits made straight to the file, parses -3 as -3.0, and also ends the
            // rising ragdoll.
            Files.writeString(file, Files.readString(file).replace("core.gravity=20.0", "core.gravity=-3"));
            out.clear();
            host.server.executeCommand(console, "ragdoll config reload");
            host.server.executeCommand(console, "ragdoll config get core.gravity");
            assertEquals(List.of("Конфиг Ragdoll перечитан с диска и применён", "core.gravity = -3.0"), out);
            assertFalse(player.method_5740());

            CommandDispatcher<class_2168> dispatcher = host.server.getCommandDispatcher();
            List<String> suggested = dispatcher.getCompletionSuggestions(dispatcher.parse("/ragdoll config set ", op)).join()
                    .getList().stream().map(Suggestion::getText).toList();
            // Key suggestions for set come in the order of keys().
            assertEquals(List.copyOf(RagdollServerConfig.keys()), suggested);
        }
    }
}
