/*
 * Fills a list view with a header row followed by one row per order, the header showing the
 * current warehouse name and its counter. The constructor copies orders, warehouses and the
 * current warehouse's name and count from the client once; a null client or no current warehouse
 * leaves an empty name and a zero count. Every order index is shifted by one because position 0 is
 * the header, so getCount, getItem and getView must all agree on that offset. Row layout and
 * status icon depend on the order's status, staff status and warning flag.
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

public class BoxFreeOrdersAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<orderClass> objects;
    ArrayList<warehouseClass> warehouses;
    clientNetClass client;
    /**
     * Name and counter of the client's current warehouse, shown in the header row; they stay empty
     * and 0 unless the constructor finds a current warehouse.
     */
    String cwarehouse;
    int    wnumbers;
    BoxFreeOrdersAdapter(Context context, clientNetClass client) {
        ctx = context;
        this.client = client;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        objects    = new ArrayList<orderClass>();
        warehouses = new ArrayList<warehouseClass>();
        cwarehouse = "";
        wnumbers   = 0;
        if (this.client != null){
            int len = this.client.getListOrdersLength(0);
            if (len > 0){
               for (int i=0;i<len;i++){
                   objects.add(this.client.getOrder(i,0));
               }
            }
            len = this.client.getListWarehousesLength();
            if (len > 0){
                for (int i=0;i<len;i++){
                    warehouses.add(this.client.getWarehouseForPosition(i));
                }
            }
            warehouseClass w = this.client.getCurrentWarehouse();
            if (w != null){
               cwarehouse = w.getName();
               wnumbers   = w.getCount();
            }
        }
    }

    // кол-во элементов (плюс заголовок)
    @Override
    public int getCount() {
        // One extra row for the header at position 0, so an empty order list still yields one row.
        return objects.size() + 1;
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
         // Position 0 is the header and has no order, so a fresh placeholder Object is returned;
         // callers that cast items to orderClass must skip position 0.
         if (position==0){
           return new Object();
         }else{
           return objects.get(position-1);  
         }
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // IDs are positions, not order IDs; since the header holds position 0, the first order
        // gets ID 1.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (position==0){
          // The header is inflated anew on each call, like the order rows; convertView is never
          // reused.
          view = lInflater.inflate(R.layout.freeorderheader, parent, false);
          if (cwarehouse != ""){
             TextView sName = (TextView)view.findViewById(R.id.freeOrderWarehouseName);
             if (sName != null){
                 sName.setText(cwarehouse);
             }
             sName = (TextView)view.findViewById(R.id.freeOrderWarehouseCounter);
             if (sName != null){
                 sName.setText(""+wnumbers);
             }
          }
        }else{
            // Subtracting one skips the header, so position 1 maps to the first order in the list.
            orderClass p = objects.get(position-1);

// заполняем View в пункте списка данными заказа
            if (p == null){
                view = null;
            }else{
              // Layout precedence: a blocked order is grey whatever else holds, then staff-ready,
              // then warning, then normal. For example a blocked order that also has a warning
              // still gets the grey row.
              if (p.getStatus() == orderClass.ORDER_BLOCKED){
                  view = lInflater.inflate(R.layout.freeorderitemgrey, parent, false);
              }else if (p.getStaffStatus() == orderClass.ORDER_STAFF_READY){
                  view = lInflater.inflate(R.layout.freeorderitemce2f0b6, parent, false);
              }else if (p.getWarning() > 0){
                  view = lInflater.inflate(R.layout.freeorderitemwarning, parent, false);
              }else{
                  view = lInflater.inflate(R.layout.freeorderitemnormal, parent, false);
              }


              if (view!=null){
                 // Any exception while filling the fields is caught and ignored, so the row is
                 // returned with only the fields that were set before it.
                 try{
                    String tName = "";
                    // A staff ID of zero or less leaves the name empty; otherwise the last
                    // warehouse with a matching ID supplies it, and no match leaves it empty.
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
// для статуса 5 иконка статуса пустая
                    if (p.getStatus() == orderClass.ORDER_BLOCKED){
                        ImageView i1;
                        i1 = (ImageView) view.findViewById(R.id.orderStatus);
                        if (i1 != null){
                            i1.setImageDrawable(null);
                            // The tag still carries the order ID even with no image, so the icon
                            // keeps its link to the order.
                            i1.setTag(Long.valueOf(p.getID()));
                        }
                    }else{
                        ImageView i1;
                        i1 = (ImageView) view.findViewById(R.id.orderStatus);
                        if (i1 != null){
                            // Statuses numerically above ORDER_BLOCKED get the not-confirmed icon
                            // and all below it the take icon, so this branch rests on the relative
                            // values of the status constants.
                            if (p.getStatus() > orderClass.ORDER_BLOCKED){
                               i1.setImageDrawable(ctx.getResources().getDrawable(R.drawable.receive_notconfirm));
                            }else{
                               i1.setImageDrawable(ctx.getResources().getDrawable(R.drawable.take));
                            }
                            i1.setTag(Long.valueOf(p.getID()));
                        }
                    }
                    // Each lookup is null-checked, so a layout lacking one of these fields is
                    // skipped instead of throwing.
                    TextView t1;
                    t1 = (TextView) view.findViewById(R.id.warehouseName);
                    if (t1 != null){
                        t1.setText(s);
                    }
                    t1 = (TextView) view.findViewById(R.id.createTime);
                    if (t1 != null){
                        t1.setText(p.getCreateTime());
                    }
//---таймер в формате ЧЧ:ММ---
                    time = p.getTimer();
                    // Same seconds-to-HH:MM split as the other order lists: 7260 seconds gives hh
                    // = 7200/3600 = 2, then 7260%3600 = 60, so mm = 1 and the text is 02:01.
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
                    t1 = (TextView) view.findViewById(R.id.orderTimer);
                    if (t1 != null){
                        t1.setText(s);
                    }
                    t1 = (TextView) view.findViewById(R.id.orderAddress);
                    if (t1 != null){
                        t1.setText(p.getAddress(1));
                    }
                    t1 = (TextView) view.findViewById(R.id.orderWarehouse);
                    if (t1 != null){
                        t1.setText(tName);
                    }
                } catch(Exception ex){
                    
                } //try
              } // if view != null
            }
        }
        return view;
    }
}
