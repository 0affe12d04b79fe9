// Stand-in for Mojang's Brigadier (not served by any registry): what CommandDispatcher.parse found, used for completion.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    final CommandContext<S> context;
    // Node reached by the complete words, or null when they did not lead anywhere.
    final CommandNode<S> node;
    // The last, partly typed word.
    final String remaining;
    final CommandSyntaxException exception;

    ParseResults(CommandContext<S> context, CommandNode<S> node, String remaining, CommandSyntaxException exception) {
        this.context = context;
        this.node = node;
        this.remaining = remaining;
        this.exception = exception;
    }
}
