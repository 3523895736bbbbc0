/*
 * Hooks storm ticking, movement, ground anchoring, intensity rolls, saving and loading, player
 * aiming, entity motion and lightning in StormObject, and routes each through
 * DynamicStormController, WindSteeringManager, BlockGrabSafety or AdvancementAwarder. Most return
 * hooks take the original result, hand it to a controller method and return that method's value in
 * its place. The one piece of shared state is the storm position captured at the head of tick. The
 * return hook of the same tick consumes that position, so the two injections must stay paired
 * around one call. Addon state is written after write and reloaded after both read and
 * nbtSyncFromServer, so server saves and client sync see the same data.
 */
package com.draberel.mixin;

import com.draberel.weather.AdvancementAwarder;
import com.draberel.weather.BlockGrabSafety;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.WindSteeringManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import weather2.weathersystem.storm.LightningBoltWeatherNew;
import weather2.weathersystem.storm.StormObject;

@Mixin(value = StormObject.class, remap = false)
public abstract class StormObjectMixin {
	/**
	 * Storm position captured at the start of the current tick; null between ticks.
	 */
	@Unique
	private Vec3 expandedweather2dynamics$preSteeringPos;

	@Inject(method = "tick", at = @At("HEAD"))
	private void expandedweather2dynamics$tickDynamicState(CallbackInfo ci) {
		StormObject storm = (StormObject) (Object) this;
		// Captured before tickStorm and the original tick run, so the correction at RETURN can
		// compare the end position against where this tick started.
		this.expandedweather2dynamics$preSteeringPos = storm.pos;
		DynamicStormController.tickStorm(storm);
	}

	@Inject(method = "tick", at = @At("RETURN"))
	private void expandedweather2dynamics$applyAtmosphericSteering(CallbackInfo ci) {
		StormObject storm = (StormObject) (Object) this;
		// The correction receives the position from the HEAD hook of the same tick.
		WindSteeringManager.applyPositionCorrection(storm, this.expandedweather2dynamics$preSteeringPos);
		// Cleared so a later call can never use a position from an earlier tick.
		this.expandedweather2dynamics$preSteeringPos = null;
	}

	@Inject(method = "tickClient", at = @At("RETURN"))
	private void expandedweather2dynamics$applyWindSpeedVisualSpin(CallbackInfo ci) {
		DynamicStormController.applyClientVisualSpin((StormObject) (Object) this);
	}

	@Inject(method = "getAdjustedAngle", at = @At("RETURN"), cancellable = true)
	private void expandedweather2dynamics$adjustMovementAngle(CallbackInfoReturnable<Float> cir) {
		StormObject storm = (StormObject) (Object) this;
		// The original angle is passed through adjustedAngle, and that value replaces the return.
		cir.setReturnValue(DynamicStormController.adjustedAngle(storm, cir.getReturnValue()));
	}

	@Inject(method = "getAdjustedSpeed", at = @At("RETURN"), cancellable = true)
	private void expandedweather2dynamics$adjustMovementSpeed(CallbackInfoReturnable<Float> cir) {
		StormObject storm = (StormObject) (Object) this;
		// The original speed is replaced by the steering speed, which is computed from it.
		cir.setReturnValue(WindSteeringManager.steeringSpeed(storm, cir.getReturnValue()));
	}

	@Inject(method = "calculateTopYBlock", at = @At("RETURN"), cancellable = true)
	private void expandedweather2dynamics$ignoreTreeAndRoofAnchors(CallbackInfoReturnable<Integer> cir) {
		StormObject storm = (StormObject) (Object) this;
		// Pets and player-controlled storms, or storms without a world or position, keep the
		// original top block.
		if (storm == null || storm.manager == null || storm.manager.getWorld() == null || storm.pos == null || storm.isPet() || storm.isPlayerControlled()) {
			return;
		}

		Level level = storm.manager.getWorld();
		// Looks up the column at the storm's x and z, starting at the original top Y; a null
		// surface leaves the original value in place.
		BlockPos surface = BlockGrabSafety.vortexGroundSurface(level, BlockPos.containing(storm.pos.x, cir.getReturnValue(), storm.pos.z));
		if (surface != null) {
			cir.setReturnValue(surface.getY());
		}
	}

	@Inject(method = "stageNext", at = @At("RETURN"))
	private void expandedweather2dynamics$enableNativeCyclonePath(CallbackInfo ci) {
		// Runs after the original stage change, so the controller sees the new stage.
		DynamicStormController.afterStageNext((StormObject) (Object) this);
	}

	@Inject(method = "rollDiceOnMaxIntensity", at = @At("RETURN"), cancellable = true)
	private void expandedweather2dynamics$weightNaturalTornadoIntensity(CallbackInfoReturnable<Integer> cir) {
		StormObject storm = (StormObject) (Object) this;
		// The original intensity roll becomes the input to the weighting, and the weighted value
		// is returned instead.
		cir.setReturnValue(DynamicStormController.adjustRolledMaxIntensity(storm, cir.getReturnValue()));
	}

	@Inject(method = "write", at = @At("RETURN"))
	private void expandedweather2dynamics$saveAddonState(CallbackInfo ci) {
		// Runs after the original write so the addon state is stored along with the storm data.
		DynamicStormController.saveStateToStorm((StormObject) (Object) this);
	}

	/**
	 * Both a full load and a server sync end by restoring addon state, so client copies match the
	 * server.
	 */
	@Inject(method = {"read", "nbtSyncFromServer"}, at = @At("RETURN"))
	private void expandedweather2dynamics$loadAddonState(CallbackInfo ci) {
		DynamicStormController.loadStateFromStorm((StormObject) (Object) this);
	}

	@Inject(method = "aimStormAtClosestOrProvidedPlayer", at = @At("HEAD"), cancellable = true)
	private void expandedweather2dynamics$skipNaturalPlayerAim(Player player, CallbackInfo ci) {
		// When the controller says so, the original aiming is skipped entirely, for any player
		// argument.
		if (DynamicStormController.shouldCancelNaturalPlayerAim((StormObject) (Object) this)) {
			ci.cancel();
		}
	}

	@Inject(method = "spinObject", at = @At("RETURN"), cancellable = true)
	private void expandedweather2dynamics$windfieldMotion(Vec3 position, Vec3 motion, boolean forPlayer, float dampenXZ, float dampenY, boolean forCube, float grabAdj, CallbackInfoReturnable<Vec3> cir) {
		StormObject storm = (StormObject) (Object) this;
		// The original spun motion is post-processed together with the entity position, the player
		// and cube flags, and the grab adjustment.
		cir.setReturnValue(DynamicStormController.adjustEntityMotion(storm, position, cir.getReturnValue(), forPlayer, forCube, grabAdj));
	}

	@Inject(method = "addWeatherEffectLightning", at = @At("HEAD"))
	private void expandedweather2dynamics$awardThunder(LightningBoltWeatherNew lightning, boolean forced, CallbackInfo ci) {
		StormObject storm = (StormObject) (Object) this;
		// Awards are given only on the server side.
		if (storm.manager != null && storm.manager.getWorld() instanceof ServerLevel level) {
			for (ServerPlayer player : level.players()) {
				// Compares squared distances to avoid a square root; a player 300 blocks away
				// gives 90000, below 262144, and is awarded.
				if (player.distanceToSqr(lightning.position()) < 512.0D * 512.0D) {
					AdvancementAwarder.award(player, "delayed_thunder");
				}
			}
		}
	}
}
