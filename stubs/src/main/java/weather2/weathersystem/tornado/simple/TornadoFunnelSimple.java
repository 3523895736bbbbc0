// Stand-in for Weather2's TornadoFunnelSimple: the client funnel of a tornado-stage storm, a column of layers from the
// ground under the storm up to its cloud base. tick moves the layers after the storm (upper layers lag behind);
// tickClient keeps each layer's ring of PivotingParticles (and a few debris particles at the bottom) and turns it.
package weather2.weathersystem.tornado.simple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import extendedrenderer.particle.ParticleRegistry;
import extendedrenderer.particle.entity.PivotingParticle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import weather2.weathersystem.storm.StormObject;

public class TornadoFunnelSimple {
    public static final int LAYERS = 16;

    public Vec3 pos;
    public List<Layer> listLayers = new ArrayList<>();
    private final StormObject stormObject;
    private float rotation;

    public TornadoFunnelSimple(StormObject stormObject) {
        this.stormObject = stormObject;
    }

    public StormObject getStormObject() {
        return stormObject;
    }

    /** The base follows the storm's ground point; each layer eases toward its place in the column, upper ones slower. */
    public void tick() {
        StormObject storm = stormObject;
        if (storm == null || storm.pos == null) {
            return;
        }
        double groundY = storm.posGround != null ? storm.posGround.y : storm.pos.y;
        pos = new Vec3(storm.pos.x, groundY, storm.pos.z);
        double step = Math.max(8.0D, storm.pos.y - groundY) / (LAYERS - 1);
        while (listLayers.size() < LAYERS) {
            listLayers.add(new Layer(pos.add(0.0D, listLayers.size() * step, 0.0D)));
        }
        for (int i = 0; i < listLayers.size(); i++) {
            Layer layer = listLayers.get(i);
            Vec3 target = pos.add(0.0D, i * step, 0.0D);
            double follow = 0.5D - 0.4D * i / (LAYERS - 1);
            layer.setPos(layer.getPos() == null ? target : layer.getPos().lerp(target, follow));
        }
    }

    /** Keeps every layer's ring of particles (wider higher up and at higher stages) and turns it with the storm's spin. */
    public void tickClient() {
        StormObject storm = stormObject;
        if (storm == null || storm.manager == null || !(storm.manager.getWorld() instanceof ClientLevel level)) {
            return;
        }
        double stageScale = 1.0D + Math.max(0, storm.levelCurIntensityStage - StormObject.STATE_FORMING) * 0.35D;
        rotation += storm.spinSpeed < 0.0D ? -12.0F : 12.0F;
        for (int i = 0; i < listLayers.size(); i++) {
            Layer layer = listLayers.get(i);
            if (layer.getPos() == null) {
                continue;
            }
            double fraction = (double) i / (LAYERS - 1);
            float radius = (float) ((1.5D + fraction * fraction * 10.0D) * stageScale);
            ring(level, layer, layer.getListParticles(), 6 + (int) (fraction * 6.0D), radius, false);
            ring(level, layer, layer.getListParticlesExtra(), i < 2 ? 3 : 0, radius * 1.3F, true);
        }
    }

    private void ring(ClientLevel level, Layer layer, List<PivotingParticle> particles, int count, float radius, boolean debris) {
        Iterator<PivotingParticle> it = particles.iterator();
        while (it.hasNext()) {
            PivotingParticle particle = it.next();
            if (!particle.isAlive()) {
                it.remove();
            }
        }
        while (particles.size() > count) {
            particles.remove(particles.size() - 1).remove();
        }
        while (particles.size() < count) {
            Vec3 at = layer.getPos();
            PivotingParticle particle = new PivotingParticle(level, at.x, at.y, at.z, 0.0D, 0.0D, 0.0D,
                    debris ? ParticleRegistry.debris_1 : ParticleRegistry.cloud256);
            particle.setMaxAge(25000);
            particle.setGravity(0.0F);
            particle.setScale(debris ? 0.6F : 3.0F + radius * 0.8F);
            particle.spawnAsWeatherEffect();
            particles.add(particle);
        }
        float spacing = count == 0 ? 0.0F : 360.0F / count;
        for (int index = 0; index < particles.size(); index++) {
            PivotingParticle particle = particles.get(index);
            particle.setPivotRotPrev(particle.getPivotRot());
            particle.setPivotRot(new Vec3(0.0D, rotation * (debris ? 1.5F : 1.0F) + spacing * index, 0.0D));
            particle.setPivotPrev(particle.getPivot());
            particle.setPivot(new Vec3(0.0D, radius, 0.0D));
            particle.setPrevPosX(particle.getPosX());
            particle.setPrevPosY(particle.getPosY());
            particle.setPrevPosZ(particle.getPosZ());
            Vec3 at = layer.getPos();
            particle.setPosition(at.x, at.y, at.z);
        }
    }

    /** Removes every particle of the funnel. */
    public void cleanup() {
        for (Layer layer : listLayers) {
            layer.getListParticles().forEach(PivotingParticle::remove);
            layer.getListParticlesExtra().forEach(PivotingParticle::remove);
        }
        listLayers.clear();
    }
}
