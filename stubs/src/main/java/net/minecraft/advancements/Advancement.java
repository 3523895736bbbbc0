// Stand-in for Minecraft's Advancement: reduced to its criterion names (all must be granted to complete it).
package net.minecraft.advancements;

import java.util.Set;

public record Advancement(Set<String> criteria) {
    public Advancement {
        criteria = Set.copyOf(criteria);
    }
}
