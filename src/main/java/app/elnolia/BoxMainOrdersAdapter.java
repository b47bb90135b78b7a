/*
 * Backs a list view with one row per order, showing its number, creation time, an HH:MM timer,
 * address, resolved warehouse name and a status icon. Orders and warehouses are copied from the
 * client once in the constructor and never refreshed, so a new adapter is needed to show changes.
 * Unlike the other order lists it keeps no reference to the client after construction.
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

public class BoxMainOrdersAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<orderClass> objects;
    ArrayList<warehouseClass> warehouses;


    /**
     * A null client gives an empty list, and reported lengths of zero or less add nothing.
     */
    BoxMainOrdersAdapter(Context context, clientNetClass  client) {
        ctx = context;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        objects     = new ArrayList<orderClass>();
        warehouses  = new ArrayList<warehouseClass>();
        if (client != null){
            int len = client.getListOrdersLength(1);
            if (len > 0){
               for (int i=0;i<len;i++){
                   objects.add(client.getOrder(i,1));
               }
            }
            len = client.getListWarehousesLength();
            if (len > 0){
                for (int i=0;i<len;i++){
                    warehouses.add(client.getWarehouseForPosition(i));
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
        // Item IDs are just positions; the order's own ID lives in the status icon's tag.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, ignoring convertView; a null order yields a null
        // view.
        View view = null;
        orderClass p = objects.get(position);

        // заполняем View в пункте списка данными заказа
        if (p != null) {
            // Staff-ready takes precedence over a warning, so an order with both gets the
            // staff-ready layout.
            if (p.getStaffStatus() == orderClass.ORDER_STAFF_READY){
                view = lInflater.inflate(R.layout.mainorderitemce2f0b6, parent, false);
            }else if (p.getWarning() > 0){
                view = lInflater.inflate(R.layout.mainorderitemwarning, parent, false);
            }else{
                view = lInflater.inflate(R.layout.mainorderitemnormal, parent, false);
            }
            if (view != null){
               String tName = "";
               // The lookup is skipped for a staff ID of zero or below; there is no break, so the
               // last warehouse with a matching ID supplies the name, and no match leaves it
               // empty.
               if (p.getStaffID() > 0) {
                 for (int i = 0;i < warehouses.size(); i=i+1){
                   warehouseClass w = warehouses.get(i);
                   if (w.getID() == p.getStaffID()){
                      tName = w.getName();
                   } //if
                 } //for
               } //if

               String s;
               int time = p.getNumber();
               s = "" + time;
               ((TextView) view.findViewById(R.id.warehouseName)).setText(s);
               ((TextView) view.findViewById(R.id.createTime)).setText(p.getCreateTime());
//---таймер в формате ЧЧ:ММ---
               time = p.getTimer();
               // Seconds are split into whole hours and leftover minutes, with seconds dropped:
               // 5999 gives hh = (5999-2399)/3600 = 1, then (5999-59)%3600 = 2340, so mm = 39 and
               // the text is 01:39.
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
               // Other statuses keep the layout's default image; closed and broken orders show the
               // same icon.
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
                } //switch
            }
        } //if
        return view;
    }

}
