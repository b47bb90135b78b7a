// Stand-in for Yandex MapKit (ru.yandex.yandexmapkit), which no registry serves: the map's layers.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    /** The device's own position; no position source feeds it here, so it has no items. */
    private final Overlay myLocation;

    OverlayManager(MapController controller) {
        myLocation = new Overlay(controller);
        overlays.add(myLocation);
    }

    public Overlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    List<Overlay> getOverlays() {
        return overlays;
    }
}
