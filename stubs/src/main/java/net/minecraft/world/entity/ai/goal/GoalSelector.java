// Stand-in for Minecraft's GoalSelector: runs goals by priority; a goal holding a flag blocks lower-priority
// goals wanting it and is replaced by higher-priority ones.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
        // Goals are kept sorted by priority, so tick tries lower numbers first, whereas
        // Minecraft's selector iterates in insertion order.
        availableGoals.sort((a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
    }

    public void removeGoal(Goal goal) {
        availableGoals.removeIf(w -> {
            if (w.getGoal() != goal) return false;
            if (w.isRunning()) stopGoal(w);
            return true;
        });
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (filter.test(w.getGoal())) removeGoal(w.getGoal());
        }
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return new java.util.LinkedHashSet<>(availableGoals);
    }

    private void stopGoal(WrappedGoal w) {
        w.stop();
        lockedFlags.values().removeIf(holder -> holder == w);
    }

    /**
     * There are no disabled control flags here, unlike Minecraft's selector.
     */
    public void tick() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.isRunning() && !w.canContinueToUse()) stopGoal(w);
        }
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.isRunning() || !canTakeFlags(w) || !w.canUse()) continue;
            for (Goal.Flag flag : w.getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder != w) stopGoal(holder);
                lockedFlags.put(flag, w);
            }
            w.start();
        }
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.isRunning()) w.tick();
        }
    }

    private boolean canTakeFlags(WrappedGoal w) {
        for (Goal.Flag flag : w.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder != w && !holder.canBeReplacedBy(w)) return false;
        }
        return true;
    }
}
