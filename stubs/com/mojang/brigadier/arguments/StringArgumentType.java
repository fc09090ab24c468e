// Stand-in for brigadier's StringArgumentType: a word or a quotable string.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean quotable;

    private StringArgumentType(boolean quotable) { this.quotable = quotable; }

    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType string() { return new StringArgumentType(true); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (!quotable || !reader.canRead() || reader.peek() != '"' && reader.peek() != '\'') return reader.readUnquotedString();
        char quote = reader.peek();
        reader.skip();
        StringBuilder text = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.peek();
            reader.skip();
            if (c == quote) return text.toString();
            // Brigadier allows only the quote or a backslash after a backslash and throws
            // otherwise; here any following character is kept.
            if (c == '\\' && reader.canRead()) { c = reader.peek(); reader.skip(); }
            text.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
