// Stand-in for Brigadier's StringArgumentType: a single unquoted word, parsed for real.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    public enum StringType {
        /**
         * Only SINGLE_WORD exists here; Brigadier also has QUOTABLE_PHRASE and GREEDY_PHRASE.
         */
        SINGLE_WORD
    }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public StringType getType() {
        return type;
    }

    @Override
    public String parse(StringReader reader) {
        return reader.readUnquotedString();
    }
}
