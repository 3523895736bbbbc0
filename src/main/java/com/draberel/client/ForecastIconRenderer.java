/*
 * Draws a small radar-style panel floating above each forecast block during the after-weather
 * render stage. onRenderLevelStage reads the active displays from ClientForecastStore and discards
 * any whose block is no longer a loaded forecast block. For each block within 96 blocks of the
 * player, it moves the pose stack to the block top and calls renderDisplay, whose mode value
 * chooses one of three layouts: storm icons with alert polygons and low-pressure markers, recent
 * tornado tracks, or risk polygons, each with a text panel. Every world position goes through
 * localOffset into plate coordinates, and all geometry and text is queued into one buffer source
 * that is flushed once per pass.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.network.ForecastPolygonSnapshot;
import com.draberel.network.ForecastRiskSnapshot;
import com.draberel.network.ForecastTrackSnapshot;
import com.draberel.network.LowPressureSyncPayload;
import com.draberel.radar.RadarStormSnapshot;
import com.draberel.weather.ClientForecastStore;
import com.draberel.weather.ClientLowPressureStore;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Holds no state beyond constants; the event handler and all drawing helpers are static.
 */
public final class ForecastIconRenderer {
    /**
     * Untextured render type shared by the plate, lines, circles and polygon fills; each drawing
     * helper fetches its consumer from the buffer source under this type.
     */
    private static final RenderType FORECAST_PLATE = RenderType.debugQuads();
    /**
     * Icon textures are resolved through weatherIcon under the weather2 namespace's textures/radar
     * folder.
     */
    private static final ResourceLocation ICON_TORNADO = weatherIcon("radar_icon_tornado");
    private static final ResourceLocation ICON_HAIL = weatherIcon("radar_icon_hail");
    private static final ResourceLocation ICON_LIGHTNING = weatherIcon("radar_icon_lightning");
    private static final ResourceLocation ICON_CYCLONE = weatherIcon("radar_icon_cyclone");
    private static final ResourceLocation ICON_SANDSTORM = weatherIcon("radar_icon_sandstorm");
    private static final ResourceLocation ICON_WIND = weatherIcon("radar_icon_wind");
    private static final ResourceLocation ICON_RAIN = weatherIcon("radar_icon_rain");
    private static final ResourceLocation ICON_RAIN2 = weatherIcon("radar_icon_rain2");
    /**
     * Block registry id that isForecastBlock compares against to decide whether a display's block
     * still exists.
     */
    private static final ResourceLocation WEATHER_FORECAST_ID = ResourceLocation.fromNamespaceAndPath("weather2", "weather_forecast");
    /**
     * Half the side of the square plate in block units, so the plate spans 3.1 blocks around the
     * block center.
     */
    private static final float PLATE_HALF = 1.55F;
    /**
     * Clamp limit for mapped positions, slightly inside PLATE_HALF, so clamped markers and lines
     * stay on the plate instead of spilling over its border.
     */
    private static final float RADAR_EXTENT = 1.42F;

    private ForecastIconRenderer() {
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the AFTER_WEATHER stage draws, so the panel is emitted once per frame instead of
        // once for every stage event.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // Without a level or a player there is nothing to anchor the distance check to, so nothing
        // is drawn.
        if (minecraft.level == null || player == null) {
            return;
        }
        List<ClientForecastStore.Display> displays = ClientForecastStore.active();
        if (displays.isEmpty()) {
            return;
        }

        PoseStack stack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
        for (ClientForecastStore.Display display : displays) {
            // A display whose block was removed or whose chunk is unloaded is dropped from the
            // store, so later frames no longer consider it.
            if (!isForecastBlock(minecraft, display.origin())) {
                ClientForecastStore.discard(display.origin());
                continue;
            }
            Vec3 blockCenter = Vec3.atCenterOf(display.origin());
            // The check compares squared distances, which avoids a square root; 96 * 96 = 9216, so
            // a block 96.0 blocks away from the player's position still renders and one at 96.1
            // does not.
            if (blockCenter.distanceToSqr(player.position()) <= 96.0 * 96.0) {
                renderDisplay(minecraft, stack, buffer, camera, display);
            }
        }
        // Flushes every render type queued this pass, including the translucent icon and font
        // buffers, after all displays have been emitted.
        buffer.endBatch();
    }

    private static void renderDisplay(
            Minecraft minecraft,
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            Vec3 camera,
            ClientForecastStore.Display display
    ) {
        // Keeps storms that pass isForecastReturn and sorts them by compareForTracking, so the
        // first entry is the highest-priority return; at most 9 are kept and a null list becomes
        // empty.
        List<RadarStormSnapshot> storms = display.storms() == null
                ? List.of()
                : display.storms().stream()
                        .filter(ForecastIconRenderer::isForecastReturn)
                        .sorted((first, second) -> compareForTracking(display.origin(), first, second))
                        .limit(9)
                        .toList();
        // Null tracks are dropped and at most six remain; the first one is drawn in a distinct
        // color and named first in trackLines.
        List<ForecastTrackSnapshot> tracks = display.tracks() == null
                ? List.of()
                : display.tracks().stream()
                        .filter(track -> track != null)
                        .limit(6)
                        .toList();
        // Only polygons with at least three points survive, which is what the fill routine needs;
        // at most 32 are drawn per display.
        List<ForecastPolygonSnapshot> polygons = display.polygons() == null
                ? List.of()
                : display.polygons().stream()
                        .filter(polygon -> polygon != null && polygon.points() != null && polygon.points().size() >= 3)
                        .limit(32)
                        .toList();
        // Paired with the popPose at the end of this method, so the per-display translation does
        // not leak into the next display.
        stack.pushPose();
        // The level-stage pose is camera-relative, so the block center is offset by the camera
        // position; the extra 1.04 in Y lifts the plate just above the top face of the block.
        stack.translate(
                display.origin().getX() + 0.5 - camera.x,
                display.origin().getY() + 1.04 - camera.y,
                display.origin().getZ() + 0.5 - camera.z
        );

        // Mode 1 selects the track layout, mode 2 the risk layout, and any other value the live
        // scan layout.
        boolean trackMode = display.mode() == 1;
        boolean riskMode = display.mode() == 2;
        // Only the alpha byte of this value matters, because renderScanPlate forces the plate to
        // black and raises alpha to at least 64; for example 0x36 (54) becomes 64, while 0x52 (82)
        // is kept.
        int plate = trackMode
                ? 0x4A0B090F
                : riskMode
                        ? 0x4A040806
                        : storms.isEmpty() ? 0x36000000 : 0x52000000;
        // The plate is emitted first and sits at the lowest height, so every overlay drawn
        // afterwards is layered above it.
        renderScanPlate(stack, buffer, plate);
        // Risk polygons appear only in risk mode; alert polygons and low-pressure markers appear
        // only in scan mode, and track mode shows neither.
        if (riskMode) {
            renderRiskPolygons(stack, buffer, display, polygons);
        } else if (!trackMode) {
            renderAlertPolygons(stack, buffer, display, polygons);
            renderLowPressureMarkers(minecraft, stack, buffer, display);
        }

        if (trackMode) {
            renderTrackLines(stack, buffer, display, tracks);
            String[] lines = trackLines(display.origin(), tracks);
            renderPanelText(minecraft, stack, buffer, lines);
        } else if (riskMode) {
            String[] lines = riskLines(display.risk(), storms);
            renderPanelText(minecraft, stack, buffer, lines);
        } else if (storms.isEmpty()) {
            renderWeather2IconScan(minecraft, stack, buffer, display, storms);
            renderPanelText(minecraft, stack, buffer, new String[]{
                    "Weather2 Scan",
                    "No weather returns"
            });
        } else {
            renderWeather2IconScan(minecraft, stack, buffer, display, storms);
            // storms.get(0) is the top-ranked return after sorting, and the count passed here
            // includes a ninth return that the icon loop does not draw.
            renderPanelText(minecraft, stack, buffer, liveScanLines(display.origin(), storms.get(0), storms.size()));
        }

        stack.popPose();
    }

    private static boolean isForecastReturn(RadarStormSnapshot snapshot) {
        // Decides whether a radar return is worth showing. Null snapshots and suppressed labels
        // are rejected, radar circulation flags accept at once, then keyword matches, then numeric
        // thresholds.
        if (snapshot == null) {
            return false;
        }
        // Labels and stages are lowercased with Locale.ROOT, and null values become empty strings,
        // so every contains test below is case-insensitive and null-safe.
        String label = snapshot.label() == null ? "" : snapshot.label().toLowerCase(Locale.ROOT);
        String stage = snapshot.stageLabel() == null ? "" : snapshot.stageLabel().toLowerCase(Locale.ROOT);
        // Suppression is tested before the keyword list, so a label such as "landspout" that
        // appears in both lists is rejected.
        if (isSuppressedForecastReturn(label)) {
            return false;
        }
        // Circulation, hook echo and vortex flags accept a return whatever its label says.
        if (snapshot.hasConfirmedCirculation() || snapshot.hookEcho() || snapshot.vortex()) {
            return true;
        }
        if (label.contains("tornado")
                || label.contains("spout")
                || label.contains("landspout")
                || label.contains("gustnado")
                || label.contains("dust devil")
                || label.contains("squall")
                || label.contains("hurricane")
                || label.contains("cyclone")
                || label.contains("supercell")
                || label.contains("hail")
                || label.contains("severe")
                || label.contains("rain")
                || label.contains("storm")
                || label.contains("thunder")
                || label.contains("cell")) {
            return true;
        }
        if (label.contains("storm") && !stage.isBlank() && !stage.contains("no stage")) {
            return true;
        }
        // Fallback for unlabeled returns: with an empty label, a reflectivity of 14.0 dBZ passes,
        // while 13.9 dBZ with severity 0, 44 mph wind and -7.9 m/s rotation is rejected. The
        // absolute value lets rotation in either direction count.
        return snapshot.severity() >= 1
                || snapshot.windMph() >= 45.0
                || Math.abs(snapshot.rotationMps()) >= 8.0
                || snapshot.reflectivityDbz() >= 14.0;
    }

    /**
     * Orders ascending by trackingRank, then nearest display position first, then higher severity
     * first, because the arguments are swapped in the last compare.
     */
    private static int compareForTracking(BlockPos origin, RadarStormSnapshot first, RadarStormSnapshot second) {
        int rank = Integer.compare(trackingRank(first), trackingRank(second));
        if (rank != 0) {
            return rank;
        }
        int distance = Double.compare(distanceBlocks(origin, first), distanceBlocks(origin, second));
        if (distance != 0) {
            return distance;
        }
        return Integer.compare(second.severity(), first.severity());
    }

    private static int trackingRank(RadarStormSnapshot storm) {
        // Lower rank sorts first: confirmed circulation 0, hook echo 1, vortex 2, everything else
        // 3.
        if (storm.hasConfirmedCirculation()) {
            return 0;
        }
        if (storm.hookEcho()) {
            return 1;
        }
        if (storm.vortex()) {
            return 2;
        }
        return 3;
    }

    private static void renderScanPlate(PoseStack stack, MultiBufferSource.BufferSource buffer, int color) {
        VertexConsumer consumer = buffer.getBuffer(FORECAST_PLATE);
        PoseStack.Pose pose = stack.last();
        float half = PLATE_HALF;
        // Takes the alpha byte of the requested color, with a floor of 64, so even the faintest
        // plate stays visible.
        int alpha = Math.max(64, (color >>> 24) & 0xFF);
        // The fill ORs in zero RGB, so the plate is always black at the computed alpha; the four
        // border lines sit slightly higher, at y 0.018, so they draw over the fill.
        RenderQuads.topQuad(consumer, pose, -half, -half, half, half, 0.015F, (alpha << 24) | 0x000000);
        RenderQuads.topLine(consumer, pose, -half, -half, half, -half, 0.012F, 0.018F, 0xCC00E4FF);
        RenderQuads.topLine(consumer, pose, half, -half, half, half, 0.012F, 0.018F, 0xCC00E4FF);
        RenderQuads.topLine(consumer, pose, half, half, -half, half, 0.012F, 0.018F, 0xCC00E4FF);
        RenderQuads.topLine(consumer, pose, -half, half, -half, -half, 0.012F, 0.018F, 0xCC00E4FF);
    }

    private static void renderWeather2IconScan(
            Minecraft minecraft,
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            ClientForecastStore.Display display,
            List<RadarStormSnapshot> storms
    ) {
        // Range marks are drawn in both branches, so an empty scan still shows the crosshair and
        // rings.
        renderRadarRangeMarks(stack, buffer);
        if (storms.isEmpty()) {
            renderIdleWeatherIcons(minecraft, stack, buffer, display);
            return;
        }

        // At most eight icons are drawn even though up to nine returns are kept.
        int count = Math.min(storms.size(), 8);
        for (int i = 0; i < count; i++) {
            RadarStormSnapshot storm = storms.get(i);
            // Positions use displayX and displayZ, so a storm is placed at its circulation or hook
            // point when one exists rather than at its base coordinates.
            float x = localOffset(displayX(storm) - (display.origin().getX() + 0.5), display.range());
            float z = localOffset(displayZ(storm) - (display.origin().getZ() + 0.5), display.range());
            // Spread icons that overlap the plate center so they stay readable.
            if (Math.abs(x) < 0.12F && Math.abs(z) < 0.12F && i > 0) {
                // The first icon is never moved, so the top-priority return stays at its true
                // spot. Each later icon is pushed 0.24 along an angle of i * 0.72π; for i = 1 that
                // is about 129.6 degrees, giving an offset of about (-0.153, 0.185).
                double angle = i * Math.PI * 0.72;
                x += (float) Math.cos(angle) * 0.24F;
                z += (float) Math.sin(angle) * 0.24F;
            }
            // Heights cycle through three levels so that nearby icons do not share a depth: i = 0
            // gives 0.31, 1 gives 0.355, 2 gives 0.40, and 3 returns to 0.31.
            float y = 0.31F + (i % 3) * 0.045F;
            // Icon size follows the same priority as trackingRank: 0.30 for circulation, 0.27 for
            // a hook echo, 0.24 for severity 3 or more, and 0.21 otherwise.
            float size = storm.hasConfirmedCirculation()
                    ? 0.30F
                    : storm.hookEcho()
                            ? 0.27F
                            : storm.severity() >= 3 ? 0.24F : 0.21F;
            drawBillboard(minecraft, stack, buffer, iconFor(storm), x, y, z, size, colorFor(storm));
            // Only the first four icons get a short stage label; each label is lifted 0.001 higher
            // than the previous one so that overlapping labels do not z-fight.
            if (i < 4) {
                renderFlatText(minecraft, stack, buffer, stageShort(storm), x - 0.075F, z - 0.16F, 0.060F + i * 0.0010F, 0.0062F, 0xFFFFFFFF);
            }
        }
    }

    private static void renderRadarRangeMarks(PoseStack stack, MultiBufferSource.BufferSource buffer) {
        VertexConsumer consumer = buffer.getBuffer(FORECAST_PLATE);
        PoseStack.Pose pose = stack.last();
        // Crosshair arms reach 1.22 in each direction, matching the outermost ring.
        RenderQuads.topLine(consumer, pose, -1.22F, 0.0F, 1.22F, 0.0F, 0.006F, 0.026F, 0x8A00E4FF);
        RenderQuads.topLine(consumer, pose, 0.0F, -1.22F, 0.0F, 1.22F, 0.006F, 0.026F, 0x8A00E4FF);
        // Three rings at 0.42, 0.82 and 1.22, with alpha falling from 0xA4 to 0x76 toward the
        // edge; a small square marks the center.
        renderTopCircle(consumer, pose, 0.42F, 0.028F, 0xA400E4FF);
        renderTopCircle(consumer, pose, 0.82F, 0.028F, 0x8A00E4FF);
        renderTopCircle(consumer, pose, 1.22F, 0.028F, 0x7600E4FF);
        RenderQuads.topQuad(consumer, pose, -0.035F, -0.035F, 0.035F, 0.035F, 0.034F, 0xD800E4FF);
    }

    private static void renderTopCircle(VertexConsumer consumer, PoseStack.Pose pose, float radius, float y, int color) {
        // Starts at angle zero and steps 28 times around the circle; the last step ends back at
        // (radius, 0), which closes the ring. The y argument is the drawing height.
        float prevX = radius;
        float prevZ = 0.0F;
        int segments = 28;
        for (int i = 1; i <= segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            float x = (float) Math.cos(angle) * radius;
            float z = (float) Math.sin(angle) * radius;
            RenderQuads.topLine(consumer, pose, prevX, prevZ, x, z, 0.006F, y, color);
            prevX = x;
            prevZ = z;
        }
    }

    private static void renderIdleWeatherIcons(
            Minecraft minecraft,
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            ClientForecastStore.Display display
    ) {
        // The seed comes from the block position, so each block gets a fixed but different small
        // bob for its idle icons, with no animation over time.
        long seed = display.origin().asLong();
        ResourceLocation[] icons = new ResourceLocation[]{ICON_RAIN, ICON_RAIN2, ICON_LIGHTNING, ICON_WIND};
        float[][] points = new float[][]{
                {-0.66F, -0.34F, 0.20F},
                {0.36F, -0.54F, 0.18F},
                {0.72F, 0.30F, 0.19F},
                {-0.28F, 0.62F, 0.17F}
        };
        for (int i = 0; i < points.length; i++) {
            // Takes two seed bits per icon, at bit offsets 0, 7, 14 and 21, giving 0 to 3;
            // subtracting 1.5 and scaling by 0.01 yields offsets from -0.015 to +0.015. For
            // example, bits of 3 give +0.015 and a height of 0.295.
            float bob = (((seed >> (i * 7)) & 3) - 1.5F) * 0.010F;
            drawBillboard(minecraft, stack, buffer, icons[i], points[i][0], 0.28F + bob, points[i][1], points[i][2], 0xB8FFFFFF);
        }
    }

    private static void renderTrackLines(
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            ClientForecastStore.Display display,
            List<ForecastTrackSnapshot> tracks
    ) {
        if (tracks.isEmpty()) {
            return;
        }
        VertexConsumer consumer = buffer.getBuffer(FORECAST_PLATE);
        PoseStack.Pose pose = stack.last();
        // Each track is drawn as a polyline across its points, and a small white square marks
        // where it ends; a track with one point gets only the square.
        for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
            ForecastTrackSnapshot track = tracks.get(trackIndex);
            List<ForecastTrackSnapshot.Point> points = track.points() == null ? List.of() : track.points();
            if (points.isEmpty()) {
                continue;
            }
            // The first track, which trackLines describes in most detail, gets its own color; the
            // others share a second color.
            int color = trackIndex == 0 ? 0xE6FF54D8 : 0xC7B58AFF;
            float lastX = 0.0F;
            float lastZ = 0.0F;
            boolean hasLast = false;
            for (ForecastTrackSnapshot.Point point : points) {
                float x = localOffset(point.x() - (display.origin().getX() + 0.5D), display.range());
                float z = localOffset(point.z() - (display.origin().getZ() + 0.5D), display.range());
                if (hasLast) {
                    // Each track is lifted 0.001 above the previous one, so overlapping tracks
                    // layer in list order instead of flickering.
                    RenderQuads.topLine(consumer, pose, lastX, lastZ, x, z, 0.012F, 0.027F + trackIndex * 0.001F, color);
                }
                lastX = x;
                lastZ = z;
                hasLast = true;
            }
            RenderQuads.topQuad(consumer, pose, lastX - 0.035F, lastZ - 0.035F, lastX + 0.035F, lastZ + 0.035F, 0.034F + trackIndex * 0.001F, 0xF0FFFFFF);
        }
    }

    private static void renderAlertPolygons(
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            ClientForecastStore.Display display,
            List<ForecastPolygonSnapshot> polygons
    ) {
        if (polygons.isEmpty()) {
            return;
        }
        VertexConsumer consumer = buffer.getBuffer(FORECAST_PLATE);
        PoseStack.Pose pose = stack.last();

        // Only warning or watch polygons are drawn here. Sorting by layer and adding 0.002 per
        // layer puts watches at 0.034, warnings at 0.036 and emergencies at 0.038, so more serious
        // fills cover less serious ones.
        polygons.stream()
                .filter(polygon -> polygon.warning() || polygon.watch())
                .sorted(Comparator
                        .comparingInt(ForecastIconRenderer::alertPolygonLayer))
                .forEach(polygon -> renderPolygonFill(consumer, pose, display, polygon, 0.034F + alertPolygonLayer(polygon) * 0.002F, alertPolygonFillColor(polygon)));
    }

    private static int alertPolygonLayer(ForecastPolygonSnapshot polygon) {
        // Emergency outranks the warning and watch flags; a polygon flagged as both watch and
        // warning lands on the warning layer.
        if (isEmergencyPolygon(polygon)) {
            return 2;
        }
        return polygon.warning() ? 1 : 0;
    }

    private static int alertPolygonFillColor(ForecastPolygonSnapshot polygon) {
        // Color priority is emergency, then watch, then a severe-thunderstorm label or svr product
        // code, then the default; a polygon flagged both watch and warning therefore takes the
        // watch color while sitting on the warning layer.
        if (isEmergencyPolygon(polygon)) {
            return 0xB8D823FF;
        }
        if (polygon.watch()) {
            return 0x96F6C945;
        }
        String label = normalized(polygon.label());
        String product = normalized(polygon.productCode());
        if (label.contains("severe thunderstorm") || product.contains("svr")) {
            return 0x9AFFD23F;
        }
        return 0xA8FF3030;
    }

    private static boolean isEmergencyPolygon(ForecastPolygonSnapshot polygon) {
        String label = normalized(polygon.label());
        String product = normalized(polygon.productCode());
        // Matches on either the label or the product code, both lowercased, so differences in case
        // do not matter.
        return label.contains("emergency") || product.contains("tor-e") || product.contains("emergency");
    }

    private static String normalized(String text) {
        // Null becomes an empty string, so the contains checks simply fail instead of throwing.
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    private static void renderRiskPolygons(
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            ClientForecastStore.Display display,
            List<ForecastPolygonSnapshot> polygons
    ) {
        if (polygons.isEmpty()) {
            return;
        }
        VertexConsumer consumer = buffer.getBuffer(FORECAST_PLATE);
        PoseStack.Pose pose = stack.last();
        // The first pass draws every risk fill at 0.031 with a solid outline at 0.039; the second
        // pass puts significant-hazard dashed outlines at 0.047, so they always sit above the risk
        // shapes whatever the list order.
        for (ForecastPolygonSnapshot polygon : polygons) {
            if (polygon.risk()) {
                renderPolygonFill(consumer, pose, display, polygon, 0.031F);
                renderPolygonOutline(consumer, pose, display, polygon, false, 0.010F, 0.039F);
            }
        }
        for (ForecastPolygonSnapshot polygon : polygons) {
            if (polygon.significantHazard()) {
                renderPolygonOutline(consumer, pose, display, polygon, true, 0.013F, 0.047F);
            }
        }
    }

    private static void renderPolygonFill(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            ClientForecastStore.Display display,
            ForecastPolygonSnapshot polygon,
            float y
    ) {
        // Keeps the polygon's RGB but caps alpha at 84, so risk areas stay see-through; an alpha
        // of 0xFF becomes 84, while 0x40 (64) is kept.
        renderPolygonFill(consumer, pose, display, polygon, y, withAlpha(polygon.color(), Math.min(84, (polygon.color() >>> 24) & 0xFF)));
    }

    private static void renderPolygonFill(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            ClientForecastStore.Display display,
            ForecastPolygonSnapshot polygon,
            float y,
            int fillColor
    ) {
        List<ForecastPolygonSnapshot.Point> points = polygon.points();
        // Fewer than three points cannot enclose an area, so nothing is drawn.
        if (points.size() < 3) {
            return;
        }

        // Fan-triangulate the polygon around its averaged center.
        float centerX = 0.0F;
        float centerZ = 0.0F;
        for (ForecastPolygonSnapshot.Point point : points) {
            centerX += localOffset(point.x() - (display.origin().getX() + 0.5D), display.range());
            centerZ += localOffset(point.z() - (display.origin().getZ() + 0.5D), display.range());
        }
        // The center is the average of the mapped and clamped points, not of the raw world
        // coordinates, so a polygon that extends past the plate edge is centered on its visible
        // outline.
        centerX /= points.size();
        centerZ /= points.size();

        for (int index = 0; index < points.size(); index++) {
            ForecastPolygonSnapshot.Point first = points.get(index);
            // The modulo wraps the last point back to the first, so the closing edge of the ring
            // is also filled.
            ForecastPolygonSnapshot.Point second = points.get((index + 1) % points.size());
            float firstX = localOffset(first.x() - (display.origin().getX() + 0.5D), display.range());
            float firstZ = localOffset(first.z() - (display.origin().getZ() + 0.5D), display.range());
            float secondX = localOffset(second.x() - (display.origin().getX() + 0.5D), display.range());
            float secondZ = localOffset(second.z() - (display.origin().getZ() + 0.5D), display.range());
            // Each edge plus the center forms one triangle; the center is passed twice to fill the
            // fourth corner of the quad.
            RenderQuads.topPolyQuad(
                    consumer,
                    pose,
                    centerX,
                    centerZ,
                    firstX,
                    firstZ,
                    secondX,
                    secondZ,
                    centerX,
                    centerZ,
                    y,
                    fillColor
            );
        }
    }

    private static void renderPolygonOutline(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            ClientForecastStore.Display display,
            ForecastPolygonSnapshot polygon,
            boolean dashed,
            float halfWidth,
            float y
    ) {
        // Uses the polygon's own color unchanged, unlike the fill, which caps alpha.
        renderPolygonOutline(consumer, pose, display, polygon, dashed, halfWidth, y, polygon.color());
    }

    private static void renderPolygonOutline(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            ClientForecastStore.Display display,
            ForecastPolygonSnapshot polygon,
            boolean dashed,
            float halfWidth,
            float y,
            int color
    ) {
        List<ForecastPolygonSnapshot.Point> points = polygon.points();
        // Two points are enough for an outline; with exactly two, the wrap-around draws the same
        // segment back again.
        if (points.size() < 2) {
            return;
        }
        for (int index = 0; index < points.size(); index++) {
            ForecastPolygonSnapshot.Point first = points.get(index);
            ForecastPolygonSnapshot.Point second = points.get((index + 1) % points.size());
            float firstX = localOffset(first.x() - (display.origin().getX() + 0.5D), display.range());
            float firstZ = localOffset(first.z() - (display.origin().getZ() + 0.5D), display.range());
            float secondX = localOffset(second.x() - (display.origin().getX() + 0.5D), display.range());
            float secondZ = localOffset(second.z() - (display.origin().getZ() + 0.5D), display.range());
            if (dashed) {
                renderDashedLine(consumer, pose, firstX, firstZ, secondX, secondZ, halfWidth, y, color);
            } else {
                RenderQuads.topLine(consumer, pose, firstX, firstZ, secondX, secondZ, halfWidth, y, color);
            }
        }
    }

    private static void renderDashedLine(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float firstX,
            float firstZ,
            float secondX,
            float secondZ,
            float halfWidth,
            float y,
            int color
    ) {
        // Dashes are measured along the segment in plate units, with a period of 0.086 (a 0.052
        // dash plus a 0.034 gap).
        float dx = secondX - firstX;
        float dz = secondZ - firstZ;
        float length = (float) Math.sqrt(dx * dx + dz * dz);
        // Segments shorter than 0.05 are skipped entirely rather than drawn as a single dash.
        if (length < 0.05F) {
            return;
        }
        float dash = 0.052F;
        float gap = 0.034F;
        // For a segment of length 0.2, dashes cover 0 to 0.052 and 0.086 to 0.138, and the last
        // one is clipped to run from 0.172 to 0.2.
        for (float start = 0.0F; start < length; start += dash + gap) {
            float end = Math.min(length, start + dash);
            float startT = start / length;
            float endT = end / length;
            RenderQuads.topLine(
                    consumer,
                    pose,
                    Mth.lerp(startT, firstX, secondX),
                    Mth.lerp(startT, firstZ, secondZ),
                    Mth.lerp(endT, firstX, secondX),
                    Mth.lerp(endT, firstZ, secondZ),
                    halfWidth,
                    y,
                    color
            );
        }
    }

    private static void renderLowPressureMarkers(
            Minecraft minecraft,
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            ClientForecastStore.Display display
    ) {
        List<LowPressureSyncPayload.LowPressureSnapshot> systems = ClientLowPressureStore.active();
        if (systems.isEmpty()) {
            return;
        }

        PoseStack.Pose pose = stack.last();
        for (LowPressureSyncPayload.LowPressureSnapshot system : systems) {
            double dx = system.x() - (display.origin().getX() + 0.5D);
            double dz = system.z() - (display.origin().getZ() + 0.5D);
            double distance = Math.sqrt(dx * dx + dz * dz);
            // A low is shown only within both the display range and the configured maximum; the
            // distance is in raw blocks, before localOffset clamps the position onto the plate.
            if (distance > Math.min(display.range(), Config.LOW_PRESSURE_MAX_DISPLAY_RANGE_BLOCKS.get())) {
                continue;
            }
            float x = localOffset(dx, display.range());
            float z = localOffset(dz, display.range());
            // The plate consumer is fetched again on each pass because the "L" label drawn after
            // each marker requests font render types from the same buffer source.
            VertexConsumer consumer = buffer.getBuffer(FORECAST_PLATE);
            renderSynopticLow(consumer, pose, system, x, z);
            renderFlatText(minecraft, stack, buffer, "L", x - 0.034F, z - 0.034F, 0.052F, 0.0064F, 0xFFFF3636);
        }
    }

    private static void renderSynopticLow(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            LowPressureSyncPayload.LowPressureSnapshot system,
            float x,
            float z
    ) {
        double mx = system.motionX();
        double mz = system.motionZ();
        double motionLength = Math.sqrt(mx * mx + mz * mz);
        // A stationary low gets a fixed fallback direction of (1, -0.35) so the front arms still
        // have an orientation.
        if (motionLength < 0.0001D) {
            mx = 1.0D;
            mz = -0.35D;
            motionLength = Math.sqrt(mx * mx + mz * mz);
        }
        float fx = (float) (mx / motionLength);
        float fz = (float) (mz / motionLength);
        renderLowPressureIsobars(consumer, pose, x, z, fx, fz, system.intensity(), 0.037F);
        // The warm arm is the motion direction rotated by 28 degrees and the cold arm by 145
        // degrees. Both grow with intensity: at 0.5, the warm arm is 0.48 + 0.17 = 0.65 long and
        // the cold arm 0.54 + 0.20 = 0.74.
        float warmDx = rotateX(fx, fz, 28.0F);
        float warmDz = rotateZ(fx, fz, 28.0F);
        float coldDx = rotateX(fx, fz, 145.0F);
        float coldDz = rotateZ(fx, fz, 145.0F);
        renderCurvedFrontArm(consumer, pose, x, z, warmDx, warmDz, 0.48F + system.intensity() * 0.34F, 0xE0B13A2D, true, 0.043F, 1.0F);
        // The opposite curveSign bends the cold arm the other way from the warm arm, and it also
        // flips which side its triangles face.
        renderCurvedFrontArm(consumer, pose, x, z, coldDx, coldDz, 0.54F + system.intensity() * 0.40F, 0xE03648B8, false, 0.044F, -1.0F);
    }

    private static void renderLowPressureIsobars(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float x,
            float z,
            float motionX,
            float motionZ,
            float intensity,
            float y
    ) {
        // Ellipses are aligned with the motion direction plus a 0.42 radian twist; each outer ring
        // adds 0.18 more twist.
        float angle = (float) Math.atan2(motionZ, motionX) + 0.42F;
        // All three radii grow with intensity, while the minor-to-major ratio shrinks outward
        // (0.76, 0.72, 0.68); at intensity 0 the inner ellipse is 0.105 by about 0.080.
        float inner = 0.105F + intensity * 0.040F;
        float middle = 0.175F + intensity * 0.060F;
        float outer = 0.255F + intensity * 0.075F;
        // Inner rings are drawn higher and more opaque than outer ones, so where rings cross, the
        // inner ones show on top.
        renderTopEllipse(consumer, pose, inner, inner * 0.76F, angle, x, z, y + 0.003F, 0x70F8F8F8);
        renderTopEllipse(consumer, pose, middle, middle * 0.72F, angle + 0.18F, x, z, y + 0.002F, 0x54F8F8F8);
        renderTopEllipse(consumer, pose, outer, outer * 0.68F, angle + 0.34F, x, z, y + 0.001F, 0x38F8F8F8);
        renderCyclonicTick(consumer, pose, x, z, outer * 0.75F, angle + 2.25F, y + 0.004F, 0x66F8F8F8);
    }

    private static void renderTopEllipse(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float radiusX,
            float radiusZ,
            float rotation,
            float centerX,
            float centerZ,
            float y,
            int color
    ) {
        // The start point is the rotated point at local angle zero, which is also the point
        // reached at i = segments, so the 30-segment loop closes.
        float prevX = centerX + (float) Math.cos(rotation) * radiusX;
        float prevZ = centerZ + (float) Math.sin(rotation) * radiusX;
        int segments = 30;
        for (int i = 1; i <= segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            float localX = (float) Math.cos(angle) * radiusX;
            float localZ = (float) Math.sin(angle) * radiusZ;
            float rotX = localX * (float) Math.cos(rotation) - localZ * (float) Math.sin(rotation);
            float rotZ = localX * (float) Math.sin(rotation) + localZ * (float) Math.cos(rotation);
            float x = centerX + rotX;
            float z = centerZ + rotZ;
            RenderQuads.topLine(consumer, pose, prevX, prevZ, x, z, 0.0026F, y, color);
            prevX = x;
            prevZ = z;
        }
    }

    private static void renderCyclonicTick(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float centerX,
            float centerZ,
            float radius,
            float angle,
            float y,
            int color
    ) {
        float x = centerX + (float) Math.cos(angle) * radius;
        float z = centerZ + (float) Math.sin(angle) * radius;
        // (-sin, cos) is the counter-clockwise tangent at that point on the circle. The first
        // stroke runs 0.05 along it; the second returns 0.03 along the tangent and 0.03 inward,
        // forming a hooked arrowhead that shows the turning direction.
        float dirX = (float) -Math.sin(angle);
        float dirZ = (float) Math.cos(angle);
        RenderQuads.topLine(consumer, pose, x, z, x + dirX * 0.050F, z + dirZ * 0.050F, 0.0032F, y, color);
        RenderQuads.topLine(consumer, pose, x + dirX * 0.050F, z + dirZ * 0.050F, x + dirX * 0.030F - (float) Math.cos(angle) * 0.030F, z + dirZ * 0.030F - (float) Math.sin(angle) * 0.030F, 0.0032F, y, color);
    }

    private static void renderTopCircle(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float radius,
            float centerX,
            float centerZ,
            float y,
            int color
    ) {
        // Variant with a movable center, 24 segments and a thinner line than the 28-segment ring
        // used for the range marks.
        float prevX = centerX + radius;
        float prevZ = centerZ;
        int segments = 24;
        for (int i = 1; i <= segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            float x = centerX + (float) Math.cos(angle) * radius;
            float z = centerZ + (float) Math.sin(angle) * radius;
            RenderQuads.topLine(consumer, pose, prevX, prevZ, x, z, 0.0045F, y, color);
            prevX = x;
            prevZ = z;
        }
    }

    private static void renderCurvedFrontArm(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float cx,
            float cz,
            float dirX,
            float dirZ,
            float length,
            int color,
            boolean warm,
            float y,
            float curveSign
    ) {
        // A zero-length direction cannot be normalized, so no arm is drawn.
        float dirLen = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (dirLen < 0.0001F) {
            return;
        }
        dirX /= dirLen;
        dirZ /= dirLen;
        float perpX = -dirZ;
        float perpZ = dirX;
        // Quadratic Bézier from the low center to the arm end. The control point sits 46 percent
        // of the way along the direction and is pushed sideways by the bend, so a larger length or
        // the stronger cold-front factor (0.42 versus 0.34) curves the arm more.
        float bend = length * (warm ? 0.34F : 0.42F) * curveSign;
        float controlX = cx + dirX * length * 0.46F + perpX * bend;
        float controlZ = cz + dirZ * length * 0.46F + perpZ * bend;
        float endX = cx + dirX * length;
        float endZ = cz + dirZ * length;
        float prevX = cx;
        float prevZ = cz;
        int segments = 28;
        for (int i = 1; i <= segments; i++) {
            float t = i / (float) segments;
            float x = bezier(cx, controlX, endX, t);
            float z = bezier(cz, controlZ, endZ, t);
            // A segment is kept if either end is on the plate, then both ends are clamped to
            // RADAR_EXTENT, so arms running off the edge stop at the border instead of vanishing
            // abruptly.
            if (insideRadar(prevX, prevZ) || insideRadar(x, z)) {
                RenderQuads.topLine(consumer, pose, Mth.clamp(prevX, -RADAR_EXTENT, RADAR_EXTENT), Mth.clamp(prevZ, -RADAR_EXTENT, RADAR_EXTENT), Mth.clamp(x, -RADAR_EXTENT, RADAR_EXTENT), Mth.clamp(z, -RADAR_EXTENT, RADAR_EXTENT), warm ? 0.0075F : 0.0085F, y, color);
            }
            prevX = x;
            prevZ = z;
        }

        // Front symbols along the curve: semicircles for warm fronts, triangles for cold fronts.
        float spacing = warm ? 0.135F : 0.125F;
        float size = warm ? 0.046F : 0.052F;
        // Symbols start a little past the center and stop 0.04 short of the end. For a warm arm
        // 0.65 long they fall at 0.13, 0.265, 0.40 and 0.535, because the next step, 0.67, passes
        // 0.61.
        for (float dist = warm ? 0.13F : 0.12F; dist < length - 0.04F; dist += spacing) {
            // Distance is converted to a Bézier parameter by simple division, so spacing is even
            // in t rather than exactly along the curve; the max guards against a zero length.
            float t = Mth.clamp(dist / Math.max(0.001F, length), 0.0F, 1.0F);
            float x = bezier(cx, controlX, endX, t);
            float z = bezier(cz, controlZ, endZ, t);
            if (insideRadar(x, z)) {
                float tx = bezierTangent(cx, controlX, endX, t);
                float tz = bezierTangent(cz, controlZ, endZ, t);
                float tlen = (float) Math.sqrt(tx * tx + tz * tz);
                // A vanishing tangent falls back to the arm's straight direction so the symbol
                // still has an orientation.
                if (tlen < 0.0001F) {
                    tx = dirX;
                    tz = dirZ;
                } else {
                    tx /= tlen;
                    tz /= tlen;
                }
                // The symbol side follows the sign of the curve, so the warm and cold arms put
                // their symbols on opposite sides.
                float side = curveSign >= 0.0F ? 1.0F : -1.0F;
                if (warm) {
                    renderWarmFrontSemicircle(consumer, pose, x, z, tx, tz, side, size, y + 0.003F, color);
                } else {
                    renderColdFrontTriangle(consumer, pose, x, z, tx, tz, side, size, y + 0.003F, color);
                }
            }
        }
    }

    private static float bezier(float a, float b, float c, float t) {
        // Standard quadratic Bézier: weights (1-t)², 2(1-t)t and t² for the start, control and end
        // values.
        float inv = 1.0F - t;
        return inv * inv * a + 2.0F * inv * t * b + t * t * c;
    }

    private static float bezierTangent(float a, float b, float c, float t) {
        // Derivative of the quadratic Bézier, used only for its direction after normalizing.
        return 2.0F * (1.0F - t) * (b - a) + 2.0F * t * (c - b);
    }

    private static boolean insideRadar(float x, float z) {
        // A square test matching the clamp box, not the circular rings, so points in the plate
        // corners count as inside.
        return Math.abs(x) <= RADAR_EXTENT && Math.abs(z) <= RADAR_EXTENT;
    }

    private static void renderWarmFrontSemicircle(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float cx,
            float cz,
            float forwardX,
            float forwardZ,
            float sideSign,
            float radius,
            float y,
            int color
    ) {
        // The side vector is the forward vector rotated a quarter turn and flipped by sideSign,
        // which chooses the half-plane for the bulge.
        float sideX = -forwardZ * sideSign;
        float sideZ = forwardX * sideSign;
        int segments = 8;
        // Eight slices from 0 to π; each quad joins two baseline points along the forward axis to
        // their arc points, filling the half-disc. A straight baseline is drawn 0.001 higher on
        // top.
        for (int i = 0; i < segments; i++) {
            float a0 = (float) Math.PI * i / segments;
            float a1 = (float) Math.PI * (i + 1) / segments;
            float p0x = (float) Math.cos(a0) * radius;
            float p1x = (float) Math.cos(a1) * radius;
            float p0y = (float) Math.sin(a0) * radius;
            float p1y = (float) Math.sin(a1) * radius;
            float b0x = cx + forwardX * p0x;
            float b0z = cz + forwardZ * p0x;
            float b1x = cx + forwardX * p1x;
            float b1z = cz + forwardZ * p1x;
            float q0x = b0x + sideX * p0y;
            float q0z = b0z + sideZ * p0y;
            float q1x = b1x + sideX * p1y;
            float q1z = b1z + sideZ * p1y;
            RenderQuads.topPolyQuad(consumer, pose, b0x, b0z, q0x, q0z, q1x, q1z, b1x, b1z, y, color);
        }
        RenderQuads.topLine(consumer, pose, cx - forwardX * radius, cz - forwardZ * radius, cx + forwardX * radius, cz + forwardZ * radius, 0.0040F, y + 0.001F, color);
    }

    private static void renderColdFrontTriangle(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            float cx,
            float cz,
            float forwardX,
            float forwardZ,
            float sideSign,
            float size,
            float y,
            int color
    ) {
        float sideX = -forwardZ * sideSign;
        float sideZ = forwardX * sideSign;
        // The base runs along the front with a half-width of 0.62 * size, and the apex points
        // sideways at 1.12 * size; for size 0.052, that is about 0.032 and 0.058. The apex is
        // passed twice to turn the quad into a triangle.
        float halfBase = size * 0.62F;
        float height = size * 1.12F;
        float baseLeftX = cx - forwardX * halfBase;
        float baseLeftZ = cz - forwardZ * halfBase;
        float baseRightX = cx + forwardX * halfBase;
        float baseRightZ = cz + forwardZ * halfBase;
        float apexX = cx + sideX * height;
        float apexZ = cz + sideZ * height;
        RenderQuads.topPolyQuad(consumer, pose, baseLeftX, baseLeftZ, baseRightX, baseRightZ, apexX, apexZ, apexX, apexZ, y, color);
    }

    private static float rotateX(float x, float z, float degrees) {
        // Standard 2D rotation of (x, z); rotating (1, 0) by 90 degrees gives (0, 1), as rotateZ
        // computes the matching second component.
        double radians = Math.toRadians(degrees);
        return (float) (x * Math.cos(radians) - z * Math.sin(radians));
    }

    private static float rotateZ(float x, float z, float degrees) {
        double radians = Math.toRadians(degrees);
        return (float) (x * Math.sin(radians) + z * Math.cos(radians));
    }

    private static void renderPanelText(
            Minecraft minecraft,
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            String[] lines
    ) {
        Font font = minecraft.font;
        stack.pushPose();
        // Moves to the plate's upper-left area and rotates 90 degrees about X so the font's Y axis
        // runs along world Z and the text lies flat facing up.
        stack.translate(-0.44F, 0.055F, -0.36F);
        stack.mulPose(Axis.XP.rotationDegrees(90.0F));
        // At a scale of 0.005, the 10-pixel line step becomes 0.05 blocks and the 176-pixel width
        // limit becomes 0.88 blocks; at most seven lines are drawn.
        stack.scale(0.005F, 0.005F, 0.005F);
        Matrix4f matrix = stack.last().pose();
        int visibleLines = Math.min(lines.length, 7);
        for (int i = 0; i < visibleLines; i++) {
            String line = fitLine(font, lines[i], 176);
            font.drawInBatch(
                    line,
                    0.0F,
                    i * 10.0F,
                    0xE8FFFFFF,
                    false,
                    matrix,
                    buffer,
                    Font.DisplayMode.POLYGON_OFFSET,
                    0x66000000,
                    LightTexture.FULL_BRIGHT
            );
        }
        stack.popPose();
    }

    private static void renderFlatText(
            Minecraft minecraft,
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            String text,
            float x,
            float z,
            float y,
            float scale,
            int color
    ) {
        Font font = minecraft.font;
        stack.pushPose();
        // Same flat orientation as the panel text, but placed at a given plate position, height
        // and scale; the pose is popped so the caller's stack is unchanged.
        stack.translate(x, y, z);
        stack.mulPose(Axis.XP.rotationDegrees(90.0F));
        stack.scale(scale, scale, scale);
        font.drawInBatch(
                text,
                0.0F,
                0.0F,
                color,
                false,
                stack.last().pose(),
                buffer,
                Font.DisplayMode.POLYGON_OFFSET,
                0x66000000,
                LightTexture.FULL_BRIGHT
        );
        stack.popPose();
    }

    private static void drawBillboard(
            Minecraft minecraft,
            PoseStack stack,
            MultiBufferSource.BufferSource buffer,
            ResourceLocation texture,
            float x,
            float y,
            float z,
            float size,
            int color
    ) {
        // The texture's translucent entity render type is used so alpha in the tint color blends,
        // and the icon is lit at full brightness.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(texture));
        stack.pushPose();
        stack.translate(x, y, z);
        // Applying the camera orientation makes the quad always face the viewer.
        stack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        Matrix4f matrix = stack.last().pose();
        // The ARGB color is split into vertex tint channels; a white RGB keeps the icon's own
        // colors, and the alpha byte sets its opacity.
        int a = (color >>> 24) & 0xFF;
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        float half = size * 0.5F;
        // V is 1 at the bottom edge and 0 at the top, so the texture appears upright on the
        // camera-facing quad.
        consumer.addVertex(matrix, -half, -half, 0.0F).setColor(r, g, b, a).setUv(0.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(stack.last(), 0.0F, 1.0F, 0.0F);
        consumer.addVertex(matrix, half, -half, 0.0F).setColor(r, g, b, a).setUv(1.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(stack.last(), 0.0F, 1.0F, 0.0F);
        consumer.addVertex(matrix, half, half, 0.0F).setColor(r, g, b, a).setUv(1.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(stack.last(), 0.0F, 1.0F, 0.0F);
        consumer.addVertex(matrix, -half, half, 0.0F).setColor(r, g, b, a).setUv(0.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(stack.last(), 0.0F, 1.0F, 0.0F);
        stack.popPose();
    }

    private static ResourceLocation iconFor(RadarStormSnapshot storm) {
        // Checks run in priority order: cyclone, sand or dust, tornado, hail, rain, wind and
        // lightning. A "dust devil" label with circulation therefore gets the sandstorm icon, and
        // an unlabeled return at 60 dBZ gets hail, because the 58 threshold is tested before rain.
        String label = storm.label() == null ? "" : storm.label().toLowerCase(Locale.ROOT);
        if (label.contains("cyclone")) {
            return ICON_CYCLONE;
        }
        if (label.contains("sand") || label.contains("dust")) {
            return ICON_SANDSTORM;
        }
        if (storm.hasConfirmedCirculation() || label.contains("tornado") || label.contains("spout")) {
            return ICON_TORNADO;
        }
        if (label.contains("hail") || storm.reflectivityDbz() >= 58.0) {
            return ICON_HAIL;
        }
        if (label.contains("rain") || label.contains("storm") || label.contains("thunder") || label.contains("cell") || storm.reflectivityDbz() >= 20.0) {
            // Among rain-like returns, 55 dBZ or more selects the heavier rain icon; for example,
            // a "storm" label at 56 dBZ gives ICON_RAIN2.
            return storm.reflectivityDbz() >= 55.0 ? ICON_RAIN2 : ICON_RAIN;
        }
        if (storm.hookEcho() || Math.abs(storm.rotationMps()) >= 18.0) {
            return ICON_WIND;
        }
        if (storm.severity() >= 3) {
            return ICON_LIGHTNING;
        }
        return ICON_WIND;
    }

    private static String[] liveScanLines(BlockPos origin, RadarStormSnapshot storm, int returnCount) {
        // A null or blank stage shows as "n/a"; distance is rounded to whole blocks and paired
        // with the eight-way compass label.
        String stage = storm.stageLabel() == null || storm.stageLabel().isBlank() ? "n/a" : storm.stageLabel();
        return new String[]{
                "Weather2 Scan",
                trackingName(storm) + " " + Math.round(distanceBlocks(origin, storm)) + " blocks " + bearing(origin, storm),
                "Wind " + Math.round(storm.windMph()) + " MPH / " + stage,
                returnCount + " live returns"
        };
    }

    private static String stageShort(RadarStormSnapshot storm) {
        // A real stage is cut to five characters; otherwise the tracking name is cut to four and
        // uppercased, so "Tornado" becomes "TORN" and "WX" stays "WX".
        String stage = storm.stageLabel() == null ? "" : storm.stageLabel().trim();
        if (!stage.isBlank() && !stage.equalsIgnoreCase("no stage")) {
            return stage.length() > 5 ? stage.substring(0, 5) : stage;
        }
        String name = trackingName(storm);
        return name.length() > 4 ? name.substring(0, 4).toUpperCase(Locale.ROOT) : name.toUpperCase(Locale.ROOT);
    }

    private static int colorFor(RadarStormSnapshot storm) {
        // Circulation and hook returns get alpha 0xF0 and all others 0xDD, so priority icons stand
        // out slightly more.
        if (storm.hasConfirmedCirculation()) {
            return 0xF0FFFFFF;
        }
        if (storm.hookEcho()) {
            return 0xF0FFFFFF;
        }
        return 0xDDFFFFFF;
    }

    private static String[] labelLines(BlockPos origin, RadarStormSnapshot storm) {
        // Builds five detail lines: name, rounded distance, compass label with rounded degrees,
        // wind, and stage, with "n/a" shown for a blank stage.
        String stage = storm.stageLabel().isBlank() ? "n/a" : storm.stageLabel();
        return new String[]{
                trackingName(storm),
                "Distance: " + Math.round(distanceBlocks(origin, storm)) + " blocks",
                "Heading: " + bearing(origin, storm) + " (" + Math.round(headingDegrees(origin, storm)) + "deg)",
                "Wind Speed: " + Math.round(storm.windMph()) + " MPH",
                "Stage: " + stage
        };
    }

    private static String[] trackLines(BlockPos origin, List<ForecastTrackSnapshot> tracks) {
        // With no tracks, a fixed two-line message is shown instead of an empty panel.
        if (tracks.isEmpty()) {
            return new String[]{
                    "Recent Tracks",
                    "No recent tornado IDs"
            };
        }
        ForecastTrackSnapshot first = tracks.get(0);
        ForecastTrackSnapshot.Point last = lastPoint(first);
        // Distance is measured horizontally from the block center to the first track's latest
        // point.
        String distance = last == null ? "n/a" : Math.round(Math.sqrt(
                Math.pow(last.x() - (origin.getX() + 0.5D), 2.0) + Math.pow(last.z() - (origin.getZ() + 0.5D), 2.0)
        )) + " blocks";
        // The line count is min(7, tracks + 2). Because at most six tracks arrive, six tracks give
        // seven lines: the header, the first track with its distance, and five shorter lines;
        // three tracks give five lines.
        String[] lines = new String[Math.min(7, tracks.size() + 2)];
        lines[0] = "Recent Tracks";
        lines[1] = first.tornadoId() + " " + distance + " max " + Math.round(first.maxWindMph()) + " MPH";
        for (int i = 1; i < tracks.size() && i + 1 < lines.length; i++) {
            ForecastTrackSnapshot track = tracks.get(i);
            lines[i + 1] = track.tornadoId() + " max " + Math.round(track.maxWindMph()) + " MPH";
        }
        return lines;
    }

    private static String[] riskLines(ForecastRiskSnapshot risk, List<RadarStormSnapshot> storms) {
        // A null risk is replaced by EMPTY so every label call below has an object to read.
        ForecastRiskSnapshot safe = risk == null ? ForecastRiskSnapshot.EMPTY : risk;
        // The outbreak layout inserts an extra banner line, giving six lines, which still fits the
        // seven-line panel.
        if (outbreakPotential(safe, storms)) {
            return new String[]{
                    "SPC Risk " + safe.categoricalLabel(),
                    "OUTBREAK SETUP",
                    "TOR " + safe.tornadoLabel() + " / WIND " + safe.windLabel(),
                    "HAIL " + safe.hailLabel() + " / max " + Math.round(safe.maxWindMph()) + " MPH",
                    safe.hazard(),
                    safe.stormCount() + " storms / " + safe.severeCount() + " severe"
            };
        }
        return new String[]{
                "SPC Risk " + safe.categoricalLabel(),
                "TOR " + safe.tornadoLabel() + " / WIND " + safe.windLabel(),
                "HAIL " + safe.hailLabel() + " / max " + Math.round(safe.maxWindMph()) + " MPH",
                safe.hazard(),
                safe.stormCount() + " storms / " + safe.severeCount() + " severe"
        };
    }

    private static boolean outbreakPotential(ForecastRiskSnapshot risk, List<RadarStormSnapshot> storms) {
        // Counts over the storms already filtered in renderDisplay, with suppressed labels skipped
        // again here.
        int tornadoCapable = 0;
        int tornadoObserved = 0;
        if (storms != null) {
            for (RadarStormSnapshot storm : storms) {
                if (storm == null) {
                    continue;
                }
                String label = storm.label() == null ? "" : storm.label().toLowerCase(Locale.ROOT);
                if (isSuppressedForecastReturn(label)) {
                    continue;
                }
                if (storm.hasConfirmedCirculation() || label.contains("tornado")) {
                    tornadoObserved++;
                }
                if (storm.hasConfirmedCirculation()
                        || storm.hookEcho()
                        || storm.windMph() >= 86.0
                        || Math.abs(storm.rotationMps()) >= 18.0
                        || label.contains("supercell")) {
                    tornadoCapable++;
                }
            }
        }
        // && binds before ||, giving three independent triggers: categorical 4+ with tornado 3+
        // and at least two tornado-capable storms; categorical 5+ alone; or three observed
        // tornadoes whatever the risk says.
        return risk.categoricalSeverity() >= 4 && risk.tornadoSeverity() >= 3 && tornadoCapable >= 2
                || risk.categoricalSeverity() >= 5
                || tornadoObserved >= 3;
    }

    private static boolean isSuppressedForecastReturn(String label) {
        // These labels are rejected both by isForecastReturn and by the outbreak counts.
        return label.contains("waterspout")
                || label.contains("water spout")
                || label.contains("landspout")
                || label.contains("dust devil");
    }

    private static String trackingName(RadarStormSnapshot storm) {
        String label = storm.label() == null ? "" : storm.label().toLowerCase(Locale.ROOT);
        // With confirmed circulation, the label only chooses a subtype, and "Tornado" is the
        // fallback.
        if (storm.hasConfirmedCirculation()) {
            if (label.contains("gust")) {
                return "Gustnado";
            }
            if (label.contains("water")) {
                return "Waterspout";
            }
            if (label.contains("land")) {
                return "Landspout";
            }
            if (label.contains("dust")) {
                return "Dust Devil";
            }
            return "Tornado";
        }
        if (label.contains("hurricane")) {
            return "Hurricane";
        }
        if (label.contains("squall")) {
            return "Squall Line";
        }
        if (storm.hookEcho()) {
            return "Rotation";
        }
        // Severity 4 and above shows the risk text as is; lower severities replace a blank risk
        // with "WX".
        if (storm.severity() >= 4) {
            return storm.risk();
        }
        return storm.risk().isBlank() ? "WX" : storm.risk();
    }

    // Maps a world-space offset from the block onto the plate, clamped to the radar extent.
    private static float localOffset(double distance, int range) {
        // Ranges below 128 are treated as 128, and the factor 3 maps a distance of half the range
        // to 1.5. With range 256, an offset of 100 blocks becomes about 1.17, and an offset of 128
        // becomes 1.5, which is clamped to 1.42.
        return (float) Mth.clamp((distance / Math.max(128.0D, range)) * 3.0D, -RADAR_EXTENT, RADAR_EXTENT);
    }

    private static double displayX(RadarStormSnapshot storm) {
        // Prefers the confirmed circulation point, then the hook point, then the storm's own x, so
        // placement, distance and bearing all refer to the same spot.
        return storm.hasConfirmedCirculation() ? storm.circulationX() : (storm.hookEcho() ? storm.hookX() : storm.x());
    }

    private static double displayZ(RadarStormSnapshot storm) {
        return storm.hasConfirmedCirculation() ? storm.circulationZ() : (storm.hookEcho() ? storm.hookZ() : storm.z());
    }

    private static double distanceBlocks(BlockPos origin, RadarStormSnapshot storm) {
        // Distance is horizontal only; Y is ignored.
        double dx = displayX(storm) - (origin.getX() + 0.5D);
        double dz = displayZ(storm) - (origin.getZ() + 0.5D);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static String bearing(BlockPos origin, RadarStormSnapshot storm) {
        double degrees = headingDegrees(origin, storm);
        String[] labels = new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Adding 22.5 centers each of the eight 45-degree sectors on its label, and &7 wraps index
        // 8 back to N. For example, 350 degrees gives 372.5 / 45 = 8.28, which maps to index 0
        // (N), and 100 degrees gives index 2 (E).
        return labels[(int) Math.floor((degrees + 22.5D) / 45.0D) & 7];
    }

    private static double headingDegrees(BlockPos origin, RadarStormSnapshot storm) {
        double dx = displayX(storm) - (origin.getX() + 0.5D);
        double dz = displayZ(storm) - (origin.getZ() + 0.5D);
        // atan2(dx, -dz) gives 0 for a target toward negative Z and 90 for one toward positive X;
        // for example, dx = 10, dz = 0 gives 90, shown as E.
        double degrees = Mth.wrapDegrees(Math.toDegrees(Math.atan2(dx, -dz)));
        // wrapDegrees returns values from -180 to 180, so negative values are shifted into the 0
        // to 360 range.
        if (degrees < 0.0D) {
            degrees += 360.0D;
        }
        return degrees;
    }

    private static ForecastTrackSnapshot.Point lastPoint(ForecastTrackSnapshot track) {
        List<ForecastTrackSnapshot.Point> points = track.points();
        // Returns null for a missing or empty point list, which trackLines shows as "n/a".
        return points == null || points.isEmpty() ? null : points.get(points.size() - 1);
    }

    private static String fitLine(Font font, String line, int maxWidth) {
        if (line == null) {
            return "";
        }
        // Text that already fits is returned unchanged; otherwise one character at a time is
        // removed until the text plus "..." fits.
        if (font.width(line) <= maxWidth) {
            return line;
        }
        String suffix = "...";
        int end = line.length();
        while (end > 0 && font.width(line.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        // If even one character plus the suffix is too wide, only "..." is returned.
        if (end <= 0) {
            return suffix;
        }
        return line.substring(0, end) + suffix;
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0 to 255 and RGB is kept; for example, withAlpha(0xFF112233, 84)
        // gives 0x54112233.
        return (Math.max(0, Math.min(alpha, 255)) << 24) | (color & 0x00FFFFFF);
    }

    private static boolean isForecastBlock(Minecraft minecraft, BlockPos pos) {
        // An unloaded position counts as not a forecast block, so a display in an unloaded chunk
        // is discarded by the caller.
        if (minecraft.level == null || pos == null || !minecraft.level.isLoaded(pos)) {
            return false;
        }
        Block block = minecraft.level.getBlockState(pos).getBlock();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // Matches on the registry id, or on a block whose class has that exact name whatever its
        // registry id.
        return WEATHER_FORECAST_ID.equals(id)
                || "weather2.block.ForecastBlock".equals(block.getClass().getName());
    }

    private static ResourceLocation weatherIcon(String name) {
        // Builds an id in the weather2 namespace under textures/radar, with a .png extension.
        return ResourceLocation.fromNamespaceAndPath("weather2", "textures/radar/" + name + ".png");
    }
}
