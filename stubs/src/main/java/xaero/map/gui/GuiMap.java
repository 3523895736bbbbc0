// Stand-in for Xaero's World Map screen (GuiMap): a map centred on the player when opened, whose camera
// (cameraX, cameraZ), zoom (scale, in screen pixels per block, from the static destScale) and GUI scale
// (screenScale) sit in the fields the add-on reads by reflection. It draws only its background.
package xaero.map.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GuiMap extends Screen {
    private static double destScale = 3.0D;
    private double cameraX;
    private double cameraZ;
    private double scale;
    private double screenScale;

    public GuiMap() {
        super(Component.literal("World Map"));
    }

    @Override
    protected void init() {
        cameraX = minecraft.player.getX();
        cameraZ = minecraft.player.getZ();
        scale = destScale;
        screenScale = minecraft.getWindow().getGuiScale();
    }
}
