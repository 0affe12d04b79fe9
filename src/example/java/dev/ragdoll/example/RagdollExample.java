/*
 * Runs a scripted session of the ragdoll mod in one process: the mod's entry points first, then a
 * server with a small stone floor and a joined player, then two presses of R with ticks between
 * them. Each loop step advances the client before the server, and every tenth tick compares the
 * server player's box centre with the client manager's render root and the camera's first-person
 * flag. After the scripted part, the program hands each console line to the server's command
 * dispatcher until standard input closes.
 */
package dev.ragdoll.example;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ragdoll.client.ClientRagdollManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.lwjgl.glfw.GLFW;

/**
 * The start: does the game host's part with the stand-ins in stubs/. It loads the mod through its entry
 * points, starts a server on a stone floor, lets a player join with the local client, presses R, runs
 * ticks, presses R again, then passes the lines typed on the console to the server's commands.
 */
public final class RagdollExample {
    private RagdollExample() {
    }

    public static void main(String[] args) throws IOException {
        // With CLIENT, the shown loader runs the main entry points and then the client ones, each
        // once, before any server or client exists.
        FabricLoader.getInstance().launch(EnvType.CLIENT);
        MinecraftServer server = new MinecraftServer();
        class_3218 world = server.getOverworld();
        // Fills a 17 by 17 slab (from -8 to 8 on each axis, corners included) at y=63, so its top
        // face is y=64.
        world.fill(new class_2338(-8, 63, -8), new class_2338(8, 63, 8), class_2246.STONE.getDefaultState());
        // The spawn point sits two blocks above the floor's top face.
        world.setSpawnPos(new class_2338(0, 66, 0));
        server.start();

        class_310 client = new class_310();
        class_3222 player = server.join("Steve", client);
        System.out.println("Steve joined at " + player.method_19538() + "; the floor's top is y=64");

        client.pressKey(GLFW.GLFW_KEY_R);
        System.out.println("R pressed");
        // Sixty ticks, which prints six samples at ticks 10, 20, …, 60.
        for (int tick = 1; tick <= 60; tick++) {
            client.tick();
            server.tick();
            if (tick % 10 == 0) {
                ClientRagdollManager.RagdollRenderSample sample =
                        ClientRagdollManager.instance().renderSampleFor(player.method_5628());
                System.out.println("tick " + tick + ": server ragdoll centre " + player.method_5829().method_1005()
                        + ", client root " + (sample == null ? "none" : sample.root())
                        + ", first person " + client.field_1690.method_31044().method_31034());
            }
        }

        client.pressKey(GLFW.GLFW_KEY_R);
        System.out.println("R pressed again");
        // Gives the second press three ticks on both sides before the final state is printed.
        for (int tick = 0; tick < 3; tick++) {
            client.tick();
            server.tick();
        }
        System.out.println("Steve stands at " + player.method_19538() + " moving " + player.method_18798()
                + ", first person " + client.field_1690.method_31044().method_31034());
        for (class_2561 message : client.field_1724.messages()) {
            System.out.println("Client showed: " + message.getString());
        }

        System.out.println("Console: type a command such as 'ragdoll config get core.gravity'");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Runs until readLine returns null at the end of input; a syntax error only prints its
        // message, and reading goes on.
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            try {
                server.executeCommand(server.getCommandSource(), line);
            } catch (CommandSyntaxException exception) {
                System.out.println(exception.getMessage());
            }
        }
        server.stop();
    }
}
