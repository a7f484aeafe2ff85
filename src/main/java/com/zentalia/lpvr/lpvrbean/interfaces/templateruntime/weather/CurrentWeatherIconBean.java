/*
 * Mirrors the currentWeatherIcon object of a weather payload: a list of sources, each with a url
 * and a pixel size. With no setters, the fields keep Java defaults (a null list and url, sizes of
 * 0) until filled directly.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

/**
 * The "currentWeatherIcon" of a WeatherTemplate payload.
 */
public class CurrentWeatherIconBean {
    private List<SourcesBeanX> sources;

    public List<SourcesBeanX> getSources() {
        return sources;
    }

    public static class SourcesBeanX {
        private String url;
        private int widthPixels;
        private int heightPixels;

        public String getUrl() {
            return url;
        }

        public int getWidthPixels() {
            return widthPixels;
        }

        public int getHeightPixels() {
            return heightPixels;
        }
    }
}
