/*
 * A circular search area, a centre point with a radius in kilometres, together with its JSON form
 * and the city lookups that turn it into labels and a server request. The constructor normalises
 * every area, so read, Cities.at and direct construction all give a latitude within ±85, a
 * longitude in [-180, 180) and a radius from MIN to MAX. Cities loads named coordinates and
 * aliases from an asset and compares them with an area by great-circle distance to pick a label,
 * test a place name or build the city list of an /api/state request.
 */
package com.quarivik.app;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchArea {
    static final int MIN = 5, MAX = 200;
    final double lat, lng;
    final int radius;

    SearchArea(double lat, double lng, int radius) {
        // Clamped to ±85 degrees, so 90 becomes 85.
        this.lat = Math.max(-85, Math.min(85, lat));
        // Wraps into [-180, 180): 190 becomes -170 and -190 becomes 170; the extra +360 turns
        // Java's negative remainder positive.
        this.lng = ((lng + 180) % 360 + 360) % 360 - 180;
        // For example, 300 becomes 200 and 0 becomes 5.
        this.radius = Math.max(MIN, Math.min(MAX, radius));
    }

    static SearchArea read(String value) {
        try {
            JSONObject object = new JSONObject(value);
            double lat = object.getDouble("lat"), lng = object.getDouble("lng");
            // Non-finite coordinates are rejected, and bad JSON, missing keys or a non-numeric
            // radius also give null.
            return Double.isFinite(lat) && Double.isFinite(lng)
                    ? new SearchArea(lat, lng, object.getInt("radius"))
                    : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    String encode() {
        // Writes the same three keys that read parses, so read(encode()) restores an equal area.
        return QuarivikApi.json("lat", lat, "lng", lng, "radius", radius).toString();
    }

    // Haversine distance in kilometres
    private double distance(JSONArray point) {
        // A point missing an entry gives NaN, and a NaN distance fails every <= test in label and
        // matches.
        double lat = Math.toRadians(point.optDouble(0)), ownLat = Math.toRadians(this.lat);
        double a = Math.sin((lat - ownLat) / 2), b = Math.sin(Math.toRadians(point.optDouble(1) - lng) / 2);
        // 12742 is twice the mean Earth radius of 6371 km; min(1, ...) keeps rounding from pushing
        // asin past its domain.
        return 12742 * Math.asin(Math.sqrt(Math.min(1, a * a + Math.cos(ownLat) * Math.cos(lat) * b * b)));
    }

    static final class Cities {
        private final JSONObject points;
        private final JSONObject aliases;
        private final List<String> names = new ArrayList<>();

        Cities(Context context) {
            JSONObject data;
            try (InputStream input = context.getAssets().open("search-cities.json")) {
                data = new JSONObject(new String(QuarivikApi.read(input, 20000), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // A missing or unreadable asset leaves a single city and no aliases, so the other
                // methods still work.
                data = QuarivikApi.json("cities",
                        QuarivikApi.json("Jakarta", new JSONArray(Arrays.asList(-6.2, 106.85))),
                        "aliases", new JSONObject());
            }
            points = data.optJSONObject("cities");
            aliases = data.optJSONObject("aliases");
            points.keys().forEachRemaining(names::add);
            // Sorting fixes the order in which label breaks ties and in which request lists
            // cities.
            Collections.sort(names);
        }

        List<String> names() { return names; }

        SearchArea at(String city, int radius) {
            // The city must be one of names(); any other name has no point here.
            JSONArray point = points.optJSONArray(city);
            return new SearchArea(point.optDouble(0), point.optDouble(1), radius);
        }

        String label(SearchArea area) {
            if (area == null) return "Atur lokasi";
            String city = "Titik peta";
            // Only cities within 20 km can name the area, and with <= a tie goes to the later name
            // alphabetically. Example: a city 12 km away beats one 25 km away, and with nothing
            // inside 20 km the default label stays.
            double nearest = 20;
            for (String name : names) {
                double distance = area.distance(points.optJSONArray(name));
                if (distance <= nearest) {
                    city = name;
                    nearest = distance;
                }
            }
            return city + " · " + area.radius + " km";
        }

        boolean matches(SearchArea area, String value) {
            if (area == null) return true;
            // Example: a value of "  Kota Bogor " becomes "bogor", is mapped through aliases if
            // listed, then compared case-insensitively with the city names.
            String name = value.trim().toLowerCase(Locale.ROOT).replaceFirst("^kota\\s+", "");
            name = aliases.optString(name, name);
            for (String city : names) {
                // The radius bound is inclusive; a name that matches no city returns false.
                if (city.equalsIgnoreCase(name))
                    return area.distance(points.optJSONArray(city)) <= area.radius;
            }
            return false;
        }

        String request(SearchArea area) {
            List<String> cities = new ArrayList<>();
            // With a null area every name and alias passes, so the request lists all of them.
            for (String name : names)
                if (matches(area, name)) cities.add(name.toLowerCase(Locale.ROOT));
            // An alias is added under its own spelling when the city it maps to lies inside the
            // area.
            for (Iterator<String> keys = aliases.keys(); keys.hasNext(); ) {
                String alias = keys.next();
                if (matches(area, alias)) cities.add(alias);
            }
            // The comma-joined list is URL-encoded as a single query value.
            return "/api/state?cities=" + Uri.encode(String.join(",", cities));
        }
    }
}
