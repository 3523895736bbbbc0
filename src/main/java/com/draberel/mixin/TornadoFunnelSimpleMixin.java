/*
 * Reshapes a simple tornado funnel on the client by moving its layers and rescaling their
 * particles. Each tick, the HEAD hook subtracts the offsets applied at the previous TAIL, the
 * original tick runs on unmodified positions, and the TAIL hook computes new low-pass-filtered
 * horizontal and vertical offsets and adds them again. In tickClient, the HEAD hook can hide and
 * remove a multivortex parent's particles and skip the original. The TAIL hook rescales each
 * layer's particles from base values that are recorded the first time each particle is seen.
 * Particles touched in a client pass are collected, and the next tick TAIL drops the stored state
 * of any particle not in that set. Any runtime failure resets the state, so the next tick starts
 * from scratch.
 */
package com.draberel.mixin;

import com.draberel.Config;
import com.draberel.weather.BlockGrabSafety;
import com.draberel.weather.DynamicStormController;

import extendedrenderer.particle.entity.PivotingParticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.tornado.simple.Layer;
import weather2.weathersystem.tornado.simple.TornadoFunnelSimple;

@Mixin(value = TornadoFunnelSimple.class, remap = false)
public abstract class TornadoFunnelSimpleMixin {
	/**
	 * Horizontal offset added to each layer at the last tick TAIL, indexed like listLayers; its y
	 * is always zero.
	 */
	@Unique
	private List<Vec3> expandedweather2dynamics$smoothedOffsets;

	/**
	 * Vertical lift added to each layer at the last tick TAIL, with the same indexing.
	 */
	@Unique
	private List<Double> expandedweather2dynamics$smoothedVerticalOffsets;

	/**
	 * False until one bend pass has completed; while false, the lift jumps straight to its target.
	 */
	@Unique
	private boolean expandedweather2dynamics$verticalLiftInitialized;

	/**
	 * Base pivot, previous pivot and scale of each particle, keyed by reference identity.
	 */
	@Unique
	private Map<PivotingParticle, ParticleMorphState> expandedweather2dynamics$particleMorphStates;

	/**
	 * Particles rescaled since the last tick TAIL; used to prune stale entries from the morph map.
	 */
	@Unique
	private Set<PivotingParticle> expandedweather2dynamics$activeParticles;

	@Inject(method = "tickClient", at = @At("HEAD"), cancellable = true)
	private void expandedweather2dynamics$hideMultivortexParentFunnel(CallbackInfo ci) {
		try {
			TornadoFunnelSimple funnel = (TornadoFunnelSimple) (Object) this;
			StormObject storm = funnel.getStormObject();

			// Only the funnel of a multivortex parent is hidden.
			if (!DynamicStormController.shouldHideMultivortexParentFunnel(storm)) {
				return;
			}

			// Hide and remove every parent particle before the original tickClient runs.
			expandedweather2dynamics$hideLayerParticles(funnel.listLayers);

			// Skip the original client tick for the hidden parent funnel.
			ci.cancel();
		} catch (RuntimeException ignored) {
			// On failure, fall back to the original rendering.
		}
	}

	@Inject(method = "tick", at = @At("HEAD"))
	private void expandedweather2dynamics$restoreVanillaLayerPositions(CallbackInfo ci) {
		try {
			TornadoFunnelSimple funnel = (TornadoFunnelSimple) (Object) this;
			// Before the first bend there is nothing to undo; after a reset the lists are empty,
			// so the loop below does nothing.
			if (funnel.listLayers == null || this.expandedweather2dynamics$smoothedOffsets == null || this.expandedweather2dynamics$smoothedVerticalOffsets == null) {
				return;
			}

			// Uses the smallest of the three sizes, so a change in layer count only undoes the
			// indices present in all three lists.
			int layerCount = Math.min(
				funnel.listLayers.size(),
				Math.min(this.expandedweather2dynamics$smoothedOffsets.size(), this.expandedweather2dynamics$smoothedVerticalOffsets.size()));
			for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
				Layer layer = funnel.listLayers.get(layerIndex);
				Vec3 horizontalOffset = this.expandedweather2dynamics$smoothedOffsets.get(layerIndex);
				Double verticalOffset = this.expandedweather2dynamics$smoothedVerticalOffsets.get(layerIndex);
				if (layer == null || layer.getPos() == null || horizontalOffset == null || verticalOffset == null) {
					continue;
				}

				// Undo last tick's offsets so the original tick works on unmodified positions.
				// The TAIL injection then applies the new smoothed offsets.
				Vec3 position = layer.getPos();
				// For example, a layer at y 70 with a stored lift of 3 goes back to 67.
				layer.setPos(new Vec3(
					position.x - horizontalOffset.x,
					position.y - verticalOffset.doubleValue(),
					position.z - horizontalOffset.z));
			}
		} catch (RuntimeException ignored) {
			// Any failure drops all offsets, so the TAIL hook does not stack new offsets on
			// positions that were left half-restored.
			this.expandedweather2dynamics$clearState();
		}
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void expandedweather2dynamics$bendFunnelLayers(CallbackInfo ci) {
		// The lists are created before the try block so the catch block can always clear them.
		List<Vec3> smoothedOffsets = this.expandedweather2dynamics$ensureOffsets();
		List<Double> smoothedVerticalOffsets = this.expandedweather2dynamics$ensureVerticalOffsets();
		try {
			TornadoFunnelSimple funnel = (TornadoFunnelSimple) (Object) this;
			StormObject storm = funnel.getStormObject();
			if (storm == null || storm.manager == null || storm.manager.getWorld() == null
				|| funnel.pos == null || funnel.listLayers == null || funnel.listLayers.size() < 2) {
				this.expandedweather2dynamics$clearState(smoothedOffsets, smoothedVerticalOffsets);
				return;
			}

			if (storm.attrib_waterSpout) {
				// Waterspouts keep their original shape.
				this.expandedweather2dynamics$clearState(smoothedOffsets, smoothedVerticalOffsets);
				return;
			}

			Level world = storm.manager.getWorld();
			// Bending runs only in client worlds; a server funnel keeps its original layers and
			// holds no offsets.
			if (!world.isClientSide()) {
				this.expandedweather2dynamics$clearState(smoothedOffsets, smoothedVerticalOffsets);
				return;
			}

			Vec3 basePos = funnel.pos;
			int layerCount = funnel.listLayers.size();
			// Pads with zeros or trims from the end, so each list has one entry per current layer.
			while (smoothedOffsets.size() < layerCount) {
				smoothedOffsets.add(Vec3.ZERO);
			}
			while (smoothedOffsets.size() > layerCount) {
				smoothedOffsets.remove(smoothedOffsets.size() - 1);
			}
			while (smoothedVerticalOffsets.size() < layerCount) {
				smoothedVerticalOffsets.add(0.0D);
			}
			while (smoothedVerticalOffsets.size() > layerCount) {
				smoothedVerticalOffsets.remove(smoothedVerticalOffsets.size() - 1);
			}

			// The config value is floored at 0.08 and capped at 1; for example, 0.02 becomes 0.08
			// and 1.5 becomes 1.0.
			float smoothing = Mth.clamp(Math.max(0.08F, Config.TORNADO_FUNNEL_BEND_SMOOTHING.get().floatValue()), 0.0F, 1.0F);
			// Each layer moves toward its bent target through a low-pass filter,
			// so the funnel changes shape gradually.
			this.expandedweather2dynamics$ensureParticleState();
			for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
				Layer layer = funnel.listLayers.get(layerIndex);
				if (layer == null || layer.getPos() == null) {
					continue;
				}

				double targetLiftY = DynamicStormController.mainFunnelGroundLift(
					storm,
					layerIndex,
					layerCount);

				// The bottom layer with no lift gets zero offsets and is pulled down to 0.42 above
				// the surface; with the surface at y 64 it is capped at 64.42, and a lower layer
				// is left where it is.
				if (layerIndex == 0 && targetLiftY <= 0.0001D) {
					smoothedOffsets.set(layerIndex, Vec3.ZERO);
					smoothedVerticalOffsets.set(layerIndex, 0.0D);
					// Keep the bottom layer from floating above the vortex ground surface.
					BlockPos groundSurface = BlockGrabSafety.vortexGroundSurface(world, BlockPos.containing(basePos));
					if (groundSurface != null) {
						double surfaceLayerY = groundSurface.getY() + 0.42D;
						Vec3 layerPos = layer.getPos();
						if (layerPos.y > surfaceLayerY) {
							layer.setPos(new Vec3(layerPos.x, surfaceLayerY, layerPos.z));
						}
					}
					continue;
				}

				Vec3 layerPos = layer.getPos();
				Vec3 bentCenter = DynamicStormController.bendFunnelLayer(
					storm,
					basePos,
					layerPos,
					layerIndex,
					layerCount);
				// A null bend means no bend, so the offset comes only from morphology.
				if (bentCenter == null) {
					bentCenter = layerPos;
				}

				Vec3 morphologyOffset = DynamicStormController.funnelLayerMorphologyOffset(
					storm,
					layerIndex,
					layerCount);
				// The target is horizontal only: the bend displacement plus the morphology offset.
				Vec3 targetOffset = new Vec3(
					bentCenter.x - layerPos.x + morphologyOffset.x,
					0.0D,
					bentCenter.z - layerPos.z + morphologyOffset.z);
				Vec3 previousOffset = smoothedOffsets.get(layerIndex);
				if (previousOffset == null) {
					previousOffset = Vec3.ZERO;
				}
				// Example: previous offset 0, target x 10 and smoothing 0.2 give a desired x of 2;
				// a gap of 10 caps the step at 0.85, so the layer moves 0.85.
				Vec3 desiredOffset = previousOffset.lerp(targetOffset, smoothing);
				Vec3 smoothedOffset = this.expandedweather2dynamics$limitBendStep(previousOffset, desiredOffset, targetOffset);
				smoothedOffsets.set(layerIndex, smoothedOffset);

				double previousLiftY = smoothedVerticalOffsets.get(layerIndex) == null
					? 0.0D : smoothedVerticalOffsets.get(layerIndex);
				// The lift is added to the y that the original tick produced from the restored
				// position.
				double simulatedLayerY = layerPos.y;
				double smoothedLiftY = !this.expandedweather2dynamics$verticalLiftInitialized
					// Start at the target instead of animating up from zero.
					? targetLiftY
					: Mth.lerp(Mth.clamp(smoothing * 0.92D, 0.0D, 1.0D), previousLiftY, targetLiftY);
				if (this.expandedweather2dynamics$verticalLiftInitialized) {
					smoothedLiftY = this.expandedweather2dynamics$limitVerticalStep(previousLiftY, smoothedLiftY, targetLiftY);
				}
				smoothedVerticalOffsets.set(layerIndex, smoothedLiftY);

				// These offsets are exactly what the HEAD hook subtracts on the next tick.
				layer.setPos(new Vec3(layerPos.x + smoothedOffset.x, simulatedLayerY + smoothedLiftY, layerPos.z + smoothedOffset.z));
			}

			// Drop morph state of particles the last client pass did not see, then start a new pass.
			this.expandedweather2dynamics$verticalLiftInitialized = true;
			// Entries for particles that no client pass touched since the previous tick are
			// removed, and the set is emptied for the next pass.
			if (this.expandedweather2dynamics$particleMorphStates != null && this.expandedweather2dynamics$activeParticles != null) {
				this.expandedweather2dynamics$particleMorphStates.keySet()
					.removeIf(particle -> !this.expandedweather2dynamics$activeParticles.contains(particle));
				this.expandedweather2dynamics$activeParticles.clear();
			}
		} catch (RuntimeException ignored) {
			// Reset the smoothing state on failure.
			this.expandedweather2dynamics$clearState(smoothedOffsets, smoothedVerticalOffsets);
		}
	}

	@Inject(method = "tickClient", at = @At("TAIL"))
	private void expandedweather2dynamics$applyClientParticleMorphology(CallbackInfo ci) {
		try {
			TornadoFunnelSimple funnel = (TornadoFunnelSimple) (Object) this;
			StormObject storm = funnel.getStormObject();
			// Scaling needs a client world and at least two layers.
			if (storm == null || storm.manager == null || storm.manager.getWorld() == null
				|| !storm.manager.getWorld().isClientSide()
				|| funnel.listLayers == null
				|| funnel.listLayers.size() < 2) {
				return;
			}

			this.expandedweather2dynamics$ensureParticleState();
			for (int layerIndex = 0; layerIndex < funnel.listLayers.size(); layerIndex++) {
				this.expandedweather2dynamics$scaleLayerParticles(
					storm,
					funnel.listLayers.get(layerIndex),
					layerIndex,
					funnel.listLayers.size());
			}
		} catch (RuntimeException ignored) {
			// Only the base values are dropped, and the next pass records the particles' current
			// values as the new base.
			if (this.expandedweather2dynamics$particleMorphStates != null) {
				this.expandedweather2dynamics$particleMorphStates.clear();
			}
		}
	}

	@Unique
	private List<Vec3> expandedweather2dynamics$ensureOffsets() {
		// Created lazily, because fields added by the mixin start out null.
		if (this.expandedweather2dynamics$smoothedOffsets == null) {
			this.expandedweather2dynamics$smoothedOffsets = new ArrayList<>();
		}
		return this.expandedweather2dynamics$smoothedOffsets;
	}

	@Unique
	private List<Double> expandedweather2dynamics$ensureVerticalOffsets() {
		if (this.expandedweather2dynamics$smoothedVerticalOffsets == null) {
			this.expandedweather2dynamics$smoothedVerticalOffsets = new ArrayList<>();
		}
		return this.expandedweather2dynamics$smoothedVerticalOffsets;
	}

	@Unique
	private void expandedweather2dynamics$ensureParticleState() {
		if (this.expandedweather2dynamics$particleMorphStates == null) {
			// Identity maps compare particles by reference, so two particles that are equal are
			// still tracked separately.
			this.expandedweather2dynamics$particleMorphStates = new IdentityHashMap<>();
		}
		if (this.expandedweather2dynamics$activeParticles == null) {
			this.expandedweather2dynamics$activeParticles = Collections.newSetFromMap(new IdentityHashMap<>());
		}
	}

	@Unique
	private void expandedweather2dynamics$clearState() {
		this.expandedweather2dynamics$clearState(
			this.expandedweather2dynamics$smoothedOffsets,
			this.expandedweather2dynamics$smoothedVerticalOffsets);
	}

	@Unique
	private void expandedweather2dynamics$clearState(List<Vec3> smoothedOffsets, List<Double> smoothedVerticalOffsets) {
		if (smoothedOffsets != null) {
			smoothedOffsets.clear();
		}
		if (smoothedVerticalOffsets != null) {
			smoothedVerticalOffsets.clear();
		}
		// Resetting this makes the next pass place each lift at its target instead of filtering
		// it.
		this.expandedweather2dynamics$verticalLiftInitialized = false;
		if (this.expandedweather2dynamics$particleMorphStates != null) {
			this.expandedweather2dynamics$particleMorphStates.clear();
		}
		if (this.expandedweather2dynamics$activeParticles != null) {
			this.expandedweather2dynamics$activeParticles.clear();
		}
	}

	@Unique
	private Vec3 expandedweather2dynamics$limitBendStep(Vec3 previousOffset, Vec3 desiredOffset, Vec3 targetOffset) {
		if (previousOffset == null || desiredOffset == null || targetOffset == null) {
			return desiredOffset == null ? Vec3.ZERO : desiredOffset;
		}

		// Cap the horizontal step per tick; the cap grows with the remaining
		// distance to the target.
		Vec3 movement = desiredOffset.subtract(previousOffset);
		double currentStep = movement.horizontalDistance();
		// Steps too small to matter are returned unchanged, which also avoids dividing by a
		// near-zero step.
		if (currentStep < 0.0001D) {
			return desiredOffset;
		}

		double remainingGap = targetOffset.subtract(previousOffset).horizontalDistance();
		double maxStep = Mth.clamp(0.30D + remainingGap * 0.055D, 0.45D, 1.75D);
		if (currentStep <= maxStep) {
			return desiredOffset;
		}

		// Scaling both axes by the same factor keeps the direction of the move, with y left at
		// zero.
		double scale = maxStep / currentStep;
		return previousOffset.add(movement.x * scale, 0.0D, movement.z * scale);
	}

	@Unique
	private double expandedweather2dynamics$limitVerticalStep(double previousLift, double desiredLift, double targetLift) {
		double movement = desiredLift - previousLift;
		if (Math.abs(movement) < 0.0001D) {
			return desiredLift;
		}

		double remainingGap = Math.abs(targetLift - previousLift);
		double maxStep = Mth.clamp(0.35D + remainingGap * 0.055D, 0.55D, 2.00D);
		return Math.abs(movement) <= maxStep ? desiredLift : previousLift + Math.copySign(maxStep, movement);
	}

	@Unique
	private void expandedweather2dynamics$scaleLayerParticles(StormObject storm, Layer layer, int layerIndex, int layerCount) {
		if (layer == null) {
			return;
		}
		this.expandedweather2dynamics$ensureParticleState();

		// Particles of a hidden parent funnel or of a culled parent layer are removed.
		boolean hideParent = DynamicStormController.shouldHideMultivortexParentFunnel(storm);
		float radiusScale = DynamicStormController.funnelLayerRadiusScale(storm, layerIndex, layerCount);
		float particleScale = DynamicStormController.funnelParticleScale(storm, layerIndex, layerCount);
		float fillAlpha = DynamicStormController.multivortexParentLayerAlpha(storm, layerIndex, layerCount);
		boolean cullLayer = hideParent
			|| DynamicStormController.shouldCullMultivortexParentLayer(storm, layerIndex, layerCount);
		this.expandedweather2dynamics$scaleParticleList(layer.getListParticles(), radiusScale, particleScale, fillAlpha, cullLayer);
		this.expandedweather2dynamics$scaleParticleList(layer.getListParticlesExtra(), radiusScale, particleScale, fillAlpha, cullLayer);
	}

	@Unique
	private void expandedweather2dynamics$hideLayerParticles(List<Layer> layers) {
		if (layers == null || layers.isEmpty()) {
			return;
		}
		this.expandedweather2dynamics$ensureParticleState();
		for (Layer layer : layers) {
			if (layer == null) {
				continue;
			}
			this.expandedweather2dynamics$scaleParticleList(layer.getListParticles(), 1.0F, 1.0F, 0.0F, true);
			this.expandedweather2dynamics$scaleParticleList(layer.getListParticlesExtra(), 1.0F, 1.0F, 0.0F, true);
		}
	}

	@Unique
	private void expandedweather2dynamics$scaleParticleList(
		List<PivotingParticle> particles,
		float radiusScale,
		float scaleFactor,
		float fillAlpha,
		boolean hideParent) {
		if (particles == null || particles.isEmpty()) {
			return;
		}
		this.expandedweather2dynamics$ensureParticleState();

		for (PivotingParticle particle : particles) {
			if (particle == null) {
				continue;
			}

			// A culled particle loses its stored base, is made invisible and tiny, and is removed.
			if (hideParent) {
				this.expandedweather2dynamics$particleMorphStates.remove(particle);
				particle.setAlpha(0.0F);
				particle.setScale(0.01F);
				particle.remove();
				continue;
			}

			// Marking the particle active keeps its base values through the next prune.
			this.expandedweather2dynamics$activeParticles.add(particle);
			// Keep the first observed values as the unmodified base instead of reading
			// the current particle every frame (which would compound the reduction).
			ParticleMorphState state = this.expandedweather2dynamics$particleMorphStates.get(particle);
			Vec3 currentPivot = particle.getPivot();
			// With no stored state the particle is seen for the first time, and its current values
			// become the base.
			Vec3 basePivot = state == null ? currentPivot : state.basePivot();
			if (basePivot != null) {
				particle.setPivot(new Vec3(
					basePivot.x * radiusScale,
					basePivot.y * radiusScale,
					basePivot.z * radiusScale));
			}

			// Scale the previous pivot the same way as the current one.
			Vec3 currentPrevPivot = particle.getPivotPrev();
			Vec3 basePrevPivot = state == null ? currentPrevPivot : state.basePivotPrev();
			if (basePrevPivot != null) {
				particle.setPivotPrev(new Vec3(
					basePrevPivot.x * radiusScale,
					basePrevPivot.y * radiusScale,
					basePrevPivot.z * radiusScale));
			}

			float baseScale = state == null ? particle.getScale() : state.baseScale();
			// Scale is held within 0.05 to 64; a base of 2 with a factor of 0.5 gives 1.
			float adjustedScale = Mth.clamp(baseScale * scaleFactor, 0.05F, 64.0F);
			particle.setScale(adjustedScale);

			// Set both the current alpha and the full alpha target.
			float adjustedAlpha;
			// A partial fill gives 0.94 times the fill, so 0.5 becomes 0.47. A full fill gives
			// 0.86 plus 0.06 per unit of scale above 1, within 0.78 to 0.98, so a factor of 1.5
			// gives 0.89.
			if (fillAlpha < 0.995F) {
				adjustedAlpha = Mth.clamp(fillAlpha * 0.94F, 0.0F, 0.94F);
			} else {
				adjustedAlpha = Mth.clamp(0.86F + (scaleFactor - 1.0F) * 0.06F, 0.78F, 0.98F);
			}
			particle.setAlpha(adjustedAlpha);
			particle.setFullAlphaTarget(adjustedAlpha);

			// The same base values are stored again, so later frames keep scaling from the
			// original values.
			this.expandedweather2dynamics$particleMorphStates.put(
				particle,
				new ParticleMorphState(basePivot, basePrevPivot, baseScale));
		}
	}

	@Unique
	private record ParticleMorphState(Vec3 basePivot, Vec3 basePivotPrev, float baseScale) {
	}
}
