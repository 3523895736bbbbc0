// Stand-in for Minecraft's LocalPlayer: the client's own player in the ClientLevel; the host keeps its
// position and rotation on the server player's.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private boolean creative;

    // host: the client player of this profile.
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    // host: follows the server player (position, rotation, previous position, creative).
    public void mirror(Player from) {
        moveTo(from.getX(), from.getY(), from.getZ(), from.getYRot(), from.getXRot());
        xo = from.xo;
        yo = from.yo;
        zo = from.zo;
        yRotO = from.yRotO;
        xRotO = from.xRotO;
        creative = from.isCreative();
    }

    @Override
    public boolean isCreative() {
        return creative;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }
}
