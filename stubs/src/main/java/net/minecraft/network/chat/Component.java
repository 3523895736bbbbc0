// Stand-in for Minecraft's Component: chat text (literal or translatable) with a style and siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** Plain text: own contents then siblings, translations resolved. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    // host: fills the key -> text table that translatable components resolve through (falls back to the key).
    static void setTranslation(String key, String text) {
        MutableComponent.TRANSLATIONS.put(key, text);
    }
}
