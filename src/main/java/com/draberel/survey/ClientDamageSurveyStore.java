/*
 * Hands a survey result from a network payload to client code one time: `accept` overwrites any
 * result still pending, and `consume` returns it and clears the slot, so a second call gets null
 * until the next payload.
 */
package com.draberel.survey;

import com.draberel.network.DamageSurveyResultPayload;

public final class ClientDamageSurveyStore {
    private static DamageSurveyResult pendingResult;

    private ClientDamageSurveyStore() {
    }

    public static void accept(DamageSurveyResultPayload payload) {
        pendingResult = payload.result();
    }

    public static DamageSurveyResult consume() {
        DamageSurveyResult result = pendingResult;
        pendingResult = null;
        return result;
    }
}
