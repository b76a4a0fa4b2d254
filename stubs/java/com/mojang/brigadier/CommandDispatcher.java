// Stand-in for Brigadier's CommandDispatcher: parses a typed line word by word down the registered
// tree (literals first, then argument nodes in order) and runs the command of the node reached.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs input (without the leading '/'). */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = walk(input, context);
        // A reached node without a command lists its children in the message; Brigadier reports it
        // as an unknown command.
        if (node.getCommand() == null) {
            if (node == root) throw new CommandSyntaxException("Unknown command");
            List<String> next = new ArrayList<>();
            for (CommandNode<S> child : node.getChildren()) next.add(child.usage());
            throw new CommandSyntaxException("Incomplete command '" + input.strip() + "', expected: " + String.join(" | ", next));
        }
        return node.getCommand().run(context);
    }

    private CommandNode<S> walk(String input, CommandContext<S> context) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw error("Expected whitespace to end one argument, but found trailing data", reader);
                reader.skip();
                if (!reader.canRead()) break;
            }
            int start = reader.getCursor();
            int end = input.indexOf(' ', start);
            String word = input.substring(start, end < 0 ? input.length() : end);
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.isLiteral() && child.getName().equals(word)) {
                    next = child;
                    reader.setCursor(start + word.length());
                    break;
                }
            }
            // Commits to the first argument child that parses and never backtracks; Brigadier
            // tries every matching child to the end of the input and keeps the best parse.
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) break;
                if (child.isLiteral()) continue;
                reader.setCursor(start);
                try {
                    Object value = child.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                    }
                    context.withArgument(child.getName(), value);
                    next = child;
                } catch (CommandSyntaxException e) {
                    if (failure == null) failure = error(e.getMessage(), reader);
                }
            }
            if (next == null) {
                if (failure != null) throw failure;
                reader.setCursor(start);
                throw node == root ? new CommandSyntaxException("Unknown command '" + word + "'")
                        : error("Incorrect argument '" + word + "' for command", reader);
            }
            node = next;
        }
        return node;
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        String before = reader.getString().substring(0, reader.getCursor());
        if (before.length() > 10) before = "..." + before.substring(before.length() - 10);
        return new CommandSyntaxException(message + " at position " + reader.getCursor() + ": "
                + before + "<--[HERE]");
    }
}
