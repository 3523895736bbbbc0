// Stand-in for Minecraft's Mob: a living entity with a goal selector and a simple navigation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
        // Goals are registered on both sides here, while Minecraft's Mob calls registerGoals only
        // when the level is non-null and not client-side.
        registerGoals();
    }

    protected void registerGoals() {
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    @Override
    protected void serverAiStep() {
        if (level() == null || level().isClientSide()) return;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
    }
}
