/*
 * Cancels the tick of weather-effect particles at its start while the client is paused, so their
 * tick logic does not run until play resumes.
 */
package com.draberel.mixin;

import extendedrenderer.particle.entity.EntityRotFX;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityRotFX.class, remap = false)
public abstract class EntityRotFXPauseMixin {
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void expandedweather2dynamics$freezeWeatherParticlesWhilePaused(CallbackInfo ci) {
		// Only particles flagged as weather effects are held, and only while paused.
		if (((EntityRotFX) (Object) this).weatherEffect && Minecraft.getInstance().isPaused()) {
			ci.cancel();
		}
	}
}
