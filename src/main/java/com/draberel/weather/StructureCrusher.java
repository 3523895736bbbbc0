/*
 * Turns the kinetic energy of a moving mass into block damage around an impact point. crush
 * derives energy from mass and velocity, sizes a radius from it, scans three block layers clipped
 * to a sphere, and filters each block through BlockGrabSafety. It then vaporizes, splinters or
 * cracks the block by material. A per-level budget shared by every crush call caps how many blocks
 * change in one game tick.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

public final class StructureCrusher {
	/**
	 * Weak keys let unloaded levels be collected; budget() is the only user and locks on this map.
	 */
	private static final Map<Level, TickBudget> BUDGETS = new WeakHashMap<>();
	private enum Mutation {
		NONE,
		VAPORIZE,
		SPLINTER,
		CRACK
	}

	private StructureCrusher() {
	}

	public static CrushResult crush(
			ServerLevel level,
			BlockPos center,
			Vec3 velocity,
			double massFactor,
			boolean violent
	) {
		if (level == null
				|| center == null
				|| velocity == null
				|| !Boolean.TRUE.equals(Config.STRUCTURE_CRUSHER_ENABLED.get())) {
			return CrushResult.NONE;
		}
		// Example: mass 2 and velocity (1, 0, 1) give 0.5 * 2 * 2 = 2.0, which must reach the
		// configured minimum to continue.
		double kineticEnergy = kineticEnergy(massFactor, velocity);
		if (kineticEnergy < Config.STRUCTURE_CRUSHER_MIN_KINETIC_ENERGY.get()) {
			return CrushResult.NONE;
		}

		TickBudget budget = budget(level);
		if (budget.remaining <= 0) {
			return CrushResult.NONE;
		}

		// Radius is floor(1 + 0.85 * sqrt(energy)), clamped to 1..3, or 1..5 when violent; energy
		// 4 gives floor(2.7) = 2, and energy 16 gives 4, capped at 3 unless violent.
		int radius = (int) Math.max(1.0, Math.min(violent ? 5.0 : 3.0, Math.floor(1.0 + Math.sqrt(kineticEnergy) * 0.85)));
		int destroyed = 0;
		double hardnessCost = 0.0;
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		// Only the layers just below, at and above the centre are scanned, and every loop stops
		// once the budget hits zero, even mid-row.
		for (int y = -1; y <= 1 && budget.remaining > 0; y++) {
			for (int x = -radius; x <= radius && budget.remaining > 0; x++) {
				for (int z = -radius; z <= radius && budget.remaining > 0; z++) {
					// Clips the box to a sphere, so radius 1 touches just the centre and its six
					// neighbours.
					if ((x * x) + (y * y) + (z * z) > radius * radius) {
						continue;
					}
					mutable.set(center.getX() + x, center.getY() + y, center.getZ() + z);
					BlockGrabSafety.BlockSample sample = BlockGrabSafety.sample(level, mutable.immutable(), null);
					if (!BlockGrabSafety.canImpactDamageByWind(
							sample,
							violent ? 166.0 : 111.0
					)) {
						continue;
					}
					BlockState state = sample.state();
					Mutation mutation = mutationFor(state, violent);
					if (mutation == Mutation.NONE) {
						continue;
					}
					// Budget and totals move only when the block really changed; each changed
					// block adds its destroy speed, floored at 0.15, so instant-break blocks still
					// add cost.
					if (applyMutation(level, sample.pos(), state, mutation)) {
						budget.remaining--;
						destroyed++;
						hardnessCost += Math.max(0.15, sample.destroySpeed());
					}
				}
			}
		}
		return destroyed == 0 ? CrushResult.NONE : new CrushResult(destroyed, hardnessCost);
	}

	/**
	 * Null velocity yields 0, and mass below 0.1 is raised to 0.1, so a zero or negative mass
	 * still gives energy from speed.
	 */
	public static double kineticEnergy(double massFactor, Vec3 velocity) {
		return velocity == null ? 0.0 : 0.5 * Math.max(0.1, massFactor) * velocity.lengthSqr();
	}

	/**
	 * The first call in each game tick refills the level's budget from config, with negative
	 * settings treated as 0; the Long.MIN_VALUE start time makes the very first call refill too.
	 */
	private static TickBudget budget(ServerLevel level) {
		long gameTime = level.getGameTime();
		synchronized (BUDGETS) {
			TickBudget budget = BUDGETS.computeIfAbsent(level, ignored -> new TickBudget());
			if (budget.gameTime != gameTime) {
				budget.gameTime = gameTime;
				budget.remaining = Math.max(0, Config.STRUCTURE_CRUSHER_MAX_BLOCKS_PER_TICK.get());
			}
			return budget;
		}
	}

	/**
	 * Particles are sent whether or not the change succeeds, and the 45% stick drop follows only a
	 * successful splinter.
	 */
	private static boolean applyMutation(ServerLevel level, BlockPos pos, BlockState state, Mutation mutation) {
		sendBreakParticles(level, pos, state);
		if (mutation == Mutation.VAPORIZE) {
			return BlockGrabSafety.safeSetBlock(level, pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
		if (mutation == Mutation.SPLINTER) {
			boolean changed = BlockGrabSafety.safeSetBlock(level, pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			if (changed && level.random.nextFloat() < 0.45F) {
				Block.popResource(level, pos, new ItemStack(Items.STICK));
			}
			return changed;
		}
		if (mutation == Mutation.CRACK) {
			BlockState replacement = crackedState(state);
			return BlockGrabSafety.safeSetBlock(level, pos, replacement, Block.UPDATE_ALL);
		}
		return false;
	}

	private static void sendBreakParticles(ServerLevel level, BlockPos pos, BlockState state) {
		level.sendParticles(
				new BlockParticleOption(ParticleTypes.BLOCK, state),
				pos.getX() + 0.5,
				pos.getY() + 0.5,
				pos.getZ() + 0.5,
				8,
				0.35,
				0.35,
				0.35,
				0.04
		);
	}

	/**
	 * Stone bricks crack, cobble turns to gravel and stone to cobblestone; any other dry block,
	 * such as a brick-named one caught by isFortified, becomes gravel.
	 */
	private static BlockState crackedState(BlockState state) {
		if (state.is(Blocks.STONE_BRICKS)) {
			return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
		}
		if (state.is(Blocks.COBBLESTONE) || state.is(Blocks.COBBLED_DEEPSLATE)) {
			return Blocks.GRAVEL.defaultBlockState();
		}
		if (state.is(Blocks.STONE) || state.is(Blocks.SMOOTH_STONE)) {
			return Blocks.COBBLESTONE.defaultBlockState();
		}
		// Fluid-holding blocks are left as they are
		return state.getFluidState().is(Fluids.EMPTY) ? Blocks.GRAVEL.defaultBlockState() : state;
	}

	/**
	 * Fragile beats residential, which beats fortified, and fortified blocks crack only in violent
	 * impacts; e.g. stone in a non-violent hit is left alone.
	 */
	private static Mutation mutationFor(BlockState state, boolean violent) {
		if (state == null || state.isAir()) {
			return Mutation.NONE;
		}
		if (isFragile(state)) {
			return Mutation.VAPORIZE;
		}
		if (isResidential(state)) {
			return Mutation.SPLINTER;
		}
		return violent && isFortified(state) ? Mutation.CRACK : Mutation.NONE;
	}

	/**
	 * Registry-path substrings widen the tag check, so any id containing glass, pane or leaves
	 * counts.
	 */
	private static boolean isFragile(BlockState state) {
		String path = blockPath(state);
		return state.is(BlockTags.LEAVES)
				|| path.contains("glass")
				|| path.contains("pane")
				|| path.contains("leaves");
	}

	/**
	 * The fence substring also catches non-wooden fences such as nether_brick_fence, which
	 * splinters here before isFortified can match its brick.
	 */
	private static boolean isResidential(BlockState state) {
		String path = blockPath(state);
		return state.is(BlockTags.PLANKS)
				|| state.is(BlockTags.WOODEN_FENCES)
				|| state.is(BlockTags.WOODEN_DOORS)
				|| state.is(BlockTags.WOODEN_SLABS)
				|| state.is(BlockTags.WOODEN_STAIRS)
				|| path.contains("terracotta")
				|| path.contains("wool")
				|| path.contains("fence")
				|| path.contains("planks");
	}

	private static boolean isFortified(BlockState state) {
		String path = blockPath(state);
		return state.is(Blocks.STONE_BRICKS)
				|| state.is(Blocks.COBBLESTONE)
				|| state.is(Blocks.COBBLED_DEEPSLATE)
				|| state.is(Blocks.STONE)
				|| state.is(Blocks.SMOOTH_STONE)
				|| path.contains("brick")
				|| path.contains("cobble");
	}

	/**
	 * A missing key gives an empty path, so only the tag and block checks can match.
	 */
	private static String blockPath(BlockState state) {
		ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return key == null ? "" : key.getPath();
	}

	/**
	 * Holds the number of changed blocks and the sum of their floored destroy speeds.
	 */
	public record CrushResult(int destroyedBlocks, double hardnessCost) {
		public static final CrushResult NONE = new CrushResult(0, 0.0);
	}

	private static final class TickBudget {
		long gameTime = Long.MIN_VALUE;
		int remaining;
	}
}
