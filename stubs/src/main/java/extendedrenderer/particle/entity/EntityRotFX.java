// Stand-in for Weather2's library particle EntityRotFX: a sprite particle with scale, rotation, fade in/out toward a
// full-alpha target, and weather settings; spawnAsWeatherEffect adds it to the client particle list.
package extendedrenderer.particle.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

public class EntityRotFX extends TextureSheetParticle {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public boolean weatherEffect;
    public float windWeight = 5.0F;
    public boolean isTransparent = true;
    public int renderOrder;
    public float rotationYaw, prevRotationYaw, rotationPitch, prevRotationPitch;
    public boolean facePlayerYaw;
    public boolean quatControl;
    public boolean useRotationAroundCenter;
    public boolean spinFast;
    public float spinFastRate = 10.0F;
    public boolean spinTowardsMotionDirection;
    public double aboveGroundHeight = 4.0D;
    public boolean collisionSpeedDampen = true;
    public double bounceSpeed = 0.05D;
    public double bounceSpeedAhead = 0.35D;

    protected final int entityID = NEXT_ID.incrementAndGet();
    protected float scale = 1.0F;
    protected float fullAlphaTarget = 1.0F;
    protected float ticksFadeInMax;
    protected float ticksFadeOutMax;
    protected float renderDistanceCull = 48.0F;
    protected boolean facePlayer = true;
    protected boolean canCollide = true;
    protected boolean killOnCollide;
    protected boolean slantParticleToWind;

    public EntityRotFX(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** Marks it a weather particle and adds it to the client particle list. */
    public void spawnAsWeatherEffect() {
        weatherEffect = true;
        Minecraft.getInstance().particleEngine.add(this);
    }

    /** Moves and ages as a particle, spins, and eases alpha in after spawn and out before the end of its life. */
    @Override
    public void tick() {
        prevRotationYaw = rotationYaw;
        prevRotationPitch = rotationPitch;
        super.tick();
        if (spinFast) {
            rotationYaw += spinFastRate;
        }
        if (ticksFadeInMax > 0.0F && age <= ticksFadeInMax) {
            alpha = fullAlphaTarget * Mth.clamp(age / ticksFadeInMax, 0.0F, 1.0F);
        } else if (ticksFadeOutMax > 0.0F && lifetime - age <= ticksFadeOutMax) {
            alpha = fullAlphaTarget * Mth.clamp((lifetime - age) / ticksFadeOutMax, 0.0F, 1.0F);
        } else {
            alpha = fullAlphaTarget;
        }
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setFullAlphaTarget(float target) {
        this.fullAlphaTarget = target;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setMaxAge(int maxAge) {
        setLifetime(maxAge);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setGravity(float gravity) {
        this.gravity = gravity;
    }

    public void setTicksFadeInMax(float ticks) {
        this.ticksFadeInMax = ticks;
    }

    public float getTicksFadeInMax() {
        return ticksFadeInMax;
    }

    public void setTicksFadeOutMax(float ticks) {
        this.ticksFadeOutMax = ticks;
    }

    public void setRenderDistanceCull(float distance) {
        this.renderDistanceCull = distance;
    }

    public void setFacePlayer(boolean facePlayer) {
        this.facePlayer = facePlayer;
    }

    public void setCanCollide(boolean canCollide) {
        this.canCollide = canCollide;
    }

    public void setKillOnCollide(boolean killOnCollide) {
        this.killOnCollide = killOnCollide;
    }

    public void setSlantParticleToWind(boolean slant) {
        this.slantParticleToWind = slant;
    }

    public int getEntityId() {
        return entityID;
    }

    public void setPosition(double x, double y, double z) {
        setPos(x, y, z);
    }

    public double getPosX() {
        return x;
    }

    public double getPosY() {
        return y;
    }

    public double getPosZ() {
        return z;
    }

    public void setPrevPosX(double x) {
        this.xo = x;
    }

    public void setPrevPosY(double y) {
        this.yo = y;
    }

    public void setPrevPosZ(double z) {
        this.zo = z;
    }
}
