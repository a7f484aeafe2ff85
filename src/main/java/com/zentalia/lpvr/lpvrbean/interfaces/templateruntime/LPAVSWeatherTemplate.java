/*
 * Display form of a weather message: titles, the current conditions with an icon, a description,
 * the day's high and low, and a list of LPAVSWeatherForecast days. All eight values go in through
 * the constructor and are read back through getters; nothing else changes them. The forecast list
 * is stored as the given reference, not copied.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

/**
 * TemplateRuntime.RenderTemplate of type WeatherTemplate: current weather (icon may be null) and the forecast.
 */
public class LPAVSWeatherTemplate implements LPAVSMessage {
    private String mainTitle;
    private String subTitle;
    private String currentWeather;
    private LPAVSImage currentWeatherIcon;
    private String description;
    /**
     * Kept as text like the per-day values in LPAVSWeatherForecast, not as numbers.
     */
    private String highTemperature;
    private String lowTemperature;
    private List<LPAVSWeatherForecast> weatherForecast;

    /**
     * Five of the eight parameters are adjacent strings (mainTitle, subTitle, currentWeather, then
     * description, highTemperature, lowTemperature after the icon). Mixing up two of them still
     * compiles.
     */
    public LPAVSWeatherTemplate(String mainTitle, String subTitle, String currentWeather, LPAVSImage currentWeatherIcon,
                                String description, String highTemperature, String lowTemperature,
                                List<LPAVSWeatherForecast> weatherForecast) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.currentWeather = currentWeather;
        this.currentWeatherIcon = currentWeatherIcon;
        this.description = description;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.weatherForecast = weatherForecast;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCurrentWeather() {
        return currentWeather;
    }

    public LPAVSImage getCurrentWeatherIcon() {
        return currentWeatherIcon;
    }

    public String getDescription() {
        return description;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public List<LPAVSWeatherForecast> getWeatherForecast() {
        return weatherForecast;
    }
}
