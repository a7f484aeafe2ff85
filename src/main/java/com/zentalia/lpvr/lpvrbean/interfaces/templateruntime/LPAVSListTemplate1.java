/*
 * Holds a ListTemplate1 display message: two title strings and the entries, which reuse
 * LPAVSDirective.ListItem rather than a type of their own. The constructor stores the list as the
 * given reference without copying it, so later changes the caller makes to that list show through
 * getListItems.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;

import java.util.List;

/**
 * TemplateRuntime.RenderTemplate of type ListTemplate1: titles and list entries (left and right text).
 */
public class LPAVSListTemplate1 implements LPAVSMessage {
    private String mainTitle;
    private String subTitle;
    private List<LPAVSDirective.ListItem> listItems;

    public LPAVSListTemplate1(String mainTitle, String subTitle, List<LPAVSDirective.ListItem> listItems) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.listItems = listItems;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public List<LPAVSDirective.ListItem> getListItems() {
        return listItems;
    }
}
