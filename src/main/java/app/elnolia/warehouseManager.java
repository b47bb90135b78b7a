/*
 * Keeps a growable, insertion-ordered list of warehouseClass entries and can be written to and
 * read from a Parcel. The constructor seeds an entry with ID 0 and no service list that acts as a
 * total: recalc stores the sum of all counts on it, and incCount and decCount adjust it together
 * with the named warehouse. getNumbers and getWarehouseForPosition give a filtered view that
 * counts only warehouses serving a given service; a service ID of 0 means no filter.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class warehouseManager implements Parcelable
{
    private warehouseClass[] warehouses;
    /**
     * numbers counts the entries packed at the front of warehouses; maxnumbers is the array
     * length, which starts at 10 and grows by 10.
     */
    private int numbers, maxnumbers;

    public static final Parcelable.Creator<warehouseManager> CREATOR = new Parcelable.Creator<warehouseManager>()
    {
        public warehouseManager createFromParcel(Parcel in)
        {
            return new warehouseManager(in);
        }

        public warehouseManager[] newArray(int size)
        {
            return new warehouseManager[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        int i, j;
        long[] data;

        out.writeInt(numbers);
        out.writeInt(maxnumbers);

        // Each slot gets a flag: 1 followed by the ID, name, coordinates and services, or 0 alone.
        // Order counters are not written, so restored warehouses start at zero until recalc runs.
        for(i=0; i < maxnumbers; i++)
        {
            if (warehouses[i] != null)
            {
                out.writeInt(1);
                out.writeLong(warehouses[i].getID());
                out.writeString(warehouses[i].getName());
                out.writeDouble(warehouses[i].getLatitude());
                out.writeDouble(warehouses[i].getLongitude());
                data = warehouses[i].getServices();
                if (data != null)
                {
                    out.writeInt(data.length);
                    for(j = 0; j < data.length; j++) {out.writeLong(data[j]);}
                }
                else
                {
                    out.writeInt(0);
                }
            }
            else
            {
                out.writeInt(0);
            }
        }
    }

    private warehouseManager(Parcel in)
    {
        int i, j, t, l;
        long id;
        String name;
        double latitude, longitude;
        long[] services;

        numbers = in.readInt();
        maxnumbers = in.readInt();

        warehouses = new warehouseClass[maxnumbers];

        for (i = 0; i < maxnumbers; i++)
        {
            t = in.readInt();
            if (t != 0)
            {
                id = in.readLong();
                name = in.readString();
                latitude = in.readDouble();
                longitude = in.readDouble();
                l = in.readInt();
                if (l > 0)
                {
                    services = new long[l];
                    for (j = 0; j < l; j++) {services[j] = in.readLong();}
                }
                else
                    services = null;
                warehouses[i] = new warehouseClass(id, name, services, latitude, longitude);
            }
            else
            {
                warehouses[i] = null;
            }
        }
    }

    public warehouseManager()
    {
        int i;

        numbers = 0;
        maxnumbers = 10;
        warehouses = new warehouseClass[maxnumbers];
        for(i = 0; i < maxnumbers; i++) {warehouses[i] = null;}
        addWarehouse(new warehouseClass(0, "ВСЕ ТОЧКИ", null, 0, 0));
    }

    public int addWarehouse(warehouseClass warehouse)
    {
        int i, k;
        warehouseClass[] ords;

        if (warehouse == null) {return -1;}

        // An existing ID only gets its name updated; services and coordinates stay as they were,
        // and -1 tells the caller that nothing was added.
        for (i = 0; i < numbers; i++) {if (warehouses[i].getID() == warehouse.getID()) {warehouses[i].setName(warehouse.getName()); return -1;}}

        // Growth works as in staffManager: adding a 10th entry to 10 slots grows the array to 20
        // before the entry is stored at index 9.
        numbers++;

        if (numbers >= maxnumbers)
        {
            ords = new warehouseClass[maxnumbers + 10];

            for (k = 0; k < (numbers-1); k++) {ords[k] = warehouses[k];}
            for (k = (numbers-1); k < (maxnumbers + 10); k++) {ords[k] = null;}

            warehouses = null;
            maxnumbers = maxnumbers + 10;
            warehouses = new warehouseClass[maxnumbers];

            for (k = 0; k < (numbers-1); k++) {warehouses[k] = ords[k];}
            for (k = (numbers-1); k < maxnumbers; k++) {warehouses[k] = null;}
        }
        warehouses[numbers-1] = warehouse;

        return 0;
    }

    public int deleteWarehouse(long id)
    {
        int i, k, n;
        boolean f;
        warehouseClass[] ords;

        // Copies every entry whose ID differs into a scratch array while recounting numbers. If
        // nothing matched, numbers ends back at its old value and warehouses is left untouched.
        if (numbers > 0)
        {
            ords = new warehouseClass[maxnumbers];
            n = numbers;
            f = false;
            numbers = 0;
            for (i = 0; i < n; i++)
            {
                if (warehouses[i].getID() != id)
                {
                    ords[numbers] = warehouses[i];
                    numbers++;
                }
                else {f = true;}
            }

            // Copies the entries back in the same order and nulls the tail, so the packed-front
            // layout is kept; returns 0 only when an entry was removed.
            if (f)
            {
                for (k = 0; k < numbers; k++) {warehouses[k] = ords[k];}
                for (k = numbers; k < maxnumbers; k++) {warehouses[k] = null;}
                return 0;
            }
        }
        return -1;
    }

    /**
     * Asks orders for a count for every warehouse, the ID 0 entry included, then overwrites the ID
     * 0 entry with the sum of all results. For example, results of 0, 3 and 5 give the ID 0 entry
     * 8.
     */
    public void recalc(orderManager orders, long serviceID, long myID)
    {
        int i, s, all;

        all = 0;
        for (i = 0; i < numbers; i++)
        {
            s = orders.calcFreeOrdersForWarehouse(warehouses[i].getID(), serviceID, myID);
            all += s;
            warehouses[i].setCount(s);
        }

        for (i = 0; i < numbers; i++) {if (warehouses[i].getID() == 0) {warehouses[i].setCount(all); break;}}
    }

    public void decCount(long id)
    {
        int i;

        for (i = 0; i < numbers; i++)
        {
            if (warehouses[i].getID() == 0) {warehouses[i].decCount();}
            if (warehouses[i].getID() == id) {warehouses[i].decCount();}
        }
    }

    public void incCount(long id)
    {
        int i;

        for (i = 0; i < numbers; i++)
        {
            if (warehouses[i].getID() == 0) {warehouses[i].incCount();}
            if (warehouses[i].getID() == id) {warehouses[i].incCount();}
        }
    }

    public warehouseClass getWarehouseForPosition(int position, long serviceID)
    {
        int i, j;

        // With service ID 0 the position indexes the list directly. Otherwise only warehouses
        // passing checkService are counted, including the ID 0 entry, whose null list passes every
        // check. For example, with entries ID 0, A serving {5} and B serving {7} and service 7,
        // position 0 is the ID 0 entry and position 1 is B.
        if (position < numbers)
        {
            if (serviceID == 0) {return warehouses[position];}
            else
            {
                for (i = 0, j=0; i < numbers; i++)
                {
                    if (warehouses[i].checkService(serviceID))
                    {
                        if (j == position) {return warehouses[i];}
                        else {j++;}
                    }
                }
            }
        }
        return null;
    }

    public warehouseClass search(long id)
    {
        int i;

        for (i = 0; i < numbers; i++) {if (warehouses[i].getID() == id) return warehouses[i];}
        return null;
    }

    public int getNumbers(long serviceID)
    {
        int i, j;

        // Uses the same test as getWarehouseForPosition, so every position from 0 up to the result
        // minus 1 returns a warehouse for that service.
        if (serviceID == 0) {return numbers;}
        else
        {
            for (i = 0, j=0; i < numbers; i++) {if (warehouses[i].checkService(serviceID)) {j++;}}
            return j;
        }
    }

    /**
     * Unlike the constructor, this adds no ID 0 entry, so recalc, incCount and decCount have no
     * total to update until one is added.
     */
    public void clearing()
    {
        int i;

        numbers = 0;
        maxnumbers = 10;
        warehouses = new warehouseClass[maxnumbers];
        for(i = 0; i < maxnumbers; i++) {warehouses[i] = null;}
    }
}
