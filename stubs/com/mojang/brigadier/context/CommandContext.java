// Stand-in for brigadier's CommandContext: the source, the parsed arguments and nodes of one line.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Brigadier fills a separate CommandContextBuilder and gives commands an immutable context; here
 * one mutable class does both.
 */
public class CommandContext<S> {
    public record ParsedNode<S>(CommandNode<S> node, StringRange range) {}

    private final S source;
    private final String input;
    private final Map<String, Object> arguments = new HashMap<>();
    private final List<ParsedNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContext(S source, String input) { this.source = source; this.input = input; }

    public CommandContext<S> copy() {
        CommandContext<S> copy = new CommandContext<>(source, input);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public List<ParsedNode<S>> getNodes() { return nodes; }
    public void withCommand(Command<S> command) { this.command = command; }
    public void withArgument(String name, Object value) { arguments.put(name, value); }
    public void withNode(CommandNode<S> node, StringRange range) { nodes.add(new ParsedNode<>(node, range)); }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // A wrong type gives ClassCastException here, not brigadier's IllegalArgumentException.
        return type.cast(value);
    }
}
