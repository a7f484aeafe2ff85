/*
 * Flattened form of a player-info message: the header, title and subtexts, the provider name, the
 * media length and the artwork, plus separate enabled and selected flags for the previous,
 * play/pause and next controls. The field names match those of ContentBean and ControlsBean, but
 * here every value sits at the top level as a plain string, long, boolean or LPAVSImage. All
 * thirteen values go in through one constructor call and are only read back, so a listener can
 * draw a now-playing screen without walking nested beans.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * TemplateRuntime.RenderPlayerInfo: what is playing, and which transport controls are enabled and selected.
 */
public class LPAVSRenderPlayerInfo implements LPAVSMessage {
    private String header;
    private String title;
    private String titleSubtext1;
    private String titleSubtext2;
    private String provider;
    /**
     * A long count of milliseconds, stored as given with no check for zero or negative values.
     */
    private long mediaLengthInMilliseconds;
    private LPAVSImage image;
    /**
     * Each of the three controls has one enabled flag and one selected flag; the six flags are
     * independent booleans.
     */
    private boolean previousEnabled;
    private boolean playPauseEnabled;
    private boolean nextEnabled;
    private boolean previousSelected;
    private boolean playPauseSelected;
    private boolean nextSelected;

    /**
     * Argument order matters. The six flags come in two groups of three, enabled first and
     * selected second, each in the order previous, play/pause, next. Swapping two booleans or two
     * strings still compiles, so check call sites against this order.
     */
    public LPAVSRenderPlayerInfo(String header, String title, String titleSubtext1, String titleSubtext2,
                                 String provider, long mediaLengthInMilliseconds, LPAVSImage image,
                                 boolean previousEnabled, boolean playPauseEnabled, boolean nextEnabled,
                                 boolean previousSelected, boolean playPauseSelected, boolean nextSelected) {
        this.header = header;
        this.title = title;
        this.titleSubtext1 = titleSubtext1;
        this.titleSubtext2 = titleSubtext2;
        this.provider = provider;
        this.mediaLengthInMilliseconds = mediaLengthInMilliseconds;
        this.image = image;
        this.previousEnabled = previousEnabled;
        this.playPauseEnabled = playPauseEnabled;
        this.nextEnabled = nextEnabled;
        this.previousSelected = previousSelected;
        this.playPauseSelected = playPauseSelected;
        this.nextSelected = nextSelected;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleSubtext1() {
        return titleSubtext1;
    }

    public String getTitleSubtext2() {
        return titleSubtext2;
    }

    public String getProvider() {
        return provider;
    }

    public long getMediaLengthInMilliseconds() {
        return mediaLengthInMilliseconds;
    }

    public LPAVSImage getImage() {
        return image;
    }

    public boolean isPreviousEnabled() {
        return previousEnabled;
    }

    public boolean isPlayPauseEnabled() {
        return playPauseEnabled;
    }

    public boolean isNextEnabled() {
        return nextEnabled;
    }

    public boolean isPreviousSelected() {
        return previousSelected;
    }

    public boolean isPlayPauseSelected() {
        return playPauseSelected;
    }

    public boolean isNextSelected() {
        return nextSelected;
    }
}
