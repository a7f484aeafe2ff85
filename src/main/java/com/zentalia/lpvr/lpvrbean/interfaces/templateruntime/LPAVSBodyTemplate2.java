/*
 * Holds a BodyTemplate2 display message: the three BodyTemplate1 strings plus one LPAVSImage. All
 * four values are set once by the constructor and only read back through getters. A listener
 * receiving an LPAVSMessage casts it to this type to reach them.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * TemplateRuntime.RenderTemplate of type BodyTemplate2: titles, text and an image (may be null).
 */
public class LPAVSBodyTemplate2 implements LPAVSMessage {
    private String mainTitle;
    private String subTitle;
    private String textField;
    private LPAVSImage image;

    public LPAVSBodyTemplate2(String mainTitle, String subTitle, String textField, LPAVSImage image) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
        this.image = image;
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

    public LPAVSImage getImage() {
        return image;
    }
}
