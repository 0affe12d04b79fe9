// Stand-in for Mojang's Brigadier (not served by any registry): holds the command tree, runs command lines and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    public CommandDispatcher() {
    }

    /**
     * Returns whatever the root holds under the new node's name, not the built node itself, which
     * is what Brigadier returns.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Drops one leading slash, which Brigadier's dispatcher never strips from its input.
        String line = stripSlash(input);
        // Each space-separated word is one step down the tree, so an argument never holds a space
        // or quotes, unlike Brigadier, whose argument types read from the whole line.
        String[] words = line.isEmpty() ? new String[0] : line.split(" ", -1);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = walk(words, source, arguments);
        if (node == root) {
            throw new CommandSyntaxException("Unknown command: empty input");
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: '/" + line + "' needs more arguments");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    public ParseResults<S> parse(String input, S source) {
        String line = stripSlash(input);
        int lastSpace = line.lastIndexOf(' ');
        String[] words = lastSpace < 0 ? new String[0] : line.substring(0, lastSpace).split(" ", -1);
        String remaining = line.substring(lastSpace + 1);
        Map<String, Object> arguments = new LinkedHashMap<>();
        try {
            CommandNode<S> node = walk(words, source, arguments);
            return new ParseResults<>(new CommandContext<>(source, arguments), node, remaining, null);
        } catch (CommandSyntaxException exception) {
            return new ParseResults<>(new CommandContext<>(source, arguments), null, remaining, exception);
        }
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<Suggestion> result = new ArrayList<>();
        if (parse.node != null) {
            for (CommandNode<S> child : parse.node.getChildren()) {
                if (!child.canUse(parse.context.getSource())) {
                    continue;
                }
                try {
                    result.addAll(child.listSuggestions(parse.context, new SuggestionsBuilder(parse.remaining)).join().getList());
                } catch (CommandSyntaxException | CompletionException exception) {
                    // This child simply offers nothing.
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(result));
    }

    private static String stripSlash(String input) {
        return input.startsWith("/") ? input.substring(1) : input;
    }

    // Follows the words from the root, storing parsed argument values; returns the node reached.
    private CommandNode<S> walk(String[] words, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandNode<S> node = root;
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            String done = "/" + String.join(" ", Arrays.copyOfRange(words, 0, i));
            CommandNode<S> next = null;
            String parseError = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode && child.getName().equals(word) && child.canUse(source)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                        try {
                            StringReader reader = new StringReader(word);
                            Object value = argument.getType().parse(reader);
                            if (!reader.canRead()) {
                                arguments.put(child.getName(), value);
                                next = child;
                                break;
                            }
                            parseError = "unexpected characters in '" + word + "'";
                        } catch (CommandSyntaxException exception) {
                            parseError = exception.getMessage();
                        }
                    }
                }
            }
            if (next == null) {
                if (node == root) {
                    throw new CommandSyntaxException("Unknown command: '" + word + "'");
                }
                if (!hasVisibleChildren(node, source)) {
                    String rest = String.join(" ", Arrays.copyOfRange(words, i, words.length));
                    throw new CommandSyntaxException("Incorrect command: unexpected extra input '" + rest + "' after '" + done + "'");
                }
                throw new CommandSyntaxException("Unknown command argument: '" + word + "' after '" + done + "'"
                        + (parseError == null ? "" : " (" + parseError + ")"));
            }
            node = next;
        }
        return node;
    }

    private static <S> boolean hasVisibleChildren(CommandNode<S> node, S source) {
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) {
                return true;
            }
        }
        return false;
    }
}
