// Stand-in for Minecraft's LevelRenderer: what the level stage events hand out; it keeps the tick count.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private int ticks;

    public void tick() {
        ticks++;
    }

    // host: client ticks seen.
    public int getTicks() {
        return ticks;
    }
}
