/*
 * Mirrors the image of a BodyTemplate2 payload as a list of sources that each hold only a url.
 * There are no setters, so the fields stay null unless they are filled directly.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2;

import java.util.List;

/**
 * The "image" of a BodyTemplate2 payload.
 */
public class ImageBean {
    private List<SourcesBean> sources;

    public List<SourcesBean> getSources() {
        return sources;
    }

    public static class SourcesBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
