/*
 * Reads the current season from the Serene Seasons mod through reflection, with no compile-time
 * reference to its classes, and turns the season's name into a temperature offset, a moisture
 * offset and a hurricane-window flag. sample drives the path: it fetches the season state, picks a
 * sub-season or season label, then passes that label through three keyword matchers. Any
 * reflective failure sets a static flag, so every later call returns the vanilla sample for as
 * long as the class's static state lives.
 */
package com.draberel.weather;

import com.draberel.ExpandedWeather2Dynamics;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

public final class SereneSeasonsCompat {
    /**
     * Checked once when the class initialises, so installing or removing the mod takes effect only
     * after a restart.
     */
    private static final boolean LOADED = ModList.get().isLoaded("sereneseasons");
    /**
     * Set on the first reflective failure and never cleared; it also makes loaded() report false.
     */
    private static boolean disabledForSession;
    /**
     * Keeps the warning to one log entry even when later failures happen in the same session.
     */
    private static boolean loggedFailure;

    private SereneSeasonsCompat() {
    }

    public static SeasonSample sample(ServerLevel level, BlockPos pos) {
        // Missing mod, an earlier failure or null arguments all yield the neutral sample without
        // touching reflection.
        if (!LOADED || disabledForSession || level == null || pos == null) {
            return SeasonSample.vanilla();
        }
        try {
            Object state = seasonState(level);
            if (state == null) {
                return SeasonSample.vanilla();
            }
            Object sub = invokeNoArg(state, "getSubSeason");
            // Prefers the sub-season's own season; falls back to the state's season only when no
            // sub-season is returned.
            Object base = sub == null ? invokeNoArg(state, "getSeason") : invokeNoArg(sub, "getSeason");
            String label = labelFor(sub, base);
            double temperature = temperatureModifier(label);
            double moisture = moistureLift(label);
            boolean hurricaneWindow = hurricaneWindow(label);
            return new SeasonSample(true, label, temperature, moisture, hurricaneWindow);
        } catch (ReflectiveOperationException | LinkageError | IllegalArgumentException ex) {
            disabledForSession = true;
            if (!loggedFailure) {
                loggedFailure = true;
                ExpandedWeather2Dynamics.LOGGER.warn("Serene Seasons thermodynamic compat could not read the installed API; using vanilla biome fallback for this session.", ex);
            }
            return SeasonSample.vanilla();
        }
    }

    public static boolean loaded() {
        return LOADED && !disabledForSession;
    }

    /**
     * A null return means no getSeasonState method was found, which gives the vanilla sample
     * without disabling the compat.
     */
    private static Object seasonState(ServerLevel level) throws ReflectiveOperationException {
        Class<?> helper = Class.forName("sereneseasons.api.season.SeasonHelper");
        // First pass picks an overload whose single parameter accepts the level's runtime class.
        for (var method : helper.getMethods()) {
            if (method.getName().equals("getSeasonState") && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(level.getClass())) {
                return method.invoke(null, level);
            }
        }
        // Second pass takes any one-argument overload; if the level does not fit it, invoke throws
        // IllegalArgumentException, which sample catches.
        for (var method : helper.getMethods()) {
            if (method.getName().equals("getSeasonState") && method.getParameterCount() == 1) {
                return method.invoke(null, level);
            }
        }
        return null;
    }

    /**
     * Looks up only public methods, including inherited ones; a missing method throws
     * NoSuchMethodException to the caller.
     */
    private static Object invokeNoArg(Object instance, String methodName) throws ReflectiveOperationException {
        if (instance == null) {
            return null;
        }
        Method method = instance.getClass().getMethod(methodName);
        method.setAccessible(true);
        return method.invoke(instance);
    }

    /**
     * Uses the sub-season's text, then the season's text, then a fixed name; the fixed name
     * contains no season keyword, so every modifier resolves to zero.
     */
    private static String labelFor(Object sub, Object base) {
        String text = sub == null ? "" : sub.toString();
        if (text.isBlank()) {
            text = base == null ? "" : base.toString();
        }
        return text.isBlank() ? "Serene Seasons" : text;
    }

    /**
     * Order matters because substrings overlap: "early_spring" must be tested before "spring", and
     * "late_summer" before "summer", or the broader case would win. For example, LATE_SUMMER
     * normalises to "late_summer" and returns 0.34.
     */
    private static double temperatureModifier(String label) {
        String norm = normalize(label);
        if (norm.contains("winter")) return -0.48D;
        if (norm.contains("early_spring") || norm.contains("early spring")) return -0.14D;
        if (norm.contains("spring")) return 0.12D;
        if (norm.contains("late_summer") || norm.contains("late summer")) return 0.34D;
        if (norm.contains("summer")) return 0.42D;
        if (norm.contains("early_autumn") || norm.contains("early fall") || norm.contains("early autumn")) return 0.16D;
        if (norm.contains("autumn") || norm.contains("fall")) return -0.08D;
        return 0.0D;
    }

    /**
     * For "late_summer" the first test fails ("spring" and "early_summer" are absent) and the
     * second matches, giving 0.08; "early_spring" matches "spring" and gives 0.14.
     */
    private static double moistureLift(String label) {
        String norm = normalize(label);
        if (norm.contains("spring") || norm.contains("early_summer") || norm.contains("early summer")) return 0.14D;
        if (norm.contains("late_summer") || norm.contains("early_autumn") || norm.contains("early autumn")) return 0.08D;
        if (norm.contains("winter")) return -0.18D;
        return 0.0D;
    }

    /**
     * True for late summer and early autumn/fall, written with underscores or spaces.
     */
    private static boolean hurricaneWindow(String label) {
        String norm = normalize(label);
        return norm.contains("late_summer") || norm.contains("late summer")
                || norm.contains("early_autumn") || norm.contains("early autumn")
                || norm.contains("early_fall") || norm.contains("early fall");
    }

    /**
     * Lower-cases with a fixed locale so keyword matching does not depend on the server's default
     * locale.
     */
    private static String normalize(String label) {
        return label == null ? "" : label.toLowerCase(Locale.ROOT);
    }

    /**
     * Carries whether the values came from the mod, the chosen label, and the three derived
     * values.
     */
    public record SeasonSample(boolean sereneSeasons, String label, double temperatureModifier, double moistureLift,
                               boolean hurricaneWindow) {
        /**
         * Neutral sample: not from the mod, zero offsets and no hurricane window.
         */
        public static SeasonSample vanilla() {
            return new SeasonSample(false, "Vanilla", 0.0D, 0.0D, false);
        }
    }
}
