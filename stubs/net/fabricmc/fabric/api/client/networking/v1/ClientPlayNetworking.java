// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers, and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static Set<class_2960> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** True when the server this client plays on registered a receiver for the channel. */
    public static boolean canSend(class_2960 channel) {
        class_310 client = class_310.method_1551();
        return client != null && client.getNetworkHandler() != null && client.getNetworkHandler().canSend(channel);
    }

    public static void send(class_2960 channel, class_2540 buffer) {
        class_310.method_1551().getNetworkHandler().sendPacket(channel, buffer);
    }

    /** The stand-in host's own: a payload that arrived from the server. */
    public static void receive(class_310 client, class_634 handler, class_2960 channel, class_2540 buffer) {
        PlayChannelHandler receiver = RECEIVERS.get(channel);
        if (receiver != null) {
            receiver.receive(client, handler, buffer, handler);
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buffer, PacketSender responseSender);
    }
}
