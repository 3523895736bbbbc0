// Stand-in for the physics mod's PhysicsMod (client side): one instance per level, giving its physics world.
package net.diebuddies.physics;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public class PhysicsMod {
    private static final Map<Level, PhysicsMod> INSTANCES = new WeakHashMap<>();
    private final PhysicsWorld physicsWorld = new PhysicsWorld();

    public static PhysicsMod getInstance(Level level) {
        return INSTANCES.computeIfAbsent(level, ignored -> new PhysicsMod());
    }

    public PhysicsWorld getPhysicsWorld() {
        return physicsWorld;
    }
}
