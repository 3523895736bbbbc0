// Stand-in for Minecraft's ParticleEngine: keeps the added particles and ticks them each client tick,
// dropping the ones no longer alive; nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    public void clearParticles() {
        particles.clear();
    }

    // host: the live particles.
    public List<Particle> getParticles() {
        return List.copyOf(particles);
    }

    public String countParticles() {
        return String.valueOf(particles.size());
    }
}
