/*
 * Builds a "ragdoll config" command tree with Brigadier through Fabric's registration event and
 * routes each subcommand to a static handler that returns its result count. list and get read
 * RagdollService.currentConfig().values(). set saves through RagdollServerConfig.setValue into the
 * Fabric config directory and then reloads the service. reload only re-reads from disk. A failing
 * handler sends an error and returns 0.
 */
package dev.ragdoll.server;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.ragdoll.config.RagdollServerConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public final class RagdollConfigCommand {
	private RagdollConfigCommand() {
	}

	/**
	 * Adds a listener to Fabric's command registration event, so the tree is built only when that
	 * event fires.
	 */
	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(class_2170.method_9247("ragdoll")
			.requires(source -> source.method_9259(2))
			.then(class_2170.method_9247("config")
				.executes(RagdollConfigCommand::showUsage)
				.then(class_2170.method_9247("list").executes(RagdollConfigCommand::list))
				.then(class_2170.method_9247("reload").executes(RagdollConfigCommand::reload))
				.then(class_2170.method_9247("get")
					.then(class_2170.method_9244("key", StringArgumentType.word())
						.suggests((context, builder) -> {
							// Key suggestions come from RagdollServerConfig.keys(). Because both
							// arguments use word(), keys and values cannot contain spaces.
							RagdollServerConfig.keys().forEach(builder::suggest);
							return builder.buildFuture();
						})
						.executes(RagdollConfigCommand::get)))
				.then(class_2170.method_9247("set")
					.then(class_2170.method_9244("key", StringArgumentType.word())
						.suggests((context, builder) -> {
							RagdollServerConfig.keys().forEach(builder::suggest);
							return builder.buildFuture();
						})
						.then(class_2170.method_9244("value", StringArgumentType.word())
							.executes(RagdollConfigCommand::set)))))));
	}

	private static int showUsage(CommandContext<class_2168> context) {
		context.getSource().method_9226(() -> class_2561.method_43470("/ragdoll config list|get <ключ>|set <ключ> <значение>|reload"), false);
		return 1;
	}

	private static int list(CommandContext<class_2168> context) {
		String currentGroup = "";
		StringBuilder message = new StringBuilder();
		for (Map.Entry<String, String> entry : RagdollService.currentConfig().values().entrySet()) {
			// The group is the key text before the first dot, so "physics.gravity" falls under
			// group "physics". Every key must contain a dot, or indexOf returns -1 and substring
			// throws.
			String group = entry.getKey().substring(0, entry.getKey().indexOf('.'));
			// When the group changes, the text built so far is sent as its own message, so each
			// group arrives separately. Keys of one group must be adjacent in iteration order, or
			// that group's header repeats.
			if (!group.equals(currentGroup) && !message.isEmpty()) {
				send(context, message.toString());
				message.setLength(0);
			}
			if (!group.equals(currentGroup)) {
				currentGroup = group;
				message.append('[').append(group).append(']');
			}
			message.append("\n").append(entry.getKey()).append('=').append(entry.getValue());
		}
		if (!message.isEmpty()) {
			send(context, message.toString());
		}
		// The result count is the number of config entries listed.
		return RagdollService.currentConfig().values().size();
	}

	private static int get(CommandContext<class_2168> context) {
		String key = StringArgumentType.getString(context, "key");
		String value = RagdollService.currentConfig().values().get(key);
		if (value == null) {
			context.getSource().method_9213(class_2561.method_43470("Неизвестный параметр: " + key));
			return 0;
		}
		send(context, key + " = " + value);
		return 1;
	}

	private static int set(CommandContext<class_2168> context) {
		String key = StringArgumentType.getString(context, "key");
		String value = StringArgumentType.getString(context, "value");
		try {
			// setValue rejects a bad key or value with IllegalArgumentException, whose message is
			// shown as is. The service reloads only after the save succeeds, so the running config
			// matches the file.
			RagdollServerConfig.UpdateResult result = RagdollServerConfig.setValue(configDirectory(), key, value);
			RagdollService.reloadConfig(context.getSource().method_9211());
			// Reports the effective value from the update result rather than the raw argument.
			send(context, key + " = " + result.effectiveValue() + " (сохранено и применено)");
			return 1;
		} catch (IllegalArgumentException exception) {
			context.getSource().method_9213(class_2561.method_43470(exception.getMessage()));
			return 0;
		} catch (IOException exception) {
			context.getSource().method_9213(class_2561.method_43470("Не удалось сохранить конфиг: " + exception.getMessage()));
			return 0;
		}
	}

	private static int reload(CommandContext<class_2168> context) {
		// Re-reads only and saves nothing, so edits made to the file by hand take effect here.
		RagdollService.reloadConfig(context.getSource().method_9211());
		send(context, "Конфиг Ragdoll перечитан с диска и применён");
		return 1;
	}

	private static void send(CommandContext<class_2168> context, String message) {
		context.getSource().method_9226(() -> class_2561.method_43470(message), false);
	}

	private static Path configDirectory() {
		return FabricLoader.getInstance().getConfigDir();
	}
}
