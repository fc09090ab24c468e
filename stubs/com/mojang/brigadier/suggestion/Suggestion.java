// Stand-in for brigadier's Suggestion: only the members this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public String getText() { return text; }
}
