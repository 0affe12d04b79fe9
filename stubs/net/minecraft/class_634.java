// Stand-in for Minecraft 1.20.1 ClientPlayNetworkHandler (class_634): the client's end of its connection.
package net.minecraft;

import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

public class class_634 implements PacketSender {
    private final class_310 client;
    private final class_3244 server;
    private final Set<class_2960> serverChannels;

    /** serverChannels: the channels the server registered receivers for. */
    public class_634(class_310 client, class_3244 server, Set<class_2960> serverChannels) {
        this.client = client;
        this.server = server;
        this.serverChannels = Set.copyOf(serverChannels);
    }

    public boolean canSend(class_2960 channel) {
        return serverChannels.contains(channel);
    }

    @Override
    public void sendPacket(class_2960 channel, class_2540 buffer) {
        server.receive(channel, buffer.copy());
    }

    /** A payload from the server. */
    public void receive(class_2960 channel, class_2540 buffer) {
        ClientPlayNetworking.receive(client, this, channel, buffer);
    }
}
