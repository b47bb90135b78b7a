/*
 * Keeps the app's orders in a growable array sorted by staff ID and then by order ID, and packs
 * them into a Parcel so the whole list can pass between Android components. addOrder and
 * deleteOrder keep the first numbers slots filled and re-sort after each change. The lookup,
 * counting and statistics methods scan only those slots. getOrder and getNumbers share per-kind
 * filters over driver, staff, service and status, so a caller can count the orders of a kind and
 * then fetch each one by its zero-based position among the matches. makeStat totals the money
 * figures of a driver's closed orders.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

//Класс заказов
public class orderManager implements Parcelable {

    /**
     * Slots 0 to numbers-1 hold orders and the rest stay null; maxnumbers is the array's length
     * and is updated whenever the array is rebuilt.
     */
    private orderClass orders [];
    /**
     * current and actual are carried through the Parcel; actual holds a slot index and is set to
     * -1 by deleteOrder when the order in that slot is removed.
     */
    private int numbers, maxnumbers, current, actual;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four counters go first, and the Parcel constructor reads them back in this exact
        // order; the maxnumbers read there sizes the rebuilt array.
        dest.writeInt(numbers);
        dest.writeInt(maxnumbers);
        dest.writeInt(current);
        dest.writeInt(actual);
        // Every one of the maxnumbers slots, empty ones included, gets a flag int: 1 followed by
        // the order's fields, or 0 alone, so the reader can restore empty slots in place.
        for (int i=0;i<maxnumbers;i++)
        {
            if(orders[i]!=null)
            {
                // The field order here must match the reads in orderManager(Parcel) one for one; a
                // field added, removed or moved on one side only makes every later read take the
                // wrong values.
                dest.writeInt(1);
                dest.writeLong(orders[i].getID());
                dest.writeInt(orders[i].getNumber());
                dest.writeString(orders[i].getClient());
                dest.writeString(orders[i].getAddress(1));
                dest.writeString(orders[i].getAddress(2));
                dest.writeString(orders[i].getPhone());
                dest.writeLong(orders[i].getStaffID());
                dest.writeInt(orders[i].getStaffStatus());
                dest.writeInt(orders[i].getStatus());
                dest.writeInt(orders[i].getWarning());
                dest.writeString(orders[i].getTypePayment());
		        dest.writeInt(orders[i].getPaid());
                dest.writeInt(orders[i].getTimer());
                dest.writeString(orders[i].getArticles());
                dest.writeString(orders[i].getComments());
                dest.writeLong(orders[i].getServiceID());
                dest.writeLong(orders[i].getDriverID());
                dest.writeString(orders[i].getCreateTime());
                dest.writeString(orders[i].getDeliveryTime());
                dest.writeInt(orders[i].getPersons());
                dest.writeDouble(orders[i].getLatitude());
                dest.writeDouble(orders[i].getLongitude());
                dest.writeString(orders[i].getCode(1));
                dest.writeString(orders[i].getCode(2));
                
            }
            else dest.writeInt(0);
        }
    } //Запись класса в Parcel

    public static final Parcelable.Creator<orderManager> CREATOR
            = new Parcelable.Creator<orderManager>() {
        @Override
        public orderManager createFromParcel(Parcel in) {
            return new orderManager(in);
        }

        @Override
        public orderManager[] newArray(int size) {
            return new orderManager[size];
        }
    };

    private orderManager(Parcel in) {
        numbers = in.readInt();
        maxnumbers = in.readInt();
        current = in.readInt();
        actual = in.readInt();
        // The array gets exactly the written capacity, so the empty slots after numbers come back
        // as null, as the other methods expect.
        orders = new orderClass[maxnumbers];
        for (int i=0;i<maxnumbers;i++)
        {
            if(in.readInt()!=0)
            {
                long id = in.readLong();
                int number = in.readInt();
                String client = in.readString();
                String address1 = in.readString();
                String address2 =in.readString();
                String phone = in.readString();
                long staffID = in.readLong();
                int staffStatus = in.readInt();
                int status = in.readInt();
                int warning = in.readInt();
                String typePayment = in.readString();
		int paid = in.readInt();
                int timer = in.readInt();
                String articles = in.readString();
                String comments = in.readString();
                long serviceID = in.readLong();
                long driverID = in.readLong();
                String ctime = in.readString();
                String dtime = in.readString();
                int persons = in.readInt();
                double latitude = in.readDouble();
                double longitude = in.readDouble();
                String code = in.readString();
                String code2 = in.readString();
                // The two addresses and the two codes are passed in slot order 1 then 2, matching
                // getAddress(1)/(2) and getCode(1)/(2) on the write side.
                orders[i] = new orderClass(id, number, client, address1, address2, phone, staffID, staffStatus,
                        status, warning, typePayment, paid, timer, articles, comments, serviceID, driverID, ctime, dtime, persons, latitude, longitude, code, code2);
            }
            else orders[i]=null;
        }
    }


    /**
     * A new manager starts with no orders and ten empty slots.
     */
    public orderManager(){
        clearing();
    }

    /**
     * Returns 1 when an order with the same ID already exists and its fields were overwritten, 0
     * when newGo allowed a new order to be appended, and -1 for null input or for an unknown ID
     * with newGo false.
     */
    public int addOrder(orderClass order, boolean newGo){
        int k;
        orderClass [] ords;
        if(order!=null){
            // A matching order keeps its own object, and each field is copied into it from the
            // incoming one, so anyone holding the object returned by getOrder sees the update.
            for(k=0;k<numbers;k++)
                if(orders[k].getID()==order.getID()) {
                    orders[k].setNumber(order.getNumber());
                    orders[k].setClient(order.getClient());
                    orders[k].setAddress(1, order.getAddress(1));
                    orders[k].setAddress(2, order.getAddress(2));
                    orders[k].setPhone(order.getPhone());
                    orders[k].setStaffID(order.getStaffID());
                    orders[k].setStaffStatus(order.getStaffStatus());
                    orders[k].setStatus(order.getStatus());
                    orders[k].setWarning(order.getWarning());
                    orders[k].setTypePayment(order.getTypePayment());
		    orders[k].setPaid(order.getPaid());
                    orders[k].setTimer(order.getTimer());
                    orders[k].setArticles(order.getArticles());
                    orders[k].setComments(order.getComments());
                    orders[k].setServiceID(order.getServiceID());
                    orders[k].setDriverID(order.getDriverID());
                    orders[k].setCreateTime(order.getCreateTime());
                    orders[k].setDeliveryTime(order.getDeliveryTime());
                    orders[k].setPersons(order.getPersons());
                    orders[k].setLatitude(order.getLatitude());
                    orders[k].setLongitude(order.getLongitude());
                    orders[k].setCode(1, order.getCode(1));
                    orders[k].setCode(2, order.getCode(2));
                    // The staff ID may have changed, so the order's place in the sorted list is
                    // worked out again.
                    sort();
                    return 1;
                }
            if(newGo) {
                // numbers is raised first, so the new order goes to index numbers-1. The array
                // grows once numbers reaches maxnumbers: with 10 slots, adding the tenth order
                // makes numbers 10, the array becomes 20 slots and the order lands at index 9.
                numbers++;
                if (numbers>=maxnumbers) {
                    // The orders are copied into a temporary array and then back into a fresh
                    // array of the new size; the slots from numbers-1 onward are left null for the
                    // new order and later ones.
                    ords = new orderClass[maxnumbers + 10];
                    for (k = 0; k < numbers - 1; k++)
                        ords[k] = orders[k];
                    for (k = numbers - 1; k < maxnumbers + 10; k++)
                        ords[k] = null;
                    orders = null;
                    maxnumbers += 10;
                    orders = new orderClass[maxnumbers];
                    for (k = 0; k < numbers - 1; k++)
                        orders[k] = ords[k];
                    for (k = numbers - 1; k < maxnumbers; k++)
                        orders[k] = null;
                }
                // The incoming object itself becomes the list entry.
                orders[numbers-1] = order;

                sort();

                return 0;
            }
        }
        return -1;
    }

    /**
     * Bubble sort over the filled slots, ascending by staff ID and, within one staff ID, by order
     * ID. Example: (staff 2, id 5), (staff 1, id 9), (staff 1, id 3) ends as (1,3), (1,9), (2,5).
     * Only adjacent pairs that are out of order swap, so entries equal on both keys keep their
     * relative place.
     */
    private void sort() {
        int i, j;

        orderClass el;

        for (i = numbers-1; i > 0; --i) {
            for (j = 0; j < i; ++j) {
                if (orders[j].getStaffID() > orders[j+1].getStaffID()) {
                    el = orders[j];
                    orders[j] = orders[j+1];
                    orders[j+1] = el;
                } else 
                if (orders[j].getStaffID() == orders[j+1].getStaffID() && orders[j].getID() > orders[j+1].getID()) {
                    el = orders[j];
                    orders[j] = orders[j+1];
                    orders[j+1] = el;
                }
            }
        }
    }

    /**
     * Returns the array capacity, empty slots included, not the count of orders.
     */
    public int length() {
        return orders.length;
    }

    /**
     * Copies every order whose ID differs to the front of a temporary array, dropping all orders
     * with the given ID. Returns 0 if at least one order was removed, and -1 if none matched or
     * the list was empty.
     */
    public int deleteOrder(long id){
        if(numbers>0){
            orderClass [] ords = new orderClass[maxnumbers];
            int k, j;
            boolean fnd;
            fnd = false;
            k=numbers;
            // numbers is rebuilt as the count of kept orders; if nothing matches it ends at its
            // old value and the array is left untouched.
            numbers=0;
            for(j=0;j<k;j++)
                if(orders[j].getID()!=id){
                    ords[numbers]=orders[j];
                    numbers++;
                }
                else {
                    // actual is compared with the order's index before packing, so it turns to -1
                    // when the removed order sat in that slot.
                    if(actual==j) actual=-1;
                    fnd = true;
                }
            if(fnd) {
                for (j = 0; j < numbers; j++)
                    orders[j] = ords[j];
                for (j = numbers; j < maxnumbers; j++)
                    orders[j] = null;

                sort();

                return 0;
            }
        }
        return -1;
    }

    /**
     * Linear search over the filled slots; returns the first order with this ID, or null.
     */
    public orderClass getOrder(long id){
        orderClass order;
        for(int i=0;i<numbers;i++)
            if(orders[i].getID()==id) {
                order=orders[i];
                return  order;
            }
        return null;
    }

    /**
     * Returns the order at zero-based position number among those that pass the kindofday filter,
     * in sorted order. It returns null if fewer orders match, or if kindofday is 3 or unknown.
     * Kind 0: orders with no driver or with ORDER_BLOCKED status, status at least ORDER_MAKE, and
     * staffId and serviceI matching or 0 for any. Kind 1: the driver's orders with status strictly
     * between ORDER_BLOCKED and ORDER_CLOSED. Kind 2: the driver's ORDER_CLOSED orders.
     */
    public orderClass getOrder(int number, int kindofday, long staffId, long serviceI, long driverId){
        orderClass ord=null;
        int i, k;

        k=0;
        switch(kindofday){
            case 0:
                for(i=0;i<numbers;i++)
                    if((orders[i].getDriverID()==0 || orders[i].getStatus()==orderClass.ORDER_BLOCKED) && (orders[i].getStaffID()==staffId || staffId==0) && (orders[i].getServiceID()==serviceI || serviceI==0) && orders[i].getStatus() >= orderClass.ORDER_MAKE){
                        // k counts the matches seen so far; with number 2, the third matching
                        // order is returned.
                        if(k==number){
                            ord = orders[i];
                            break;
                        }
                        k++;
                    }
                break;
            case 1:
                for(i=0;i<numbers;i++)
                    if(orders[i].getDriverID() == driverId && orders[i].getStatus() > orderClass.ORDER_BLOCKED && orders[i].getStatus() < orderClass.ORDER_CLOSED){
                        if(k==number){
                            ord = orders[i];
                            break;
                        }
                        k++;
                    }
                break;
            case 2:
                for(i=0;i<numbers;i++)
                    if(orders[i].getDriverID() == driverId && orders[i].getStatus() ==orderClass.ORDER_CLOSED){
                        if(k==number){
                            ord = orders[i];
                            break;
                        }
                        k++;
                    }
                break;
            case 3:
                break;
        }
        return ord;
    }

    /**
     * Counts the orders that pass the kind filter. Kinds 0 and 1 use the same tests as getOrder's
     * kinds 0 and 1, and kind 3 uses the test of getOrder's kind 2. Kind 2 is like kind 0 but has
     * no staff test and requires status below ORDER_CLOSED. Any other kind gives 0.
     */
    public int getNumbers(int kind, long staff, long service, long driver){
        int i, ret;
        ret=0;

        switch (kind){
            case 0:
                for(i=0;i<numbers;i++)
                    if((orders[i].getDriverID()==0 || orders[i].getStatus()==orderClass.ORDER_BLOCKED) && (orders[i].getStaffID()==staff || staff==0) && (orders[i].getServiceID()==service || service==0) && orders[i].getStatus() >= orderClass.ORDER_MAKE)
                        ret++;
                break;
            case 1:
                for(i=0;i<numbers;i++)
                    if(orders[i].getDriverID() == driver && orders[i].getStatus() > orderClass.ORDER_BLOCKED && orders[i].getStatus() < orderClass.ORDER_CLOSED)
                        ret++;
                break;
            case 2:
                for(i=0;i<numbers;i++)
                    if((orders[i].getDriverID()==0 || orders[i].getStatus()==orderClass.ORDER_BLOCKED) && (orders[i].getServiceID()==service || service==0) && orders[i].getStatus() >= orderClass.ORDER_MAKE && orders[i].getStatus() < orderClass.ORDER_CLOSED)
                        ret++;
                break;
            case 3:
                for(i=0;i<numbers;i++)
                    if(orders[i].getDriverID() == driver && orders[i].getStatus() == orderClass.ORDER_CLOSED)
                        ret++;
                break;
        }
        return ret;
    }

    /**
     * Counts the orders whose staff ID equals id exactly, so 0 is not a wildcard here. They must
     * also be free as in getNumbers kind 2: no driver or ORDER_BLOCKED status, service matching or
     * 0, and status from ORDER_MAKE up to but not including ORDER_CLOSED.
     */
    public int calcFreeOrdersForWarehouse(long id, long service, long driver) {
        int res;

        res=0;
        for(int i=0;i<numbers;i++)
            if(orders[i].getStaffID() == id && (orders[i].getDriverID() == 0 || orders[i].getStatus() == orderClass.ORDER_BLOCKED) && (orders[i].getServiceID() == service || service == 0) && orders[i].getStatus() >= orderClass.ORDER_MAKE && orders[i].getStatus() < orderClass.ORDER_CLOSED)
                res++;

        return res;
    }

    /**
     * Adds one to the timer of each filled slot.
     */
    public void incTimers() {
        for(int i=0;i<numbers;i++)
            orders[i].setTimer(orders[i].getTimer()+1);
    }

    /**
     * Drops all orders and returns to ten empty slots; current and actual keep their values.
     */
    public void clearing(){
        numbers=0;
        maxnumbers=10;
        orders=new orderClass[maxnumbers];
        for(int i=0;i<maxnumbers;i++)
            orders[i]=null;
    }

    /**
     * Adds up article totals for orders of this driver with status 9. The result order is fixed:
     * delivery sum, discount, margin, order sum, sum with delivery, count, bonuses.
     */
    public double[] makeStat(long driver) {
        double deliverySumm, discount, marg, orderSumm, summWithDelivery, count, bonuses;
        double [] ret;
        articleManager art;

        deliverySumm=0; discount=0; marg=0; count=0; orderSumm=0; summWithDelivery=0; bonuses=0;

        for(int i=0;i<numbers;i++) {
            if(this.orders[i].getDriverID() == driver && this.orders[i].getStatus() == orderClass.ORDER_CLOSED) {
                // Each closed order's article string is parsed anew into an articleManager, whose
                // totals are added to the running sums.
                art = new articleManager(this.orders[i].getArticles());
                deliverySumm+=art.getDeliverySumm();
                discount+=art.getDiscount();
                marg+=art.getMargin();
                orderSumm+=art.getOrderSumm();
                summWithDelivery+=art.getSumm();
                // count is kept as a double so it fits into the result array at index 5.
                count++;
                bonuses+=art.getBonus();
            }
        }
        ret = new double[7];

        ret[0] = deliverySumm;
        ret[1] = discount;
        ret[2] = marg;
        ret[3] = orderSumm;
        ret[4] = summWithDelivery;
        ret[5] = count;
        ret[6] = bonuses;

        return ret;
    }
}
