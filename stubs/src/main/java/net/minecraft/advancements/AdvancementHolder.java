// Stand-in for Minecraft's AdvancementHolder: an advancement with its id.
package net.minecraft.advancements;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
    // host: an advancement with the given criterion names (e.g. "trigger" from its JSON).
    public AdvancementHolder(ResourceLocation id, Set<String> criteria) {
        this(id, new Advancement(criteria));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
