// Stand-in for Minecraft's ParticleEngine: keeps the added particles and ticks them each client tick,
// dropping the ones no longer alive; nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final Map<String, Integer> added = new TreeMap<>();

    public void add(Particle particle) {
        particles.add(particle);
        added.merge(kindForHost(particle), 1, Integer::sum);
    }

    // host: a particle's kind, its class and (for a sprite particle) its sprite's name.
    public static String kindForHost(Particle particle) {
        String sprite = particle instanceof TextureSheetParticle sheet && sheet.sprite != null
                ? " " + sheet.sprite.getName().getPath().substring(sheet.sprite.getName().getPath().lastIndexOf('/') + 1) : "";
        return particle.getClass().getSimpleName() + sprite;
    }

    // host: how many particles of each kind were added since the last call.
    public Map<String, Integer> drainAddedForHost() {
        Map<String, Integer> copy = new TreeMap<>(added);
        added.clear();
        return copy;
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
