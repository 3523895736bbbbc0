/*
 * Draws the radar block's screen: a square scope centred on menu.radarPos() with a terrain map
 * sampled from the client level, fixed range rings and a crosshair, a marker and motion tick for
 * each storm from ClientRadarStore, and a side list of up to nine storms showing label and risk.
 * The scope maps Config.RADAR_RANGE_BLOCKS to its 72 px half-width, so terrain samples and storm
 * markers share one scale. render draws the background, then super.render, which in
 * AbstractContainerScreen calls renderBg where all radar drawing happens, then tooltips.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.radar.ClientRadarStore;
import com.draberel.radar.RadarMenu;
import com.draberel.radar.RadarStormSnapshot;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class RadarScreen extends AbstractContainerScreen<RadarMenu> {
    /**
     * Packed ARGB colours: a nearly opaque panel fill, a translucent grid colour for rings and
     * crosshair, and opaque text.
     */
    private static final int PANEL = 0xEE101416;
    private static final int GRID = 0x553D8A8A;
    private static final int TEXT = 0xFFE6F3F1;

    public RadarScreen(RadarMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The 238 px width holds the 144 px scope at x+12 and the storm list at x+166.
        this.imageWidth = 238;
        this.imageHeight = 184;
        // Moves the title and inventory labels 1000 px below the panel so they are never visible.
        this.titleLabelY = imageHeight + 1000;
        this.inventoryLabelY = imageHeight + 1000;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL);
        graphics.renderOutline(x, y, imageWidth, imageHeight, 0xFF5DB6B2);

        int scopeX = x + 12;
        int scopeY = y + 20;
        int scopeSize = 144;
        int centerX = scopeX + scopeSize / 2;
        int centerY = scopeY + scopeSize / 2;
        // This many blocks from the radar reach the scope edge, 72 px from the centre, in every
        // direction.
        int range = Config.RADAR_RANGE_BLOCKS.get();

        graphics.fill(scopeX, scopeY, scopeX + scopeSize, scopeY + scopeSize, 0xFF06100F);
        // Terrain is drawn over an opaque dark fill, so cells skipped for unloaded chunks or a
        // missing level stay dark.
        drawTerrainBackdrop(graphics, scopeX, scopeY, scopeSize, range);
        // Translucent layer (alpha 0x5C) that dims the terrain so markers and the grid stand out.
        graphics.fill(scopeX, scopeY, scopeX + scopeSize, scopeY + scopeSize, 0x5C06100F);
        graphics.renderOutline(scopeX, scopeY, scopeSize, scopeSize, 0xFF2F7772);
        // Ring radii are fixed pixel sizes inside the 72 px half-scope and do not change with the
        // configured range.
        drawRing(graphics, centerX, centerY, 64);
        drawRing(graphics, centerX, centerY, 42);
        drawRing(graphics, centerX, centerY, 21);
        graphics.fill(centerX - 1, scopeY, centerX + 1, scopeY + scopeSize, GRID);
        graphics.fill(scopeX, centerY - 1, scopeX + scopeSize, centerY + 1, GRID);

        List<RadarStormSnapshot> storms = ClientRadarStore.stormsFor(menu.radarPos());
        for (RadarStormSnapshot storm : storms) {
            // Worked case: with range 256 and a storm 128 blocks east, 128 / 256 * 72 = 36, so sx
            // = centerX + 36. The clamp to ±69 pins storms beyond range to a point 3 px inside the
            // scope edge instead of drawing them outside it.
            int sx = centerX + Mth.clamp((int) ((displayX(storm) - menu.radarPos().getX()) / range * (scopeSize / 2.0)), -scopeSize / 2 + 3, scopeSize / 2 - 3);
            int sy = centerY + Mth.clamp((int) ((displayZ(storm) - menu.radarPos().getZ()) / range * (scopeSize / 2.0)), -scopeSize / 2 + 3, scopeSize / 2 - 3);
            // A vortex marker is one pixel larger in half-size, e.g. severity 2 gives a 12 px
            // square rather than 10 px.
            int radius = storm.vortex() ? 4 + storm.severity() : 3 + storm.severity();
            graphics.fill(sx - radius, sy - radius, sx + radius, sy + radius, storm.color());
            graphics.renderOutline(sx - radius, sy - radius, radius * 2, radius * 2, 0xFFFFFFFF);
            drawMotion(graphics, sx, sy, storm);
        }

        graphics.drawString(font, title, x + 10, y + 8, TEXT, false);
        graphics.drawString(font, "Range " + range + " blocks", scopeX, scopeY + scopeSize + 7, 0xFF9FD5D1, false);

        int listX = x + 166;
        int listY = y + 22;
        graphics.drawString(font, "SPC / EAS", listX, y + 8, TEXT, false);
        // With no storms the list shows a placeholder and the method returns before the row loop.
        if (storms.isEmpty()) {
            graphics.drawString(font, "No returns", listX, listY, 0xFF9FD5D1, false);
            return;
        }
        // Only the first nine storms get rows, 17 px apart; the ninth row starts at y+158 and its
        // second line ends inside the 184 px panel.
        for (int i = 0; i < storms.size() && i < 9; i++) {
            RadarStormSnapshot storm = storms.get(i);
            int rowY = listY + i * 17;
            graphics.fill(listX, rowY + 1, listX + 7, rowY + 8, storm.color());
            graphics.drawString(font, storm.label(), listX + 11, rowY, TEXT, false);
            graphics.drawString(font, storm.risk(), listX + 11, rowY + 8, 0xFFB5C9C7, false);
        }
    }

    /**
     * Samples one block per 4×4 px cell at the cell's centre, 36×36 samples per frame for a 144 px
     * scope. The world X is origin + (pxCentre - 72) / 72 * range; with range 256 and px = 0 that
     * is (2 - 72) / 72 * 256 ≈ -248.9 blocks.
     */
    private void drawTerrainBackdrop(GuiGraphics graphics, int scopeX, int scopeY, int scopeSize, int range) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        BlockPos origin = menu.radarPos();
        int step = 4;
        double half = scopeSize * 0.5D;
        for (int px = 0; px < scopeSize; px += step) {
            for (int py = 0; py < scopeSize; py += step) {
                double worldX = origin.getX() + ((px + step * 0.5D) - half) / half * range;
                double worldZ = origin.getZ() + ((py + step * 0.5D) - half) / half * range;
                BlockPos samplePos = BlockPos.containing(worldX, level.getMinBuildHeight(), worldZ);
                // Unloaded chunks are skipped so the heightmap and block lookups only touch loaded
                // terrain.
                if (!level.hasChunkAt(samplePos)) continue;
                int sampleX = Mth.floor(worldX);
                int sampleZ = Mth.floor(worldZ);
                // The WORLD_SURFACE height is the Y just above the highest block, so subtracting
                // one reads the top block itself; the max keeps it at or above the build floor.
                int y = Math.max(level.getMinBuildHeight(), level.getHeight(Heightmap.Types.WORLD_SURFACE, sampleX, sampleZ) - 1);
                BlockPos mapPos = new BlockPos(sampleX, y, sampleZ);
                BlockState state = level.getBlockState(mapPos);
                // Math.min clips the last cell to the scope edge when scopeSize is not a multiple
                // of step.
                graphics.fill(scopeX + px, scopeY + py, scopeX + Math.min(scopeSize, px + step), scopeY + Math.min(scopeSize, py + step), terrainColor(state));
            }
        }
    }

    /**
     * The first matching check wins, so the order matters only for a block in more than one group;
     * anything unmatched gets a dim dark green.
     */
    private static int terrainColor(BlockState state) {
        if (state.is(Blocks.WATER)) return 0x98325894;
        if (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.SANDSTONE)) return 0xA0B9A469;
        if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE)) return 0xA0CFD8E3;
        if (state.is(BlockTags.LEAVES)) return 0xA0255B38;
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.PODZOL)) return 0xA0436D35;
        if (state.is(Blocks.STONE) || state.is(Blocks.COBBLESTONE) || state.is(Blocks.DEEPSLATE)) return 0xA05B5D63;
        return 0x90324435;
    }

    /**
     * A confirmed circulation takes priority over a hook echo, which takes priority over the
     * storm's own centre; displayZ follows the same order.
     */
    private static double displayX(RadarStormSnapshot storm) {
        return storm.hasConfirmedCirculation() ? storm.circulationX() : storm.hookEcho() ? storm.hookX() : storm.x();
    }

    private static double displayZ(RadarStormSnapshot storm) {
        return storm.hasConfirmedCirculation() ? storm.circulationZ() : storm.hookEcho() ? storm.hookZ() : storm.z();
    }

    private void drawRing(GuiGraphics graphics, int centerX, int centerY, int radius) {
        graphics.renderOutline(centerX - radius, centerY - radius, radius * 2, radius * 2, GRID);
    }

    private void drawMotion(GuiGraphics graphics, int sx, int sy, RadarStormSnapshot storm) {
        // Motion is scaled at 80 px per unit and capped at 8 px, so motionX 0.05 gives a 4 px
        // tick. Motions under 1/160 round to zero on both axes, and then nothing is drawn.
        int dx = Mth.clamp((int) Math.round(storm.motionX() * 80.0), -8, 8);
        int dy = Mth.clamp((int) Math.round(storm.motionZ() * 80.0), -8, 8);
        if (dx == 0 && dy == 0) return;
        // Fills the axis-aligned box from the marker centre to the offset point; purely horizontal
        // or vertical motion gives a 1 px wide line.
        graphics.fill(Math.min(sx, sx + dx), Math.min(sy, sy + dy), Math.max(sx, sx + dx) + 1, Math.max(sy, sy + dy) + 1, 0xFFFFFFFF);
    }
}
