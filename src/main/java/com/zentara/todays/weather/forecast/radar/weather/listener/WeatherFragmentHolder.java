/*
 * Holds a reference to one BaseWeatherFragment, set once through the constructor and kept in a
 * private field.
 */
package com.zentara.todays.weather.forecast.radar.weather.listener;

import com.zentara.todays.weather.forecast.radar.fragments.BaseWeatherFragment;

public class WeatherFragmentHolder {

        private BaseWeatherFragment fragment;

        public WeatherFragmentHolder(BaseWeatherFragment fragment) {
            this.fragment = fragment;
        }
    }
