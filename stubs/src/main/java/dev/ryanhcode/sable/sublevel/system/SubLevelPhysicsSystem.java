// Stand-in for Sable's SubLevelPhysicsSystem: one per level, steps each sub-level body at the start of every level
// tick (gravity, air drag, landing on the ground with friction) and hands out their physics handles.
package dev.ryanhcode.sable.sublevel.system;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3d;

public class SubLevelPhysicsSystem {
    private static final Map<Level, SubLevelPhysicsSystem> SYSTEMS = new WeakHashMap<>();
    private final Level level;
    private final Map<SubLevel, RigidBodyHandle> bodies = new LinkedHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Pre event) -> {
            SubLevelPhysicsSystem system = SYSTEMS.get(event.getLevel());
            if (system != null) {
                system.step();
            }
        });
    }

    private SubLevelPhysicsSystem(Level level) {
        this.level = level;
    }

    public static SubLevelPhysicsSystem get(Level level) {
        return SYSTEMS.computeIfAbsent(level, SubLevelPhysicsSystem::new);
    }

    public RigidBodyHandle getPhysicsHandle(SubLevel subLevel) {
        return subLevel.isRemoved() ? null : bodies.get(subLevel);
    }

    /** host: adds a body for the sub-level; name is how its [tree] push lines call it. */
    public void add(SubLevel subLevel, String name) {
        bodies.put(subLevel, new RigidBodyHandle(subLevel, name));
    }

    private void step() {
        bodies.keySet().removeIf(SubLevel::isRemoved);
        bodies.forEach((subLevel, body) -> {
            Vector3d v = body.linearVelocity;
            Vector3d p = subLevel.logicalPose().position();
            v.y -= 0.04D;
            v.mul(0.98D);
            body.angularVelocity.mul(0.9D);
            p.add(v);
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(p.x), (int) Math.floor(p.z));
            if (p.y <= ground) {
                p.y = ground;
                v.set(v.x * 0.6D, Math.max(0.0D, v.y), v.z * 0.6D);
            }
        });
    }
}
