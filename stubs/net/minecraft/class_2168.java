// Stand-in for Minecraft 1.20.1 ServerCommandSource (class_2168): who runs a command (a player or the console),
// its permission level, and where answers and errors go.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Consumer<class_2561> output;

    /** output: where answers and errors are shown. */
    public class_2168(MinecraftServer server, int permissionLevel, Consumer<class_2561> output) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** A player's source: answers are shown to the player. */
    public class_2168(class_3222 player, int permissionLevel) {
        this(player.getServer(), permissionLevel, text -> player.method_7353(text, false));
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get());
    }

    public void method_9213(class_2561 message) {
        output.accept(message);
    }
}
