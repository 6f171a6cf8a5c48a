/*
 * Builds request URLs. buildIpFindUrl appends the key to the ipfind address directly. Every other
 * builder writes a query of version, type and app_id plus the target service URL as the request
 * value, logs it, encodes the whole query with WeatherUtils.encodeRequest and appends the result
 * as param to the app's API endpoint.
 */
package com.zentara.todays.weather.forecast.radar.network;

import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class UrlBuilder {

    public static String buildIpFindUrl(String apiKey) {
        return "https://ipfind.co/me?auth=" + apiKey;
    }

    public static String buildIpLookupUrl() {
        StringBuilder uBuilder = new StringBuilder("version=1&");
        uBuilder.append("type=1");
        uBuilder.append("&app_id=").append("YOUR_APP_ID");
        uBuilder.append("&request=https://ipfind.co/me?auth=TOH_KEY");

        String rs = WeatherUtils.encodeRequest(uBuilder.toString());
        DebugLog.logd("URL: " + uBuilder.toString());
        // trim strips whitespace only from the ends of the final URL; the fixed prefix has none,
        // so only the encoded tail can be affected.
        return ("http://wtapi.example/api.php?param=" + rs).trim();
    }

    public static String buildGeocodeUrl(double lat, double lon) {
        DecimalFormat digits = new DecimalFormat("#.####");
        String lats = digits.format(lat).replaceAll("\\,", ".");
        String lons = digits.format(lon).replaceAll("\\,", ".");

        StringBuilder uBuilder = new StringBuilder("version=1&");
        uBuilder.append("type=4");
        uBuilder.append("&app_id=").append("YOUR_APP_ID");
        uBuilder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // lat and lon are appended with Double.toString, which always uses a dot: 21.0285 and
        // 105.8542 give latlng=21.0285,105.8542, while a very small value such as 0.0001 comes out
        // as 1.0E-4.
        uBuilder.append("latlng=").append(lat).append(",").append(lon);
        uBuilder.append("&key=TOH_KEY");

        String rs = WeatherUtils.encodeRequest(uBuilder.toString());
        DebugLog.logd("URL: " + uBuilder.toString());
        return ("http://wtapi.example/api.php?param=" + rs).trim();
    }

    public static String buildAddressUrl(String address) {
        StringBuilder uBuilder = new StringBuilder("version=1&");
        uBuilder.append("type=4");
        uBuilder.append("&app_id=").append("YOUR_APP_ID");
        uBuilder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is URL-encoded before it goes into the query, so characters such as & or
        // spaces stay inside the address value.
        uBuilder.append("address=").append(WeatherUtils.urlEncode(address));
        uBuilder.append("&key=TOH_KEY");

        String rs = WeatherUtils.encodeRequest(uBuilder.toString());
        DebugLog.logd("URL: " + uBuilder.toString());
        return ("http://wtapi.example/api.php?param=" + rs).trim();
    }

    public static String buildForecastUrl(double lat, double lon) {
        DecimalFormat digits = new DecimalFormat("#.00");
        String lats = digits.format(lat).replaceAll("\\,", ".");
        String lons = digits.format(lon).replaceAll("\\,", ".");

        StringBuilder uBuilder = new StringBuilder("version=1&");
        uBuilder.append("type=2");
        uBuilder.append("&app_id=").append("YOUR_APP_ID");
        uBuilder.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        // Coordinates form the last path part as lat,lon; e.g. 21.0 and 105.5 give .../21.0,105.5.
        uBuilder.append(lat).append(",").append(lon);

        String rs = WeatherUtils.encodeRequest(uBuilder.toString());
        DebugLog.logd("URL: " + uBuilder.toString());
        return ("http://wtapi.example/api.php?param=" + rs).trim();
    }

    public static String buildHistoryUrl(double lat, double lon, long time) {
        StringBuilder uBuilder = new StringBuilder("version=1&");
        uBuilder.append("type=5");
        uBuilder.append("&app_id=").append("YOUR_APP_ID");
        uBuilder.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        uBuilder.append(lat).append(",").append(lon);
        // The time becomes a third comma-separated part after lat and lon; e.g. lat 21.0, lon
        // 105.5 and time 1500000000 give 21.0,105.5,1500000000.
        uBuilder.append(",").append(time);

        String rs = WeatherUtils.encodeRequest(uBuilder.toString());
        DebugLog.logd("URL: " + uBuilder.toString());
        return ("http://wtapi.example/api.php?param=" + rs).trim();
    }

}
