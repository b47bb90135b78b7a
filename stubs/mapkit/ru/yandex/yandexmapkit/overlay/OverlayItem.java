// Stand-in for Yandex MapKit (ru.yandex.yandexmapkit), which no registry serves: one marker.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
    private final GeoPoint point;
    private final Drawable drawable;
    private BalloonItem balloon;

    public OverlayItem(GeoPoint point, Drawable drawable) {
        this.point = point;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return point;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public BalloonItem getBalloonItem() {
        return balloon;
    }

    public void setBalloonItem(BalloonItem balloon) {
        this.balloon = balloon;
    }
}
