/*
 * Keeps a list of services in a growable array in insertion order, starting with one entry of ID 0
 * that the constructor adds. addService adds a service or renames one by ID, and deleteService
 * removes one by ID while keeping the rest in order. Services are read back by position or by ID.
 * The count, the capacity and every slot pass through a Parcel, with a flag for each slot.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class serviceManager implements Parcelable {

    /**
     * Slots 0 to numbers-1 are filled and the rest are null; maxnumbers equals the array length.
     */
    private serviceClass services [];
    private int numbers, maxnumbers;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(numbers);
        dest.writeInt(maxnumbers);
        // Each slot writes 1 followed by ID and name, or 0 when empty; the Parcel constructor
        // reads the same layout.
        for (int i=0;i<maxnumbers;i++)
        {
            if(services[i]!=null)
            {
                dest.writeInt(1);
                dest.writeLong(services[i].getID());
                dest.writeString(services[i].getName());
            }
            else dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<serviceManager> CREATOR
            = new Parcelable.Creator<serviceManager>() {
        @Override
        public serviceManager createFromParcel(Parcel in) {
            return new serviceManager(in);
        }

        @Override
        public serviceManager[] newArray(int size) {
            return new serviceManager[size];
        }
    };

    private serviceManager(Parcel in) {
        numbers = in.readInt();
        maxnumbers = in.readInt();
        services = new serviceClass[maxnumbers];
        for (int i=0;i<maxnumbers;i++)
        {
            if(in.readInt()!=0)
            {
                long id = in.readLong();
                String name = in.readString();
                services[i] = new serviceClass(id, name);
            }
            else services[i]=null;
        }
    }


    public serviceManager(){
        numbers=0;
        maxnumbers=10;
        services=new serviceClass[maxnumbers];
        for(int i=0;i<maxnumbers;i++)
            services[i]=null;
        // This entry has ID 0, the value orderManager's filters treat as any service, so position
        // 0 stands for all services until clearing removes it.
        addService(new serviceClass(0,"ВСЕ СЛУЖБЫ"));
    }

    /**
     * Returns 0 when the service was appended, and -1 both for null input and for an existing ID,
     * whose name is then replaced in place.
     */
    public int addService(serviceClass service){
        int k;
        serviceClass [] ords;
        if(service!=null){
            for(k=0;k<numbers;k++)
                if(services[k].getID()==service.getID()) {
                    services[k].setName(service.getName());
                    return -1;
                }
            // Reaching maxnumbers grows the array by ten through a temporary copy, so the new
            // service at index numbers-1 always has a slot.
            numbers++;
            if(numbers>=maxnumbers) {
                ords = new serviceClass[maxnumbers+10];
                for(k=0;k<numbers-1;k++)
                    ords[k]=services[k];
                for(k=numbers-1;k<maxnumbers+10;k++)
                    ords[k]=null;
                services=null;
                maxnumbers+=10;
                services=new serviceClass[maxnumbers];
                for(k=0;k<numbers-1;k++)
                    services[k]=ords[k];
                for(k=numbers-1;k<maxnumbers;k++)
                    services[k]=null;
            }
            services[numbers-1]=service;
            return 0;
        }
        return -1;
    }

    public int length() {
        return services.length;
    }

    /**
     * Packs every service with a different ID to the front of a temporary array and copies them
     * back. There is no re-sort, so insertion order is kept. Returns 0 if anything was removed;
     * otherwise returns -1 and leaves the list unchanged.
     */
    public int deleteService(long id){
        if(numbers>0){
            serviceClass [] ords = new serviceClass[maxnumbers];
            int k, j;
            boolean fnd;
            fnd = false;
            k=numbers;
            numbers=0;
            for(j=0;j<k;j++)
                if(services[j].getID()!=id){
                    ords[numbers]=services[j];
                    numbers++;
                } else fnd=true;
            if(fnd) {
                for (j = 0; j < numbers; j++)
                    services[j] = ords[j];
                for (j = numbers; j < maxnumbers; j++)
                    services[j] = null;
                return 0;
            }
        }
        return -1;
    }

    /**
     * Position 0 is the ID-0 entry added by the constructor, unless clearing has run.
     */
    public serviceClass getServiceForPosition(int number){
        if(number<numbers)
            return services[number];
        return null;
    }

    public serviceClass getServiceForID(long id){
        for(int i=0;i<numbers;i++)
            if(services[i].getID()==id) {
                return services[i];
            }
        return null;
    }

    public int getNumbers(){
        return numbers;
    }

    /**
     * Unlike the constructor, this leaves the list fully empty, without the ID-0 entry.
     */
    public void clearing(){
        numbers=0;
        maxnumbers=10;
        services=new serviceClass[maxnumbers];
        for(int i=0;i<maxnumbers;i++)
            services[i]=null;
    }


}
