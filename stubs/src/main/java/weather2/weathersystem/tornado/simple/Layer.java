// Stand-in for Weather2's funnel Layer: one ring of a tornado funnel, its centre and its particles.
package weather2.weathersystem.tornado.simple;

import java.util.ArrayList;
import java.util.List;

import extendedrenderer.particle.entity.PivotingParticle;
import net.minecraft.world.phys.Vec3;

public class Layer {
    private Vec3 pos;
    private final List<PivotingParticle> listParticles = new ArrayList<>();
    private final List<PivotingParticle> listParticlesExtra = new ArrayList<>();

    public Layer(Vec3 pos) {
        this.pos = pos;
    }

    public Vec3 getPos() {
        return pos;
    }

    public void setPos(Vec3 pos) {
        this.pos = pos;
    }

    public List<PivotingParticle> getListParticles() {
        return listParticles;
    }

    public List<PivotingParticle> getListParticlesExtra() {
        return listParticlesExtra;
    }
}
