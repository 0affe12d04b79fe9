// Stand-in for Minecraft 1.20.1 ServerPlayerEntity (class_3222): a player on the server, with its connection.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    private final String name;
    public class_3244 networkHandler;
    /** Set when the server moved the player itself; the client copies the position then. */
    public boolean teleported;

    public class_3222(MinecraftServer server, class_3218 world, String name, UUID uuid) {
        super(world, uuid);
        this.server = server;
        this.name = name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    /**
     * This only sets a flag, whereas Minecraft's player sends the client a teleport through its
     * connection.
     */
    @Override
    public void method_5859(double x, double y, double z) {
        super.method_5859(x, y, z);
        teleported = true;
    }
}
