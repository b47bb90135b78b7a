/*
 * Holds one order's values (ID, number, client, phone, two address and two code strings, staff and
 * order status codes, payment, timer, articles, comments, times, person count and coordinates) and
 * lets it cross process boundaries as an Android Parcelable. writeToParcel flattens the fields
 * into a Parcel in a fixed sequence, and CREATOR rebuilds an instance through the private Parcel
 * constructor, which must read them back in exactly that sequence. The public constructor sets
 * every field at once. After that, every field except the ID can be changed through a setter. The
 * address and code pairs are selected by position 1 or 2.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class orderClass implements android.os.Parcelable {
	
	/**
	 * Android finds this static field by name to unparcel the class. createFromParcel delegates to
	 * the private Parcel constructor, and newArray lets the platform build typed arrays of orders.
	 */
	public static final Parcelable.Creator<orderClass> CREATOR = new Parcelable.Creator<orderClass>() {
		public orderClass createFromParcel(Parcel in) {
			return new orderClass(in);
		}

		public orderClass[] newArray(int size) {
			return new orderClass[size];
		}
	};

	/**
	 * The write sequence differs from the field declaration order, because code and code2 go last.
	 * Any field added here must be read at the same point in the Parcel constructor, or every
	 * later value is read as the wrong type and field. Parcel's writeString accepts null, and
	 * readString gives it back as null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeInt(number);
		out.writeString(client);		
		out.writeString(address1);
		out.writeString(address2);		
		out.writeString(phone);
		out.writeLong(staffID);
		out.writeInt(staffStatus);
		out.writeInt(status);
		out.writeInt(warning);
		out.writeString(typePayment);
		out.writeInt(paid);
		out.writeInt(timer);
		out.writeString(articles);
		out.writeString(comments);
		out.writeLong(serviceID);
		out.writeLong(driverID);
		out.writeString(createTime);
		out.writeString(deliveryTime);
		out.writeInt(persons);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeString(code);
		out.writeString(code2);
	}

	/**
	 * Mirrors writeToParcel step by step. Parcels carry no field names, so only the position of
	 * each read ties it to its value.
	 */
	private orderClass(Parcel in) {
		id = in.readLong();
		number = in.readInt();
		client = in.readString();
		address1 = in.readString();
		address2 = in.readString();
		phone = in.readString();
		staffID = in.readLong();
		staffStatus = in.readInt();
		status = in.readInt();
		warning = in.readInt();
		typePayment = in.readString();
		paid = in.readInt();
		timer = in.readInt();
		articles = in.readString();
		comments = in.readString();
		serviceID = in.readLong();
		driverID = in.readLong();
		createTime= in.readString();
		deliveryTime= in.readString();
		persons = in.readInt();
		latitude = in.readDouble();
		longitude = in.readDouble();
		code = in.readString();
		code2 = in.readString();
	}

	/**
	 * Zero declares that the Parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Staff-side status codes run from 0 to 6, and the ORDER_ codes below run from 0 to 10. The
	 * two sets overlap in value, so a bare int does not show which set it belongs to.
	 */
	public final static int ORDER_STAFF_NONE = 0;
	public final static int ORDER_STAFF_SEND = 1;
	public final static int ORDER_STAFF_SEND_FAIL = 2;
	public final static int ORDER_STAFF_DEVELOPE = 3;
	public final static int ORDER_STAFF_MAKING = 4;
	public final static int ORDER_STAFF_WAITING = 5;
	public final static int ORDER_STAFF_READY = 6;
	
	public final static int ORDER_NONE = 0;
	public final static int ORDER_CREATE = 1;
	public final static int ORDER_EDIT  = 2;
	public final static int ORDER_MAKE = 3;
	public final static int ORDER_DEVELOPE = 4;
	public final static int ORDER_BLOCKED = 5;
	public final static int ORDER_ACCEPTED = 6;
	public final static int ORDER_READY = 7;
	public final static int ORDER_DELIVERY = 8;
	public final static int ORDER_CLOSED = 9;
	public final static int ORDER_BREAKING = 10;

	private long id;
	private int number;
	private String client;
	private String address1;
	private String address2;	
	private String code;
	private String code2;
	private String phone;
	private long staffID;
	private int staffStatus;
	private int status;
	private int warning;
	private String typePayment;
	private int paid;
	private int timer;
	private String articles;
	private String comments;
	private long serviceID;
	private long driverID;
	private String createTime;
	private String deliveryTime;
	private int persons;
	private double latitude;
	private double longitude;


	/**
	 * Stores every argument as given, with no checks, so null strings and zero IDs are kept. ctime
	 * and dtime fill createTime and deliveryTime. The parameter order matches the Parcel order,
	 * with the two codes last.
	 */
	public orderClass(long _id, int _number, String _client,
			String _address1, String _address2, String _phone, long _staffID,
			int _staffStatus, int _status, int _warning, String _typePayment, int _paid, int _timer,
			String _articles, String _comments, long _serviceID, long _driverID, String ctime, String dtime, int _persons,
			double _latitude, double _longitude, String _code, String _code2) {
		id = _id;
		number = _number;
		client = _client;
		address1 = _address1;
		address2 = _address2;
		phone = _phone;
		staffID = _staffID;
		staffStatus = _staffStatus;
		status = _status;
		warning = _warning;
		typePayment = _typePayment;
		paid = _paid;
		timer = _timer;
		articles = _articles;
		comments = _comments;
		serviceID = _serviceID;
		driverID = _driverID;
		createTime = ctime;
		deliveryTime = dtime;
		persons = _persons;
		latitude = _latitude;
		longitude = _longitude;
		code = _code;
		code2 = _code2;
		
	}
	
	public long getID(){
		return id;
	}
    
	public long getDriverID() {
		return driverID;
	}

	public void setDriverID(long _driverID) {
		driverID = _driverID;
	}
	
	public int getNumber() {
		return number;
	}

	public void setNumber(int _number) {
		number = _number;
	}
	
	public String getClient() {
		return client;
	}

	public void setClient(String _client) {
		client = _client;
	}
	
	/**
	 * Only positions 1 and 2 map to a field. Any other position, for example 0 or 3, returns an
	 * empty string rather than null.
	 */
	public String getAddress(int pos) {
		return (pos==1)?address1:((pos==2)?address2:"");
	}

	/**
	 * A position other than 1 or 2 is ignored, so setAddress(3, x) changes nothing.
	 */
	public void setAddress(int pos, String _address) {
		if(pos==1) address1 = _address;
		if(pos==2) address2 = _address;
	}
	
	
	/**
	 * Uses the same position rule as getAddress: 1 gives code, 2 gives code2, and anything else
	 * gives an empty string.
	 */
	public String getCode(int pos) {
		return (pos==1)?code:((pos==2)?code2:"");
	}

	public void setCode(int pos, String _code) {
		if(pos==1) code = _code;
		if(pos==2) code2 = _code;		
	}
	
	public String getPhone() {
		return phone;
	}

	public void setPhone(String _phone) {
		phone = _phone;
	}
	
	public long getStaffID() {
		return staffID;
	}

	public void setStaffID(long _staffID) {
		staffID = _staffID;
	}
	
	/**
	 * A long argument selects this overload; it sets the status as the int overload does.
	 */
	public void setStatus(long _status) {
		// The cast keeps only the low 32 bits. For example, 4294967297L (2^32 + 1) is stored as 1.
		status = (int) _status;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int _status) {
		status = _status;
	}
	public int getWarning() {
		return warning;
	}

	public void setWarning(int _warning) {
		warning = _warning;
	}
	
	public int getStaffStatus() {
		return staffStatus;
	}

	public void setStaffStatus(int _staffStatus) {
		staffStatus = _staffStatus;
	}
	
	public String getTypePayment() {
		return typePayment;
	}
	
	public void setTypePayment(String _typePayment) {
		typePayment = _typePayment;
	}
	
	
	public int getPaid() {
		return paid;
	}
	
	public void setPaid(int _paid) {
		paid = _paid;
	}
	
	public int getTimer() {
		return timer;
	}
	
	public void setTimer(int _timer) {
		timer = _timer;
	}
	
	public String getArticles() {
		return articles;
	}
	
	public void setArticles(String _articles) {
		articles = _articles;
	}
	
	public String getComments() {
		return comments;
	}
	
	public void setComments(String _comments) {
		comments = _comments;
	}	
	
	
	public long getServiceID() {
		return serviceID;
	}
	
	public void setServiceID(long _serviceID) {
		serviceID = _serviceID;	
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public void setCreateTime(String _createTime) {
		createTime = _createTime;	
	}

	public String getDeliveryTime() {
		return deliveryTime;
	}
	
	public void setDeliveryTime(String _deliveryTime) {
		deliveryTime = _deliveryTime;	
	}
	
	public int getPersons() {
		return persons;
	}
	
	public void setPersons(int _persons) {
		persons = _persons;	
	}

	public double getLatitude() {
		return latitude;	
	}
	
	public void setLatitude(double _latitude) {
		latitude = _latitude;	
	}
	
	public double getLongitude() {
		return longitude;	
	}
	
	public void setLongitude(double _longitude) {
		longitude = _longitude;	
	}

 }
