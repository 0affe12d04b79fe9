// Stand-in for Minecraft 1.20.1 ServerPlayNetworkHandler (class_3244): the server's end of one player's
// connection. It keeps every payload sent to the client and hands it to the client's end when one is joined.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public class class_3244 implements PacketSender {
    private class_3222 player;
    private final Set<class_2960> clientChannels;
    private final List<Packet> sent = new ArrayList<>();
    private class_634 client;

    /** clientChannels: the channels the client registered receivers for. */
    public class_3244(class_3222 player, Set<class_2960> clientChannels) {
        this.player = player;
        this.clientChannels = Set.copyOf(clientChannels);
    }

    public class_3222 method_32311() {
        return player;
    }

    /** The stand-in host's own: a respawn hands the connection to the new player entity. */
    public void setPlayer(class_3222 player) {
        this.player = player;
    }

    public void connect(class_634 client) {
        this.client = client;
    }

    public boolean canSend(class_2960 channel) {
        return clientChannels.contains(channel);
    }

    /** Every payload sent to this player's client, oldest first. */
    public List<Packet> sent() {
        return sent;
    }

    @Override
    public void sendPacket(class_2960 channel, class_2540 buffer) {
        sent.add(new Packet(channel, buffer.copy()));
        if (client != null) {
            client.receive(channel, buffer.copy());
        }
    }

    /** A payload from the client. */
    public void receive(class_2960 channel, class_2540 buffer) {
        ServerPlayNetworking.receive(this, channel, buffer);
    }

    public record Packet(class_2960 channel, class_2540 data) {
    }
}
