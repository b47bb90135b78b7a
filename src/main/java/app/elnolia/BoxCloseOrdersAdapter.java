/*
 * Feeds a list view with one row per order, each showing the order number, creation time, an HH:MM
 * timer, the address, a resolved warehouse name and a status icon. The constructor copies the
 * orders and warehouses out of the client once, so later changes in the client are not seen until
 * a new adapter is built. getView finds each row's warehouse name by matching the order's staff ID
 * against the copied warehouses, and picks a warning layout when the order has a warning.
 */
package app.elnolia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BoxCloseOrdersAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<orderClass> objects;
    ArrayList<warehouseClass> warehouses;
    clientNetClass client;

    /**
     * A null client leaves both lists empty, so the view shows no rows. Entries are fetched by
     * position from 0 up to the reported length, and a length of zero or less adds nothing.
     */
    BoxCloseOrdersAdapter(Context context, clientNetClass  client) {
        ctx = context;
        this.client = client;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        warehouses = new ArrayList<warehouseClass>();
        objects    = new ArrayList<orderClass>();
        if (this.client != null){
            int len = this.client.getListOrdersLength(3);
            if (len > 0){
               for (int i=0;i<len;i++){
                   objects.add(this.client.getOrder(i,2));
               }
            }
            len = this.client.getListWarehousesLength();
            if (len > 0){
                for (int i=0;i<len;i++){
                    warehouses.add(this.client.getWarehouseForPosition(i));
                }
            }
        }
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // IDs are only list positions, not order IDs; the order's own ID is kept in the status
        // icon's tag instead.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so a new row is inflated on every call; a null order leaves
        // view null and that null is returned.
        View view = null;
        orderClass p = objects.get(position);

        // заполняем View в пункте списка данными заказа
        if (p != null) {
            if (p.getWarning() > 0){
                view = lInflater.inflate(R.layout.closeorderitemwarning, parent, false);
            }else{
                view = lInflater.inflate(R.layout.closeorderitemnormal, parent, false);
            }
            String tName = "";
            // A staff ID of zero or less skips the lookup and leaves the name empty; the loop does
            // not stop at a match, so with duplicate IDs the last matching warehouse wins.
            if (p.getStaffID() > 0) {
              for (int i = 0;i < warehouses.size(); i=i+1){
                warehouseClass w = warehouses.get(i);
                if (w.getID() == p.getStaffID()){
                   tName = w.getName();
                }
              }
            }

            String s;
            int time = p.getNumber();
            s = "" + time;
            ((TextView) view.findViewById(R.id.warehouseName)).setText(s);
            ((TextView) view.findViewById(R.id.createTime)).setText(p.getCreateTime());
//---таймер в формате ЧЧ:ММ---
            time = p.getTimer();
            // The timer is in seconds and is split into whole hours and leftover minutes, with
            // seconds dropped: 3725 gives hh = (3725-125)/3600 = 1, then (3725-5)%3600 = 120, so
            // mm = 2 and the text is 01:02. Hours of 100 or more print with three digits.
            int hh = (time-(time % 3600))/3600;
            time = (time - (time %60)) % 3600;
            int mm = time / 60;
            if (hh < 10){
              s = "0"+ hh;
            }else{
              s = "" + hh;
            }
            s = s + ":";
            if (mm < 10){
                s = s + "0" + mm;
            }else{
                s = s + mm;
            }
            ((TextView) view.findViewById(R.id.orderTimer)).setText(s);
            ((TextView) view.findViewById(R.id.orderAddress)).setText(p.getAddress(1));
            ((TextView) view.findViewById(R.id.orderWarehouse)).setText(tName);
            ((ImageView) view.findViewById(R.id.orderStatus)).setTag(Long.valueOf(p.getID()));
            // Statuses outside these cases keep whatever image the layout defines; closed and
            // broken orders share one icon.
            switch (p.getStatus()) {
            case orderClass.ORDER_ACCEPTED:
                ((ImageView) view.findViewById(R.id.orderStatus)).setImageDrawable(ctx.getResources().getDrawable(R.drawable.receive_notconfirm));
                break;
            case orderClass.ORDER_READY:
                ((ImageView) view.findViewById(R.id.orderStatus)).setImageDrawable(ctx.getResources().getDrawable(R.drawable.receive));
                break;
            case orderClass.ORDER_DELIVERY:
                ((ImageView) view.findViewById(R.id.orderStatus)).setImageDrawable(ctx.getResources().getDrawable(R.drawable.delivered));
                break;
            case orderClass.ORDER_CLOSED:
            case orderClass.ORDER_BREAKING:
                ((ImageView) view.findViewById(R.id.orderStatus)).setImageDrawable(ctx.getResources().getDrawable(R.drawable.delivered_close));
                break;
            }
        }
        return view;
    }

}
