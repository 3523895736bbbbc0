/*
 * Villager AI goal that, while a tornado threat lies within the configured radius, picks a covered
 * standing spot nearby and walks there. canUse limits its searches to a jittered scan cadence,
 * clears the target when no threat remains, and otherwise runs findShelter. canContinueToUse keeps
 * the goal active until the threat is gone or the villager already stands under cover. start and
 * tick issue and reissue the navigation. attach adds the goal at most once per villager, tracked
 * in a weak-keyed static map.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.util.EnumSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class TornadoShelterGoal extends Goal {
    /**
     * Weak keys let entries disappear with their villagers. Access is guarded by synchronizing on
     * the map.
     */
    private static final Map<Villager, Boolean> ATTACHED = new WeakHashMap<>();
    private final Villager villager;
    private final int scanInterval;
    /**
     * Target standing spot from the last successful scan. It is null when no threat was found or
     * no spot qualified.
     */
    private BlockPos shelter;
    /**
     * Game time before which canUse returns false without scanning.
     */
    private long nextScanTick;

    private TornadoShelterGoal(Villager villager) {
        this.villager = villager;
        // The scan interval is floored at 5 ticks.
        this.scanInterval = Math.max(5, Config.AI_VILLAGER_SHELTER_SCAN_INTERVAL_TICKS.get());
        // Declares MOVE so the goal selector won't run other movement goals alongside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    public static void attach(Villager villager) {
        synchronized (ATTACHED) {
            if (ATTACHED.containsKey(villager)) {
                return;
            }
            ATTACHED.put(villager, Boolean.TRUE);
        }
        // Priority 0 is the highest. The goal is added after the villager is marked, outside the
        // lock.
        villager.goalSelector.addGoal(0, new TornadoShelterGoal(villager));
    }

    @Override
    public boolean canUse() {
        if (!Config.AI_VILLAGER_TORNADO_SHELTER.get()
            || !(villager.level() instanceof ServerLevel level)
            || villager.isSleeping()) {
            return false;
        }

        long gameTime = level.getGameTime();
        if (gameTime < nextScanTick) {
            return false;
        }
        // The next scan comes between interval and 2 * interval - 1 ticks later. For example, an
        // interval of 20 gives a next scan 20 to 39 ticks ahead.
        nextScanTick = gameTime + scanInterval + villager.getRandom().nextInt(Math.max(1, scanInterval));

        if (TornadoThreatService.nearestThreat(level, villager.position(), TornadoThreatService.configuredRadius()).isEmpty()) {
            shelter = null;
            return false;
        }

        shelter = findShelter(level, villager.blockPosition());
        return shelter != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!(villager.level() instanceof ServerLevel level) || shelter == null) {
            return false;
        }

        // Stops once no threat remains or the villager's own block is covered, even before
        // reaching the spot.
        return TornadoThreatService.nearestThreat(level, villager.position(), TornadoThreatService.configuredRadius()).isPresent()
            && !isSheltered(level, villager.blockPosition());
    }

    @Override
    public void start() {
        if (shelter != null) {
            // Walks to the block's centre at speed 1.25; re-paths in tick use 1.18.
            villager.getNavigation().moveTo(shelter.getX() + 0.5D, shelter.getY(), shelter.getZ() + 0.5D, 1.25D);
        }
    }

    @Override
    public void tick() {
        // Re-paths only once the current navigation reports done, for example after arriving or
        // losing the path.
        if (shelter != null && villager.getNavigation().isDone()) {
            villager.getNavigation().moveTo(shelter.getX() + 0.5D, shelter.getY(), shelter.getZ() + 0.5D, 1.18D);
        }
    }

    /**
     * First pass: searches a 53-by-53 area from 4 below to 5 above for beds, bells and doors, and
     * tries each horizontal neighbour, or the block above. A spot found there scores its Manhattan
     * distance minus 18. Second pass: samples every third column from 3 below to 4 above and
     * scores plain distance. The lowest score wins, ties keep the earlier find, and the result is
     * null when nothing qualifies.
     */
    private static BlockPos findShelter(ServerLevel level, BlockPos origin) {
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        int radius = 26;
        for (BlockPos cursor : BlockPos.betweenClosed(origin.offset(-radius, -4, -radius), origin.offset(radius, 5, radius))) {
            BlockState state = level.getBlockState(cursor);
            boolean preferred = state.getBlock() instanceof BedBlock
                || state.getBlock() instanceof BellBlock
                || state.getBlock() instanceof DoorBlock
                || state.is(BlockTags.DOORS);
            if (!preferred) {
                continue;
            }

            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = cursor.relative(direction).immutable();
                if (!isWalkableShelter(level, candidate)) {
                    // If the neighbour is unusable, tries the block directly above the preferred
                    // block instead.
                    candidate = cursor.above().immutable();
                }
                if (!isWalkableShelter(level, candidate)) {
                    continue;
                }
                // Spots next to beds, bells and doors are favoured over plain covered spots.
                int score = candidate.distManhattan(origin) - 18;
                if (score < bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
        }

        for (BlockPos cursor : BlockPos.betweenClosed(origin.offset(-radius, -3, -radius), origin.offset(radius, 4, radius))) {
            // Java's remainder of a negative offset such as -6 is still 0, so the grid is
            // symmetric around the origin.
            if ((cursor.getX() - origin.getX()) % 3 != 0 || (cursor.getZ() - origin.getZ()) % 3 != 0) {
                continue;
            }
            BlockPos candidate = cursor.immutable();
            if (!isWalkableShelter(level, candidate)) {
                continue;
            }
            // Example: a door-side spot 30 blocks away scores 12 and beats a plain covered spot 13
            // blocks away.
            int score = candidate.distManhattan(origin);
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    private static boolean isSheltered(ServerLevel level, BlockPos pos) {
        // Covered means no sky is visible above head height and a solid block sits 2 to 9 blocks
        // up.
        return !level.canSeeSky(pos.above()) && hasRoof(level, pos);
    }

    private static boolean isWalkableShelter(ServerLevel level, BlockPos pos) {
        // Rejects unloaded positions and spots open to the sky before checking any block shapes.
        if (!level.isLoaded(pos) || level.canSeeSky(pos.above()) || !hasRoof(level, pos)) {
            return false;
        }
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        BlockState floor = level.getBlockState(pos.below());
        // Feet and head blocks must have no collision, and the floor's top face must be sturdy to
        // stand on.
        return feet.getCollisionShape(level, pos).isEmpty()
            && head.getCollisionShape(level, pos.above()).isEmpty()
            && floor.isFaceSturdy(level, pos.below(), Direction.UP);
    }

    private static boolean hasRoof(ServerLevel level, BlockPos pos) {
        // The roof must be a colliding block between 2 and 9 above, that is, above the head block.
        // Reaching an unloaded block first counts as no roof.
        for (int dy = 2; dy <= 9; dy++) {
            BlockPos roof = pos.above(dy);
            if (!level.isLoaded(roof)) {
                return false;
            }
            if (!level.getBlockState(roof).getCollisionShape(level, roof).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
