/*
 * Plays a sound locally. When immersive thunder is enabled, vanilla thunder on the client goes to
 * a client-side scheduler instead.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.lang.reflect.Method;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class ThunderBridge {
	private ThunderBridge() {
	}

	public static void playOrSchedule(Level level, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delay) {
		if (Config.IMMERSIVE_THUNDER_ENABLED.get() && sound == SoundEvents.LIGHTNING_BOLT_THUNDER && FMLEnvironment.dist == Dist.CLIENT && level.isClientSide()) {
			try {
				// The client class is found by name at run time, so this class holds no
				// compile-time reference to it. If the lookup or the call fails, the thunder still
				// plays, at 40% volume.
				Class<?> hooks = Class.forName("com.draberel.client.ClientWeatherEffects");
				Method scheduleThunder = hooks.getMethod("scheduleThunder", double.class, double.class, double.class, float.class, float.class);
				scheduleThunder.invoke(null, x, y, z, volume, pitch);
				return;
			} catch (ReflectiveOperationException ignored) {
				level.playLocalSound(x, y, z, sound, source, volume * 0.40F, pitch, delay);
				return;
			}
		}
		level.playLocalSound(x, y, z, sound, source, volume, pitch, delay);
	}
}
