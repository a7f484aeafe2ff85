/*
 * Read-only mirror of the content object in a player-info payload. The text fields and media
 * length sit at the top level, the artwork is a nested list of sources with a url each, and the
 * provider is a nested object with a name. There are no setters, so values come only from direct
 * field filling. Unfilled object fields read as null and the length reads as 0.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

import java.util.List;

/**
 * The "content" of a TemplateRuntime.RenderPlayerInfo payload.
 */
public class ContentBean {
    private String title;
    private String titleSubtext1;
    private String titleSubtext2;
    private String header;
    private long mediaLengthInMilliseconds;
    private ArtBean art;
    private ProviderBean provider;

    public String getTitle() {
        return title;
    }

    public String getTitleSubtext1() {
        return titleSubtext1;
    }

    public String getTitleSubtext2() {
        return titleSubtext2;
    }

    public String getHeader() {
        return header;
    }

    public long getMediaLengthInMilliseconds() {
        return mediaLengthInMilliseconds;
    }

    /**
     * Reads null unless the field was filled, so check it before calling getSources.
     */
    public ArtBean getArt() {
        return art;
    }

    public ProviderBean getProvider() {
        return provider;
    }

    public static class ArtBean {
        private List<SourcesBeanX> sources;

        public List<SourcesBeanX> getSources() {
            return sources;
        }

        public static class SourcesBeanX {
            private String url;

            public String getUrl() {
                return url;
            }
        }
    }

    public static class ProviderBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
