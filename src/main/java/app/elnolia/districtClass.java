/*
 * Holds one district's id, name, order and driver numbers, a count and a position, and flattens
 * them into a Parcel so they can cross process boundaries. Writing and reading must keep the same
 * field order: id, name, count, drivers, orders, pos.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class districtClass implements Parcelable {
    private long id;
    private String name;
    private int orders;
    private int drivers;
    private int count;
    private int pos;

    @Override
    public void writeToParcel(Parcel out, int flag){
        out.writeLong(getID());
        out.writeString(getName());
        out.writeInt(getCount());
        out.writeInt(getDrivers());
        out.writeInt(getOrders());
        out.writeInt(getPos());
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<districtClass> CREATOR =
            new Parcelable.Creator<districtClass>() {
                public districtClass createFromParcel(Parcel n) {
                    return new districtClass(n);
                }

                public districtClass[] newArray(int size) {
                    return new districtClass[size];
                }
            };

    private districtClass(Parcel in) {
        id=in.readLong();
        name=in.readString();
        count=in.readInt();
        drivers=in.readInt();
        orders=in.readInt();
        pos=in.readInt();
    }

    /**
     * Arguments map to orders, drivers and pos in that order; count starts at -1 and changes only
     * through setCount.
     */
    public districtClass(long i,String n,int o,int d,int p){
        id=i;
        name=n;
        orders=o;
        drivers=d;
        pos=p;
        count=-1;
    }

    public long getID(){
        return id;
    }

    public String getName(){
        return name;
    }

    public void setName(String n){
        name=n;
        return;
    }

    public void setOrders(int o){
        orders=o;
        return;
    }

    public int getOrders(){
        return orders;
    }

    public void setDrivers(int d){
        drivers=d;
        return;
    }

    public int getDrivers(){
        return drivers;
    }

    public int getCount(){
        return count;
    }

    public void setCount(int c){
        count=c;
        return;
    }

    public int getPos(){
        return pos;
    }

    public void setPos(int c){
        pos=c;
        return;
    }
}
