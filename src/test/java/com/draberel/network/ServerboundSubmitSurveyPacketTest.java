/*
 * Drives the survey submission packet through the host launcher from start to finish. Each test
 * spawns a storm and ticks so that a track named TOR-0001 is recorded. It then sends
 * ServerboundSubmitSurveyPacket from the client side and reads the payload and chat lines that the
 * following tick produces. One test checks that a matching rating is scored, earns a badge and is
 * stored in ChaserSurveySavedData. The other test walks the rejection paths in order and confirms
 * that none of them records a submission.
 */
package com.draberel.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draberel.survey.ChaserSurveySavedData;
import com.draberel.survey.DamageIndicator;

import host.HostLauncher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class ServerboundSubmitSurveyPacketTest {
    /**
     * Survey point on the recorded damage path, used whenever a submission is meant to be
     * accepted.
     */
    private static final BlockPos DAMAGE = new BlockPos(30, 63, 30);

    /**
     * Sends the packet with a fixed pair of damage indicators, then runs one tick so the server
     * handles it. Only the lines from that tick come back, so each call's messages are checked on
     * their own.
     */
    private static List<String> submit(HostLauncher host, String trackId, BlockPos pos, int ef, int mph) {
        PacketDistributor.sendToServer(new ServerboundSubmitSurveyPacket(trackId, pos, ef, mph,
                List.of(DamageIndicator.TOTAL_DEBARKING, DamageIndicator.FOUNDATION_CLEARED)));
        return host.run("tick 1");
    }

    @Test
    void aRatingIsScoredOnceAndRecordedForThePlayer() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 40 40 9 9");
        // Twenty ticks let the storm leave track TOR-0001 before anything is submitted.
        host.run("tick 20");
        List<String> out = submit(host, "TOR-0001", DAMAGE, 5, 201);
        assertTrue(out.contains("[payload] serverbound expandedweather2dynamics:submit_survey"), out.toString());
        // A rating of EF5 at 201 mph matches the true profile here, which gives 100% accuracy and
        // the badge checked next.
        assertTrue(out.contains("[chat] Dev: Survey filed for TOR-0001: rated EF5, true profile EF5, accuracy 100%."), out.toString());
        assertTrue(out.contains("[chat] Dev: Chaser badge: Sharp Survey"), out.toString());
        assertTrue(ChaserSurveySavedData.get(host.level).alreadySubmitted(host.player, "TOR-0001"));
    }

    @Test
    void blankUnknownFarRepeatedAndOffPathRatingsAreRejected() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 40 40 9 9");
        host.run("tick 20");
        // A blank id and the NO TRACK placeholder both count as no selection, while a well-formed
        // id with no track behind it gets its own message.
        assertTrue(submit(host, " ", DAMAGE, 3, 0).contains("[chat] Dev: Survey submission rejected: no recent tornado track is selected."));
        assertTrue(submit(host, "NO TRACK", DAMAGE, 3, 0).contains("[chat] Dev: Survey submission rejected: no recent tornado track is selected."));
        assertTrue(submit(host, "TOR-0099", DAMAGE, 3, 0).contains("[chat] Dev: Survey submission rejected: track TOR-0099 is no longer available."));
        String offPath = "[chat] Dev: Survey submission rejected: stand near the surveyed damage path.";
        assertTrue(submit(host, "TOR-0001", new BlockPos(400, 63, 400), 3, 0).contains(offPath));
        // Standing at a survey point far from every track point is no damage path either.
        host.run("tp 1500 64 1500");
        assertTrue(submit(host, "TOR-0001", new BlockPos(1500, 63, 1500), 3, 0).contains(offPath));
        // After every rejection the player still has nothing on file for TOR-0001, so the next
        // accepted rating is the first.
        assertFalse(ChaserSurveySavedData.get(host.level).alreadySubmitted(host.player, "TOR-0001"));
        // Standing beside DAMAGE puts the player near the path, so this rating passes.
        host.run("tp 30 64 28");
        assertTrue(submit(host, "TOR-0001", DAMAGE, 3, 0).stream().anyMatch(line -> line.startsWith("[chat] Dev: Survey filed for TOR-0001: rated EF3")));
        // A second rating is ignored once one is on file, even when it gives a different EF.
        assertTrue(submit(host, "TOR-0001", DAMAGE, 5, 0).contains("[chat] Dev: Survey submission ignored: you already filed a rating for TOR-0001."));
    }
}
