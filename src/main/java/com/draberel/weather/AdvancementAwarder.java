/*
 * Grants an advancement to a player by path under the mod's fixed namespace, using the criterion
 * "trigger". It does nothing when advancements are disabled in the config. It also does nothing
 * when the server has no advancement under that id, so missing advancement data does not cause an
 * error. The constants are the paths that callers pass in.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Small safe helper for awarding progress without making advancement JSON mandatory at runtime. */
public final class AdvancementAwarder {

    public static final String USE_RADAR = "use_radar";
    public static final String USE_ANEMOMETER = "use_anemometer";
    public static final String DETECT_TORNADO = "detect_tornado";
    public static final String MULTIVORTEX = "multivortex";
    public static final String CYCLOIDAL_MARKS = "cycloidal_marks";
    public static final String DELAYED_THUNDER = "delayed_thunder";
    public static final String REINTENSIFICATION = "reintensification";

    private AdvancementAwarder() {}

    public static void award(ServerPlayer player, String path) {
        if (!Config.ADVANCEMENTS_ENABLED.get()) return;
        // Only the path comes from the caller. The namespace is fixed.
        AdvancementHolder holder = player.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", path));
        if (holder != null) player.getAdvancements().award(holder, "trigger");
    }
}
