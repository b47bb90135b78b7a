/*
 * Shows the client's services as a list of names, one row each, copied from the client once when
 * the adapter is built.
 */
package app.elnolia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BoxServicesAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<serviceClass> objects;
    clientNetClass client;

    BoxServicesAdapter(Context context, clientNetClass orders) {
        ctx         = context;
        client      = orders;
        lInflater   = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        objects     = new ArrayList<serviceClass>();

        // Without a client the list stays empty and the view shows nothing.
        if (client != null){
            int len = this.client.getListServicesLength();
            if (len > 0){
               for (int i=0;i<len;i++){
                  objects.add(this.client.getServiceForPosition(i));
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
        // IDs are list positions, not service identifiers.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // Each row is inflated anew and convertView is never reused; a null service still gets a
        // row, left with the layout's default text.
        view = lInflater.inflate(R.layout.serviceitem, parent, false);


        serviceClass p = objects.get(position);

        // заполняем View в пункте списка названием услуги
        if (p != null){
            ((TextView) view.findViewById(R.id.serviceName)).setText(p.getName());
        }

        return view;
    }

}
