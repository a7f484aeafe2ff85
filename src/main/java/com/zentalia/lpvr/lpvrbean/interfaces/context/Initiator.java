/*
 * Plain holder filled through setters and turned into JSON by Gson. A null payload is left out of
 * the output, because Gson skips null fields by default.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * The initiator of a SpeechRecognizer.Recognize (WAKEWORD, TAP, or the one an ExpectSpeech handed over),
 * serialised by Gson as {"type":...,"payload":{...}}.
 */
public class Initiator {
    private String type;
    private InitiatorPayload payload;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public InitiatorPayload getPayload() {
        return payload;
    }

    public void setPayload(InitiatorPayload payload) {
        this.payload = payload;
    }

    /**
     * Empty for WAKEWORD; carries the token of an ExpectSpeech initiator.
     */
    public static class InitiatorPayload {
        /**
         * Has no accessors, so only Gson reads or fills it, through reflection.
         */
        private String token;
    }
}
