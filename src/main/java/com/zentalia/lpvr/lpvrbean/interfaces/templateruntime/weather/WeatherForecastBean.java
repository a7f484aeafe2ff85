/*
 * Mirrors one forecast day of a weather payload: the day, date and temperatures as strings, and an
 * image whose sources carry a url and a size. Its nested ImageBean is a separate class from the
 * one in the bodytemplate2 package, because these sources also carry width and height.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

/**
 * One day of the "weatherForecast" of a WeatherTemplate payload.
 */
public class WeatherForecastBean {
    private ImageBean image;
    private String day;
    private String date;
    private String highTemperature;
    private String lowTemperature;

    public ImageBean getImage() {
        return image;
    }

    public String getDay() {
        return day;
    }

    public String getDate() {
        return date;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    /**
     * Shares its simple name with bodytemplate2.ImageBean but is unrelated to it, so refer to it
     * by its full name when both are in scope.
     */
    public static class ImageBean {
        private List<SourcesBeanXXX> sources;

        public List<SourcesBeanXXX> getSources() {
            return sources;
        }

        public static class SourcesBeanXXX {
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
}
