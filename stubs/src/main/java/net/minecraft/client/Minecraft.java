// Stand-in for Minecraft's Minecraft: the client singleton the host fills (level, player, options,
// renderers, sound manager, font, window, screen). setScreen records what is shown; isPaused is true while
// a pausing screen is open (single player).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import host.HostOutput;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final SoundManager soundManager = new SoundManager();
    private final Window window = new Window(1920, 1080, 3.0D);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    // host: a fresh client, made the instance.
    public Minecraft() {
        this.gameRenderer = new GameRenderer(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Window getWindow() {
        return window;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /**
     * This is worked out from the open screen on each call. Vanilla keeps a pause flag that it
     * updates once per client tick.
     */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    /**
     * Always true in this stub. Vanilla is true only while an integrated server is running.
     */
    public boolean hasSingleplayerServer() {
        return true;
    }

    /**
     * Null simply clears the screen here. Vanilla shows the title screen instead when there is no
     * level, or the death screen when the player is dead.
     */
    public void setScreen(Screen next) {
        Screen old = this.screen;
        if (old != null && old != next) {
            old.removed();
        }
        this.screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            HostOutput.add("screen", "client shows " + next.getClass().getSimpleName() + " \"" + next.getTitle().getString() + "\"");
        } else if (old != null) {
            HostOutput.add("screen", "client closed " + old.getClass().getSimpleName());
        }
    }
}
