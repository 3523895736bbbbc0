package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

import weather2.ServerTickHandler;
import weather2.weathersystem.storm.StormObject;

class FrontsOnStormsTest {
    @Test
    void aTornadoOnItsLowsFrontReintensifiesAndBendsHarder() {
        HostLauncher host = HostLauncher.start();
        // Without fronts this storm scores below the reintensify threshold and stays at stage 5.
        host.run("wind 0 1.2");
        host.run("config dynamics.environmentScanIntervalTicks 20");
        host.run("storm 0 150 5 9");
        StormObject storm = (StormObject) ServerTickHandler.getWeatherManagerFor(host.level).getStormObjects().get(0);
        List<String> out = host.run("tick 200");
        assertTrue(out.contains("[advancement] Dev expandedweather2dynamics:reintensification"), out.toString());
        assertTrue(storm.levelCurIntensityStage == StormObject.STATE_STAGE2, host.run("storms").toString());
        // The bend retargeted on the front is stronger than any plain (non-sidewinding) bend, 0.46 at most.
        storm.write();
        assertTrue(storm.getNbtCache().get("expandedweather2dynamics").getFloat("TargetBendStrength") > 0.5F);
    }
}
