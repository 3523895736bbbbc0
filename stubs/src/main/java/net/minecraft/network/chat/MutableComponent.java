// Stand-in for Minecraft's MutableComponent: a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    /**
     * Static map standing in for the game's language table; a key missing from it shows as the key
     * itself, as in vanilla.
     */
    static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    private String contents() {
        if (literal != null) return literal;
        String pattern = TRANSLATIONS.getOrDefault(key, key);
        if (args.length == 0) return pattern;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            // Any java.util.Formatter conversion works here, while vanilla's translation parsing
            // accepts only %s, %n$s and %%.
            return String.format(pattern, plain);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(contents());
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(literal, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style s) {
        this.style = s.applyTo(style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        this.style = op.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.style = style.applyFormats(formats);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        this.style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        this.style = style.withColor(rgb);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    @Override
    public String toString() {
        // Gives plain text, whereas vanilla's toString prints the component's structure and style.
        return getString();
    }
}
