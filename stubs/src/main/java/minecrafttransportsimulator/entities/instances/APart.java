// Stand-in for MTS' APart: a part placed on a vehicle.
package minecrafttransportsimulator.entities.instances;

public abstract class APart {
    public final EntityVehicleF_Physics vehicleOn;

    protected APart(EntityVehicleF_Physics vehicleOn) {
        this.vehicleOn = vehicleOn;
    }

    void update() {
    }
}
