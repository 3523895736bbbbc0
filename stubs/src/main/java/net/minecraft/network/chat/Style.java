// Stand-in for Minecraft's Style: colour and format flags of a component (immutable).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);
    /**
     * An Integer RGB here, where vanilla stores a TextColor.
     */
    private final Integer color;
    /**
     * Flags are plain booleans, so unset and false are the same; vanilla uses nullable Booleans.
     */
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;
    private final boolean obfuscated;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** RGB colour, or null when unset. */
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public boolean isObfuscated() {
        return obfuscated;
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withColor(ChatFormatting f) {
        return f != null && f.isColor() ? withColor(f.getColor()) : new Style(null, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withBold(Boolean b) {
        return new Style(color, b != null && b, italic, underlined, strikethrough, obfuscated);
    }

    public Style withItalic(Boolean b) {
        return new Style(color, bold, b != null && b, underlined, strikethrough, obfuscated);
    }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(f.getColor());
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style's set values on top of the given parent. */
    public Style applyTo(Style parent) {
        // Flags combine by OR, so a child cannot turn off a parent's bold; in vanilla an explicit
        // false overrides.
        return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic,
                underlined || parent.underlined, strikethrough || parent.strikethrough, obfuscated || parent.obfuscated);
    }
}
