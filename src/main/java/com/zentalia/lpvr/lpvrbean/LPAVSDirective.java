/*
 * Maps one parsed directive. The field names match the JSON keys, so a deserialiser fills header
 * and payload without setters, and the objects are read-only afterwards. Header's namespace and
 * name identify the directive, and callers must use them to decide which Payload getters to read.
 * Payload merges the fields of every directive, so most of them stay null, 0 or false. The nested
 * classes mirror nested JSON objects such as audioItem.stream, destination, title, the
 * temperatures and the list items.
 */
package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;

import java.util.List;

/**
 * One AVS v20160207 directive, the "directive" object of {"directive":{"header":{...},"payload":{...}}}.
 * Payload holds the fields of every directive the SDK handles; those a directive does not carry stay unset.
 */
public class LPAVSDirective {
    private Header header;
    private Payload payload;

    public Header getHeader() {
        return header;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * namespace and name together select the directive; for example, Speaker with SetVolume means
     * that only Payload's volume is meaningful.
     */
    public static class Header {
        private String namespace;
        private String name;

        public String getNamespace() {
            return namespace;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * One shape serves all payloads. Keys used by several directives, such as token, type and url,
     * share a single field, so their meaning depends on the header. Object and list fields are
     * null when the key is absent, while primitives fall back to 0 or false.
     */
    public static class Payload {
        // SpeechSynthesizer.Speak, Alerts, AudioPlayer and the rest
        private String token;
        private String url;
        /**
         * Holds whichever "type" the directive carries, for instance the ALARM, TIMER or REMINDER
         * of a SetAlert.
         */
        private String type;
        /**
         * Kept as the string sent and not parsed here, so a malformed time is only noticed by
         * whoever reads it.
         */
        private String scheduledTime;
        private String playBehavior;
        private String clearBehavior;
        private AudioItem audioItem;
        /**
         * 0 both when the key is absent and when the volume sent is 0, so only the header tells
         * these cases apart.
         */
        private long volume;
        /**
         * false both when the key is absent and when unmuting, so the same caution as for volume
         * applies.
         */
        private boolean mute;
        private String endpoint;
        /**
         * Milliseconds as sent; 0 when absent, so a timeout of 0 and a missing key look the same.
         */
        private long timeoutInMilliseconds;
        /**
         * Null unless the directive carries one. It has the same Initiator type that
         * getRecognizeEvent serialises back into a Recognize.
         */
        private Initiator initiator;
        private Destination destination;
        // TemplateRuntime
        private Title title;
        private String textField;
        private ImageBean image;
        /**
         * Null when the template has no list; each entry fills only the text fields of its
         * template type.
         */
        private List<ListItem> listItems;
        private String currentWeather;
        private String description;
        private CurrentWeatherIconBean currentWeatherIcon;
        /**
         * Temperatures stay as the strings sent, with no unit or numeric conversion.
         */
        private Temperature highTemperature;
        private Temperature lowTemperature;
        private List<WeatherForecastBean> weatherForecast;
        private ContentBean content;
        private List<ControlsBean> controls;

        public String getToken() {
            return token;
        }

        public String getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public String getScheduledTime() {
            return scheduledTime;
        }

        public String getPlayBehavior() {
            return playBehavior;
        }

        public String getClearBehavior() {
            return clearBehavior;
        }

        public AudioItem getAudioItem() {
            return audioItem;
        }

        public long getVolume() {
            return volume;
        }

        public boolean isMute() {
            return mute;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public long getTimeoutInMilliseconds() {
            return timeoutInMilliseconds;
        }

        public Initiator getInitiator() {
            return initiator;
        }

        public Destination getDestination() {
            return destination;
        }

        public Title getTitle() {
            return title;
        }

        public String getTextField() {
            return textField;
        }

        public ImageBean getImage() {
            return image;
        }

        public List<ListItem> getListItems() {
            return listItems;
        }

        public String getCurrentWeather() {
            return currentWeather;
        }

        public String getDescription() {
            return description;
        }

        public CurrentWeatherIconBean getCurrentWeatherIcon() {
            return currentWeatherIcon;
        }

        public Temperature getHighTemperature() {
            return highTemperature;
        }

        public Temperature getLowTemperature() {
            return lowTemperature;
        }

        public List<WeatherForecastBean> getWeatherForecast() {
            return weatherForecast;
        }

        public ContentBean getContent() {
            return content;
        }

        public List<ControlsBean> getControls() {
            return controls;
        }
    }

    /**
     * AudioPlayer.Play's "audioItem".
     */
    public static class AudioItem {
        private Stream stream;

        public Stream getStream() {
            return stream;
        }
    }

    public static class Stream {
        /**
         * Either a "cid:..." reference to attached audio or a url the player opens itself;
         * AvsPlayAudioItem tells the two apart by the prefix.
         */
        private String url;
        private String token;
        /**
         * 0 when absent, which means playing from the beginning.
         */
        private long offsetInMilliseconds;

        public String getUrl() {
            return url;
        }

        public String getToken() {
            return token;
        }

        public long getOffsetInMilliseconds() {
            return offsetInMilliseconds;
        }
    }

    /**
     * Navigation.SetDestination's "destination".
     */
    public static class Destination {
        private String singleLineDisplayAddress;

        public String getSingleLineDisplayAddress() {
            return singleLineDisplayAddress;
        }
    }

    /**
     * Both titles are null when the template omits them.
     */
    public static class Title {
        private String mainTitle;
        private String subTitle;

        public String getMainTitle() {
            return mainTitle;
        }

        public String getSubTitle() {
            return subTitle;
        }
    }

    public static class Temperature {
        private String value;

        public String getValue() {
            return value;
        }
    }

    /**
     * An entry of ListTemplate1 (left/right text) or LocalSearchListTemplate1 (left text, right primary and
     * secondary text).
     */
    public static class ListItem {
        private String leftTextField;
        private String rightTextField;
        private String rightPrimaryTextField;
        private String rightSecondaryTextField;

        public String getLeftTextField() {
            return leftTextField;
        }

        public String getRightTextField() {
            return rightTextField;
        }

        public String getRightPrimaryTextField() {
            return rightPrimaryTextField;
        }

        public String getRightSecondaryTextField() {
            return rightSecondaryTextField;
        }
    }
}
