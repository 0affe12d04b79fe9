// Stand-in for Mojang's Brigadier (not served by any registry): the action run when a command line reaches its node.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier's Command also declares SINGLE_SUCCESS = 1; this stub does not.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
