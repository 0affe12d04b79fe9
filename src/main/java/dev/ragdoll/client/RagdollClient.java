/*
 * Client entry point: registers the toggle key binding, receivers for state and snapshot messages,
 * a tick hook and a disconnect hook. Each receiver decodes its buffer right away and then uses
 * client.execute to hand the payload to ClientRagdollManager, so all manager state is touched only
 * from the client thread.
 */
package dev.ragdoll.client;

import dev.ragdoll.network.RagdollSnapshotPayload;
import dev.ragdoll.network.RagdollStatePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class RagdollClient implements ClientModInitializer {
	private static final String CATEGORY = "key.category.ragdoll.controls";
	private static class_304 toggleKey;

	@Override
	public void onInitializeClient() {
		toggleKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.ragdoll.toggle",
			class_3675.class_307.field_1668,
			GLFW.GLFW_KEY_R,
			CATEGORY
		));

		ClientPlayNetworking.registerGlobalReceiver(
			RagdollStatePayload.ID,
			(client, handler, buffer, responseSender) -> {
				// The buffer is read inside the receiver, before the task is queued, so the
				// deferred task only handles an already decoded payload.
				RagdollStatePayload payload = RagdollStatePayload.read(buffer);
				client.execute(() -> ClientRagdollManager.instance().handleState(client, payload));
			}
		);
		ClientPlayNetworking.registerGlobalReceiver(
			RagdollSnapshotPayload.ID,
			(client, handler, buffer, responseSender) -> {
				RagdollSnapshotPayload payload = RagdollSnapshotPayload.read(buffer);
				client.execute(() -> ClientRagdollManager.instance().handleSnapshot(payload));
			}
		);
		// Runs after each client tick, driving key handling, drag refresh and pending expiry.
		ClientTickEvents.END_CLIENT_TICK.register(ClientRagdollManager.instance()::tick);
		// On disconnect, all ragdoll, drag and camera state is cleared so nothing carries over to
		// the next connection.
		ClientPlayConnectionEvents.DISCONNECT.register(
			(handler, client) -> ClientRagdollManager.instance().clear(client)
		);
	}

	/**
	 * Throws if called before onInitializeClient has registered the binding.
	 */
	public static class_304 toggleKey() {
		if (toggleKey == null) {
			throw new IllegalStateException("Ragdoll key mapping has not been initialized.");
		}
		return toggleKey;
	}
}
