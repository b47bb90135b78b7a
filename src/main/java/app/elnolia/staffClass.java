/*
 * Holds one staff entry: an ID, a name, counts of orders and drivers, a position, and a count that
 * starts at -1. writeToParcel and the Parcel constructor use the same field order, so an instance
 * can be rebuilt through the CREATOR, though the class does not declare Parcelable itself.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class staffClass {

    private long id;
    private String name;
    private int count, orders, drivers, pos;

    /**
     * Writes count before drivers and orders, which differs from the constructor's parameter
     * order. The Parcel constructor reads them back in this same order, so both must change
     * together.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getID());
        dest.writeString(getName());
        dest.writeInt(getCount());
        dest.writeInt(getDrivers());
        dest.writeInt(getOrders());
        dest.writeInt(getPos());
    }

    public static final Parcelable.Creator<staffClass> CREATOR
            = new Parcelable.Creator<staffClass>() {
        @Override
        public staffClass createFromParcel(Parcel in) {
            return new staffClass(in);
        }

        @Override
        public staffClass[] newArray(int size) {
            return new staffClass[size];
        }
    };

    private staffClass(Parcel in) {
        id = in.readLong();
        name = in.readString();
        count = in.readInt();
        drivers = in.readInt();
        orders = in.readInt();
        pos = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * count is not a parameter; it starts at -1 until setCount is called.
     */
    public staffClass(long ID, String Name, int Orders, int Drivers, int Pos){
        id = ID;
        name = Name;
        orders = Orders;
        drivers = Drivers;
        pos = Pos;
        count = -1;
    }

    public long getID(){
        return id;
    }

    public String getName(){
        return name;
    }

    public void setName(String n){
        name = n;
    }

    public void setOrders(int o){
        orders = o;
    }

    public int getOrders(){
        return orders;
    }

    public void setDrivers(int d){
        drivers = d;
    }

    public int getDrivers(){
        return drivers;
    }

    public int getCount(){
        return count;
    }

    public void setCount(int c){
        count = c;
    }

    public int getPos(){
        return pos;
    }
    public void setPos(int c){
        pos = c;
    }
}
