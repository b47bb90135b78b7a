/*
 * Keeps a growable array of districts keyed by id, with a read cursor for iteration, the index of
 * a selected district and a reference to the district most recently appended. setDistrictsDesc
 * either updates a known id in place or appends, growing capacity in steps of ten; getNext and
 * goFirst walk the filled slots. The Parcel form writes every slot up to capacity with a presence
 * flag, so the array is rebuilt with the same capacity in another process.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class districtManager implements Parcelable {
    /**
     * Number of filled slots; slots below numbers are always non-null, which the id searches
     * depend on.
     */
    private int numbers;
    /**
     * Array capacity, starting at 10 and growing in steps of 10.
     */
    private int maxnumbers;
    /**
     * Cursor for getNext; goFirst resets it.
     */
    private int current;
    private districtClass[] districts;
    /**
     * Set only when setDistrictsDesc appends; it is not written to the Parcel, so it is null after
     * unparceling.
     */
    private districtClass lastADistrict;
    /**
     * Index of the selected district, -1 for none.
     */
    private int actual;

    @Override
    public void writeToParcel(Parcel out, int flag){
        out.writeInt(numbers);
        out.writeInt(maxnumbers);
        out.writeInt(current);
        out.writeInt(actual);
        // Writes a 1 or 0 presence flag for each slot, then the fields in districtClass order;
        // capacity 20 with 12 filled writes 12 records and 8 zero flags.
        for(int i=0;i<maxnumbers;i++){
            if(districts[i]!=null){
                out.writeInt(1);
                out.writeLong(districts[i].getID());
                out.writeString(districts[i].getName());
                out.writeInt(districts[i].getCount());
                out.writeInt(districts[i].getDrivers());
                out.writeInt(districts[i].getOrders());
                out.writeInt(districts[i].getPos());
            }
            else
                out.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<districtManager> CREATOR =
            new Parcelable.Creator<districtManager>() {
                public districtManager createFromParcel(Parcel n) {
                    return new districtManager(n);
                }

                public districtManager[] newArray(int size) {
                    return new districtManager[size];
                }
            };

    private districtManager(Parcel in) {
        lastADistrict=null;
        numbers=in.readInt();
        maxnumbers=in.readInt();
        current=in.readInt();
        actual=in.readInt();
        districts=new districtClass[maxnumbers];
        for(int i=0;i<maxnumbers;i++){
            int t=in.readInt();
            if(t!=0){
                long id=in.readLong();
                String name=in.readString();
                int count=in.readInt();
                int drivers=in.readInt();
                int orders=in.readInt();
                int pos=in.readInt();
                districts[i] = new districtClass(id, name, orders, drivers, pos);
                // count is restored separately because the districtClass constructor sets it to
                // -1.
                districts[i].setCount(count);
            }
            else{
                districts[i] = null;
            }
        }
    }

    districtManager(){
        numbers=0;
        maxnumbers=10;
        current=0;
        actual=-1;
        districts=new districtClass[maxnumbers];
        for(int i=0;i<maxnumbers;i++) districts[i]=null;
        lastADistrict=null;
    }

    /**
     * Returns -1 for null or for an id already stored, whose name, orders, drivers and pos are
     * overwritten while count is kept; returns 0 after appending d itself. Example: with capacity
     * 10 and 9 stored, the tenth add makes numbers 10, capacity grows to 20, the 9 old entries are
     * copied and d goes to index 9.
     */
    public int setDistrictsDesc(districtClass d){
        lastADistrict=null;
        if(d==null) return -1;
        for(int i=0;i<numbers;i++)
            if(districts[i].getID()==d.getID()){
                districts[i].setName(d.getName());
                districts[i].setOrders(d.getOrders());
                districts[i].setDrivers(d.getDrivers());
                districts[i].setPos(d.getPos());
                return -1;
            }
        lastADistrict=d;
        numbers++;
        if(numbers>=maxnumbers){
            while(numbers>=maxnumbers) maxnumbers+=10;
            districtClass[] ords = new districtClass[maxnumbers];
            for (int i=0;i<numbers-1;i++) ords[i] = districts[i];
            ords[numbers-1] = d;
            for (int i=numbers;i<maxnumbers;i++) ords[i] = null;
            districts=ords;
            return 0;
        }
        districts[numbers-1]=d;
        return 0;
    }

    public districtClass getNext(){
        districtClass dc=null;

        // Returns null once the cursor passes the filled slots; goFirst starts the walk over.
        if(current>=numbers) return null;
        dc=districts[current];
        current++;
        return dc;
    }

    public int getNumbers(){
        return numbers;
    }

    public void goFirst(){
        current=0;
        return;
    }

    /**
     * Clears the slots and resets numbers, current and actual, as a new manager has them.
     */
    public void clearDistricts(){
        // Capacity stays as grown, and lastADistrict is left as it was.
        for(int i=0;i<maxnumbers;i++) districts[i]=null;
        numbers=0;
        current=0;
        actual=-1;
        return;
    }

    /**
     * With no districts, actual keeps its old value; otherwise it becomes the matching index, or
     * -1 when the id is absent.
     */
    public void setActualDistrict(long id){
        if(numbers>0) {
            actual = -1;
            for (int i = 0; i < numbers; i++)
                if (districts[i].getID() == id) {
                    actual = i;
                    return;
                }
        }
        return;
    }

    public districtClass getActualDistrict(){
        // Returns null when nothing is selected or the index is not below numbers.
        if(actual>=0&&actual<numbers) return districts[actual];
        return null;
    }

    public districtClass getLastAddedDistrict(){
        return lastADistrict;
    }
}
