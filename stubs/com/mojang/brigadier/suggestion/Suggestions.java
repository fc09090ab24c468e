// Stand-in for brigadier's Suggestions: only the members this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public record Suggestions(StringRange range, List<Suggestion> list) {
    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(StringRange.between(0, 0), List.of()));
    }

    public List<Suggestion> getList() { return list; }

    /** Joins the suggestions of several nodes, without repeats, in alphabetical order. */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = input.stream().flatMap(s -> s.list().stream()).distinct()
                .sorted(Comparator.comparing(Suggestion::text)).toList();
        int start = all.stream().mapToInt(s -> s.range().getStart()).min().orElse(0);
        return new Suggestions(StringRange.between(start, command.length()), all);
    }
}
