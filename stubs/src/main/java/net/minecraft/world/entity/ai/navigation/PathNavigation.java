// Stand-in for Minecraft's PathNavigation: no path finding; walks the mob in a straight line to the target
// (through obstacles) at 0.1 blocks per tick times the speed modifier.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always returns true after storing the target, whereas Minecraft's navigation returns false
     * when it finds no path.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return target != null; }
    public void stop() { target = null; }
    public Vec3 getTargetPos() { return target; }

    public void tick() {
        if (target == null) return;
        Vec3 pos = mob.position();
        Vec3 diff = target.subtract(pos);
        double dist = diff.length();
        double step = 0.1D * speedModifier;
        if (dist <= step) {
            mob.setPos(target.x, target.y, target.z);
            target = null;
            return;
        }
        Vec3 next = pos.add(diff.scale(step / dist));
        mob.setPos(next.x, next.y, next.z);
        mob.setYRot((float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0D));
    }
}
