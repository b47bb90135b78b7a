/*
 * Keeps a growable list of staffClass records in insertion order, with a read cursor for stepping
 * through them and a separately selected entry. setStaffDesc appends new records or updates
 * existing ones by ID. goFirst and getNext walk the filled slots, and setActualStaff picks the
 * entry that getActualStaff later returns. writeToParcel and the Parcel constructor carry the four
 * counters and every slot, empty ones included, in the same field order; lastStaff is not carried
 * and starts as null.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class staffManager
{
    /**
     * numbers counts the filled slots at the front of staffs, maxnumbers is the array length,
     * current is the next index getNext returns, and actual is the selected index or -1 for none.
     */
    private int numbers, current, actual, maxnumbers;
    private staffClass[] staffs;
    /**
     * Set only when setStaffDesc appends a record.
     */
    private staffClass lastStaff;

    public static final Parcelable.Creator<staffManager> CREATOR = new Parcelable.Creator<staffManager>()
    {
        public staffManager createFromParcel(Parcel in)
        {
            return new staffManager(in);
        }

        public staffManager[] newArray(int size)
        {
            return new staffManager[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        int i;

        out.writeInt(numbers);
        out.writeInt(maxnumbers);
        out.writeInt(current);
        out.writeInt(actual);

        // Each slot up to capacity gets a presence flag: 1 followed by six fields, or 0 alone.
        // This lets the reader rebuild an array of the same length with the same null gaps.
        for(i=0; i < maxnumbers; i++)
        {
            if (staffs[i] != null)
            {
                out.writeInt(1);
                out.writeLong(staffs[i].getID());
                out.writeString(staffs[i].getName());
                out.writeInt(staffs[i].getCount());
                out.writeInt(staffs[i].getDrivers());
                out.writeInt(staffs[i].getOrders());
                out.writeInt(staffs[i].getPos());
            }
            else
            {
                out.writeInt(0);
            }
        }
    }

    private staffManager(Parcel in)
    {
        int i, t;
        long id;
        String name;
        int posn, cnt, orders, drivers;

        lastStaff = null;

        numbers = in.readInt();
        maxnumbers = in.readInt();
        current = in.readInt();
        actual = in.readInt();

        staffs = new staffClass[maxnumbers];

        for (i = 0; i < maxnumbers; i++)
        {
            t = in.readInt();
            if (t != 0)
            {
                id = in.readLong();
                name = in.readString();
                cnt = in.readInt();
                drivers = in.readInt();
                orders = in.readInt();
                posn = in.readInt();

                // The count is not a constructor argument, so it is restored separately after the
                // record is built.
                staffs[i] = new staffClass(id, name, orders, drivers, posn);
                staffs[i].setCount(cnt);
            }
            else
            {
                staffs[i] = null;
            }
        }
    }

    public staffManager()
    {
        int i;

        numbers = 0;
        maxnumbers = 10;
        current = 0;
        actual = -1;
        staffs = new staffClass[maxnumbers];
        for(i = 0; i < maxnumbers; i++) {staffs[i] = null;}
        lastStaff = null;
    }

    public int setStaffDesc(staffClass staff)
    {
        int i, k;
        staffClass[] ords;

        // Cleared before any exit, so after a null argument or an update of an existing ID,
        // getLastStaff returns null.
        lastStaff = null;
        if (staff == null) {return -1;}

        for(i = 0; i < numbers; i++)
        {
            // A matching ID updates the name, orders, drivers and position in place but keeps the
            // stored count. It then returns -1, the same as the null case.
            if (staffs[i].getID() == staff.getID())
            {
                staffs[i].setName(staff.getName());
                staffs[i].setOrders(staff.getOrders());
                staffs[i].setDrivers(staff.getDrivers());
                staffs[i].setPos(staff.getPos());
                return -1;
            }
        }

        // numbers is raised before the capacity check. For example, with 9 records in 10 slots,
        // the 10th makes numbers 10, so the array grows to 20 and the record goes to index 9.
        numbers++;

        if (numbers >= maxnumbers)
        {
            ords = new staffClass[maxnumbers + 10];

            for (k = 0; k < (numbers-1); k++) {ords[k] = staffs[k];}
            for (k = (numbers-1); k < (maxnumbers + 10); k++) {ords[k] = null;}

            staffs = null;
            maxnumbers = maxnumbers + 10;
            staffs = new staffClass[maxnumbers];

            for (k = 0; k < (numbers-1); k++) {staffs[k] = ords[k];}
            for (k = (numbers-1); k < maxnumbers; k++) {staffs[k] = null;}
        }
        staffs[numbers-1] = staff;
        lastStaff = staff;

        return 0;
    }

    /**
     * Returns the record at the cursor and advances the cursor, or returns null once all numbers
     * records have been returned; goFirst starts the walk over.
     */
    public staffClass getNext()
    {
        if (current >= numbers) {return null;}
        else
        {
            staffClass staff = staffs[current];
            current++;
            return staff;
        }
    }

    public int getNumbers()
    {
        return numbers;
    }

    public void goFirst()
    {
        current = 0;
    }

    public void clearStaffs()
    {
        int i;

        // Empties every slot but keeps the current capacity; lastStaff is left as it was.
        for(i = 0; i < maxnumbers; i++) {staffs[i] = null;}
        numbers = 0;
        current = 0;
        actual = -1;
    }

    public void setActualStaff(long id)
    {
        int i;

        // With no records the previous selection is kept; otherwise an ID that is not found leaves
        // actual at -1.
        if (numbers > 0)
        {
            actual = -1;
            for (i = 0; i < numbers; i++)
            {
                if (staffs[i].getID() == id)
                {
                    actual = i;
                    return;
                }
            }
        }
    }

    public staffClass getActualStaff()
    {
        if ((actual >=0) && (actual < numbers))
            return staffs[actual];
        else
            return null;
    }

    public staffClass getLastStaff()
    {
        return lastStaff;
    }
}
