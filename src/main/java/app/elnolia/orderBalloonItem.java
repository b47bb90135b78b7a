package app.elnolia;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Balloon of an order's marker on the map: the order's address, number and delivery time. A tap on
 * it opens the order.
 */
public class orderBalloonItem extends BalloonItem {
	private orderClass order;
	private MainActivity activity;

	public orderBalloonItem(orderClass o, MainActivity a, GeoPoint point) {
		super(a, point);
		order = o;
		activity = a;
		// Inflated without a parent, so the root's layout parameters are not applied. The balloon
		// takes the view through setView.
		View v = LayoutInflater.from(a).inflate(R.layout.driver_balloon, null);
		TextView t = (TextView) v.findViewById(R.id.balloonOrderAddress);
		// The null checks let the layout leave out either text field.
		if (t != null) t.setText(o.getAddress(1));
		t = (TextView) v.findViewById(R.id.balloonOrderInfo);
		if (t != null) t.setText("Заказ N " + o.getNumber() + ", " + o.getDeliveryTime());
		setView(v);
	}

	/**
	 * This is what makes a tap open the order. It must run after the constructor, because it sets
	 * the listener on the view that setView stored.
	 */
	public void setOnViewClickListener() {
		getView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showMainOrder(order);
			}
		});
	}
}
