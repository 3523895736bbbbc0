// Stand-in for Weather2's TornadoHelper: for a tornado-stage storm, rips blocks under the funnel and grabs entities near it.
package weather2.weathersystem.storm;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import weather2.config.ConfigStorm;

public class TornadoHelper {
    public StormObject storm;
    public int blocksRippedTotal;

    public TornadoHelper(StormObject storm) {
        this.storm = storm;
    }

    /** Radius in blocks of the funnel's damaging base, from the storm's stage and its progress in it. */
    public int getTornadoBaseSize() {
        if (storm == null) {
            return 3;
        }
        int stage = storm.levelCurIntensityStage;
        if (stage < StormObject.STATE_STAGE1) {
            return 3;
        }
        float progress = Math.max(0.0F, Math.min(1.0F, storm.levelCurStagesIntensity));
        int base = 4 + (stage - StormObject.STATE_STAGE1) * 5 + Math.round(progress * 3.0F);
        return Math.max(3, base + storm.size / 100);
    }

    public void tick(Level level) {
        if (storm == null || storm.pos == null || level == null || level.isClientSide()) {
            return;
        }
        if (ConfigStorm.Storm_Tornado_GrabBlocks) {
            ripBlocks(level);
        }
        if (ConfigStorm.Storm_Tornado_GrabEntities) {
            grabEntities(level);
        }
    }

    private void ripBlocks(Level level) {
        RandomSource random = level.random;
        int radius = getTornadoBaseSize();
        int stageAbove = Math.max(0, storm.levelCurIntensityStage - StormObject.STATE_STAGE1);
        int attempts = ConfigStorm.Storm_Tornado_RipAttemptsPerTick * (1 + stageAbove);
        for (int i = 0; i < attempts; i++) {
            // Half of the tries find nothing loose enough to lift.
            if (random.nextBoolean()) {
                continue;
            }
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double dist = Math.sqrt(random.nextDouble()) * radius;
            int x = (int) Math.floor(storm.pos.x + Math.cos(angle) * dist);
            int z = (int) Math.floor(storm.pos.z + Math.sin(angle) * dist);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            // Stronger tornadoes also scour a little below the top block.
            if (stageAbove >= 3) {
                y -= random.nextInt(Math.min(3, stageAbove - 1));
            }
            tryRip(level, x, y, z);
        }
    }

    /** Tries to tear the block at x,y,z away (set to air); true when it was removed. */
    public boolean tryRip(Level level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (!canGrab(level, state, pos)) {
            return false;
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        blocksRippedTotal++;
        return true;
    }

    /** Whether this tornado is strong enough to take the block: no fluids, nothing unbreakable, hardness by stage. */
    public boolean canGrab(Level level, BlockState state, BlockPos pos) {
        if (state == null || state.isAir() || !state.getFluidState().isEmpty()) {
            return false;
        }
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0.0F) {
            return false;
        }
        int stageAbove = Math.max(0, storm.levelCurIntensityStage - StormObject.STATE_STAGE1);
        float limit = 1.0F + stageAbove * 1.0F;
        return hardness <= limit;
    }

    public boolean canGrabEntity(Entity entity) {
        if (entity == null || entity instanceof LightningBoltWeatherNew || !entity.isAlive()) {
            return false;
        }
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return true;
    }

    private void grabEntities(Level level) {
        double radius = getTornadoBaseSize() * 1.5D + 4.0D;
        double groundY = storm.posGround != null ? storm.posGround.y : storm.calculateTopYBlock();
        AABB box = new AABB(storm.pos.x - radius, groundY - 4.0D, storm.pos.z - radius,
                storm.pos.x + radius, groundY + 80.0D, storm.pos.z + radius);
        List<Entity> entities = level.getEntitiesOfClass(Entity.class, box, e -> true);
        for (Entity entity : entities) {
            Vec3 p = entity.position();
            double dx = p.x - storm.pos.x;
            double dz = p.z - storm.pos.z;
            if (dx * dx + dz * dz > radius * radius) {
                continue;
            }
            if (!canGrabEntity(entity)) {
                continue;
            }
            boolean forPlayer = entity instanceof Player;
            entity.setDeltaMovement(storm.spinObject(p, entity.getDeltaMovement(), forPlayer, 1.0F, 1.0F, false, 1.0F));
        }
    }
}
