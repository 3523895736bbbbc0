// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> required;
    private final Set<String> granted = new HashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.required = advancement == null ? Set.of() : advancement.criteria();
    }

    /** False when the criterion is unknown (for an advancement that names its criteria) or already granted. */
    public boolean grantProgress(String criterion) {
        if (!required.isEmpty() && !required.contains(criterion)) return false;
        return granted.add(criterion);
    }

    public boolean isDone() {
        return required.isEmpty() ? !granted.isEmpty() : granted.containsAll(required);
    }
}
