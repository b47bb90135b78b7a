/*
 * Lists the client's warehouses, each row showing the name and a counter, with the entry whose ID
 * is 0 coloured apart from the rest. The warehouses are copied from the client once in the
 * constructor and not refreshed afterwards.
 */
package app.elnolia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BoxWarehousesAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<warehouseClass> objects;
    clientNetClass client;

    BoxWarehousesAdapter(Context context, clientNetClass client) {
        ctx         = context;
        this.client = client;
        lInflater   = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        objects     = new ArrayList<warehouseClass>();

        // A null client, or a reported length of zero or less, leaves the list empty.
        if (this.client != null){
            int len = this.client.getListWarehousesLength();
            if (len > 0){
               for (int i=0;i<len;i++){
                  objects.add(this.client.getWarehouseForPosition(i));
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
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // Rows are inflated fresh on every call and convertView is ignored.
        view = lInflater.inflate(R.layout.warehouseitem, parent, false);


        warehouseClass p = objects.get(position);


        // заполняем View в пункте списка названием и счетчиком склада
        if (p != null){
            TextView sName = (TextView)view.findViewById(R.id.warehouseItemName);
            sName.setText(p.getName());
            // ID 0 is drawn in a different text colour from every other warehouse; both colours
            // are ARGB values with full alpha.
            if (p.getID()==0){
                sName.setTextColor(0xFF0099CC);
            }else{
                sName.setTextColor(0xFF777777);
            }
            // The counter is turned into a string first because TextView.setText with an int would
            // treat it as a resource ID.
            String count = ""+p.getCount();
            sName = (TextView)view.findViewById(R.id.warehouseItemCounter);
            sName.setText(count);
        }



        return view;
    }

}
