/*
 * Sends client-bound payloads only after a trial encode shows that they encode without error and
 * stay within a size limit. sendToPlayersNear picks players by distance and passes each one to
 * sendToPlayer, which calls canEncode; canEncode writes the payload into a temporary buffer
 * through encode and measures the result. Failures and oversized results are logged through warn,
 * which keeps one timestamp across all calls and so writes at most one warning every five seconds.
 */
package com.draberel.network;

import com.draberel.ExpandedWeather2Dynamics;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NetworkSafety {
    // Encoded payloads larger than this are not sent to clients.
    private static final int MAX_CLIENTBOUND_PAYLOAD_BYTES = 900_000;
    /**
     * Time of the last logged warning. Because it starts at zero, the first warning is always
     * written.
     */
    private static long lastWarnMillis;

    private NetworkSafety() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The trial encode runs once per player, because its buffer is built with that player's
        // registry access.
        if (player == null || payload == null || !canEncode(player, payload)) {
            return;
        }
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendToPlayersNear(ServerLevel level, double x, double y, double z, double range,
                                         CustomPacketPayload payload) {
        if (level == null || payload == null || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z) || !Double.isFinite(range) || range <= 0.0) {
            return;
        }

        // Comparing squared distances avoids a square root: a range of 64 gives 4096, so a player
        // 60 blocks away (3600) is included.
        double rangeSqr = range * range;
        for (ServerPlayer player : level.players()) {
            if (player.level() == level && player.distanceToSqr(x, y, z) <= rangeSqr) {
                sendToPlayer(player, payload);
            }
        }
    }

    private static boolean canEncode(ServerPlayer player, CustomPacketPayload payload) {
        // This buffer only measures the encoded size and is released in the finally block whether
        // encoding succeeds or throws; the real send encodes the payload again.
        ByteBuf backing = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(backing, player.registryAccess());
            encode(payload, buf);
            int bytes = backing.readableBytes();
            if (bytes > MAX_CLIENTBOUND_PAYLOAD_BYTES) {
                warn("Skipped oversized payload {} ({} bytes) for {}", payload.type().id(), bytes,
                        player.getGameProfile().getName(), null);
                return false;
            }
            return true;
        } catch (Throwable throwable) {
            warn("Skipped bad payload {} for {}", payload.type().id(), player.getGameProfile().getName(), 0, throwable);
            return false;
        } finally {
            backing.release();
        }
    }

    private static void encode(CustomPacketPayload payload, RegistryFriendlyByteBuf buf) {
        // Each known payload type uses its own codec. A payload of any other type writes nothing,
        // measures zero bytes and is sent.
        if (payload instanceof RadarSnapshotPayload radar) {
            RadarSnapshotPayload.STREAM_CODEC.encode(buf, radar);
        } else if (payload instanceof ForecastSnapshotPayload forecast) {
            ForecastSnapshotPayload.STREAM_CODEC.encode(buf, forecast);
        } else if (payload instanceof AddonWeatherEventSyncPayload events) {
            AddonWeatherEventSyncPayload.STREAM_CODEC.encode(buf, events);
        } else if (payload instanceof LowPressureSyncPayload lowPressure) {
            LowPressureSyncPayload.STREAM_CODEC.encode(buf, lowPressure);
        } else if (payload instanceof StormStateSyncPayload stormState) {
            StormStateSyncPayload.STREAM_CODEC.encode(buf, stormState);
        } else if (payload instanceof FrontSyncPayload fronts) {
            FrontSyncPayload.STREAM_CODEC.encode(buf, fronts);
        } else if (payload instanceof DamageSurveyResultPayload survey) {
            DamageSurveyResultPayload.STREAM_CODEC.encode(buf, survey);
        }
    }

    private static void warn(String message, Object first, Object second, Object third, Throwable throwable) {
        long now = System.currentTimeMillis();
        if (now - lastWarnMillis < 5000L) {
            return;
        }
        lastWarnMillis = now;
        // When a throwable is present the third argument is not logged; the throwable takes the
        // last slot so the logger prints its stack trace.
        if (throwable == null) {
            ExpandedWeather2Dynamics.LOGGER.warn(message, first, second, third);
        } else {
            ExpandedWeather2Dynamics.LOGGER.warn(message, first, second, throwable);
        }
    }
}
