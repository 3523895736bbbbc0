/*
 * Mixin on weather2's TornadoHelper that reshapes the tornado base size and lets
 * DynamicStormController decide on block ripping and on block and entity grabbing. The base-size
 * hook moves a per-helper smoothed value toward the controller's target size, and reuses one
 * result for repeated lookups within the same game tick. Three unique fields hold that smoothing
 * state between calls. The three damage hooks act only while Config.DAMAGE_ENABLED is on;
 * otherwise the original method decides alone.
 */
package com.draberel.mixin;

import com.draberel.Config;
import com.draberel.weather.DynamicStormController;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import weather2.weathersystem.storm.TornadoHelper;

@Mixin(value = TornadoHelper.class, remap = false)
public abstract class TornadoHelperMixin {

    /**
     * Smoothed base size in blocks, kept as a float so that small steps add up across ticks before
     * rounding.
     */
    @Unique
    private float expandedweather2dynamics$smoothedBaseSize;
    @Unique
    private boolean expandedweather2dynamics$baseSizeInitialized;
    /**
     * Long.MIN_VALUE also means "no world time known", which turns off the same-tick reuse below.
     */
    @Unique
    private long expandedweather2dynamics$lastBaseSizeTick = Long.MIN_VALUE;

    @Inject(
            method = "getTornadoBaseSize",
            at = @At("RETURN"),
            cancellable = true
    )
    private void expandedweather2dynamics$variableWidth(CallbackInfoReturnable<Integer> cir) {
        TornadoHelper helper = (TornadoHelper) (Object) this;
        // While the controller signals an original-size lookup, the unmodified size is left in
        // place and no smoothing state is touched.
        if (DynamicStormController.isOriginalBaseSizeLookup()) {
            return;
        }

        // Falls back to Long.MIN_VALUE when the storm, its manager or its world is missing.
        long gameTime = helper.storm != null && helper.storm.manager != null && helper.storm.manager.getWorld() != null
                ? helper.storm.manager.getWorld().getGameTime()
                : Long.MIN_VALUE;

        // A second lookup in the same tick returns the stored value without stepping again, so
        // smoothing advances at most once per tick however often the size is read.
        if (expandedweather2dynamics$baseSizeInitialized
                && gameTime != Long.MIN_VALUE
                && expandedweather2dynamics$lastBaseSizeTick == gameTime) {
            cir.setReturnValue(Math.max(3, Math.round(expandedweather2dynamics$smoothedBaseSize)));
            return;
        }

        // The target is derived from the size the original method returned.
        int targetSize = DynamicStormController.adjustedTornadoBaseSize(helper.storm, cir.getReturnValue());
        if (expandedweather2dynamics$baseSizeInitialized && Float.isFinite(expandedweather2dynamics$smoothedBaseSize)) {
            float delta = targetSize - expandedweather2dynamics$smoothedBaseSize;
            // Shrinking moves 12% of the gap and growing moves 16%, with each step capped at 1.75
            // blocks. For example, smoothed 10 with target 30 gives 20 * 0.16 = 3.2, capped to
            // 1.75, so the new value is 11.75; smoothed 10 with target 9 gives 9.88.
            float smoothing = targetSize < expandedweather2dynamics$smoothedBaseSize ? 0.12F : 0.16F;
            float maxStep = 1.75F;
            expandedweather2dynamics$smoothedBaseSize += Math.copySign(Math.min(Math.abs(delta) * smoothing, maxStep), delta);
            // delta was taken before the step, so a gap under 0.05 snaps exactly onto the target
            // instead of approaching it forever.
            if (Math.abs(delta) < 0.05F) {
                expandedweather2dynamics$smoothedBaseSize = targetSize;
            }
        } else {
            // On the first call, or if the stored value became NaN or infinite, the size jumps
            // straight to the target.
            expandedweather2dynamics$smoothedBaseSize = targetSize;
            expandedweather2dynamics$baseSizeInitialized = true;
        }
        expandedweather2dynamics$lastBaseSizeTick = gameTime;

        // Rounded to whole blocks and never below 3.
        cir.setReturnValue(Math.max(3, Math.round(expandedweather2dynamics$smoothedBaseSize)));
    }

    @Inject(
            method = "tryRip",
            at = @At("HEAD"),
            cancellable = true
    )
    private void expandedweather2dynamics$limitDamage(Level level, int x, int y, int z, CallbackInfoReturnable<Boolean> cir) {
        if (!Config.DAMAGE_ENABLED.get()) {
            return;
        }

        TornadoHelper helper = (TornadoHelper) (Object) this;
        // Only a refusal is imposed here; when the controller allows the rip, the original tryRip
        // still runs.
        if (!DynamicStormController.shouldTryRip(helper, level, new BlockPos(x, y, z))) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "canGrab",
            at = @At("HEAD"),
            cancellable = true
    )
    private void expandedweather2dynamics$canGrabBlock(Level level, BlockState state, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        if (!Config.DAMAGE_ENABLED.get()) {
            return;
        }

        TornadoHelper helper = (TornadoHelper) (Object) this;
        if (!DynamicStormController.canGrabBlock(helper, level, state, pos)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "canGrabEntity",
            at = @At("HEAD"),
            cancellable = true
    )
    private void expandedweather2dynamics$canGrabEntity(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!Config.DAMAGE_ENABLED.get()) {
            return;
        }

        TornadoHelper helper = (TornadoHelper) (Object) this;
        // A forced grab wins before the controller's veto is checked.
        if (DynamicStormController.shouldForceGrabEntity(helper, entity)) {
            cir.setReturnValue(true);
            return;
        }

        if (!DynamicStormController.canGrabEntity(helper, entity)) {
            cir.setReturnValue(false);
        }
    }
}
