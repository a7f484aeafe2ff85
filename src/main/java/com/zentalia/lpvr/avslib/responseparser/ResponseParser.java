/*
 * Static helpers for an AVS multipart answer. isJsonPart and getCid inspect a part's raw header
 * text with case-insensitive multiline regexes. parseDirective turns a JSON part into an
 * LPAVSDirective through the DirectiveWrapper envelope, and parseAvsItem maps the directive's
 * namespace and name onto a concrete AvsItem. A directive has to pass through parseDirective
 * before parseAvsItem, because parseAvsItem reads the header and payload without the null checks
 * that parseDirective makes.
 */
package com.zentalia.lpvr.avslib.responseparser;

import android.util.Log;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsDeleteAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsClearQueueItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsStopItem;
import com.zentalia.lpvr.lpvrbean.interfaces.navigation.AvsSetDestination;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsAdjustVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetMuteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsStopCaptureItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsResetUserInactivityItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsSetEndpointItem;
import com.zentalia.lpvr.lpvrexception.AvsException;
import com.zentalia.lpvr.utils.GsonCore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the parts of an AVS multipart response: which part is a directive, the content id of an audio
 * part, and the directive JSON into an LPAVSDirective and then into the AvsItem the SDK acts on.
 */
public class ResponseParser {

    /**
     * Group 1 is the bare content id inside the angle brackets of a Content-ID value ("<id>").
     */
    public static final Pattern CID_PATTERN = Pattern.compile("<(.*?)>");

    /**
     * Anchored at a line start with MULTILINE, so the header can be any line of the block.
     * "Content-Type: application/json; charset=UTF-8" matches; "content-type:
     * application/octet-stream" does not.
     */
    private static final Pattern JSON_PART_PATTERN =
            Pattern.compile("^content-type:\\s*application/json", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * The lazy group with a trailing \s*$ drops trailing whitespace, so "Content-ID: <abc>  "
     * gives "<abc>", which CID_PATTERN then strips to abc.
     */
    private static final Pattern CONTENT_ID_PATTERN =
            Pattern.compile("^content-id:\\s*(.+?)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * @param headers the raw header block of one part
     * @return whether the part is a JSON directive
     */
    public static boolean isJsonPart(String headers) {
        return JSON_PART_PATTERN.matcher(headers).find();
    }

    /**
     * @param headers the raw header block of one part
     * @return the Content-ID value ("<id>"), or null when the part has none
     */
    public static String getCid(String headers) {
        Matcher matcher = CONTENT_ID_PATTERN.matcher(headers);
        // Only the first Content-ID line in the block is used.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * @param json {"directive":{"header":{...},"payload":{...}}}
     * @throws AvsException when the JSON is no directive with header and payload
     */
    public static LPAVSDirective parseDirective(String json) throws AvsException {
        // Fields missing from the JSON stay null, and the check below turns that into an
        // AvsException. For example, {"directive":{"header":{...}}} without a payload is rejected.
        DirectiveWrapper wrapper = GsonCore.fromJson(json, DirectiveWrapper.class);
        if (wrapper == null || wrapper.directive == null || wrapper.directive.getHeader() == null
                || wrapper.directive.getPayload() == null) {
            throw new AvsException("No directive in: " + json);
        }
        return wrapper.directive;
    }

    /**
     * @return the item for a directive of the SpeechSynthesizer, AudioPlayer, Speaker, SpeechRecognizer,
     * System, Navigation or Alerts namespace, or null for one the SDK does not handle
     */
    public static AvsItem parseAvsItem(LPAVSDirective directive) {
        String namespace = directive.getHeader().getNamespace();
        String name = directive.getHeader().getName();
        LPAVSDirective.Payload payload = directive.getPayload();
        // The key joins namespace and name with a dot, so SpeechSynthesizer and Speak give
        // "SpeechSynthesizer.Speak". A null namespace becomes "null.Speak" and falls through to
        // the log below.
        switch (namespace + "." + name) {
            case "SpeechSynthesizer.Speak":
                return new AvsSpeakItem(payload.getToken(), payload.getUrl());
            case "AudioPlayer.Play":
                // A Play without an audioItem or stream breaks out of the switch, so it is logged
                // and returns null like an unknown directive.
                if (payload.getAudioItem() == null || payload.getAudioItem().getStream() == null) {
                    break;
                }
                LPAVSDirective.Stream stream = payload.getAudioItem().getStream();
                return new AvsPlayAudioItem(stream.getToken(), stream.getUrl(), stream.getOffsetInMilliseconds(),
                        payload.getPlayBehavior());
            case "AudioPlayer.Stop":
                return new AvsStopItem(payload.getToken());
            case "AudioPlayer.ClearQueue":
                return new AvsClearQueueItem(payload.getToken(), payload.getClearBehavior());
            case "Speaker.SetVolume":
                return new AvsSetVolumeItem(payload.getToken(), payload.getVolume());
            case "Speaker.AdjustVolume":
                return new AvsAdjustVolumeItem(payload.getToken(), payload.getVolume());
            case "Speaker.SetMute":
                return new AvsSetMuteItem(payload.getToken(), payload.isMute());
            case "SpeechRecognizer.StopCapture":
                return new AvsStopCaptureItem(payload.getToken());
            case "SpeechRecognizer.ExpectSpeech":
                return new AvsExpectSpeechItem(payload.getToken(), payload.getTimeoutInMilliseconds(),
                        payload.getInitiator());
            case "System.ResetUserInactivity":
                return new AvsResetUserInactivityItem(payload.getToken());
            case "System.SetEndpoint":
                return new AvsSetEndpointItem(payload.getToken(), payload.getEndpoint());
            case "Navigation.SetDestination":
                // A SetDestination without a destination likewise breaks out and returns null.
                if (payload.getDestination() == null) {
                    break;
                }
                return new AvsSetDestination(payload.getToken(), payload.getDestination().getSingleLineDisplayAddress());
            case "Alerts.SetAlert":
                return new AvsSetAlertItem(payload.getToken(), payload.getType(), payload.getScheduledTime());
            case "Alerts.DeleteAlert":
                return new AvsDeleteAlertItem(payload.getToken());
        }
        // Reached for unknown directives and for the two incomplete cases above.
        Log.i("AVS_TAG", "ResponseParser : unhandled directive " + namespace + "." + name);
        return null;
    }

    /**
     * Mirrors the outer {"directive": ...} object, so Gson fills the field by its name.
     */
    private static class DirectiveWrapper {
        private LPAVSDirective directive;
    }
}
