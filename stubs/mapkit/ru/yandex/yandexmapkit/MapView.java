// Stand-in for Yandex MapKit (ru.yandex.yandexmapkit), which no registry serves. It draws no tiles:
// each marker of each enabled overlay is shown as its drawable, placed by a Web Mercator projection
// around the map's centre at its zoom. A tap on a marker shows its balloon above it; a tap on the
// map hides it.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.IdentityHashMap;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapView extends FrameLayout {
    private final MapController controller = new MapController(this);
    private OverlayItem shownItem;
    /** Where each marker was placed last, in pixels. */
    private final Map<OverlayItem, int[]> placed = new IdentityHashMap<OverlayItem, int[]>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showBalloon(null);
            }
        });
    }

    /** Zoom and locate buttons belong to the real map; the stand-in has none to show. */
    public void showBuiltInScreenButtons(boolean show) {
    }

    public MapController getMapController() {
        return controller;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        controller.notifyRepaint();
    }

    private double[] toPixels(GeoPoint p) {
        double world = 256 * Math.pow(2, controller.getZoom());
        double sin = Math.sin(Math.toRadians(p.getLat()));
        double x = (p.getLon() + 180) / 360 * world;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        return new double[] {x, y};
    }

    void placeMarkers() {
        removeAllViews();
        placed.clear();
        OverlayItem shown = shownItem;
        shownItem = null;
        double[] c = toPixels(controller.getCenter());
        for (Overlay overlay : controller.getOverlayManager().getOverlays()) {
            if (!overlay.isEnabled()) continue;
            for (final OverlayItem item : overlay.getOverlayItems()) {
                double[] p = toPixels(item.getGeoPoint());
                int x = (int) Math.round(p[0] - c[0] + getWidth() / 2.0);
                int y = (int) Math.round(p[1] - c[1] + getHeight() / 2.0);
                placed.put(item, new int[] {x, y});
                ImageView marker = new ImageView(getContext());
                marker.setImageDrawable(item.getDrawable());
                marker.setContentDescription(item.getGeoPoint().getLat() + "," + item.getGeoPoint().getLon());
                marker.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        showBalloon(item);
                    }
                });
                addView(marker, at(x, y));
                if (item == shown) shownItem = item;
            }
        }
        if (shownItem != null) showBalloon(shownItem);
    }

    private LayoutParams at(int x, int y) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        return lp;
    }

    /** Shows the balloon of the item, or hides the one shown when item is null. */
    private void showBalloon(OverlayItem item) {
        if (shownItem != null && shownItem.getBalloonItem() != null) {
            removeView(shownItem.getBalloonItem().getView());
        }
        shownItem = item;
        BalloonItem balloon = item == null ? null : item.getBalloonItem();
        if (balloon != null && balloon.getView() != null) {
            int[] xy = placed.get(item);
            addView(balloon.getView(), at(xy[0], Math.max(0, xy[1] - 60)));
        }
    }
}
