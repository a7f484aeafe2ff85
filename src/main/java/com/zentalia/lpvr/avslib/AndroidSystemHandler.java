/*
 * Reads a multipart AVS response and splits it into JSON directive parts and binary audio parts.
 * TemplateRuntime directives are turned straight into display messages for the manager, while
 * other directives become AvsItems in a per-response queue. Audio parts are cached by content id
 * in pendingAudio and attached to the speak or play item with the same id. The queue is handed to
 * the player strictly in arrival order, so an audio item still waiting for its bytes holds back
 * everything after it. System items are applied locally before the player sees them, with 0-100
 * volume values mapped to STREAM_MUSIC steps and reported back through the manager and
 * ContextPool.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.navigation.AvsSetDestination;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsAdjustVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetMuteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsStopCaptureItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsResetUserInactivityItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsSetEndpointItem;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherForecast;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;
import com.zentalia.lpvr.lpvrexception.AvsException;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.LocationUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.ResponseBody;

import org.apache.commons.fileupload.MultipartStream;

public class AndroidSystemHandler {

    private Context appContext;
    /**
     * Receives rendered messages, endpoint changes, timer resets and volume and mute events;
     * handleDirective drops every directive while it is null.
     */
    LPAVSManager manager;
    private LPAVSPlayer player;
    private AudioManager audioManager;
    /**
     * Read once in the constructor, so later changes to the stream maximum are not seen; it stays
     * 0 when no AudioManager is returned.
     */
    private int maxVolume;
    /**
     * Audio bytes keyed by "cid:<id>" strings until the matching item takes them. The map belongs
     * to the handler, not to one response, so it persists across calls, and a second part with the
     * same cid replaces the first.
     */
    private Map<String, byte[]> pendingAudio;

    AndroidSystemHandler(@NonNull Context context, @NonNull LPAVSManager manager, @NonNull LPAVSPlayer player) {
        // Keeps the application context rather than the caller's, so holding it does not tie this
        // handler to an activity's lifetime.
        this.appContext = context.getApplicationContext();
        this.manager = manager;
        this.player = player;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // If the service lookup returns null, maxVolume stays 0 and applyVolume and setMute do
        // nothing.
        if (audioManager != null) {
            this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        pendingAudio = new HashMap<>();
    }

    /**
     * Parse a multipart response from AVS into individual directives.
     *
     * @param responseBody The response from AVS
     * @param boundary The multipart boundary
     * @throws IOException
     */
    public void handleMultipartResponse(@NonNull ResponseBody responseBody, String boundary) throws IOException {
        // Created per call, so any items still waiting for audio when the stream ends are not
        // carried into the next response.
        LinkedList<AvsItem> itemsToDispatch = new LinkedList<>();
        // The boundary bytes use the platform default charset; 512 is the read buffer size and
        // null means no progress notifier.
        MultipartStream multipartStream =
                new MultipartStream(responseBody.byteStream(), boundary.getBytes(), 512, null);

        // drain leading boundary
        if (multipartStream.skipPreamble()) {
            // for each part
            do {
                // Headers must be read before the body of each part; readBoundary at the loop end
                // moves to the next part and returns false after the closing boundary.
                String headers = multipartStream.readHeaders();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                multipartStream.readBodyData(baos);
                if (ResponseParser.isJsonPart(headers)) {
                    String jsonData = baos.toString(Charset.defaultCharset().displayName());
                    AvsUtil.printLongLog("AVS_TAG", "AndroidSystemHandler : jsondata : " + jsonData);
                    // The directive is either rendered at once (TemplateRuntime) or queued for the
                    // player.
                    handleDirective(jsonData, itemsToDispatch);
                } else {
                    // Any non-JSON part is treated as audio; a part with no cid header, or whose
                    // cid the pattern does not match, is dropped.
                    String cid = ResponseParser.getCid(headers);
                    if (cid != null) {
                        Matcher matcher = ResponseParser.CID_PATTERN.matcher(cid);
                        if (matcher.find()) {
                            // Rewrites the id into "cid:" form; it can only be attached if a
                            // queued item's getCid returns exactly this string.
                            cid = "cid:" + matcher.group(1);
                            cacheAudioAndDispatch(cid, baos.toByteArray(), itemsToDispatch);
                        }
                    }
                }
            } while (multipartStream.readBoundary());
        }
    }

    /**
     * A parse failure is printed and the directive dropped. TemplateRuntime messages go to the
     * manager immediately and never enter the queue, so they are not held back by audio items that
     * are still waiting.
     */
    private void handleDirective(String jsonData, LinkedList<AvsItem> itemsToDispatch) throws IOException {
        LPAVSDirective directive = null;
        try {
            directive = ResponseParser.parseDirective(jsonData);
        } catch (AvsException e) {
            e.printStackTrace();
        }
        if (directive == null || manager == null) return;
        String namespace = directive.getHeader().getNamespace();
        if ("TemplateRuntime".equals(namespace)) {
            LPAVSDirective.Payload payload = directive.getPayload();
            if ("RenderPlayerInfo".equals(directive.getHeader().getName())) {
                ContentBean content = payload.getContent();
                LPAVSImage image = null;
                if (content != null) {
                    // The last art source becomes the image, passed with width and height 0.
                    List<ContentBean.ArtBean.SourcesBeanX> sources = content.getArt().getSources();
                    if (!sources.isEmpty()) {
                        ContentBean.ArtBean.SourcesBeanX artBean = sources.get(sources.size() - 1);
                        image = new LPAVSImage(artBean.getUrl(), 0, 0);
                    }
                }
                List<ControlsBean> controls = payload.getControls();
                // Defaults when a control is absent: play/pause is enabled and selected, while
                // previous and next are disabled and unselected. A later control with the same
                // name overrides an earlier one.
                boolean isPreviousEnabled = false;
                boolean isPreviousSelected = false;
                boolean isPlayPauseEnabled = true;
                boolean isPlayPauseSelected = true;
                boolean isNextEnabled = false;
                boolean isNextSelected = false;
                if (controls != null && !controls.isEmpty()) {
                    for (ControlsBean c: controls) {
                        if ("PLAY_PAUSE".equals(c.getName())) {
                            isPlayPauseEnabled = c.isEnabled();
                            isPlayPauseSelected = c.isSelected();
                        } else if ("PREVIOUS".equals(c.getName())) {
                            isPreviousEnabled = c.isEnabled();
                            isPreviousSelected = c.isSelected();
                        } else if ("NEXT".equals(c.getName())) {
                            isNextEnabled = c.isEnabled();
                            isNextSelected = c.isSelected();
                        }
                    }
                }
                // Player info without content has nothing to show.
                if (content == null) return;
                // Kindle Books info is also stored through setLastMessage, Audible through
                // setLastRenderMessage; other providers are only dispatched.
                if (TextUtils.equals("Kindle Books", content.getProvider().getName())) {
                    manager.setLastMessage(new LPAVSRenderPlayerInfo(
                            content.getHeader(),
                            content.getTitle(),
                            content.getTitleSubtext1(),
                            content.getTitleSubtext2(),
                            content.getProvider().getName(),
                            content.getMediaLengthInMilliseconds(),
                            image,
                            isPreviousEnabled,
                            isPlayPauseEnabled,
                            isNextEnabled,
                            isPreviousSelected,
                            isPlayPauseSelected,
                            isNextSelected));
                } else if (TextUtils.equals("Audible", content.getProvider().getName())) {
                    manager.setLastRenderMessage(new LPAVSRenderPlayerInfo(
                            content.getHeader(),
                            content.getTitle(),
                            content.getTitleSubtext1(),
                            content.getTitleSubtext2(),
                            content.getProvider().getName(),
                            content.getMediaLengthInMilliseconds(),
                            image,
                            isPreviousEnabled,
                            isPlayPauseEnabled,
                            isNextEnabled,
                            isPreviousSelected,
                            isPlayPauseSelected,
                            isNextSelected));
                }
                // Every player info with content is dispatched, including the two stored cases, as
                // a separate instance from the one stored.
                manager.dispatchMessage(new LPAVSRenderPlayerInfo(
                        content.getHeader(),
                        content.getTitle(),
                        content.getTitleSubtext1(),
                        content.getTitleSubtext2(),
                        content.getProvider().getName(),
                        content.getMediaLengthInMilliseconds(),
                        image,
                        isPreviousEnabled,
                        isPlayPauseEnabled,
                        isNextEnabled,
                        isPreviousSelected,
                        isPlayPauseSelected,
                        isNextSelected));
            } else {
                // Other templates are chosen by payload type; an empty or unrecognised type
                // produces no message.
                String type = payload.getType();
                if (!TextUtils.isEmpty(type)) {
                    switch (type) {
                        case "BodyTemplate1":
                            manager.dispatchMessage(new LPAVSBodyTemplate1(
                                    payload.getTitle().getMainTitle(),
                                    payload.getTitle().getSubTitle(),
                                    payload.getTextField()));
                            break;
                        case "BodyTemplate2":
                            // As with player art, the last source is used with width and height 0.
                            List<ImageBean.SourcesBean> sources = payload.getImage().getSources();
                            LPAVSImage image = null;
                            if (!sources.isEmpty()) {
                                ImageBean.SourcesBean  sourcesBean = sources.get(sources.size() - 1);
                                image = new LPAVSImage(sourcesBean.getUrl(), 0, 0);
                            }
                            manager.dispatchMessage(new LPAVSBodyTemplate2(
                                    payload.getTitle().getMainTitle(),
                                    payload.getTitle().getSubTitle(),
                                    payload.getTextField(),
                                    image));
                            break;
                        case "ListTemplate1":
                            manager.dispatchMessage(new LPAVSListTemplate1(
                                    payload.getTitle().getMainTitle(),
                                    payload.getTitle().getSubTitle(),
                                    payload.getListItems()));
                            break;
                        case "WeatherTemplate":
                            // The weather icons keep the last source's pixel width and height,
                            // unlike the templates above, which pass 0x0.
                            CurrentWeatherIconBean currentWeatherIcon = payload.getCurrentWeatherIcon();
                            LPAVSImage currentWeatherIconImage = null;
                            if (currentWeatherIcon != null) {
                                List<CurrentWeatherIconBean.SourcesBeanX> sourcesList = currentWeatherIcon.getSources();
                                if (!sourcesList.isEmpty()) {
                                    currentWeatherIconImage = new LPAVSImage(sourcesList.get(sourcesList.size() - 1).getUrl(),
                                            sourcesList.get(sourcesList.size() - 1).getWidthPixels(), sourcesList.get(sourcesList.size() - 1).getHeightPixels());
                                }
                            }
                            // One entry per forecast day, in order; a day without image sources
                            // gets a null image, and an absent forecast list yields an empty list
                            // rather than null.
                            List<LPAVSWeatherForecast> forecasts = new ArrayList<>();
                            List<WeatherForecastBean> weatherForecast = payload.getWeatherForecast();
                            if (weatherForecast != null && !weatherForecast.isEmpty()) {
                                for (WeatherForecastBean forecast : weatherForecast) {
                                    List<WeatherForecastBean.ImageBean.SourcesBeanXXX> forecastSources = forecast.getImage().getSources();
                                    LPAVSImage forecastImage = null;
                                    if (forecastSources != null && !forecastSources.isEmpty()) {
                                        forecastImage = new LPAVSImage(forecastSources.get(forecastSources.size() - 1).getUrl(),
                                                forecastSources.get(forecastSources.size() - 1).getWidthPixels(), forecastSources.get(forecastSources.size() - 1).getHeightPixels());
                                    }
                                    forecasts.add(new LPAVSWeatherForecast(forecast.getDate(), forecast.getDay(), forecast.getHighTemperature(), forecast.getLowTemperature(), forecastImage));
                                }
                            }
                            manager.dispatchMessage(new LPAVSWeatherTemplate(payload.getTitle().getMainTitle(),
                                    payload.getTitle().getSubTitle(), payload.getCurrentWeather(), currentWeatherIconImage, payload.getDescription(),
                                    payload.getHighTemperature().getValue(), payload.getLowTemperature().getValue(), forecasts));
                            break;
                        case "LocalSearchListTemplate1":
                            // This template receives the whole title object rather than separate
                            // main and sub title strings.
                            manager.dispatchMessage(new LPAVSLocalSearchListTemplate1(payload.getTitle(), payload.getListItems()));
                            break;
                    }
                }
            }
        } else {
            // Every other namespace becomes an AvsItem appended to this response's queue.
            AvsItem avsItem = ResponseParser.parseAvsItem(directive);
            addItemAndDispatch(avsItem, itemsToDispatch);
        }
    }

    /**
     * Locks on the handler, like cacheAudioAndDispatch, so the queue and pendingAudio are not
     * changed by both at the same moment.
     */
    private synchronized void addItemAndDispatch(AvsItem item, LinkedList<AvsItem> itemsToDispatch) {
        itemsToDispatch.add(item);
        attachAudioAndDispatch(itemsToDispatch);
    }

    /**
     * The audio is cached before the queue is scanned, so an item already queued picks it up now,
     * and an item that arrives later finds it in the map.
     */
    private synchronized void cacheAudioAndDispatch(String cid, byte[] audioBytes, LinkedList<AvsItem> itemsToDispatch) {
        pendingAudio.put(cid, audioBytes);
        attachAudioAndDispatch(itemsToDispatch);
    }

    /**
     * Scans every queued item, not only the newest, because audio may arrive before or after its
     * directive; for example, Speak(cid:a) is queued, then audio cid:a is cached, removed and set
     * on it. Removing the entry means each audio part is attached at most once.
     */
    private void attachAudioAndDispatch(LinkedList<AvsItem> itemsToDispatch) {
        for (AvsItem item : itemsToDispatch) {
            // See if there is audio in the cache to attach.
            if (item instanceof AvsSpeakItem) {
                String cidToMatch = ((AvsSpeakItem) item).getCid();
                byte[] audioBytes = pendingAudio.remove(cidToMatch);
                if (audioBytes != null) {
                    ((AvsSpeakItem) item).setAudio(audioBytes);
                }
            }

            if (item instanceof AvsPlayAudioItem) {
                String cidToMatch = ((AvsPlayAudioItem) item).getCid();
                byte[] audioBytes = pendingAudio.remove(cidToMatch);
                if (audioBytes != null) {
                    ((AvsPlayAudioItem) item).setAudio(audioBytes);
                }
            }
        }

        dispatchReadyItems(itemsToDispatch);
    }

    /**
     * Stops at the first audio item without bytes, so every later item waits, even a system one.
     * For example, with the queue [Speak without audio, SetVolume] nothing is dispatched until the
     * speak audio is attached, and then both go in order.
     */
    private void dispatchReadyItems(LinkedList<AvsItem> itemsToDispatch) {
        // Give AvsItem objects to player in correct order.
        Iterator<AvsItem> itemsToDispatchIterator = itemsToDispatch.iterator();
        while (itemsToDispatchIterator.hasNext()) {
            AvsItem item = itemsToDispatchIterator.next();
            if (item instanceof AvsSpeakItem) {
                if (((AvsSpeakItem) item).getAudio() == null) {
                    break;
                }
                // Speech goes to enqueueSpeak; play items and all other items go to handleItem.
                player.enqueueSpeak((AvsSpeakItem) item);
                itemsToDispatchIterator.remove();
            } else if (item instanceof AvsPlayAudioItem) {
                if (((AvsPlayAudioItem) item).getAudio() == null) {
                    break;
                }
                player.handleItem((AvsPlayAudioItem) item);
                itemsToDispatchIterator.remove();
            } else {
                // A system item is applied here first and then also passed to the player.
                applySystemItem(item);
                player.handleItem(item);
                itemsToDispatchIterator.remove();
            }
        }
    }

    /**
     * Each listed type triggers one local action; any other item type passes through unchanged.
     */
    private void applySystemItem(@NonNull AvsItem item) {
        if (item instanceof AvsSetEndpointItem) {
            Log.i("AVS_TAG", "AndroidSystemHandler : Setting URL endpoint: " + ((AvsSetEndpointItem) item).getEndpoint());
            // The new endpoint is stored first, and only then is the down channel thread closed
            // and reopened.
            manager.setEndpoint(((AvsSetEndpointItem) item).getEndpoint());
            manager.closeDownchannelThread();
            manager.openDownchannelThread();
        } else if (item instanceof AvsSetVolumeItem) {
            setVolume(((AvsSetVolumeItem) item).getVolume());
        } else if (item instanceof AvsAdjustVolumeItem) {
            adjustVolume(((AvsAdjustVolumeItem) item).getAdjustment());
        } else if (item instanceof AvsSetMuteItem) {
            setMute(((AvsSetMuteItem) item).isMute());
        } else if (item instanceof AvsStopCaptureItem) {
            manager.setReceivedStopCapture(true);
        } else if (item instanceof AvsResetUserInactivityItem) {
            manager.resetIdleTimer();
        } else if (item instanceof AvsSetDestination) {
            LocationUtil.skipGoogleMap(appContext, "", ((AvsSetDestination) item).getSingleLineDisplayAddress());
        }
    }

    private void adjustVolume(long adjustment) {
        applyVolume(adjustment, true);
    }

    private void setVolume(long volume) {
        applyVolume(volume, false);
    }

    // Converts a 0-100 volume (or adjustment) to stream steps, rounding away from zero.
    private void applyVolume(long amount, boolean relative) {
        if (audioManager != null) {
            System.out.println("max ===" + maxVolume);
            long currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            System.out.println("resume ===" + currentVolume);
            long targetVolume;
            // A relative change rounds away from zero. With maxVolume 15 and +10: 150/100=1,
            // remainder 50, so the target is current+2. With -10: -150/100=-1, remainder -50, so
            // the target is current-2.
            if (relative) {
                long steps = maxVolume * amount / 100;
                long remainder = maxVolume * amount % 100;
                if (remainder > 0) {
                    targetVolume = currentVolume + steps + 1;
                } else if (remainder < 0) {
                    targetVolume = currentVolume + steps - 1;
                } else {
                    targetVolume = steps + currentVolume;
                }

            } else {
                // An absolute value is rounded up when there is any remainder. With maxVolume 15
                // and 50: 750/100=7, remainder 50, so the target is 8. With 100 the target is
                // exactly 15.
                long steps = maxVolume * amount / 100;
                long remainder = maxVolume * amount % 100;
                if (remainder != 0) {
                    targetVolume = steps + 1;
                } else {
                    targetVolume = steps;
                }
            }
            // Clamped to 0..maxVolume; for example, +100 from step 10 of 15 gives 25, which
            // becomes 15.
            if (targetVolume > maxVolume) {
                targetVolume = maxVolume;
            } else if (targetVolume < 0) {
                targetVolume = 0;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) targetVolume, AudioManager.FLAG_VIBRATE);
            // Both the context state and the event report the clamped target as a percent, not a
            // value read back from the stream, and they mark the stream muted exactly when the
            // target is 0.
            ContextPool.getInstance().setVolumeState(volumeToPercent(targetVolume), targetVolume == 0);
            manager.sendVolumeChangedEvent(volumeToPercent(targetVolume), targetVolume == 0, null);
        }
    }

    /**
     * Truncates toward zero, so step 8 of 15 gives 800/15=53, and negative results become 0.
     * Requires maxVolume to be nonzero.
     */
    long volumeToPercent(long volume) {
        long percent = (100 * volume) / maxVolume;
        if (percent >= 0) {
            return percent;
        } else {
            return 0;
        }
    }


    private void setMute(boolean mute) {
        if (audioManager != null) {
            // The mute flag is applied before the level is read, and the event reports that level
            // as a percent.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
            long curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            System.out.println(curVolume);
            // The muted event carries the percent of the level read before any raise below.
            manager.sendMutedEvent(volumeToPercent(curVolume), mute, null);
            // Unmuting at level 0 raises the stream to step 4 so it is audible, and the level is
            // read again; with a maximum of 15 the context then stores 400/15=26.
            if (!mute && curVolume == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, AudioManager.FLAG_VIBRATE);
                curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            // The context stores the requested mute flag, unlike applyVolume, which marks muted
            // only when the level is 0.
            ContextPool.getInstance().setVolumeState(volumeToPercent(curVolume), mute);
        }
    }
}
