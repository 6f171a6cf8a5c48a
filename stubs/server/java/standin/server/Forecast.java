// Stand-in for the app's servers: the Dark Sky-like forecast (type=2) and day of hours (type=5) of
// the stand-in weather proxy, in "us" units (°F, mph, inches, mbar). Every value is a function of
// the place and the time: a climate from the latitude, a seasonal and a daily cycle, and weather
// (clouds, rain, wind) from a smooth pseudo-random field seeded by the place.
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds Dark Sky-shaped JSON maps whose values are computed rather than observed, so a place and
 * time map to fixed numbers. forecast and timeMachine both use point for each hour and day for
 * each local day, which sums 24 points; answer wraps them with block summaries. Unlike the public
 * service, the time zone is a whole-hour offset rounded from longitude: lng 2.35 gives 0 and
 * "Etc/GMT", and lng -74 gives -5 and "Etc/GMT+5", because Etc names invert the sign.
 */
final class Forecast {

    private static final long HOUR = 3600, DAY = 86400;
    private final double lat, lng;
    private final int offset;

    Forecast(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        this.offset = (int) Math.round(lng / 15);
    }

    /** type=2: currently at now, 48 hours from this hour, 8 days from today's local midnight. */
    Map<String, Object> forecast(long now) {
        List<Map<String, Object>> hours = new ArrayList<>(), days = new ArrayList<>();
        for (int i = 0; i < 48; i++) hours.add(point(now / HOUR * HOUR + i * HOUR));
        for (int i = 0; i < 8; i++) days.add(day(midnight(now) + i * DAY));
        return answer(point(now), hours, days);
    }

    /** type=5 (time machine): currently at time, the 24 hours and the one day around it. */
    Map<String, Object> timeMachine(long time) {
        List<Map<String, Object>> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) hours.add(point(midnight(time) + i * HOUR));
        return answer(point(time), hours, Collections.singletonList(day(midnight(time))));
    }

    private Map<String, Object> answer(Map<String, Object> currently, List<Map<String, Object>> hours,
                                       List<Map<String, Object>> days) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("latitude", lat);
        m.put("longitude", lng);
        m.put("timezone", offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset));
        m.put("offset", offset);
        m.put("currently", currently);
        m.put("hourly", block(hours, " for the next " + hours.size() + " hours."));
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (Map<String, Object> d : days) {
            lo = Math.min(lo, num(d, "temperatureMin"));
            hi = Math.max(hi, num(d, "temperatureMax"));
        }
        m.put("daily", block(days, " this week, with temperatures from " + Math.round(lo) + "°F to " + Math.round(hi) + "°F."));
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("units", "us");
        m.put("flags", flags);
        return m;
    }

    /** A data block whose summary and icon are the most frequent among its data. */
    private static Map<String, Object> block(List<Map<String, Object>> data, String tail) {
        Map<Object, Integer> counts = new HashMap<>();
        Map<String, Object> top = data.get(0);
        for (Map<String, Object> p : data) {
            counts.merge(p.get("icon"), 1, Integer::sum);
            if (counts.get(p.get("icon")) > counts.get(top.get("icon"))) top = p;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("summary", String.valueOf(top.get("summary")).replaceAll(" (throughout|in) the .*", "") + tail);
        m.put("icon", top.get("icon"));
        m.put("data", data);
        return m;
    }

    /** One hour (or the current moment) at time t, in seconds. */
    private Map<String, Object> point(long t) {
        double wet = 0.65 * smooth(t, 1, DAY) + 0.35 * smooth(t, 2, 6 * HOUR);
        double cloud = clamp(2.2 * wet - 0.5, 0, 1);
        // Local solar hour is UTC seconds plus lng/15 hours. The +48 keeps the sum positive for
        // west longitudes before % 24; for example, 06:00 UTC at lng -90 gives 0.0.
        double solarHour = ((t % DAY) / 3600.0 + lng / 15 + 48) % 24;
        double season = -Math.cos(2 * Math.PI * (t / (double) DAY - 15) / 365.2422) * Math.signum(lat);
        double tempC = 29 - 0.4 * Math.abs(lat) + 0.2 * Math.abs(lat) * season
                + 4 * (1 - 0.5 * cloud) * Math.cos(2 * Math.PI * (solarHour - 15) / 24) - 2 * wet;
        double temp = tempC * 9 / 5 + 32;
        double humidity = clamp(0.3 + 0.1 * Math.cos(Math.toRadians(lat)) + 0.6 * wet
                - 0.1 * Math.cos(2 * Math.PI * (solarHour - 15) / 24), 0.05, 1);
        // Precipitation starts only above wet 0.66. For example, wet 0.8 gives intensity 0.07,
        // which is plain "Rain" with no Light or Heavy when the temperature is above 36°F.
        double intensity = wet > 0.66 ? (wet - 0.66) * 0.5 : 0;
        double wind = 2 + 18 * Math.pow(smooth(t, 3, 6 * HOUR), 2) + 6 * wet;
        double sun = sinElevation(t, solarHour);
        boolean fog = humidity >= 0.84 && intensity == 0 && wind < 8;
        String type = intensity == 0 ? null : temp <= 30 ? "snow" : temp <= 36 ? "sleet" : "rain";
        String icon, summary;
        if (type != null) {
            icon = type;
            summary = (intensity < 0.02 ? "Light " : intensity > 0.1 ? "Heavy " : "") + capital(type);
        } else if (fog) {
            icon = "fog"; summary = "Foggy";
        } else if (wind > 18) {
            icon = "wind"; summary = "Windy";
        } else if (cloud > 0.85) {
            icon = "cloudy"; summary = "Overcast";
        } else if (cloud > 0.35) {
            icon = sun > 0 ? "partly-cloudy-day" : "partly-cloudy-night";
            summary = cloud > 0.6 ? "Mostly Cloudy" : "Partly Cloudy";
        } else {
            icon = sun > 0 ? "clear-day" : "clear-night"; summary = "Clear";
        }
        if (type == null && humidity >= 0.75 && temp >= 75) summary = "Humid and " + summary;
        double dewC = dewPointC(tempC, humidity);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", t);
        m.put("summary", summary);
        m.put("icon", icon);
        m.put("precipIntensity", round(intensity, 4));
        m.put("precipProbability", round(clamp((wet - 0.5) / 0.3, 0, 1), 2));
        if (type != null) m.put("precipType", type);
        m.put("temperature", round(temp, 2));
        m.put("apparentTemperature", round(apparent(temp, humidity, wind), 2));
        m.put("dewPoint", round(dewC * 9 / 5 + 32, 2));
        m.put("humidity", round(humidity, 2));
        m.put("pressure", round(1022 - 20 * wet + 3 * smooth(t, 5, DAY), 1));
        m.put("windSpeed", round(wind, 2));
        m.put("windGust", round(wind * 1.5, 2));
        m.put("windBearing", (int) (360 * smooth(t, 4, DAY)) % 360);
        m.put("cloudCover", round(cloud, 2));
        m.put("uvIndex", (int) Math.round(12 * Math.pow(Math.max(0, sun), 1.5) * (1 - 0.6 * cloud)));
        m.put("visibility", round(fog ? 0.6 : 10 * (1 - 0.8 * Math.min(1, intensity * 6)), 2));
        m.put("ozone", round(260 + 80 * smooth(t, 6, DAY), 1));
        return m;
    }

    /** One local day from its midnight, summed up from its 24 hours. */
    private Map<String, Object> day(long start) {
        List<Map<String, Object>> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) hours.add(point(start + i * HOUR));
        Map<String, Object> noon = hours.get(12), wettest = noon, min = noon, max = noon, aMin = noon, aMax = noon, uv = noon;
        for (Map<String, Object> h : hours) {
            if (num(h, "precipIntensity") > num(wettest, "precipIntensity")) wettest = h;
            if (num(h, "temperature") < num(min, "temperature")) min = h;
            if (num(h, "temperature") > num(max, "temperature")) max = h;
            if (num(h, "apparentTemperature") < num(aMin, "apparentTemperature")) aMin = h;
            if (num(h, "apparentTemperature") > num(aMax, "apparentTemperature")) aMax = h;
            if (num(h, "uvIndex") > num(uv, "uvIndex")) uv = h;
        }
        boolean rainy = num(wettest, "precipIntensity") > 0;
        long hour = ((Long) wettest.get("time") - start) / HOUR;
        double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (start / (double) DAY + 10) / 365.2422));
        double halfDay = Math.toDegrees(Math.acos(clamp(-Math.tan(Math.toRadians(lat)) * Math.tan(decl), -1, 1))) / 15;
        // Solar noon in UTC seconds is the local midnight plus 12 hours, shifted by the gap
        // between the rounded zone offset and lng/15. There is no equation-of-time term, so
        // sunrise and sunset sit symmetrically around it.
        long solarNoon = start + Math.round((12 - lng / 15 + offset) * HOUR);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", start);
        m.put("summary", wettest.get("summary") + (rainy ? " in the " + (hour < 6 ? "night" : hour < 12 ? "morning"
                : hour < 18 ? "afternoon" : "evening") + "." : " throughout the day."));
        m.put("icon", String.valueOf(wettest.get("icon")).replace("-night", "-day"));
        m.put("sunriseTime", solarNoon - Math.round(halfDay * HOUR));
        m.put("sunsetTime", solarNoon + Math.round(halfDay * HOUR));
        double lunation = ((start + 12 * HOUR - 947182440L) / (double) DAY / 29.530588853) % 1;
        m.put("moonPhase", round(lunation < 0 ? lunation + 1 : lunation, 2));
        m.put("precipIntensity", round(mean(hours, "precipIntensity"), 4));
        m.put("precipIntensityMax", wettest.get("precipIntensity"));
        m.put("precipIntensityMaxTime", wettest.get("time"));
        m.put("precipProbability", wettest.get("precipProbability"));
        if (rainy) m.put("precipType", wettest.get("precipType"));
        m.put("temperatureHigh", max.get("temperature"));
        m.put("temperatureHighTime", max.get("time"));
        m.put("temperatureLow", min.get("temperature"));
        m.put("temperatureLowTime", min.get("time"));
        m.put("apparentTemperatureHigh", aMax.get("apparentTemperature"));
        m.put("apparentTemperatureLow", aMin.get("apparentTemperature"));
        m.put("dewPoint", round(mean(hours, "dewPoint"), 2));
        m.put("humidity", round(mean(hours, "humidity"), 2));
        m.put("pressure", round(mean(hours, "pressure"), 1));
        m.put("windSpeed", round(mean(hours, "windSpeed"), 2));
        m.put("windGust", round(mean(hours, "windGust"), 2));
        m.put("windBearing", noon.get("windBearing"));
        m.put("cloudCover", round(mean(hours, "cloudCover"), 2));
        m.put("uvIndex", uv.get("uvIndex"));
        m.put("uvIndexTime", uv.get("time"));
        m.put("visibility", round(mean(hours, "visibility"), 2));
        m.put("ozone", round(mean(hours, "ozone"), 1));
        m.put("temperatureMin", min.get("temperature"));
        m.put("temperatureMinTime", min.get("time"));
        m.put("temperatureMax", max.get("temperature"));
        m.put("temperatureMaxTime", max.get("time"));
        m.put("apparentTemperatureMin", aMin.get("apparentTemperature"));
        m.put("apparentTemperatureMinTime", aMin.get("time"));
        m.put("apparentTemperatureMax", aMax.get("apparentTemperature"));
        m.put("apparentTemperatureMaxTime", aMax.get("time"));
        return m;
    }

    private long midnight(long t) {
        // floorDiv keeps times before the epoch on the correct local day; for example, offset 2
        // and t 0 give -7200, two hours before t.
        return Math.floorDiv(t + offset * HOUR, DAY) * DAY - offset * HOUR;
    }

    private double sinElevation(long t, double solarHour) {
        double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (t / (double) DAY + 10) / 365.2422));
        double phi = Math.toRadians(lat);
        return Math.sin(phi) * Math.sin(decl)
                + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
    }

    /** Wind chill below 50°F, a simple heat index above 80°F (NWS formulas), else the temperature. */
    private static double apparent(double f, double humidity, double mph) {
        if (f < 50 && mph > 3) {
            double v = Math.pow(mph, 0.16);
            return 35.74 + 0.6215 * f - 35.75 * v + 0.4275 * f * v;
        }
        return f > 80 ? 0.5 * (f + 61 + (f - 68) * 1.2 + humidity * 100 * 0.094) : f;
    }

    private static double dewPointC(double c, double humidity) {
        double g = Math.log(humidity) + 17.62 * c / (243.12 + c);
        return 243.12 * g / (17.62 - g);
    }

    /** A value in [0,1) that changes smoothly over time, knot apart, seeded by the place. */
    private double smooth(long t, int salt, long knot) {
        long k = Math.floorDiv(t, knot);
        double f = (1 - Math.cos(Math.PI * (t - k * knot) / knot)) / 2;
        return hash(k, salt) * (1 - f) + hash(k + 1, salt) * f;
    }

    private double hash(long k, int salt) {
        long h = Math.round(lat * 100) * 0x9E3779B97F4A7C15L ^ Math.round(lng * 100) * 0xC2B2AE3D27D4EB4FL
                ^ k * 0x165667B19E3779F9L ^ salt * 0x27D4EB2F165667C5L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB93FE1A85EC3L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    private static double num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    private static double mean(List<Map<String, Object>> hours, String key) {
        double sum = 0;
        for (Map<String, Object> h : hours) sum += num(h, key);
        return sum / hours.size();
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double round(double v, int digits) {
        double p = Math.pow(10, digits);
        return Math.round(v * p) / p;
    }

    private static String capital(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
