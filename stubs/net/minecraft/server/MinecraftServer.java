// Stand-in for Minecraft 1.20.1 MinecraftServer: the host's part of a server. It starts (commands registered,
// SERVER_STARTING), runs ticks (its task queue, then END_SERVER_TICK, then the players' positions and
// velocities go to the clients), lets players join, change level, respawn and leave, and stops
// (players leave, SERVER_STOPPED). Every player in a level sees every other one there (START_TRACKING).
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_742;
import net.minecraft.class_746;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final List<class_3218> worlds = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final CommandDispatcher<class_2168> commands = new CommandDispatcher<>();
    private final Map<class_3222, class_310> clients = new HashMap<>();
    private int ticks;

    public MinecraftServer() {
        worlds.add(new class_3218(this));
    }

    public class_3218 getOverworld() {
        return worlds.get(0);
    }

    /** Adds another level, as the Nether or the End is one. */
    public class_3218 createWorld() {
        class_3218 world = new class_3218(this);
        worlds.add(world);
        return world;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public int method_3780() {
        return ticks;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void start() {
        // Never fires SERVER_STARTED, which Fabric fires once Minecraft's server has started.
        CommandRegistrationCallback.EVENT.invoker().register(commands, new class_7157(), class_2170.class_5364.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
    }

    /**
     * Fires only END_SERVER_TICK, never START_SERVER_TICK or the per-world tick events that Fabric
     * fires around each Minecraft tick, and ticks no worlds.
     */
    public void tick() {
        ticks++;
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        for (Map.Entry<class_3222, class_310> entry : clients.entrySet()) {
            for (class_1297 entity : List.copyOf(entry.getKey().method_37908().entities())) {
                if (entity instanceof class_3222 player) {
                    sendPosition(player, entry.getValue());
                }
            }
        }
    }

    /**
     * Never fires SERVER_STOPPING, which Fabric fires before Minecraft's server shuts down.
     */
    public void stop() {
        for (class_3222 player : List.copyOf(playerManager.getPlayerList())) {
            disconnect(player);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** The console's command source, with every permission; answers are printed. */
    public class_2168 getCommandSource() {
        return new class_2168(this, 4, text -> System.out.println(text.getString()));
    }

    /** Runs a typed command line, as the console or a player's chat does. */
    public int executeCommand(class_2168 source, String line) throws CommandSyntaxException {
        return commands.execute(line, source);
    }

    public CommandDispatcher<class_2168> getCommandDispatcher() {
        return commands;
    }

    /** A player joins at the spawn point, playing on the client, or with a client that is not simulated (null). */
    public class_3222 join(String name, class_310 client) {
        // Fires neither INIT nor JOIN of ServerPlayConnectionEvents, which Fabric fires as a
        // player connects to Minecraft's server.
        class_3218 world = getOverworld();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = new class_3222(this, world, name, uuid);
        class_2338 spawn = world.method_43126();
        player.method_5859(spawn.method_10263() + 0.5D, spawn.method_10264(), spawn.method_10260() + 0.5D);
        player.networkHandler = new class_3244(player, ClientPlayNetworking.getGlobalReceivers());
        playerManager.getPlayerList().add(player);
        if (client != null) {
            clients.put(player, client);
        }
        spawn(player, world);
        return player;
    }

    public void disconnect(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.networkHandler, this);
        playerManager.getPlayerList().remove(player);
        despawn(player);
        class_310 client = clients.remove(player);
        if (client != null) {
            client.disconnect();
        }
    }

    public void moveToWorld(class_3222 player, class_3218 world) {
        // Never fires ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD, which Fabric fires
        // when Minecraft moves a player to another level.
        despawn(player);
        spawn(player, world);
    }

    /** Replaces the player with a new entity (same UUID, new id) at the spawn point, as a respawn does. */
    public class_3222 respawn(class_3222 old) {
        // Fires neither COPY_FROM nor AFTER_RESPAWN of ServerPlayerEvents, which Fabric fires on
        // Minecraft's respawn; only name, UUID and connection carry over to the new entity.
        class_3218 world = getOverworld();
        class_3222 player = new class_3222(this, world, old.getName(), old.method_5667());
        class_2338 spawn = world.method_43126();
        player.method_5859(spawn.method_10263() + 0.5D, spawn.method_10264(), spawn.method_10260() + 0.5D);
        player.networkHandler = old.networkHandler;
        player.networkHandler.setPlayer(player);
        List<class_3222> players = playerManager.getPlayerList();
        players.set(players.indexOf(old), player);
        despawn(old);
        old.remove();
        class_310 client = clients.remove(old);
        if (client != null) {
            clients.put(player, client);
        }
        spawn(player, world);
        return player;
    }

    private void spawn(class_3222 player, class_3218 world) {
        world.addEntity(player);
        class_310 client = clients.get(player);
        if (client != null) {
            class_638 clientWorld = new class_638(world);
            class_746 local = new class_746(clientWorld, player.method_5667());
            copy(player, local);
            clientWorld.addEntity(local);
            client.field_1687 = clientWorld;
            client.field_1724 = local;
            class_634 handler = new class_634(client, player.networkHandler, ServerPlayNetworking.getGlobalReceivers());
            player.networkHandler.connect(handler);
            client.connect(handler);
        }
        for (class_1297 entity : List.copyOf(world.entities())) {
            if (entity instanceof class_3222 other && other != player) {
                addCopy(other, player);
                addCopy(player, other);
                EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(other, player);
                EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(player, other);
            }
        }
    }

    private void despawn(class_3222 player) {
        // Never fires EntityTrackingEvents.STOP_TRACKING, which Fabric fires in Minecraft when a
        // viewer stops seeing a player.
        player.method_37908().removeEntity(player);
        for (class_310 client : clients.values()) {
            if (client.field_1687 != null && client.field_1687.method_8469(player.method_5628()) != null) {
                client.field_1687.removeEntity(client.field_1687.method_8469(player.method_5628()));
            }
        }
    }

    private void addCopy(class_3222 tracked, class_3222 viewer) {
        class_310 client = clients.get(viewer);
        if (client != null && client.field_1687 != null) {
            class_742 copy = new class_742(client.field_1687, tracked.method_5667());
            copy(tracked, copy);
            client.field_1687.addEntity(copy);
        }
    }

    private static void copy(class_3222 from, class_742 to) {
        to.setId(from.method_5628());
        to.method_5859(from.method_19538().method_10216(), from.method_19538().method_10214(), from.method_19538().method_10215());
        to.setRotation(from.getYaw(), from.getPitch());
        to.field_6283 = from.field_6283;
    }

    private static void sendPosition(class_3222 player, class_310 client) {
        if (client.field_1687 == null || !(client.field_1687.method_8469(player.method_5628()) instanceof class_742 copy)) {
            return;
        }
        if (copy != client.field_1724) {
            copy.tickPosition();
            copy.method_5814(player.method_19538().method_10216(), player.method_19538().method_10214(), player.method_19538().method_10215());
            copy.setRotation(player.getYaw(), player.getPitch());
            copy.field_6283 = player.field_6283;
            return;
        }
        if (player.teleported) {
            copy.method_5859(player.method_19538().method_10216(), player.method_19538().method_10214(), player.method_19538().method_10215());
            player.teleported = false;
        }
        if (player.field_6037) {
            copy.method_18799(player.method_18798());
            player.field_6037 = false;
        }
    }
}
