/*
 * Registers this mod's network channel and binds each payload type to its codec and handler. Every
 * client-bound payload is passed to its matching client store through enqueueWork, so the store is
 * updated on the main client thread rather than on the network thread. The only server-bound
 * payload, the survey submission, goes to its own handle method, which queues its work the same
 * way.
 */
package com.draberel.network;

import com.draberel.radar.ClientRadarStore;
import com.draberel.survey.ClientDamageSurveyStore;
import com.draberel.weather.ClientAddonWeatherEventStore;
import com.draberel.weather.ClientForecastStore;
import com.draberel.weather.ClientFrontStore;
import com.draberel.weather.ClientLowPressureStore;
import com.draberel.weather.ClientStormStateStore;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetworking {
    private ModNetworking() {
    }

    /**
     * Must be called with the payload registration event before any of these payloads is sent,
     * since a type not registered here has no codec or handler on the receiving side.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers the channel under version "1" and marks it optional, so a side without this
        // channel does not block the connection.
        PayloadRegistrar registrar = event.registrar("expandedweather2dynamics").versioned("1").optional();
        registrar.playToClient(RadarSnapshotPayload.TYPE, RadarSnapshotPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientRadarStore.accept(payload)))
                .playToClient(AddonWeatherEventSyncPayload.TYPE, AddonWeatherEventSyncPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientAddonWeatherEventStore.accept(payload)))
                .playToClient(StormStateSyncPayload.TYPE, StormStateSyncPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientStormStateStore.accept(payload)))
                .playToClient(DamageSurveyResultPayload.TYPE, DamageSurveyResultPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientDamageSurveyStore.accept(payload)))
                .playToClient(LowPressureSyncPayload.TYPE, LowPressureSyncPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientLowPressureStore.accept(payload)))
                .playToClient(ForecastSnapshotPayload.TYPE, ForecastSnapshotPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientForecastStore.accept(payload)))
                .playToClient(FrontSyncPayload.TYPE, FrontSyncPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> ClientFrontStore.accept(payload)))
                .playToServer(ServerboundSubmitSurveyPacket.TYPE, ServerboundSubmitSurveyPacket.STREAM_CODEC, ServerboundSubmitSurveyPacket::handle);
    }
}
