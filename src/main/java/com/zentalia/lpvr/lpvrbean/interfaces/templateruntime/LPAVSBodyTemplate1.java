/*
 * Holds a BodyTemplate1 display message. The constructor sets the main title, subtitle and text
 * once, and the getters only read them back, since there are no setters. A listener receives it as
 * an LPAVSMessage and casts it to this type to reach the fields.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * TemplateRuntime.RenderTemplate of type BodyTemplate1: titles and text.
 */
public class LPAVSBodyTemplate1 implements LPAVSMessage {
    private String mainTitle;
    private String subTitle;
    private String textField;

    public LPAVSBodyTemplate1(String mainTitle, String subTitle, String textField) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTextField() {
        return textField;
    }
}
