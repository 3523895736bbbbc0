/*
 * Implements a client screen that shows an automatic tornado damage survey and lets the player
 * file their own EF rating. The screen has three tabs: a track map with stats, a damage-indicator
 * checklist, and an EF picker with a submit button. Each click changes state (the tab, the checked
 * indicators or the selected EF) and then rebuilds every widget, so button labels and layout
 * always match that state. Rendering reads the same state on each frame, and submitting sends the
 * chosen rating, a wind speed derived from the checklist, and the checked indicators to the
 * server.
 */
package com.draberel.client;

import com.draberel.network.ServerboundSubmitSurveyPacket;
import com.draberel.survey.DamageIndicator;
import com.draberel.survey.DamageSurveyResult;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class DamageSurveyScreen extends Screen {
    private final DamageSurveyResult result;
    /**
     * Starts empty, is toggled by the checklist buttons, and raises suggestedMph; EnumSet iterates
     * in enum declaration order, which also fixes the order of the submitted list.
     */
    private final Set<DamageIndicator> checkedIndicators = EnumSet.noneOf(DamageIndicator.class);
    /**
     * 0 is the track tab, 1 is the indicators tab, and any other value falls through to the submit
     * tab in render.
     */
    private int tab;
    /**
     * Starts at the tier parsed from the automatic rating, so the EF picker opens preselected on
     * the server's estimate.
     */
    private int selectedEf;

    public DamageSurveyScreen(DamageSurveyResult result) {
        super(Component.literal("Damage Survey"));
        this.result = result;
        this.selectedEf = efTier(result.efRating());
    }

    @Override
    protected void init() {
        rebuildSurveyWidgets();
    }

    private void rebuildSurveyWidgets() {
        // Clearing first lets this run after every click without stacking duplicate buttons; the
        // three tab buttons are re-added on every rebuild.
        clearWidgets();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        addRenderableWidget(Button.builder(Component.literal("Track"), button -> setTab(0)).bounds(x + 12, y + 34, 70, 18).build());
        addRenderableWidget(Button.builder(Component.literal("DIs"), button -> setTab(1)).bounds(x + 86, y + 34, 70, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Submit"), button -> setTab(2)).bounds(x + 160, y + 34, 80, 18).build());

        if (tab == 1) {
            int row = y + 68;
            int colX = x + 18;
            DamageIndicator[] values = DamageIndicator.values();
            for (int i = 0; i < values.length; i++) {
                DamageIndicator indicator = values[i];
                // The indicators fill columns of five, 206 px apart; index 7, for example, lands
                // in column 1, row 2, at colX + 206 and row + 44.
                int bx = colX + (i / 5) * 206;
                int by = row + (i % 5) * 22;
                addRenderableWidget(Button.builder(Component.literal((checkedIndicators.contains(indicator) ? "[x] " : "[ ] ") + indicator.label()), button -> {
                    // remove returns false when the indicator was absent, so a single call toggles
                    // it either way; the rebuild then redraws the [x]/[ ] label.
                    if (!checkedIndicators.remove(indicator)) checkedIndicators.add(indicator);
                    rebuildSurveyWidgets();
                }).bounds(bx, by, 196, 18).build());
            }
        } else if (tab == 2) {
            int bx = x + 18;
            int by = y + 84;
            for (int ef = 0; ef <= 5; ef++) {
                // Copies the loop variable into an effectively final local so each button's lambda
                // captures its own tier.
                int tier = ef;
                addRenderableWidget(Button.builder(Component.literal((selectedEf == tier ? "> " : "") + "EF" + tier), button -> {
                    selectedEf = tier;
                    rebuildSurveyWidgets();
                }).bounds(bx + ef * 58, by, 52, 18).build());
            }
            addRenderableWidget(Button.builder(Component.literal("File Survey"), button -> submit()).bounds(x + 18, by + 32, 116, 20).build());
        }
    }

    private void setTab(int nextTab) {
        tab = nextTab;
        rebuildSurveyWidgets();
    }

    private void submit() {
        // The horizontal position comes from the survey point, floored to block coordinates; the
        // player's current Y is used when a player exists, otherwise Y is 0.
        BlockPos pos = minecraft != null && minecraft.player != null
                ? new BlockPos(net.minecraft.util.Mth.floor(result.surveyX()), minecraft.player.blockPosition().getY(), net.minecraft.util.Mth.floor(result.surveyZ()))
                : new BlockPos(net.minecraft.util.Mth.floor(result.surveyX()), 0, net.minecraft.util.Mth.floor(result.surveyZ()));
        // The indicator set is copied into a list, so the packet holds its own snapshot rather
        // than the live set.
        PacketDistributor.sendToServer(new ServerboundSubmitSurveyPacket(result.tornadoId(), pos, selectedEf, suggestedMph(), List.copyOf(checkedIndicators)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the dimmed full-screen backdrop, then the panel, header, active tab and footer;
        // the widgets are drawn last so the buttons sit on top of the panel.
        graphics.fill(0, 0, this.width, this.height, 0xa0000000);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (this.width - panelWidth) / 2;
        int y = (this.height - panelHeight) / 2;

        graphics.fill(x, y, x + panelWidth, y + panelHeight, 0xff05090b);
        graphics.fill(x + 2, y + 2, x + panelWidth - 2, y + panelHeight - 2, 0xff0a1012);
        graphics.renderOutline(x, y, panelWidth, panelHeight, 0xff6ec4c2);
        graphics.renderOutline(x + 2, y + 2, panelWidth - 4, panelHeight - 4, 0x6637a6a3);

        drawText(graphics, result.tornadoId() + "  Auto " + result.efRating(), x + 14, y + 12, efColor(result.efRating()));
        drawText(graphics, result.estimatedMph() + "+ mph estimate  confidence " + result.confidence(), x + 188, y + 12, 0xffe8f5f5);
        drawText(graphics, "Width " + result.pathWidthBlocks() + " blocks / " + result.widthMiles() + " mi", x + 14, y + 57, 0xffc2d6d6);

        if (tab == 0) renderTrackTab(graphics, x, y, panelWidth, panelHeight);
        else if (tab == 1) renderIndicatorsTab(graphics, x, y, panelWidth, panelHeight);
        else renderSubmitTab(graphics, x, y, panelWidth, panelHeight);

        drawText(graphics, "Fictional in-game estimate; not an official NWS rating.", x + 14, y + panelHeight - 17, 0xff7e9898);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderTrackTab(GuiGraphics graphics, int x, int y, int panelWidth, int panelHeight) {
        int mapX = x + 14;
        int mapY = y + 78;
        // The map is at most 200 px square and shrinks with the panel height, keeping room for the
        // header above and the footer below.
        int mapSize = Math.min(200, panelHeight - 108);
        drawTrackMap(graphics, mapX, mapY, mapSize);
        int listX = mapX + mapSize + 18;
        int row = mapY + 3;
        drawText(graphics, "Track Data", listX, row, 0xffe8f5f5);
        row += 15;
        drawText(graphics, "Track max " + Math.round(result.maxTrackWindMph()) + " mph", listX, row, 0xffc2d6d6);
        row += 12;
        drawText(graphics, "Max width " + Math.round(result.maxTrackWidthBlocks()) + " blocks", listX, row, 0xffc2d6d6);
        row += 12;
        drawText(graphics, "Ticks " + result.startTick() + " - " + result.endTick(), listX, row, 0xffc2d6d6);
        row += 18;
        drawText(graphics, "Merge History", listX, row, 0xffe8f5f5);
        row += 13;
        String merge = result.mergeSummary().isBlank() ? "None recorded" : result.mergeSummary();
        // Long merge summaries are cut to the width left of the panel (at least 112 px) instead of
        // wrapping.
        drawText(graphics, font.plainSubstrByWidth(merge, Math.max(112, panelWidth - (listX - x) - 18)), listX, row, 0xffc2d6d6);
    }

    private void renderIndicatorsTab(GuiGraphics graphics, int x, int y, int panelWidth, int panelHeight) {
        // Starts below the checklist buttons, whose five rows begin at y + 68 and end near y +
        // 174.
        int row = y + 184;
        drawText(graphics, "Observed scan: scoured " + result.scouredSurfaceBlocks() + ", debarked logs " + result.debarkedLogs()
                + ", damage columns " + result.damagedColumns(), x + 18, row, 0xffc2d6d6);
        row += 14;
        drawText(graphics, "Checked indicators suggest EF" + efTierForMph(suggestedMph()) + " around " + suggestedMph() + " mph.",
                x + 18, row, 0xffe8f5f5);
    }

    private void renderSubmitTab(GuiGraphics graphics, int x, int y, int panelWidth, int panelHeight) {
        int row = y + 126;
        // Builds the "EF" string so the same colour table as the header can be reused.
        drawText(graphics, "Selected rating: EF" + selectedEf, x + 18, row, efColor("EF" + selectedEf));
        row += 16;
        drawText(graphics, "Checklist suggestion: EF" + efTierForMph(suggestedMph()) + " / " + suggestedMph() + " mph", x + 18, row, 0xffc2d6d6);
        row += 16;
        drawText(graphics, "Server compares your rating against the true recorded wind profile.", x + 18, row, 0xff9cb4b4);
    }

    private void drawTrackMap(GuiGraphics graphics, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xff030707);
        graphics.renderOutline(x, y, size, size, 0xff2c7270);
        graphics.fill(x + size / 2, y + 4, x + size / 2 + 1, y + size - 4, 0x6625a8a5);
        graphics.fill(x + 4, y + size / 2, x + size - 4, y + size / 2 + 1, 0x6625a8a5);

        // Each track point is projected onto the square map; its colour comes from wind-speed
        // bands, and it is joined to the previous point by a line.
        List<DamageSurveyResult.MapPoint> points = result.points();
        if (points.isEmpty()) {
            drawText(graphics, "No recent track", x + 8, y + 8, 0xff88aaaa);
            return;
        }

        // The bounding box is seeded with the survey point so the crosshair always falls inside
        // the framed area.
        double minX = result.surveyX();
        double maxX = result.surveyX();
        double minZ = result.surveyZ();
        double maxZ = result.surveyZ();
        for (DamageSurveyResult.MapPoint point : points) {
            minX = Math.min(minX, point.x());
            maxX = Math.max(maxX, point.x());
            minZ = Math.min(minZ, point.z());
            maxZ = Math.max(maxZ, point.z());
        }
        // A floor of 32 blocks keeps a very short track from being magnified to fill the map.
        double span = Math.max(32.0, Math.max(maxX - minX, maxZ - minZ));
        double cx = (minX + maxX) * 0.5;
        double cz = (minZ + maxZ) * 0.5;

        int previousX = Integer.MIN_VALUE;
        int previousY = Integer.MIN_VALUE;
        for (DamageSurveyResult.MapPoint point : points) {
            // For size 200 and span 100, a point 50 blocks east of centre maps to 50/100 × 184 =
            // 92 px right of centre; the clamp to ±95 px keeps outliers inside the frame.
            int px = x + size / 2 + Mth.clamp((int) Math.round((point.x() - cx) / span * (size - 16)), -size / 2 + 5, size / 2 - 5);
            int py = y + size / 2 + Mth.clamp((int) Math.round((point.z() - cz) / span * (size - 16)), -size / 2 + 5, size / 2 - 5);
            int color = point.windMph() >= 200 ? 0xffff5bf1
                    : point.windMph() >= 166 ? 0xffe53935
                    : point.windMph() >= 136 ? 0xffff9800
                    : point.windMph() >= 111 ? 0xffffd54f
                    : 0xff6ee7b7;
            // The first point has no predecessor, so it gets only a dot and no line.
            if (previousX != Integer.MIN_VALUE) {
                drawLine(graphics, previousX, previousY, px, py, color);
            }
            graphics.fill(px - 1, py - 1, px + 2, py + 2, color);
            previousX = px;
            previousY = py;
        }

        // The survey point uses the same projection and is marked with a 9-pixel cross.
        int sx = x + size / 2 + Mth.clamp((int) Math.round((result.surveyX() - cx) / span * (size - 16)), -size / 2 + 5, size / 2 - 5);
        int sy = y + size / 2 + Mth.clamp((int) Math.round((result.surveyZ() - cz) / span * (size - 16)), -size / 2 + 5, size / 2 - 5);
        graphics.fill(sx - 4, sy, sx + 5, sy + 1, 0xffffffff);
        graphics.fill(sx, sy - 4, sx + 1, sy + 5, 0xffffffff);
    }

    private static void drawLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        // Steps along the longer axis so consecutive pixels touch; equal endpoints give zero steps
        // and draw a single pixel.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            float t = steps == 0 ? 0.0f : (float) i / steps;
            int x = Math.round(Mth.lerp(t, x1, x2));
            int y = Math.round(Mth.lerp(t, y1, y2));
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Returns the automatic estimate raised to the highest minimum speed among the checked
     * indicators; with nothing checked, it is the estimate unchanged.
     */
    private int suggestedMph() {
        int mph = result.estimatedMph();
        for (DamageIndicator indicator : checkedIndicators) mph = Math.max(mph, indicator.minMph());
        return mph;
    }

    /**
     * Maps a speed to a tier by descending thresholds; for example, 150 mph is below 166 but at
     * least 136, so it gives 3, and anything under 86 gives 0.
     */
    private static int efTierForMph(int mph) {
        if (mph > 200) return 5;
        if (mph >= 166) return 4;
        if (mph >= 136) return 3;
        if (mph >= 111) return 2;
        if (mph >= 86) return 1;
        return 0;
    }

    /**
     * Reads the character after "EF" as a digit; "EF3" gives 3, while a null, short or non-"EF"
     * string gives 0, and a character out of range is clamped to 0–5.
     */
    private static int efTier(String ef) {
        if (ef == null || !ef.startsWith("EF") || ef.length() < 3) return 0;
        return Mth.clamp(ef.charAt(2) - '0', 0, 5);
    }

    private int panelWidth() {
        // On small screens this leaves a 10 px margin on each side; otherwise the panel is capped
        // at 500 px.
        return Math.min(500, this.width - 20);
    }

    private int panelHeight() {
        return Math.min(306, this.height - 20);
    }

    private void drawText(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.drawString(this.font, text, x, y, color, false);
    }

    private static int efColor(String ef) {
        // Any string other than EF0–EF5 gets the neutral default colour.
        return switch (ef) {
            case "EF5" -> 0xffff7dff;
            case "EF4" -> 0xffff5252;
            case "EF3" -> 0xffff9800;
            case "EF2" -> 0xffffd54f;
            case "EF1" -> 0xffb8f26d;
            case "EF0" -> 0xff6ee7b7;
            default -> 0xff9cb4b4;
        };
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
