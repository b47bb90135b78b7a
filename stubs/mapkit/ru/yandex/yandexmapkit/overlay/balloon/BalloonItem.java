// Stand-in for Yandex MapKit (ru.yandex.yandexmapkit), which no registry serves: the view that a
// tap on a marker shows above it.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.View;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
    private View view;

    /** The balloon stands above its marker, so the point is not needed again. */
    public BalloonItem(Context context, GeoPoint point) {
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
