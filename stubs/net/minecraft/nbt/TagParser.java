// Stand-in for Minecraft 1.21.1's TagParser: reads SNBT (compounds, lists, quoted or bare strings, typed numbers).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    private final String text;
    private int at;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skipSpace();
        if (parser.at != text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(message + " at position " + at + ": " + text); }
    private void skipSpace() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
    private boolean next(char expected) {
        skipSpace();
        if (at < text.length() && text.charAt(at) == expected) { at++; return true; }
        return false;
    }
    private void expect(char expected) throws CommandSyntaxException { if (!next(expected)) throw error("Expected '" + expected + "'"); }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (next('}')) return tag;
        do {
            skipSpace();
            String key = at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'') ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
        } while (next(','));
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        skipSpace();
        if (at >= text.length()) throw error("Expected value");
        char c = text.charAt(at);
        if (c == '{') return compound();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        // Typed arrays such as [I;1,2] are not read here, and mixed element types are accepted,
        // while the real parser reads the first and rejects the second.
        if (c == '[') {
            at++;
            ListTag list = new ListTag();
            if (next(']')) return list;
            do { list.add(value()); } while (next(','));
            expect(']');
            return list;
        }
        String word = bare();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private static Tag typed(String word) {
        try {
            char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
            String number = word.substring(0, word.length() - 1);
            if (word.matches("[-+]?\\d+[bB]")) return ByteTag.valueOf(Byte.parseByte(number));
            // Short-suffixed numbers become int tags here, where the real parser makes a short
            // tag.
            if (word.matches("[-+]?\\d+[sS]")) return IntTag.valueOf(Short.parseShort(number));
            if (word.matches("[-+]?\\d+[lL]")) return LongTag.valueOf(Long.parseLong(number));
            if (word.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(word));
            // Float-suffixed numbers become double tags here, where the real parser makes a float
            // tag.
            if (word.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[dDfF]?"))
                return DoubleTag.valueOf(Double.parseDouble(suffix == 'd' || suffix == 'f' ? number : word));
        } catch (NumberFormatException outOfRange) {
            return StringTag.valueOf(word);
        }
        // Matched case-sensitively, unlike the real parser.
        if (word.equals("true") || word.equals("false")) return ByteTag.valueOf(word.equals("true"));
        return StringTag.valueOf(word);
    }

    private String bare() {
        skipSpace();
        int start = at;
        while (at < text.length() && String.valueOf(text.charAt(at)).matches("[A-Za-z0-9._+-]")) at++;
        return text.substring(start, at);
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(at++);
        StringBuilder out = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == quote) return out.toString();
            if (c == '\\') {
                if (at >= text.length()) break;
                c = text.charAt(at++);
                if (c != '\\' && c != '"' && c != '\'') throw error("Invalid escape '\\" + c + "'");
            }
            out.append(c);
        }
        throw error("Unclosed quoted string");
    }
}
