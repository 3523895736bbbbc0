/*
 * Draws tornado markers over Xaero map screens and in a corner of the HUD when the Xaero minimap
 * is enabled. Both event handlers call liveTornadoEntries, which merges in-range weather2 tornado
 * vortices and their satellites, landspout and waterspout addon events, and radar snapshots not
 * already covered. That list is sorted nearest first and capped at 16. The map path places each
 * entry through a Projection built from the open screen's reflected camera and scale fields, or
 * from a player-centred fallback. The minimap path maps entries into a fixed square around the
 * player in the top-right corner.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.radar.ClientRadarStore;
import com.draberel.radar.RadarStormSnapshot;
import com.draberel.weather.AddonWeatherEvent;
import com.draberel.weather.ClientAddonWeatherEventStore;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.DynamicStormState;
import com.draberel.weather.StormSubtype;
import com.draberel.weather.TornadoWindField;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import weather2.ClientTickHandler;
import weather2.weathersystem.WeatherManagerClient;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

/**
 * Optional Xaero map/minimap integration.
 *
 * This draws tornado icons and labels directly over Xaero screens. Map icons
 * project with Xaero's reflected camera/scale fields when available, then fall
 * back to the player-centered radar range.
 */
public final class XaeroWeatherOverlayRenderer {
    /**
     * Each blit passes the icon size as both the drawn size and the texture size, so the whole
     * texture is drawn scaled to that square.
     */
    private static final ResourceLocation TORNADO_ICON = ResourceLocation.fromNamespaceAndPath("weather2", "textures/radar/radar_icon_tornado.png");
    private static final int ICON_SIZE = 12;
    private static final int MINIMAP_ICON_SIZE = 10;
    private static final int LABEL_COLOR = 0xFFFFFFFF;
    /**
     * ARGB with an alpha below full, so the box behind each label is a partly transparent black.
     */
    private static final int SHADOW_COLOR = 0xC0000000;

    private XaeroWeatherOverlayRenderer() {
    }

    /**
     * Runs after any screen renders and draws only when a Xaero mod is loaded, a player exists,
     * the open screen passes the class-name check, and at least one entry is in range.
     */
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        if (!xaeroLoaded()) return;
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.screen;
        Player player = minecraft.player;
        if (screen == null || player == null || !isXaeroMapScreen(screen)) return;

        List<Entry> entries = liveTornadoEntries(player);
        if (entries.isEmpty()) return;
        drawEntries(event.getGuiGraphics(), screen, minecraft.font, player, entries);
    }

    /**
     * Draws only when no screen is open and the GUI is not hidden, so it never draws on top of the
     * map screens that onScreenRenderPost handles.
     */
    public static void onHudRenderPost(RenderGuiEvent.Post event) {
        if (!ModList.get().isLoaded("xaerominimap")) return;
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || minecraft.screen != null || minecraft.options.hideGui) return;
        // The reflective check returns false on any failure, so minimap markers stay hidden unless
        // the setting can actually be read as on.
        if (!isXaeroMinimapVisible()) return;

        List<Entry> entries = liveTornadoEntries(player);
        if (entries.isEmpty()) return;
        drawMinimapEntries(event.getGuiGraphics(), minecraft.font, player, entries,
                minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    /**
     * Returns an unmodifiable list of at most 16 entries, sorted by horizontal distance from the
     * player; it is empty when the weather2 client manager is not yet set.
     */
    private static List<Entry> liveTornadoEntries(Player player) {
        WeatherManagerClient manager = ClientTickHandler.weatherManager;
        if (manager == null) return List.of();

        List<Entry> entries = new ArrayList<>();
        Vec3 playerPos = player.position();
        // The configured radar range is clamped to 512 to 8192 blocks: a setting of 20000 gives
        // 8192, and 100 gives 512.
        double range = Math.max(512.0, Math.min(Config.RADAR_RANGE_BLOCKS.get(), 8192));
        double rangeSqr = range * range;

        // Iterates a copy of the manager's list, so changes to that list during the loop do not
        // affect this pass.
        for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
            if (!(object instanceof StormObject storm)) continue;
            if (storm.pos == null || storm.attrib_waterSpout) continue;
            if (DynamicStormController.isAbsorbedOrDecaying(storm) || !DynamicStormController.isDynamicVortex(storm)) continue;
            // Range is tested against the circulation centre rather than storm.pos, using a full
            // 3D distance that includes height.
            Vec3 entryCenter = DynamicStormController.tornadoCirculationCenter(storm);
            if (entryCenter.distanceToSqr(playerPos) > rangeSqr) continue;

            DynamicStormState state = DynamicStormController.stateFor(storm);
            // Any storm whose subtype is not NONE or TORNADO is skipped, along with its
            // satellites.
            if (state.subtype() != StormSubtype.NONE && state.subtype() != StormSubtype.TORNADO) continue;

            entries.add(Entry.main(storm, state));
            // Satellites are reached only when the parent's centre is in range, and each one is
            // then range-checked on its own centre. Null or absorbed satellites are dropped.
            for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
                if (satellite == null || satellite.absorbed()) continue;
                Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
                if (center.distanceToSqr(playerPos) <= rangeSqr) entries.add(Entry.satellite(storm, satellite, center));
            }
        }

        // Only landspout and waterspout addon events are kept; every other event type is ignored.
        for (AddonWeatherEvent event : ClientAddonWeatherEventStore.events()) {
            if (event == null || event.position() == null) continue;
            if (event.position().distanceToSqr(playerPos) > rangeSqr) continue;
            if (event.type() == StormSubtype.LANDSPOUT || event.type() == StormSubtype.WATERSPOUT) {
                entries.add(Entry.addon(event));
            }
        }

        // Radar snapshots fill gaps. The confirmed circulation point is used when present, and a
        // snapshot is dropped if it lies within 16 blocks horizontally of any entry already added,
        // including earlier radar entries.
        for (RadarStormSnapshot snapshot : ClientRadarStore.allStorms()) {
            if (!isTornadoMapSnapshot(snapshot)) continue;
            double x = snapshot.hasConfirmedCirculation() ? snapshot.circulationX() : snapshot.x();
            double z = snapshot.hasConfirmedCirculation() ? snapshot.circulationZ() : snapshot.z();
            // The player's own height is used, so this range test is horizontal only.
            if (new Vec3(x, playerPos.y, z).distanceToSqr(playerPos) > rangeSqr) continue;
            if (hasNearbyEntry(entries, x, z, 16.0)) continue;
            entries.add(Entry.radar(snapshot, x, z));
        }

        entries.sort(Comparator.comparingDouble(entry -> entry.distanceSqr(playerPos)));
        if (entries.size() > 16) return List.copyOf(entries.subList(0, 16));
        return List.copyOf(entries);
    }

    /**
     * Exclusion words are checked before "tornado", so a label such as "tornado squall line" is
     * rejected. A null label becomes empty and is also rejected.
     */
    private static boolean isTornadoMapSnapshot(RadarStormSnapshot snapshot) {
        if (snapshot == null) return false;
        String label = snapshot.label() == null ? "" : snapshot.label().toLowerCase(Locale.ROOT);
        if (label.contains("waterspout") || label.contains("water spout") || label.contains("landspout")
                || label.contains("dust devil") || label.contains("gustnado") || label.contains("hurricane")
                || label.contains("cyclone") || label.contains("tropical") || label.contains("low pressure")
                || label.contains("squall") || label.contains("front")) {
            return false;
        }
        return label.contains("tornado");
    }

    /**
     * Horizontal test, inclusive at the radius: with radius 16, an entry 12 blocks east and 10
     * blocks south is 244 squared, not over 256, so it counts as nearby.
     */
    private static boolean hasNearbyEntry(List<Entry> entries, double x, double z, double radius) {
        double radiusSqr = radius * radius;
        for (Entry entry : entries) {
            double dx = entry.x - x;
            double dz = entry.z - z;
            if (dx * dx + dz * dz <= radiusSqr) return true;
        }
        return false;
    }

    private static void drawEntries(GuiGraphics graphics, Screen screen, Font font, Player player, List<Entry> entries) {
        // The projection is computed once per frame and shared by all entries.
        Projection projection = Projection.from(screen, player);
        int drawn = 0;
        for (Entry entry : entries) {
            Point point = projection.project(entry.x, entry.z, screen.width, screen.height);
            // A null point means the entry lies too far off screen, and it does not count toward
            // the 16-icon limit.
            if (point == null) continue;

            int x = point.x() - ICON_SIZE / 2;
            int y = point.y() - ICON_SIZE / 2;
            graphics.blit(TORNADO_ICON, x, y, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);

            String text = formatLabel(entry);
            // The label sits 2 pixels right of the icon, and its backing box spans one pixel above
            // to ten below the text line.
            int labelX = point.x() + ICON_SIZE / 2 + 2;
            int labelY = point.y() - 6;
            graphics.fill(labelX - 2, labelY - 1, labelX + font.width(text) + 2, labelY + 10, SHADOW_COLOR);
            graphics.drawString(font, text, labelX, labelY, LABEL_COLOR, false);
            drawn++;
            if (drawn >= 16) return;
        }
    }

    private static void drawMinimapEntries(GuiGraphics graphics, Font font, Player player, List<Entry> entries, int width, int height) {
        // Box size is a fifth of the smaller scaled dimension, clamped to 72 to 118. For a 480 by
        // 270 GUI this gives 54, clamped to 72, so the centre is at (436, 44).
        int size = Mth.clamp(Math.min(width, height) / 5, 72, 118);
        int margin = 8;
        int centerX = width - margin - size / 2;
        int centerY = margin + size / 2;
        double range = Math.max(256.0, Math.min(Config.RADAR_RANGE_BLOCKS.get(), 1024));
        // Half the box, less 8 pixels of padding, spans the range: a 72-pixel box with a 512-block
        // range gives 28/512, about 0.055 pixels per block.
        double pixelsPerBlock = (size * 0.5 - 8.0) / range;

        int drawn = 0;
        for (Entry entry : entries) {
            double dx = entry.x - player.getX();
            double dz = entry.z - player.getZ();
            // The minimap range is capped at 1024 blocks, tighter than the collection range, so
            // distant entries are skipped here.
            if (dx * dx + dz * dz > range * range) continue;
            int x = centerX + (int) Math.round(dx * pixelsPerBlock);
            int y = centerY + (int) Math.round(dz * pixelsPerBlock);
            // Icons for entries in range are pinned inside the box; for size 72 the clip is 31
            // pixels from the centre on each axis.
            int clip = size / 2 - 5;
            x = Mth.clamp(x, centerX - clip, centerX + clip);
            y = Mth.clamp(y, centerY - clip, centerY + clip);

            graphics.blit(TORNADO_ICON, x - MINIMAP_ICON_SIZE / 2, y - MINIMAP_ICON_SIZE / 2, 0.0F, 0.0F, MINIMAP_ICON_SIZE, MINIMAP_ICON_SIZE, MINIMAP_ICON_SIZE, MINIMAP_ICON_SIZE);

            // Only the first four drawn entries, which are the nearest because the list is sorted,
            // get labels; icons stop at twelve.
            if (drawn < 4) {
                String text = formatCompactLabel(entry);
                int labelX = x + MINIMAP_ICON_SIZE / 2 + 2;
                int labelY = y - 5;
                graphics.fill(labelX - 1, labelY - 1, labelX + font.width(text) + 1, labelY + 9, SHADOW_COLOR);
                graphics.drawString(font, text, labelX, labelY, LABEL_COLOR, false);
            }
            drawn++;
            if (drawn >= 12) return;
        }
    }

    /**
     * For example, a wind of 142.6 and a width of 320 with stage "Stage 2/5" gives "Stage 2/5 143
     * mph / 0.199 mi / 320b", since 320 / 1609.344 is about 0.1988.
     */
    private static String formatLabel(Entry entry) {
        int wind = (int) Math.round(entry.windMph);
        int blocks = Math.max(0, Math.round(entry.widthBlocks));
        double miles = entry.widthBlocks / 1609.344;
        String stage = entry.stageLabel == null || entry.stageLabel.isBlank() ? "" : entry.stageLabel + " ";
        return stage + wind + " mph / " + String.format(Locale.ROOT, "%.3f mi", miles) + " / " + blocks + "b";
    }

    private static String formatCompactLabel(Entry entry) {
        // A blank or null stage label falls back to "TOR", and the wind is rounded to a whole
        // number.
        String stage = entry.stageLabel == null || entry.stageLabel.isBlank() ? "TOR" : entry.stageLabel;
        return stage + " " + Math.round(entry.windMph) + "mph";
    }

    /**
     * Any of the three Xaero mod ids enables the map-screen overlay.
     */
    private static boolean xaeroLoaded() {
        ModList mods = ModList.get();
        return mods.isLoaded("xaeroworldmap") || mods.isLoaded("xaeroplus") || mods.isLoaded("xaerominimap");
    }

    /**
     * Calls the static session getter, then getModSettings, then reads the private boolean field
     * "minimap". A missing class, method or field, a null result, or a non-boolean field all yield
     * false.
     */
    private static boolean isXaeroMinimapVisible() {
        try {
            Class<?> sessionClass = Class.forName("xaero.common.XaeroMinimapSession");
            Method getCurrentSession = sessionClass.getMethod("getCurrentSession");
            Object session = getCurrentSession.invoke(null);
            if (session == null) return false;
            Method getModSettings = sessionClass.getMethod("getModSettings");
            Object settings = getModSettings.invoke(session);
            if (settings == null) return false;
            Field minimapField = settings.getClass().getDeclaredField("minimap");
            minimapField.setAccessible(true);
            return minimapField.getBoolean(settings);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isXaeroMapScreen(Screen screen) {
        String name = screen.getClass().getName().toLowerCase(Locale.ROOT);
        // Any screen whose class name contains both "xaero" and "map" qualifies, except settings
        // and configuration screens.
        if (name.contains("setting") || name.contains("config")) return false;
        return name.contains("xaero") && (name.contains("guimap") || name.contains("worldmap") || name.contains("map"));
    }

    private record Point(int x, int y) {
    }

    /**
     * Only x and z drive projection and distance. The y value is stored but unused by this class,
     * and radar entries set it to 0.
     */
    private record Entry(double x, double y, double z, double windMph, float widthBlocks, String stageLabel) {
        static Entry main(StormObject storm, DynamicStormState state) {
            float width = state.damagePathWidth();
            // Uses the state's damage path width when it is finite and positive; otherwise it uses
            // twice the base radius, at least 8 blocks.
            if (!Float.isFinite(width) || width <= 0.0F) width = Math.max(8.0F, DynamicStormController.baseRadiusForWind(storm) * 2.0F);
            Vec3 center = DynamicStormController.tornadoCirculationCenter(storm);
            return new Entry(center.x, center.y, center.z, TornadoWindField.maxWindMph(storm), width, XaeroWeatherOverlayRenderer.stageLabel(storm));
        }

        static Entry satellite(StormObject storm, DynamicStormState.TornadoCirculationState satellite, Vec3 center) {
            float width = satellite.damagePathWidth();
            // Same fallback as the main vortex, but the floor is 6 blocks and the radius comes
            // from the satellite.
            if (!Float.isFinite(width) || width <= 0.0F) width = (float) Math.max(6.0, DynamicStormController.satelliteRadius(storm, satellite) * 2.0);
            return new Entry(center.x, center.y, center.z, DynamicStormController.satelliteWindMph(storm, satellite), width, "SAT");
        }

        static Entry addon(AddonWeatherEvent event) {
            // Addon widths are twice the event radius, at least 4 blocks, and are labelled WSP or
            // LSP by type.
            float width = Math.max(4.0F, event.radius() * 2.0F);
            String label = event.type() == StormSubtype.WATERSPOUT ? "WSP" : "LSP";
            Vec3 position = event.position();
            return new Entry(position.x, position.y, position.z, event.maxWindMph(), width, label);
        }

        static Entry radar(RadarStormSnapshot snapshot, double x, double z) {
            String label = snapshot.label() == null ? "" : snapshot.label().toLowerCase(Locale.ROOT);
            // A radar label containing "satellite" takes priority and gives "SAT"; otherwise the
            // snapshot's stage label is used, or "TOR" when it is blank.
            String stage = label.contains("satellite") ? "SAT" : (snapshot.stageLabel() == null || snapshot.stageLabel().isBlank() ? "TOR" : snapshot.stageLabel());
            return new Entry(x, 0.0, z, snapshot.windMph(), Math.max(4.0F, snapshot.width()), stage);
        }

        double distanceSqr(Vec3 pos) {
            double dx = x - pos.x;
            double dz = z - pos.z;
            return dx * dx + dz * dz;
        }
    }

    /**
     * Negative values clamp to 0: current 2 with max 5 gives "Stage 2/5", and a max of 0 drops the
     * "/max" part.
     */
    private static String stageLabel(StormObject storm) {
        int stage = Math.max(0, storm.levelCurIntensityStage);
        int maxStage = Math.max(0, storm.levelStormIntensityMax);
        return maxStage > 0 ? "Stage " + stage + "/" + maxStage : "Stage " + stage;
    }

    private record Projection(double centerX, double centerZ, double pixelsPerBlock, boolean reflectedXaeroMap) {
        static Projection from(Screen screen, Player player) {
            // Missing fields read as NaN. Scale is tried from "scale", then "userScale", then a
            // static "destScale", then an instance "destScale", stopping at the first finite
            // value.
            double cameraX = readDoubleField(screen, "cameraX", Double.NaN);
            double cameraZ = readDoubleField(screen, "cameraZ", Double.NaN);
            double scale = readDoubleField(screen, "scale", Double.NaN);
            if (!Double.isFinite(scale)) scale = readDoubleField(screen, "userScale", Double.NaN);
            if (!Double.isFinite(scale)) scale = readStaticDoubleField(screen.getClass(), "destScale", Double.NaN);
            if (!Double.isFinite(scale)) scale = readDoubleField(screen, "destScale", Double.NaN);

            // The reflected view is used only when both camera coordinates are finite and the
            // scale exceeds 0.001.
            if (Double.isFinite(cameraX) && Double.isFinite(cameraZ) && Double.isFinite(scale) && scale > 0.001) {
                // The screen's own "screenScale" field is preferred over the window GUI scale, and
                // a non-positive result becomes 1. For example, scale 4 at GUI scale 2 gives 2
                // pixels per block, clamped to 0.005 to 512.
                double guiScale = readDoubleField(screen, "screenScale", currentGuiScale());
                if (!Double.isFinite(guiScale) || guiScale <= 0.0) guiScale = 1.0;
                // Divide the map zoom by the GUI scale to get pixels per block in GUI coordinates.
                return new Projection(cameraX, cameraZ, Mth.clamp(scale / guiScale, 0.005, 512.0), true);
            }

            // Fallback view: the clamped radar range spans 0.42 of the smaller screen side. On a
            // 480 by 270 screen with a range of 512, that is 113.4 / 512, about 0.22 pixels per
            // block, with a floor of 0.025.
            int range = Math.max(512, Math.min(Config.RADAR_RANGE_BLOCKS.get(), 8192));
            double fallbackScale = Math.min(screen.width, screen.height) * 0.42 / range;
            return new Projection(player.getX(), player.getZ(), Math.max(0.025, fallbackScale), false);
        }

        /**
         * Offsets from the view centre are scaled and added to the screen centre, with world +z
         * drawn downward. Points more than the margin outside the screen return null, and the rest
         * are clamped to an inset of that margin. With margin 18 and width 480, x = 490 becomes
         * 462 and x = 5 becomes 18.
         */
        Point project(double worldX, double worldZ, int width, int height) {
            double dx = (worldX - centerX) * pixelsPerBlock;
            double dz = (worldZ - centerZ) * pixelsPerBlock;
            int x = (int) Math.round(width * 0.5 + dx);
            int y = (int) Math.round(height * 0.5 + dz);
            int margin = reflectedXaeroMap ? 18 : 24;
            if (x < -margin || x > width + margin || y < -margin || y > height + margin) return null;
            return new Point(Mth.clamp(x, margin, width - margin), Mth.clamp(y, margin, height - margin));
        }
    }

    private static double currentGuiScale() {
        Minecraft minecraft = Minecraft.getInstance();
        // Guards against a missing client instance by assuming GUI scale 1.
        return minecraft == null ? 1.0 : minecraft.getWindow().getGuiScale();
    }

    /**
     * getDeclaredField sees only one class, so the loop climbs superclasses until the name is
     * found. Any failure, including a field getDouble cannot widen to double, moves on to the
     * parent, and the fallback is returned at the top.
     */
    private static double readDoubleField(Object target, String name, double fallback) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.getDouble(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                type = type.getSuperclass();
            }
        }
        return fallback;
    }

    /**
     * Reads with a null target, so an instance field of that name throws, is caught, and the
     * search continues upward.
     */
    private static double readStaticDoubleField(Class<?> type, String name, double fallback) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field.getDouble(null);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                current = current.getSuperclass();
            }
        }
        return fallback;
    }
}
