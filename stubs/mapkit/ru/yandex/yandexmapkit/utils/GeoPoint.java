// Stand-in for Yandex MapKit (ru.yandex.yandexmapkit), which no registry serves: a point on the map.
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {
    private final double lat;
    private final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
