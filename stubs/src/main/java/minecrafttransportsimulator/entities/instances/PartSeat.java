// Stand-in for MTS' PartSeat: a seat holding a rider (a wrapped Minecraft entity) that follows the vehicle.
package minecrafttransportsimulator.entities.instances;

import host.HostOutput;
import mcinterface1211.WrapperEntity;

public class PartSeat extends APart {
    public WrapperEntity rider;

    public PartSeat(EntityVehicleF_Physics vehicleOn) {
        super(vehicleOn);
    }

    public void removeRider() {
        if (rider != null) {
            HostOutput.add("vehicle", rider.entity.getName().getString() + " is thrown out of the seat of mts vehicle #" + vehicleOn.hostId);
            rider = null;
        }
    }

    @Override
    void update() {
        if (rider != null) {
            rider.entity.moveTo(vehicleOn.position.x, vehicleOn.position.y + 0.6D, vehicleOn.position.z);
        }
    }
}
