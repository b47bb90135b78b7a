/*
 * Holds one service as an ID and a name, and writes both into a Parcel or reads them back, ID
 * first, so the service can travel between Android components.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class serviceClass implements Parcelable {

    private long id;
    private String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<serviceClass> CREATOR
            = new Parcelable.Creator<serviceClass>() {
        @Override
        public serviceClass createFromParcel(Parcel in) {
            return new serviceClass(in);
        }

        @Override
        public serviceClass[] newArray(int size) {
            return new serviceClass[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them: ID, then name.
     */
    private serviceClass(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }


    public serviceClass(long ID, String Name){
        id=ID;
        name=Name;
    }

    public long getID(){
        return id;
    }

    public String getName(){
        return name;
    }

    public void setName(String fn){
        name=fn;
    }

}
