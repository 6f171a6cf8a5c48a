// Stand-in for the app's servers: the city table (cities.csv on the classpath) behind the stand-in's
// Google-geocoding-like answers (type=4) and its IP location (ipfind.co).
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers geocoding queries from a fixed city table read once at class load. A latlng query gives
 * the single nearest city however far away, by a flat distance that wraps longitude across 180
 * degrees. An address query gives every city whose accent- and case-folded name contains the text
 * before the first comma. Unlike the public geocoding service, every result is a locality with an
 * approximate location, and status is only OK or ZERO_RESULTS.
 */
final class Cities {

    static final class City {
        final String name, region, country, countryCode;
        final double lat, lng;

        City(String[] f) {
            name = f[0]; region = f[1]; country = f[2]; countryCode = f[3];
            lat = Double.parseDouble(f[4]); lng = Double.parseDouble(f[5]);
        }

        String formattedAddress() {
            return name + (region.isEmpty() || region.equals(name) ? "" : ", " + region) + ", " + country;
        }
    }

    static final List<City> ALL = load();

    private static List<City> load() {
        List<City> cities = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Cities.class.getResourceAsStream("cities.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) cities.add(new City(line.split(",", -1)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cities.csv", e);
        }
        return cities;
    }

    static City byName(String name) {
        for (City c : ALL) if (norm(c.name).equals(norm(name))) return c;
        return null;
    }

    static City nearest(double lat, double lng) {
        City best = null;
        double bestD = Double.MAX_VALUE;
        for (City c : ALL) {
            double dLng = Math.abs(c.lng - lng) % 360;
            dLng = Math.min(dLng, 360 - dLng) * Math.cos(Math.toRadians((c.lat + lat) / 2));
            double d = (c.lat - lat) * (c.lat - lat) + dLng * dLng;
            if (d < bestD) { bestD = d; best = c; }
        }
        return best;
    }

    /** Cities whose name contains the address's first part, e.g. "paris" or "Paris, France". */
    static List<City> matching(String address) {
        String q = norm(address.split(",")[0]);
        List<City> found = new ArrayList<>();
        for (City c : ALL) if (!q.isEmpty() && norm(c.name).contains(q)) found.add(c);
        return found;
    }

    static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    /** The geocoder's answer for the request's query: latlng=LAT,LNG or address=... */
    static Map<String, Object> geocode(Map<String, String> query) {
        List<City> found = new ArrayList<>();
        if (query.containsKey("latlng")) {
            String[] ll = query.get("latlng").split(",");
            found.add(nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())));
        } else if (query.containsKey("address")) {
            found = matching(query.get("address"));
        }
        List<Object> results = new ArrayList<>();
        for (City c : found) {
            List<Object> components = new ArrayList<>();
            components.add(component(c.name, c.name, "locality"));
            if (!c.region.isEmpty() && !c.region.equals(c.name)) {
                components.add(component(c.region, c.region, "administrative_area_level_1"));
            }
            components.add(component(c.country, c.countryCode, "country"));
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("lat", c.lat);
            location.put("lng", c.lng);
            Map<String, Object> geometry = new LinkedHashMap<>();
            geometry.put("location", location);
            geometry.put("location_type", "APPROXIMATE");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("address_components", components);
            result.put("formatted_address", c.formattedAddress());
            result.put("geometry", geometry);
            result.put("types", Arrays.asList("locality", "political"));
            results.add(result);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        answer.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return answer;
    }

    private static Map<String, Object> component(String longName, String shortName, String type) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("long_name", longName);
        m.put("short_name", shortName);
        m.put("types", Arrays.asList(type, "political"));
        return m;
    }
}
