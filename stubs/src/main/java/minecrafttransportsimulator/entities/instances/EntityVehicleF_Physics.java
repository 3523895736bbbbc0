// Stand-in for Immersive Vehicles' (MTS) EntityVehicleF_Physics: a car with a seat and an engine. Each update
// turns its orientation by its per-tick rotation, falls when no wheel is grounded, moves its position by its
// motion, lands on the ground (grounding its wheels), and takes damage through attack(Damage).
package minecrafttransportsimulator.entities.instances;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import host.HostOutput;
import minecrafttransportsimulator.baseclasses.ComputedVariable;
import minecrafttransportsimulator.baseclasses.Damage;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.baseclasses.RotationMatrix;
import minecrafttransportsimulator.baseclasses.VehicleGroundDeviceCollection;
import minecrafttransportsimulator.jsondefs.JSONVehicle;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public class EntityVehicleF_Physics {
    public final int hostId;
    public final Point3D position;
    public final Point3D motion = new Point3D();
    public final RotationMatrix orientation = new RotationMatrix();
    public final RotationMatrix rotation = new RotationMatrix();
    public double currentMass = 1200.0D;
    public double velocity;
    public double damageAmount;
    public final double maxHealth = 100.0D;
    public final VehicleGroundDeviceCollection groundDeviceCollective = new VehicleGroundDeviceCollection();
    public final ComputedVariable openTopVar = new ComputedVariable("open_top", 0.0D);
    public final List<APart> allParts = new ArrayList<>();
    public final JSONVehicle definition = new JSONVehicle();

    /**
     * The parts are always one seat and one engine. In MTS the parts come from the vehicle's pack
     * definition.
     */
    public EntityVehicleF_Physics(int hostId, double x, double y, double z) {
        this.hostId = hostId;
        this.position = new Point3D(x, y, z);
        allParts.add(new PartSeat(this));
        allParts.add(new PartEngine(this));
    }

    /**
     * Fixed steps stand in for physics here: gravity of 0.04 per tick, and horizontal drag of 0.9
     * on the ground or 0.99 in the air. MTS works from mass, forces and its engines instead.
     */
    public void update(Level level) {
        orientation.angles.add(rotation.angles);
        rotation.angles.set(0.0D, 0.0D, 0.0D);
        boolean grounded = !groundDeviceCollective.groundedGroundDevices.isEmpty();
        if (!grounded) {
            motion.y -= 0.04D;
        }
        double drag = grounded ? 0.9D : 0.99D;
        motion.set(motion.x * drag, motion.y * 0.98D, motion.z * drag);
        position.add(motion);
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(position.x), (int) Math.floor(position.z));
        groundDeviceCollective.groundedGroundDevices.clear();
        if (position.y <= ground) {
            position.y = ground;
            motion.y = Math.max(0.0D, motion.y);
            groundDeviceCollective.groundedGroundDevices.add("front_wheels");
            groundDeviceCollective.groundedGroundDevices.add("rear_wheels");
        }
        velocity = motion.length();
        allParts.forEach(APart::update);
    }

    public void attack(Damage damage) {
        damageAmount += damage.amount;
        HostOutput.add("vehicle", String.format(Locale.ROOT, "mts vehicle #%d takes %.2f damage (%.2f of %.0f)", hostId, damage.amount, damageAmount, maxHealth));
    }

    public String describe() {
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "motion %.3f %.3f %.3f pitch %.2f roll %.2f damage %.2f",
                motion.x, motion.y, motion.z, orientation.angles.x, orientation.angles.z, damageAmount));
        for (APart part : allParts) {
            if (part instanceof PartEngine engine) {
                text.append(String.format(Locale.ROOT, " engine %s rpm %.0f", engine.running ? "running" : "stalled", engine.rpm));
            } else if (part instanceof PartSeat seat) {
                text.append(" seat ").append(seat.rider == null ? "empty" : seat.rider.entity.getName().getString());
            }
        }
        return text.toString();
    }
}
