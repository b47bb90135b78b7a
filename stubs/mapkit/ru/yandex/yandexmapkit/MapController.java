// Stand-in for Yandex MapKit (ru.yandex.yandexmapkit), which no registry serves: moves the map and
// redraws its markers.
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapController {
    private final MapView view;
    private final OverlayManager overlayManager;
    private GeoPoint center = new GeoPoint(0, 0);
    private float zoom = 1;

    MapController(MapView view) {
        this.view = view;
        overlayManager = new OverlayManager(this);
    }

    /** No tiles are drawn here, so there is no resolution to choose. */
    public void setHDMode(boolean hd) {
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        center = point;
        notifyRepaint();
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = zoom;
        notifyRepaint();
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void notifyRepaint() {
        view.post(new Runnable() {
            public void run() {
                view.placeMarkers();
            }
        });
    }

    GeoPoint getCenter() {
        return center;
    }

    float getZoom() {
        return zoom;
    }
}
