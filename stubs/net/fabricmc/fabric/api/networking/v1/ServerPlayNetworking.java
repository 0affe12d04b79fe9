// Stand-in for Fabric API's ServerPlayNetworking: the server's payload receivers, and sending to one player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static Set<class_2960> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** True when the player's client registered a receiver for the channel. */
    public static boolean canSend(class_3222 player, class_2960 channel) {
        return player.networkHandler.canSend(channel);
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buffer) {
        player.networkHandler.sendPacket(channel, buffer);
    }

    /** The stand-in host's own: a payload that arrived from a player's client. */
    public static void receive(class_3244 handler, class_2960 channel, class_2540 buffer) {
        PlayChannelHandler receiver = RECEIVERS.get(channel);
        if (receiver != null) {
            class_3222 player = handler.method_32311();
            receiver.receive(player.getServer(), player, handler, buffer, handler);
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buffer,
                PacketSender responseSender);
    }
}
