/*
 * Mod entry point: onInitialize registers RagdollService, then RagdollConfigCommand, and logs
 * once. MOD_ID names both the logger and the namespace that id pairs with a path to build a
 * class_2960.
 */
package dev.ragdoll;

import dev.ragdoll.server.RagdollConfigCommand;
import dev.ragdoll.server.RagdollService;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RagdollMod implements ModInitializer {
	public static final String MOD_ID = "ragdoll";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		RagdollService.register();
		RagdollConfigCommand.register();
		LOGGER.info("Ragdoll initialized for Minecraft 1.20.1.");
	}

	public static class_2960 id(String path) {
		return new class_2960(MOD_ID, path);
	}
}
