/*
 * Holds a LocalSearchListTemplate1 message. Unlike ListTemplate1, its heading is one
 * LPAVSDirective.Title object instead of two strings, and the places are LPAVSDirective.ListItem
 * entries. The constructor sets both once, and the getters return the same references.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;

import java.util.List;

/**
 * TemplateRuntime.RenderTemplate of type LocalSearchListTemplate1: the title and the places found.
 */
public class LPAVSLocalSearchListTemplate1 implements LPAVSMessage {
    private LPAVSDirective.Title title;
    private List<LPAVSDirective.ListItem> listItems;

    public LPAVSLocalSearchListTemplate1(LPAVSDirective.Title title, List<LPAVSDirective.ListItem> listItems) {
        this.title = title;
        this.listItems = listItems;
    }

    public LPAVSDirective.Title getTitle() {
        return title;
    }

    public List<LPAVSDirective.ListItem> getListItems() {
        return listItems;
    }
}
