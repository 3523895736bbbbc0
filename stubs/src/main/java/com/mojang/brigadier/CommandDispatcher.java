// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a command line word by word
// (literals, typed arguments, requires) and runs the matched node's command; errors as CommandSyntaxException.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses the whole input (no leading slash) for this source and runs the last node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
        CommandNode<S> node = parse(reader, source, arguments);
        if (node == root || node.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments, node.getCommand()));
    }

    // host: completions for the last (partial) word of the input, as the chat's tab list would offer them.
    public List<String> completions(String input, S source) {
        int lastSpace = input.lastIndexOf(' ');
        Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
        CommandNode<S> node;
        try {
            node = lastSpace < 0 ? root : parse(new StringReader(input.substring(0, lastSpace)), source, arguments);
        } catch (CommandSyntaxException e) {
            return List.of();
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, lastSpace + 1);
        CommandContext<S> context = new CommandContext<>(source, input, arguments, null);
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) {
                try {
                    child.listSuggestions(context, builder);
                } catch (CommandSyntaxException ignored) {
                    // a provider that fails offers nothing
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (Suggestion suggestion : builder.build().getList()) {
            out.add(suggestion.getText());
        }
        return out;
    }

    /** Walks the tree along the input; returns the last node matched or throws at the first word that fits no child. */
    private CommandNode<S> parse(StringReader reader, S source, Map<String, ParsedArgument<S, ?>> arguments)
            throws CommandSyntaxException {
        CommandNode<S> node = root;
        while (reader.canRead()) {
            int tokenStart = reader.getCursor();
            if (node != root) {
                // the previous word ended on a separator; a lone trailing space is left unparsed
                if (tokenStart + 1 >= reader.getString().length()) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
                }
                reader.skip();
                tokenStart++;
            }
            CommandNode<S> next = null;
            CommandSyntaxException error = null;
            for (CommandNode<S> child : relevantNodes(node, reader)) {
                if (!child.canUse(source)) {
                    continue;
                }
                reader.setCursor(tokenStart);
                Map<String, ParsedArgument<S, ?>> attempt = new LinkedHashMap<>(arguments);
                try {
                    child.parse(reader, attempt);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                    }
                } catch (CommandSyntaxException e) {
                    if (error == null) {
                        error = e;
                    }
                    continue;
                }
                arguments.clear();
                arguments.putAll(attempt);
                next = child;
                break;
            }
            if (next == null) {
                if (error != null) {
                    throw error;
                }
                reader.setCursor(tokenStart);
                throw (node == root ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                        : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()).createWithContext(reader);
            }
            node = next;
        }
        return node;
    }

    /** As Brigadier: a literal child matching the next word exactly is the only candidate, else the argument children. */
    private Collection<? extends CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        String word = space < 0 ? remaining : remaining.substring(0, space);
        for (LiteralCommandNode<S> literal : node.getLiterals()) {
            if (literal.getLiteral().equals(word)) {
                return List.of(literal);
            }
        }
        return node.getArguments();
    }
}
