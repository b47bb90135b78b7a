// Stand-in for Yandex MapKit (ru.yandex.yandexmapkit), which no registry serves: a layer of markers.
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();
    private boolean enabled = true;

    public Overlay(MapController controller) {
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
