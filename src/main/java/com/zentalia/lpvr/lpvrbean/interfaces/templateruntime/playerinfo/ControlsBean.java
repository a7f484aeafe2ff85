/*
 * One control entry of a player-info payload: a name plus enabled and selected flags. With no
 * setters, the flags read false and the name reads null until the fields are filled.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

/**
 * One entry of the "controls" of a TemplateRuntime.RenderPlayerInfo payload (PLAY_PAUSE, PREVIOUS, NEXT ...).
 */
public class ControlsBean {
    private String name;
    private boolean enabled;
    private boolean selected;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }
}
