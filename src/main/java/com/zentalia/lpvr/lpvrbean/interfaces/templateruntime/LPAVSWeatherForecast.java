/*
 * One forecast day in display form, kept in the forecast list of LPAVSWeatherTemplate. It holds
 * date and day labels, the high and low temperatures as text, and an LPAVSImage. The constructor
 * sets everything once, and the getters only read it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * One day of a WeatherTemplate forecast; image may be null.
 */
public class LPAVSWeatherForecast {
    private String date;
    private String day;
    /**
     * Temperatures are strings, so any unit or formatting is whatever the caller passed in;
     * nothing is parsed here.
     */
    private String highTemperature;
    private String lowTemperature;
    private LPAVSImage image;

    public LPAVSWeatherForecast(String date, String day, String highTemperature, String lowTemperature, LPAVSImage image) {
        this.date = date;
        this.day = day;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.image = image;
    }

    public String getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public LPAVSImage getImage() {
        return image;
    }
}
