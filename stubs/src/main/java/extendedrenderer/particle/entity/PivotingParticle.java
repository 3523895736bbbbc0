// Stand-in for Weather2's library PivotingParticle: a particle held at an arm (pivot) turned about its position by a
// rotation (pivotRot), both interpolated from their previous values; funnels place their layer rings with it.
package extendedrenderer.particle.entity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class PivotingParticle extends EntityRotFX {
    private Vec3 pivot = Vec3.ZERO;
    private Vec3 pivotPrev = Vec3.ZERO;
    private Vec3 pivotRot = Vec3.ZERO;
    private Vec3 pivotRotPrev = Vec3.ZERO;

    public PivotingParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        setSprite(sprite);
    }

    /**
     * The offset from the particle's position: the arm's length is pivot.y, laid out horizontally at yaw pivotRot.y
     * (degrees, 0 = +Z, 90 = -X), plus pivot.x/pivot.z turned by the same yaw; pivotRot.x tilts the arm up.
     */
    public Vec3 getPivotedPosition(float partialTick) {
        Vec3 p = lerp(pivotPrev, pivot, partialTick);
        Vec3 r = lerp(pivotRotPrev, pivotRot, partialTick);
        double yaw = Math.toRadians(r.y);
        double tilt = Math.toRadians(r.x);
        double arm = p.y * Math.cos(tilt);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        double localX = p.x;
        double localZ = p.z + arm;
        return new Vec3(localX * cos - localZ * sin, p.y * Math.sin(tilt), localX * sin + localZ * cos);
    }

    // host: drawn at its position plus the pivoted arm.
    @Override
    public Vec3 drawnPosForHost(float partialTick) {
        return super.drawnPosForHost(partialTick).add(getPivotedPosition(partialTick));
    }

    private static Vec3 lerp(Vec3 from, Vec3 to, float t) {
        Vec3 a = from == null ? Vec3.ZERO : from;
        Vec3 b = to == null ? Vec3.ZERO : to;
        return new Vec3(Mth.lerp(t, a.x, b.x), Mth.lerp(t, a.y, b.y), Mth.lerp(t, a.z, b.z));
    }

    public Vec3 getPivot() {
        return pivot;
    }

    public void setPivot(Vec3 pivot) {
        this.pivot = pivot;
    }

    public Vec3 getPivotPrev() {
        return pivotPrev;
    }

    public void setPivotPrev(Vec3 pivotPrev) {
        this.pivotPrev = pivotPrev;
    }

    public Vec3 getPivotRot() {
        return pivotRot;
    }

    public void setPivotRot(Vec3 pivotRot) {
        this.pivotRot = pivotRot;
    }

    public Vec3 getPivotRotPrev() {
        return pivotRotPrev;
    }

    public void setPivotRotPrev(Vec3 pivotRotPrev) {
        this.pivotRotPrev = pivotRotPrev;
    }
}
