// Stand-in for Minecraft's SharedSuggestionProvider: the suggest(...) helpers for tab completion.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> options, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String option : options) {
            // Prefix matches only, unlike Minecraft, which also matches from after an underscore.
            if (option.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(option);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] options, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(options), builder);
    }
}
