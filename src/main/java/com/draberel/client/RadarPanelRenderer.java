/*
 * Draws a radar screen on the top face of a radar block. It lays down a dark backing quad and a
 * map grid, then takes each storm snapshot that ClientRadarStore holds for this block's position
 * and draws a pixelated return, a motion track and markers. The block's mode picks the return
 * style: 1 is velocity, 2 is risk, anything else is reflectivity. World coordinates are mapped
 * into panel units from 0 to 1, centred on 0.5 and snapped to a fixed pixel grid. All geometry
 * goes through the one vertex consumer from RadarShader.radarPanel(), and each layer sits at a
 * slightly higher y than the one beneath it.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.radar.ClientRadarStore;
import com.draberel.radar.RadarBlockEntity;
import com.draberel.radar.RadarStormSnapshot;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Keeps no per-instance state, so one renderer can serve every radar block, and each frame redraws
 * from ClientRadarStore alone.
 */
public class RadarPanelRenderer implements BlockEntityRenderer<RadarBlockEntity> {

    public RadarPanelRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(RadarBlockEntity radar, float partialTick, PoseStack pose, MultiBufferSource buffer,
            int packedLight, int packedOverlay) {
        // When the config switch is off, nothing is drawn at all, including the backing panel.
        if (!Config.RADAR_WORLD_PANEL_ENABLED.get()) {
            return;
        }
        VertexConsumer consumer = buffer.getBuffer(RadarShader.radarPanel());
        PoseStack.Pose last = pose.last();
        // The panel sits just above the block's top face at 1.0. Every later layer adds a small y
        // offset to this value, so layers never share a depth and the draw order does not matter.
        float top = 1.014F;
        RenderQuads.topQuadUv(consumer, last, 0.055F, 0.055F, 0.945F, 0.945F, top, 0xEE020303);
        drawRadarMapGrid(consumer, last, top + 0.001F);

        List<RadarStormSnapshot> storms = ClientRadarStore.stormsFor(radar.getBlockPos());
        // Ranges below 64 are treated as 64. This also keeps radarX and radarZ from dividing by
        // zero.
        int range = Math.max(64, radar.getRange());
        int mode = radar.getMode();
        for (RadarStormSnapshot storm : storms) {
            float rx = radarX(radar, storm.x(), range);
            float rz = radarZ(radar, storm.z(), range);
            float size = returnSize(storm);
            float circulationX = radarX(radar, storm.circulationX(), range);
            float circulationZ = radarZ(radar, storm.circulationZ(), range);
            float hookX = radarX(radar, storm.hookX(), range);
            float hookZ = radarZ(radar, storm.hookZ(), range);
            // A circulation point outside the scope circle falls back to the raw return position,
            // so the vortex markers stay near the storm.
            if (!insideScope(circulationX, circulationZ)) {
                circulationX = rx;
                circulationZ = rz;
            }
            // A confirmed circulation wins, then a hook echo, then the raw return. The chosen
            // point anchors the track and markers but not the return itself.
            float displayX = storm.hasConfirmedCirculation() ? circulationX : (storm.hookEcho() ? hookX : rx);
            float displayZ = storm.hasConfirmedCirculation() ? circulationZ : (storm.hookEcho() ? hookZ : rz);
            boolean returnInside = insideScope(rx, rz);
            boolean displayInside = insideScope(displayX, displayZ);
            // A storm is skipped only when both its return and its anchor point fall outside the
            // scope circle.
            if (!returnInside && !displayInside) {
                continue;
            }

            if (returnInside) {
                if (mode == 1) {
                    // Velocity mode centres the pixel field on the hook point rather than on the
                    // return centre, although the inside check above used the return centre.
                    drawVelocityReturn(consumer, last, storm, hookX, hookZ, size, top + 0.007F);
                } else if (mode == 2) {
                    drawRiskPixels(consumer, last, storm, rx, rz, size, top + 0.007F);
                } else {
                    drawReflectivityReturn(consumer, last, storm, rx, rz, size, top + 0.007F);
                }
            }

            // When the anchor point is off-scope but the return is on it, the track starts from
            // the return centre instead.
            float trackX = displayInside ? displayX : rx;
            float trackZ = displayInside ? displayZ : rz;
            drawMotionTrack(consumer, last, storm, trackX, trackZ, range, top + 0.014F);

            if (storm.subVortices() > 0) {
                drawSubVortexMarkers(consumer, last, storm, circulationX, circulationZ, size, top + 0.016F);
            }

            // If circulation is confirmed but the marker config is off, control falls through to
            // the hook-echo branch. That storm can then still get a mesocyclone box.
            if (storm.hasConfirmedCirculation() && Config.RADAR_CONFIRMED_CIRCULATION_MARKER.get() && displayInside) {
                drawTornadoMarker(consumer, last, circulationX, circulationZ, size, top + 0.017F);
            } else if (storm.hookEcho() && displayInside) {
                drawMesocycloneMarker(consumer, last, hookX, hookZ, size, top + 0.016F);
            }
        }
    }

    /**
     * Size in panel units grows with dBZ and width. For example, 45 dBZ and width 90 on a
     * non-vortex storm give 0.054 + 0.5*0.048 + 0.45*0.044 = 0.0978, because width saturates at
     * 0.45. The largest possible size is 0.1458, for a vortex.
     */
    private static float returnSize(RadarStormSnapshot storm) {
        float dbzSize = (float) net.minecraft.util.Mth.clamp((storm.reflectivityDbz() - 15.0D) / 60.0D, 0.0D, 1.0D);
        float widthSize = net.minecraft.util.Mth.clamp(storm.width() / 180.0F, 0.0F, 0.45F);
        float base = storm.vortex() ? 0.078F : 0.054F;
        return base + dbzSize * 0.048F + widthSize * 0.044F;
    }

    /**
     * An offset of one full range maps to 0.42 from centre, and larger offsets are clamped there.
     * For example, range 128 and 64 blocks east give 0.5 + 0.42 = 0.92, which snaps to 0.075 +
     * 79*0.01075 = 0.92425.
     */
    private static float radarX(RadarBlockEntity radar, double worldX, int range) {
        float dx = (float) ((worldX - (radar.getBlockPos().getX() + 0.5D)) / range * 0.84D);
        return snapToRadarPixel(0.5F + net.minecraft.util.Mth.clamp(dx, -0.42F, 0.42F));
    }

    private static float radarZ(RadarBlockEntity radar, double worldZ, int range) {
        float dz = (float) ((worldZ - (radar.getBlockPos().getZ() + 0.5D)) / range * 0.84D);
        return snapToRadarPixel(0.5F + net.minecraft.util.Mth.clamp(dz, -0.42F, 0.42F));
    }

    /**
     * Nine grid lines per axis run from 0.08 to 0.92 in steps of 0.105, alternating between two
     * greens. Fixed polylines and a centre crosshair at 0.5 are then drawn slightly higher.
     */
    private static void drawRadarMapGrid(VertexConsumer consumer, PoseStack.Pose pose, float y) {
        RenderQuads.topQuadUv(consumer, pose, 0.064F, 0.064F, 0.936F, 0.936F, y, 0xF5040505);
        for (int i = 0; i <= 8; i++) {
            float p = 0.08F + i * 0.105F;
            int color = i % 2 == 0 ? 0x3332D657 : 0x2422A445;
            RenderQuads.topLineUv(consumer, pose, p, 0.075F, p, 0.925F, 0.0008F, y + 0.001F, color);
            RenderQuads.topLineUv(consumer, pose, 0.075F, p, 0.925F, p, 0.0008F, y + 0.001F, color);
        }
        RenderQuads.topLineUv(consumer, pose, 0.080F, 0.240F, 0.370F, 0.180F, 0.0011F, y + 0.002F, 0x5FCB9B12);
        RenderQuads.topLineUv(consumer, pose, 0.370F, 0.180F, 0.690F, 0.310F, 0.0011F, y + 0.002F, 0x5FCB9B12);
        RenderQuads.topLineUv(consumer, pose, 0.690F, 0.310F, 0.910F, 0.270F, 0.0011F, y + 0.002F, 0x5FCB9B12);
        RenderQuads.topLineUv(consumer, pose, 0.220F, 0.860F, 0.450F, 0.660F, 0.0010F, y + 0.002F, 0x55B11818);
        RenderQuads.topLineUv(consumer, pose, 0.450F, 0.660F, 0.780F, 0.720F, 0.0010F, y + 0.002F, 0x55B11818);
        RenderQuads.topLineUv(consumer, pose, 0.500F, 0.075F, 0.500F, 0.925F, 0.0013F, y + 0.003F, 0x482EC4FF);
        RenderQuads.topLineUv(consumer, pose, 0.075F, 0.500F, 0.925F, 0.500F, 0.0013F, y + 0.003F, 0x482EC4FF);
    }

    private static void drawMotionTrack(VertexConsumer consumer, PoseStack.Pose pose, RadarStormSnapshot storm,
            float rx, float rz, int range, float y) {
        // A storm that is not moving gets no track.
        double speed = Math.sqrt(storm.motionX() * storm.motionX() + storm.motionZ() * storm.motionZ());
        if (speed < 0.001D) {
            return;
        }
        // Motion is scaled by 34/range, with range floored at 128, and capped at 0.07 per axis.
        // For example, motionX 0.2 at range 128 gives a tail about 0.053 long, drawn behind the
        // anchor point.
        float mx = (float) net.minecraft.util.Mth.clamp(storm.motionX() * 34.0D / Math.max(128.0D, range), -0.070D, 0.070D);
        float mz = (float) net.minecraft.util.Mth.clamp(storm.motionZ() * 34.0D / Math.max(128.0D, range), -0.070D, 0.070D);
        RenderQuads.topLineUv(consumer, pose, rx - mx, rz - mz, rx, rz, 0.004F, y, 0x82B7FFF2);
    }

    private static void drawReflectivityReturn(VertexConsumer consumer, PoseStack.Pose pose,
            RadarStormSnapshot storm, float rx, float rz, float size, float y) {
        float angle = motionAngle(storm);
        // Cells per side follow size and are clamped to 8..32. Size 0.0978 gives
        // ceil(0.2787/0.01075) = 26, so the loop covers 53 by 53 cells.
        float cell = pixelCell();
        int cells = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.ceil(size * 2.85F / cell), 8, 32);
        float cos = net.minecraft.util.Mth.cos(angle);
        float sin = net.minecraft.util.Mth.sin(angle);
        for (int ix = -cells; ix <= cells; ix++) {
            for (int iz = -cells; iz <= cells; iz++) {
                float sx = snapToRadarPixel(rx + ix * cell);
                float sz = snapToRadarPixel(rz + iz * cell);
                if (!insidePanel(sx, sz)) {
                    continue;
                }
                float dx = sx - rx;
                float dz = sz - rz;
                // Rotates the cell offset into the storm's motion frame. Forward lies along the
                // motion angle and right is perpendicular to it, so the echo shape turns with the
                // storm's heading.
                float forward = dx * cos + dz * sin;
                float right = -dx * sin + dz * cos;
                double dbz = reflectivityAtPixel(storm, forward, right, size, ix, iz);
                // Cells below 7 dBZ are dropped, which gives the echo its ragged edge.
                if (dbz < 7.0D) {
                    continue;
                }
                // Stronger echoes are lifted slightly, through dbzLayer, so high-dBZ cells draw
                // over weaker neighbours.
                drawPixelCell(consumer, pose, sx, sz, cell, y + dbzLayer(dbz), dbzColor(dbz, 0xE6));
            }
        }
    }

    /**
     * Builds a synthetic dBZ field from several elliptical regions, each measured in units of
     * size. Each term is a normalised ellipse distance that is below 1 inside the region.
     */
    private static double reflectivityAtPixel(RadarStormSnapshot storm, float forward, float right, float size, int gridX, int gridZ) {
        // The main core is an ellipse centred 0.2 size ahead, with half-axes of 1.42 and 0.76
        // size. dBZ falls by 26 at its edge, and per-cell noise adds up to ±7.
        double core = Math.pow((forward - size * 0.20F) / (size * 1.42F), 2.0D) + Math.pow(right / (size * 0.76F), 2.0D);
        double dbz = storm.reflectivityDbz() - core * 26.0D + pixelNoise(storm.id(), gridX, gridZ) * 7.0D;
        // Hook echoes and storms of severity 3 or more get a forward flank, a hail core and a
        // weak-echo region.
        if (storm.hookEcho() || storm.severity() >= 3) {
            double forwardFlank = Math.pow((forward - size * 0.34F) / (size * 1.08F), 2.0D)
                    + Math.pow((right + size * 0.22F) / (size * 0.56F), 2.0D);
            dbz = Math.max(dbz, storm.reflectivityDbz() - 8.0D - forwardFlank * 17.0D
                    + pixelNoise(storm.id() ^ 0x51A7L, gridX, gridZ) * 5.0D);
            double hailCore = Math.pow((forward - size * 0.40F) / (size * 0.38F), 2.0D)
                    + Math.pow((right + size * 0.08F) / (size * 0.26F), 2.0D);
            // The hail core can only raise values, by up to 10 dBZ at its centre, and only for
            // storms of at least 48 dBZ.
            if (hailCore < 1.0D && storm.reflectivityDbz() >= 48) {
                dbz = Math.max(dbz, storm.reflectivityDbz() + (1.0D - hailCore) * 10.0D);
            }
            double weakEchoRegion = Math.pow((forward + size * 0.02F) / (size * 0.38F), 2.0D)
                    + Math.pow((right - size * 0.26F) / (size * 0.32F), 2.0D);
            if (weakEchoRegion < 1.0D) {
                dbz -= (1.0D - weakEchoRegion) * 18.0D;
            }
        }
        if (forward > size * 0.25F) {
            // Ahead of 0.25 size, a wedge whose half-width grows with forward distance cuts up to
            // 14 dBZ along the centreline. The 0.001 floor avoids dividing by zero.
            double vNotch = Math.max(0.0D, 1.0D - Math.abs(right) / Math.max(0.001D, (forward - size * 0.15F) * 0.48D));
            dbz -= vNotch * 14.0D;
        }
        if (storm.vortex() || storm.hookEcho()) {
            double notch = Math.pow((forward + size * 0.24F) / (size * 0.42F), 2.0D)
                    + Math.pow((right - size * 0.28F) / (size * 0.34F), 2.0D);
            if (notch < 1.0D) {
                dbz -= (1.0D - notch) * 32.0D;
            }
            // The hook is an arc around a point 0.78 size behind and 0.56 size right. It is
            // limited to radii of 0.35 to 0.86 size and angles from -2.8 to 0.85 radians, and it
            // peaks at 16 dBZ above a base of storm minus 10, at radius 0.58 size.
            double hookF = forward + size * 0.78F;
            double hookR = right - size * 0.56F;
            double hookRadius = Math.sqrt(hookF * hookF + hookR * hookR);
            double hookAngle = Math.atan2(hookR, hookF);
            if (hookRadius > size * 0.35D && hookRadius < size * 0.86D && hookAngle > -2.8D && hookAngle < 0.85D) {
                double band = 1.0D - Math.abs(hookRadius - size * 0.58D) / (size * 0.25D);
                dbz = Math.max(dbz, storm.reflectivityDbz() - 10.0D + Math.max(0.0D, band) * 16.0D);
            }
            double debrisF = forward + size * 1.10F;
            double debrisR = right - size * 0.82F;
            double debris = Math.sqrt(debrisF * debrisF + debrisR * debrisR);
            // A debris ball appears only for vortex storms of at least 48 dBZ. It forces about 67
            // dBZ, plus or minus 8, within 0.18 size of its centre, which lands in the top colour
            // bands.
            if (storm.vortex() && debris < size * 0.18D && storm.reflectivityDbz() >= 48) {
                dbz = Math.max(dbz, 67.0D + pixelNoise(storm.id() ^ 0xD36BL, gridX, gridZ) * 8.0D);
            }
        }
        return dbz;
    }

    private static void drawVelocityReturn(VertexConsumer consumer, PoseStack.Pose pose,
            RadarStormSnapshot storm, float rx, float rz, float size, float y) {
        float cell = pixelCell();
        // Velocity uses a smaller window than reflectivity, clamped to 7..28 cells, and then crops
        // to a disc of 1.45 size.
        int cells = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.ceil(size * 2.20F / cell), 7, 28);
        // Gets the unit beam direction from the panel centre out to the return, plus its
        // perpendicular. A return at the exact centre uses a 0.001 floor so the division stays
        // finite.
        float rangeDistance = Math.max(0.001F, net.minecraft.util.Mth.sqrt((rx - 0.5F) * (rx - 0.5F) + (rz - 0.5F) * (rz - 0.5F)));
        float beamX = (rx - 0.5F) / rangeDistance;
        float beamZ = (rz - 0.5F) / rangeDistance;
        float crossX = -beamZ;
        float crossZ = beamX;
        for (int ix = -cells; ix <= cells; ix++) {
            for (int iz = -cells; iz <= cells; iz++) {
                float sx = snapToRadarPixel(rx + ix * cell);
                float sz = snapToRadarPixel(rz + iz * cell);
                if (!insidePanel(sx, sz)) {
                    continue;
                }
                float px = sx - rx;
                float pz = sz - rz;
                float dist = net.minecraft.util.Mth.sqrt(px * px + pz * pz);
                if (dist > size * 1.45F) {
                    continue;
                }
                // Storm radial velocity fades linearly to zero at 1.6 size from the centre.
                float velocity = (float) storm.radialVelocityMps() * net.minecraft.util.Mth.clamp(1.0F - dist / (size * 1.60F), 0.0F, 1.0F);
                if (storm.vortex()) {
                    float acrossBeam = px * crossX + pz * crossZ;
                    float alongBeam = px * beamX + pz * beamZ;
                    float coupletFalloff = net.minecraft.util.Mth.clamp(1.0F - (Math.abs(alongBeam) / (size * 0.82F) + Math.abs(acrossBeam) / (size * 1.12F)) * 0.54F, 0.0F, 1.0F);
                    if (coupletFalloff > 0.05F) {
                        // Inside the couplet, the sign flips across the beam line, giving inbound
                        // on one side and outbound on the other. The magnitude is at least 12 m/s,
                        // and a cell lying exactly on the line counts as positive.
                        velocity = Math.signum(acrossBeam == 0.0F ? 0.001F : acrossBeam) * (float) Math.max(12.0D, storm.rotationMps()) * coupletFalloff;
                    }
                }
                // Cells slower than 1.5 m/s are not drawn.
                if (Math.abs(velocity) < 1.5F) {
                    continue;
                }
                // Faster cells are raised by up to 0.006, a cap reached at 50 m/s.
                drawPixelCell(consumer, pose, sx, sz, cell, y + 0.001F + Math.min(0.006F, Math.abs(velocity) * 0.00012F), velocityColorMps(velocity));
            }
        }
    }

    private static void drawRiskPixels(VertexConsumer consumer, PoseStack.Pose pose,
            RadarStormSnapshot storm, float rx, float rz, float size, float y) {
        float cell = pixelCell();
        int cells = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.ceil(size * 1.70F / cell), 5, 18);
        int color = riskColor(storm);
        for (int ix = -cells; ix <= cells; ix++) {
            for (int iz = -cells; iz <= cells; iz++) {
                // Limits the risk pattern to a circular disc of radius cells.
                if (ix * ix + iz * iz > cells * cells) {
                    continue;
                }
                float sx = snapToRadarPixel(rx + ix * cell);
                float sz = snapToRadarPixel(rz + iz * cell);
                // Noise at or below -0.35 removes a cell. The same storm id always removes the
                // same cells, so the speckle pattern is stable from frame to frame.
                if (!insidePanel(sx, sz) || pixelNoise(storm.id(), ix, iz) <= -0.35F) {
                    continue;
                }
                drawPixelCell(consumer, pose, sx, sz, cell, y + 0.001F, color);
            }
        }
    }

    private static void drawSubVortexMarkers(VertexConsumer consumer, PoseStack.Pose pose,
            RadarStormSnapshot storm, float rx, float rz, float size, float y) {
        // Draws 1 to 10 dots, spaced evenly around a circle of 1.55 size. Each dot's half-width is
        // at least 0.006.
        int count = net.minecraft.util.Mth.clamp(storm.subVortices(), 1, 10);
        for (int i = 0; i < count; i++) {
            float angle = (float) (i * Math.PI * 2.0D / count);
            float ox = net.minecraft.util.Mth.cos(angle) * size * 1.55F;
            float oz = net.minecraft.util.Mth.sin(angle) * size * 1.55F;
            float dot = Math.max(0.006F, size * 0.22F);
            RenderQuads.topQuadUv(consumer, pose, rx + ox - dot, rz + oz - dot, rx + ox + dot, rz + oz + dot, y, 0xEFFFF4B8);
        }
    }

    /**
     * A crosshair 2.7 size long is drawn with a square box around it, half-width max(0.010, 0.42
     * size). Each line gets its own y step so the lines do not overlap at the same depth.
     */
    private static void drawTornadoMarker(VertexConsumer consumer, PoseStack.Pose pose,
            float rx, float rz, float size, float y) {
        int color = 0xD9FFF9C8;
        RenderQuads.topLineUv(consumer, pose, rx - size * 1.35F, rz, rx + size * 1.35F, rz, 0.0035F, y, color);
        RenderQuads.topLineUv(consumer, pose, rx, rz - size * 1.35F, rx, rz + size * 1.35F, 0.0035F, y + 0.001F, color);
        float ring = Math.max(0.010F, size * 0.42F);
        RenderQuads.topLineUv(consumer, pose, rx - ring, rz - ring, rx + ring, rz - ring, 0.0025F, y + 0.002F, color);
        RenderQuads.topLineUv(consumer, pose, rx + ring, rz - ring, rx + ring, rz + ring, 0.0025F, y + 0.002F, color);
        RenderQuads.topLineUv(consumer, pose, rx + ring, rz + ring, rx - ring, rz + ring, 0.0025F, y + 0.002F, color);
        RenderQuads.topLineUv(consumer, pose, rx - ring, rz + ring, rx - ring, rz - ring, 0.0025F, y + 0.002F, color);
    }

    /**
     * Draws a single square outline smaller than the tornado box, with half-width max(0.010, 0.34
     * size).
     */
    private static void drawMesocycloneMarker(VertexConsumer consumer, PoseStack.Pose pose,
            float rx, float rz, float size, float y) {
        int color = 0xCFC6F6FF;
        float ring = Math.max(0.010F, size * 0.34F);
        RenderQuads.topLineUv(consumer, pose, rx - ring, rz - ring, rx + ring, rz - ring, 0.0022F, y, color);
        RenderQuads.topLineUv(consumer, pose, rx + ring, rz - ring, rx + ring, rz + ring, 0.0022F, y + 0.001F, color);
        RenderQuads.topLineUv(consumer, pose, rx + ring, rz + ring, rx - ring, rz + ring, 0.0022F, y + 0.001F, color);
        RenderQuads.topLineUv(consumer, pose, rx - ring, rz + ring, rx - ring, rz - ring, 0.0022F, y, color);
    }

    /**
     * Maps dBZ to a stepped palette with upper bounds at 8, 18, 28, 38, 45, 52, 60, 68 and 74. For
     * example, 50 dBZ falls in the sixth band, below 52.
     */
    private static int dbzColor(double dbz, int alpha) {
        if (dbz < 8.0D) return withAlpha(0x3A6EE8, alpha);
        if (dbz < 18.0D) return withAlpha(0x04E9E7, alpha);
        if (dbz < 28.0D) return withAlpha(0x02FD02, alpha);
        if (dbz < 38.0D) return withAlpha(0x008E00, alpha);
        if (dbz < 45.0D) return withAlpha(0xFDF802, alpha);
        if (dbz < 52.0D) return withAlpha(0xFD9500, alpha);
        if (dbz < 60.0D) return withAlpha(0xFD0000, alpha);
        if (dbz < 68.0D) return withAlpha(0xBC0000, alpha);
        if (dbz < 74.0D) return withAlpha(0xF800FD, alpha);
        return withAlpha(0xFDFDFD, alpha);
    }

    private static int riskColor(RadarStormSnapshot storm) {
        // Severity is clamped to 0..6. 0 uses the grey default, and higher levels are more opaque,
        // from 188 up to 226.
        return switch (net.minecraft.util.Mth.clamp(storm.severity(), 0, 6)) {
            case 1 -> withAlpha(0x8FD05F, 188);
            case 2 -> withAlpha(0x48D55D, 198);
            case 3 -> withAlpha(0xF5D742, 206);
            case 4 -> withAlpha(0xF08E24, 214);
            case 5 -> withAlpha(0xE83B2F, 220);
            case 6 -> withAlpha(0xFF5BFF, 226);
            default -> withAlpha(0x40505A, 160);
        };
    }

    private static int velocityColorMps(float radialMotion) {
        // Strength is |v|/45, clamped to 0.18..1, and drives both the hue blend and the alpha. For
        // example, -22.5 m/s gives strength 0.5 and alpha 198 + 21 = 219, halfway along the green
        // ramp.
        float strength = net.minecraft.util.Mth.clamp(Math.abs(radialMotion) / 45.0F, 0.18F, 1.0F);
        int alpha = 0xC6 + Math.round(strength * 42.0F);
        if (radialMotion < 0.0F) {
            return withAlpha(lerpColor(0x70D878, 0x00FF27, strength), alpha);
        }
        return withAlpha(lerpColor(0xDA6A6A, 0xFF1414, strength), alpha);
    }

    private static float motionAngle(RadarStormSnapshot storm) {
        double speed = Math.sqrt(storm.motionX() * storm.motionX() + storm.motionZ() * storm.motionZ());
        if (speed > 0.001D) {
            return (float) Math.atan2(storm.motionZ(), storm.motionX());
        }
        // A storm with no motion gets a fixed heading of id degrees, converted to radians, so each
        // storm keeps a steady orientation.
        return (float) (storm.id() * 0.017453292519943295D);
    }

    /**
     * Interpolates each 8-bit RGB channel separately and ignores any alpha bits in the inputs.
     */
    private static int lerpColor(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int r = net.minecraft.util.Mth.clamp(Math.round(net.minecraft.util.Mth.lerp(t, ar, br)), 0, 255);
        int g = net.minecraft.util.Mth.clamp(Math.round(net.minecraft.util.Mth.lerp(t, ag, bg)), 0, 255);
        int bl = net.minecraft.util.Mth.clamp(Math.round(net.minecraft.util.Mth.lerp(t, ab, bb)), 0, 255);
        return (r << 16) | (g << 8) | bl;
    }

    private static int withAlpha(int rgb, int alpha) {
        // The alpha is clamped and the input's high byte is discarded, so any alpha already in rgb
        // is replaced.
        return (net.minecraft.util.Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    private static void drawPixelCell(VertexConsumer consumer, PoseStack.Pose pose, float centerX, float centerZ,
            float cell, float y, int color) {
        float half = cell * 0.5F;
        RenderQuads.topQuadUv(consumer, pose, centerX - half, centerZ - half, centerX + half, centerZ + half, y, color);
    }

    private static float pixelCell() {
        // One radar pixel is 0.01075 panel units, so 80 cells span the 0.86-wide panel.
        return 0.01075F;
    }

    private static float snapToRadarPixel(float value) {
        float min = 0.075F;
        float cell = pixelCell();
        // Rounds to the nearest cell on a lattice anchored at 0.075. Values can shift by up to
        // half a cell, about 0.0054.
        return min + Math.round((value - min) / cell) * cell;
    }

    private static boolean insidePanel(float x, float z) {
        // The square drawable area, kept inside the 0.055..0.945 backing quad.
        return x >= 0.07F && x <= 0.93F && z >= 0.07F && z <= 0.93F;
    }

    private static boolean insideScope(float x, float z) {
        float dx = x - 0.5F;
        float dz = z - 0.5F;
        // Uses a circle of radius 0.43, since 0.1849 is 0.43 squared. A point clamped to 0.42 on
        // one axis passes, but a point clamped on both axes, at distance about 0.594, does not.
        return dx * dx + dz * dz <= 0.1849F;
    }

    // Deterministic per-cell hash of storm id and grid position, mapped to roughly [-1, 1]
    private static float pixelNoise(long stormId, int x, int z) {
        long n = stormId * 0x9E3779B97F4A7C15L + x * 0xBF58476D1CE4E5B9L + z * 0x94D049BB133111EBL;
        n ^= n >>> 30;
        n *= 0xBF58476D1CE4E5B9L;
        n ^= n >>> 27;
        n *= 0x94D049BB133111EBL;
        n ^= n >>> 31;
        // The low 16 bits over 32767.5, minus 1, span -1 to 1 inclusive.
        return ((n & 0xFFFFL) / 32767.5F) - 1.0F;
    }

    private static float dbzLayer(double dbz) {
        // Values from 20 dBZ upward add 0.00008 of height per dBZ, capped at 0.006. For example,
        // 45 dBZ gives 0.002.
        return (float) net.minecraft.util.Mth.clamp((dbz - 20.0D) * 0.00008D, 0.0D, 0.006D);
    }

    /**
     * Returning true keeps Minecraft from culling the panel based on the block's own bounds.
     */
    @Override
    public boolean shouldRenderOffScreen(RadarBlockEntity blockEntity) {
        return true;
    }
}
