/*
 * Holds one warehouse: its ID, name, coordinates, an order counter and an optional list of the
 * service IDs it serves, and can be written to and read from a Parcel. A null service list means
 * the warehouse serves every service, so checkService returns true for any ID.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class warehouseClass implements Parcelable
{
    private long id;
    private String name;
    private long[] services;
    private int orders;
    private double latitude, longitude;

    public static final Parcelable.Creator<warehouseClass> CREATOR = new Parcelable.Creator<warehouseClass>()
    {
        public warehouseClass createFromParcel(Parcel in)
        {
            return new warehouseClass(in);
        }

        public warehouseClass[] newArray(int size)
        {
            return new warehouseClass[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        int i;

        out.writeLong(id);
        out.writeString(name);
        out.writeInt(orders);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        // A null list is written as length 0, and the reader turns a length of 0 back into null.
        // An empty array therefore comes back as null and then matches every service in
        // checkService.
        if (services != null)
        {
            out.writeInt(services.length);
            for(i = 0; i < services.length; i++) {out.writeLong(services[i]);}
        }
        else
        {
            out.writeInt(0);
        }
    }

    private warehouseClass(Parcel in)
    {
        int l, i;

        id = in.readLong();
        name = in.readString();
        orders = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        l = in.readInt();
        if (l > 0)
        {
            services = new long[l];
            for (i = 0; i < l; i++) {services[i] = in.readLong();}
        }
        else
            services = null;
    }

    /**
     * New warehouses start with an order count of zero; the services array is stored as passed,
     * not copied.
     */
    public warehouseClass(long _id, String _name, long[]_services, double _latitude, double _longitude)
    {
        id = _id;
        name = _name;
        orders = 0;
        services = _services;
        latitude = _latitude;
        longitude = _longitude;
    }

    public long getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public long[] getServices()
    {
        return services;
    }

    /**
     * Overwrites the counter outright; warehouseManager.recalc uses it to load freshly computed
     * counts.
     */
    public void setCount(int count)
    {
        orders = count;
    }

    public boolean checkService(long id)
    {
        int i;

        if (services != null)
        {
            for(i = 0; i < services.length; i++)
            {
                if (services[i] == id) {return true;}
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    public int getCount()
    {
        return orders;
    }

    public void incCount()
    {
        orders++;
    }

    public void decCount()
    {
        // Stops at zero, so extra decrements never make the count negative.
        if (orders > 0) {orders--;}
    }

    public void setName(String newName)
    {
        name = newName;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLatitude(double value)
    {
        latitude = value;
    }

    public void setLongitude(double value)
    {
        longitude = value;
    }
}
