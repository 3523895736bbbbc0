// Stand-in for Minecraft's Options: the video options the add-on reads, with vanilla's defaults.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("particles", ParticleStatus.ALL);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("simulationDistance", 12);
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    /**
     * Returns the option as set. Vanilla also caps it by the server's view distance when one is
     * known.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
