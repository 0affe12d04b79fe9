package dev.ragdoll;

import java.io.IOException;
import java.nio.file.Files;

import dev.ragdoll.network.SetRagdollPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The game as the tests run it: the mod loaded through its entry points, a fresh server whose overworld
 * has a stone floor (top at y=64) from -8 to 8, spawn at (0, 64, 0), default config, and a local client.
 */
public final class TestHost implements AutoCloseable {
    public final MinecraftServer server = new MinecraftServer();
    public final class_3218 world = server.getOverworld();
    public final class_310 client;

    /**
     * The saved config is deleted before the server starts, so every host runs on defaults rather
     * than values a previous test set.
     */
    public TestHost() {
        FabricLoader.getInstance().launch(EnvType.CLIENT);
        try {
            Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("ragdoll-server.properties"));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        // Stone at y=63 puts the floor's top at 64, the height of the spawn position.
        world.fill(new class_2338(-8, 63, -8), new class_2338(8, 63, 8), class_2246.STONE.getDefaultState());
        world.setSpawnPos(new class_2338(0, 64, 0));
        server.start();
        client = new class_310();
    }

    /** The player who plays on the local client. */
    public class_3222 joinLocal(String name) {
        return server.join(name, client);
    }

    /** A player whose client runs the mod but is not simulated: what the server sends it is kept. */
    public class_3222 joinRemote(String name) {
        return server.join(name, null);
    }

    /** The player's request to be ragdolled reaches the server, as its client sends it on R. */
    public static void ragdoll(class_3222 player) {
        class_2540 buffer = PacketByteBufs.create();
        // The same bytes a client would write, handed straight to the server's handler, so the
        // player needs no client of its own.
        new SetRagdollPayload(true, class_243.field_1353).write(buffer);
        player.networkHandler.receive(SetRagdollPayload.ID, buffer);
    }

    /** Client tick, then server tick, as many times as asked. */
    public void tick(int count) {
        // Client before server in every round; tests that count rounds after a key press depend on
        // this order.
        for (int index = 0; index < count; index++) {
            client.tick();
            server.tick();
        }
    }

    @Override
    public void close() {
        server.stop();
        client.disconnect();
    }
}
