// Stand-in for Minecraft's DamageSource: a damage type name with optional causing/direct entities.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /**
     * Minecraft builds a DamageSource from a registered damage type, whereas here msgId is just
     * the string passed in.
     */
    public DamageSource(String msgId) {
        this(msgId, null, null);
    }

    public String getMsgId() { return msgId; }
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Vec3 getSourcePosition() { return directEntity == null ? null : directEntity.position(); }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
