// Stand-in for MTS' PartEngine: running flag, rpm and fuel flow; a running engine holds its rpm, a stopped one
// spins down. The stall is reported once, when the engine is seen stopped.
package minecrafttransportsimulator.entities.instances;

import host.HostOutput;

public class PartEngine extends APart {
    public boolean running = true;
    public double rpm = 2000.0D;
    public double fuelFlow = 0.1D;
    private boolean reportedStall;

    public PartEngine(EntityVehicleF_Physics vehicleOn) {
        super(vehicleOn);
    }

    @Override
    void update() {
        if (running) {
            rpm = Math.min(2000.0D, rpm + 100.0D);
            reportedStall = false;
        } else {
            rpm *= 0.8D;
            if (!reportedStall) {
                reportedStall = true;
                HostOutput.add("vehicle", "mts vehicle #" + vehicleOn.hostId + " engine stalled");
            }
        }
    }
}
