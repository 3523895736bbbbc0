// Stand-in for NeoForge's ConfigurationScreen: the generic config screen of a mod: its title and one
// button per config file, and a Done button; a config file's button lists that file's sections.
package net.neoforged.neoforge.client.gui;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

/**
 * In this stub a config file's button only selects which file's sections are listed, and nothing
 * can be edited; NeoForge's screen opens a list where each option can be changed.
 */
public class ConfigurationScreen extends Screen {
    protected final ModContainer mod;
    protected final Screen parent;
    private ModConfig shown;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " Configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    @Override
    protected void init() {
        int y = 40;
        for (ModConfig config : mod.getConfigs()) {
            String type = config.getType().name().charAt(0) + config.getType().name().substring(1).toLowerCase(Locale.ROOT);
            addRenderableWidget(Button.builder(Component.literal(type + " Settings"), button -> shown = config).bounds(width / 2 - 100, y, 200, 20).build());
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(width / 2 - 100, height - 26, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFFFF);
        if (shown != null) {
            int y = 40 + 24 * mod.getConfigs().size();
            java.util.Map<String, Integer> sections = new java.util.LinkedHashMap<>();
            shown.getSpec().getValues().keySet().forEach(path -> sections.merge(path.split("\\.")[0], 1, Integer::sum));
            for (var section : sections.entrySet()) {
                graphics.drawString(font, section.getKey() + " (" + section.getValue() + " values)", 20, y, 0xFFE0E0E0);
                y += 10;
            }
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
