/*
 * Holds one client session in a single object: connection settings and credentials, the user id,
 * several status codes, and the order, staff, warehouse, service, chat and pattern managers.
 * saveData and loadData move settings to and from the default SharedPreferences. initialize
 * rebuilds the per-session managers and selections. Selecting a service, adding an order or
 * deleting one makes the warehouse manager recalculate from the orders, the current service and
 * the user id. A positive linking warehouse overrides the current warehouse selection, and the two
 * flags from setProgFlags decide the staff and district blocking checks.
 */
package app.elnolia;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Random;

public class initClass {

    public static final int TESTING = 0;
    public static final int FULLING = 0;

    public static final boolean useDNS = false;

    /**
     * Codes stored in status, oldStatus, quitStatus and the detail, make, message, chat and
     * message-order sub-status fields. The values run from 0 to 31 and no two are equal, so any
     * one of them can be compared with == against a stored status.
     */
    public static final int STATUS_QUIT = 0;
    public static final int STATUS_AUTH = 1;
    public static final int STATUS_PARKING = 2;
    public static final int STATUS_IDENT = 3;
    public static final int STATUS_FREE_ORDERS = 4;
    public static final int STATUS_FULL_ORDER = 5;
    public static final int STATUS_WAIT_FREE_ORDER = 6;
    public static final int STATUS_MAKE_ORDER = 7;
    public static final int STATUS_MSGS = 8;
    public static final int STATUS_STAFFS = 9;
    public static final int STATUS_WAIT_TIMEOUT_ORDER = 10;
    public static final int STATUS_WORK_ORDERS = 11;
    public static final int STATUS_MAKE_ORDERS = 12;
    public static final int STATUS_WAIT_MAKE_ORDERS = 13;
    public static final int STATUS_WAIT_WORK_ORDERS = 14;
    public static final int STATUS_CONFIRM_FREE_ORDER = 15;
    public static final int STATUS_START = 16;
    public static final int STATUS_BAD_AUTH = 17;
    public static final int STATUS_NOCONNECT = 18;
    public static final int STATUS_DETAIL_WORK_ORDER = 19;
    public static final int STATUS_DETAIL_FREE_ORDER = 20;
    public static final int STATUS_CONFIRM_WORK_ORDER = 21;
    public static final int STATUS_CONFIRM_MAKE_ORDER = 22;
    public static final int STATUS_PATTERN = 23;
    public static final int STATUS_ENDING = 24;
    public static final int STATUS_GPS = 25;
    public static final int STATUS_DETAIL_MAKE_ORDER = 26;
    public static final int STATUS_TAKE_MAKE_ORDERS = 27;
    public static final int STATUS_MSG_ORDER = 28;
    public static final int STATUS_REGISTER_TO_STAFF = 29;
    public static final int STATUS_REGISTER_TO_PARKING = 30;
    public static final int STATUS_MSG_DISPATCHER = 31;

    /**
     * Keys for setSound, getSound and getSoundUri. Any other value is ignored by the setter and
     * yields null from the getters.
     */
    public static final int CHAT_SOUND = 1;
    public static final int NEW_ORDER_SOUND = 2;
    public static final int ORDER_SOUND = 3;
    public static final int CANCEL_SOUND = 4;

    /**
     * Keys for setPushStatus and getPushStatus. Any other value is ignored by the setter and reads
     * as false.
     */
    public static final int PUSH_NEW_ORDER = 1;
    public static final int PUSH_ORDER = 2;
    public static final int PUSH_CANCEL = 3;

    /**
     * The constructor sets both credentials to "1". They keep that value until loadData or the
     * setters replace it.
     */
    private String username, password;
    private String host1, host2;
    private int port1, port2;
    //Очередь заказов для текущей мойки для текущего пользователя!
    private orderManager orders;
    //Список всех объектов
    private staffManager staffs;
    /**
     * Only 0 or 1 is written here, by unblockStaffs and blockStaffs. getStaffsBlocking also
     * consults Flag2.
     */
    private int staffsBlocking;

    private int cid;
    private long myid;
    private int chatMessages;

    /**
     * Written only by setProgFlags. Java int fields start at 0, so before that call
     * getStaffsBlocking and getDistrictsBlocking both return true.
     */
    private int Flag1;
    private int Flag2;

    /**
     * The constructor does not assign these, so both hold 0 (STATUS_QUIT) until initialize sets
     * them to STATUS_PARKING.
     */
    private int quitStatus, oldStatus;
    private String endDescription;

    //Текущее состояние процесса
    private int status;
    private int msgStatus;
    private int chatStatus;
    private int detailsStatus;
    private int makeStatus;
    private int msgOrderStatus;

    private boolean starting;
    private boolean sound;

    private chatManager chat;
    private patternManager patterns;

    //Список мест МОйки
    private warehouseManager warehouses;
    //список услуг
    private serviceManager services;

    //Текущее место мойки
    private long currentWarehouse;
    //Текущая услуга
    private long currentService;
    //Текущий заказ ИД
    private long currentOrder;

    private Context context;

    private double cityLatitude;
    private double cityLongitude;
    private int cityZoom;
    private String IMEI;
    private int freeOrdersFlag;
    /**
     * When greater than 0, the warehouse lookups below use this id in place of currentWarehouse or
     * a list position. A value of 0 turns that override off.
     */
    private long linkingWarehouse;

    private String chatSound;
    private String orderSound;
    private String newOrderSound;
    private String cancelSound;

    private boolean notify;
    private boolean pushNewOrder, pushOrder, pushCancel;

    /**
     * Sets every status field to STATUS_START. The exceptions are detailsStatus, makeStatus and
     * msgOrderStatus, which get their own starting screens. Hosts stay null and ports 0 until
     * loadData or the setters fill them.
     */
    public initClass(Context c) {
        sound = true;
        orders = new orderManager();
        staffs = new staffManager();
        context = c;
        staffsBlocking = 0;

        cid = 1;
        username = "1";
        password = "1";
        host1 = null;
        host2 = null;
        port1 = 0;
        port2 = 0;
        myid = 0;
        chatMessages = 0;
        status = STATUS_START;
        msgStatus = STATUS_START;
        chatStatus = STATUS_START;
        chat = new chatManager(40, 24);
        patterns = new patternManager();
        warehouses = new warehouseManager();
        services = new serviceManager();
        currentWarehouse = 0;
        currentService = 0;
        cityLatitude = 0;
        cityLongitude = 0;
        cityZoom = 0;
        starting = false;

        IMEI = "";
        detailsStatus = STATUS_FULL_ORDER;
        currentOrder = 0;
        makeStatus = STATUS_MAKE_ORDERS;
        msgOrderStatus = STATUS_FREE_ORDERS;
        freeOrdersFlag = 0;
        linkingWarehouse = 0;

        chatSound = null;
        orderSound = null;
        newOrderSound = null;
        cancelSound = null;

        notify = false;

        pushNewOrder=false;
        pushOrder=false;
        pushCancel=false;
    }

    /**
     * Resets per-session state only. Credentials, cid, hosts, ports, chat, patterns, sounds, push
     * flags and the status fields keep their values. Each manager is replaced with a new object
     * rather than cleared, so a reference obtained earlier from getOrders, getStaffs,
     * getWarehouses or getServices keeps pointing at the old data. Staff blocking is lifted
     * through unblockStaffs. setStarting(false) leaves sound as it was, so sound is set to true
     * directly.
     */
    public void initialize() {
        unblockStaffs();
        setStarting(false);
        sound = true;
        myid = 0;
        chatMessages = 0;

        orders = null;
        staffs = null;
        warehouses = null;
        services = null;

        orders = new orderManager();
        staffs = new staffManager();

        oldStatus = STATUS_PARKING;
        quitStatus = STATUS_PARKING;
        endDescription = null;

        warehouses = new warehouseManager();
        services = new serviceManager();
        currentWarehouse = 0;
        currentService = 0;
        currentOrder = 0;
        freeOrdersFlag = 0;
        linkingWarehouse = 0;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric text. In that case cid
     * keeps its previous value.
     */
    public void setCID(String value) {
        cid = Integer.parseInt(value);
    }

    public void setUsername(String value) {
        username = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    /**
     * Only num 1 or 2 is stored. Any other number is silently ignored, and the same holds for both
     * setPort overloads.
     */
    public void setHost(int num, String value) {
        if (num == 1) host1 = value;
        if (num == 2) host2 = value;
    }

    public void setPort(int num, String value) {
        if (num == 1) port1 = Integer.parseInt(value);
        if (num == 2) port2 = Integer.parseInt(value);
    }

    public void setPort(int num, int value) {
        if (num == 1) port1 = value;
        if (num == 2) port2 = value;
    }
    public void setNotify(boolean value) {notify=value;}
    public boolean getNotify() {return notify;}

    public void setIMEI(String value) {
        IMEI = value;
    }

    public String getIMEI() {
        return IMEI;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Builds the text through string concatenation, so cid 7 gives "7".
     */
    public String getCID() {
        return "" + cid;
    }

    public int getICID() {
        return cid;
    }

    /**
     * Returns an empty string for any num other than 1 or 2, and the port as text otherwise, for
     * example "0" before loadData.
     */
    public String getPort(int num) {
        return (num == 1 ? "" + port1 : (num == 2 ? "" + port2 : ""));
    }

    public int getIPort(int num) {
        return (num == 1 ? port1 : (num == 2 ? port2 : 0));
    }

    /**
     * For num 1 or 2 this can return null, because the constructor leaves both hosts null until
     * loadData or setHost runs.
     */
    public String getHost(int num) {
        return (num == 1 ? host1 : (num == 2 ? host2 : ""));
    }

    public void setMyID(long iid) {
        myid = iid;
    }

    public long getMyID() {
        return myid;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Hosts and ports are set to fixed values first, so those are the values written and the
     * fields are changed in memory as well. commit writes synchronously and blocks the calling
     * thread until the preferences are stored. The device id is stored under the key iddevice.
     */
    public void saveData() {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor appPreferenceEditor = appPreferences.edit();
        host1 = "app.server.example";
        port1 = 10000;
        host2 = "app.server.example";
        port2 = 10000;

        appPreferenceEditor.putString("host1", host1);
        appPreferenceEditor.putString("host2", host2);
        appPreferenceEditor.putInt("port1", port1);
        appPreferenceEditor.putInt("port2", port2);
        appPreferenceEditor.putString("username", username);
        appPreferenceEditor.putString("password", password);
        appPreferenceEditor.putInt("cid", cid);
        appPreferenceEditor.putString("iddevice", IMEI);
        appPreferenceEditor.putString("chatSound", chatSound);
        appPreferenceEditor.putString("orderSound", orderSound);
        appPreferenceEditor.putString("newOrderSound", newOrderSound);
        appPreferenceEditor.putString("cancelSound", cancelSound);

        appPreferenceEditor.putBoolean("pushNewOrder", pushNewOrder);
        appPreferenceEditor.putBoolean("pushOrder", pushOrder);
        appPreferenceEditor.putBoolean("pushCancel", pushCancel);

        appPreferenceEditor.commit();
    }

    /**
     * Missing keys fall back to empty strings, 0, null sounds and false push flags. The stored
     * hosts and ports are read and then replaced by the same fixed values saveData writes.
     */
    public void loadData() {
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        host1 = appPreferences.getString("host1", "");
        host2 = appPreferences.getString("host2", "");
        port1 = appPreferences.getInt("port1", 0);
        port2 = appPreferences.getInt("port2", 0);
        username = appPreferences.getString("username", "");
        password = appPreferences.getString("password", "");
        cid = appPreferences.getInt("cid", 0);
        IMEI = appPreferences.getString("iddevice", "");
        host1 = "app.server.example";
        port1 = 10000;
        host2 = "app.server.example";
        port2 = 10000;
        // An empty device id, for example on first run, gets a generated one. It lives only in
        // memory until saveData stores it.
        if ("".equals(IMEI)) {
            // Example: at 1000000 seconds, masking with ~0xFFFF keeps 983040. OR-ing in random low
            // bits 0x1234 (4660) gives an id of 987700.
            Random rand = new Random();
            // Верхние биты — время в секундах, младшие 16 бит — случайные
            long sessidKeyInt = (System.currentTimeMillis() / 1000L & ~0xFFFFL) | (rand.nextLong() & 0xFFFFL);
            IMEI = "" + sessidKeyInt;
        }
        chatSound = appPreferences.getString("chatSound", null);
        orderSound = appPreferences.getString("orderSound", null);
        newOrderSound = appPreferences.getString("newOrderSound", null);
        cancelSound = appPreferences.getString("cancelSound", null);
        pushNewOrder = appPreferences.getBoolean("pushNewOrder", false);
        pushOrder = appPreferences.getBoolean("pushOrder", false);
        pushCancel = appPreferences.getBoolean("pushCancel", false);
    }

    public void setFreeOrdersFlag(int flag) {
        freeOrdersFlag = flag;
    }

    public void setLinkingWarehouse(long id) {
        linkingWarehouse = id;
    }

    public int getFreeOrdersFlag() {
        return freeOrdersFlag;
    }

    public long getLinkingWarehouse() {
        return linkingWarehouse;
    }

    public staffManager getStaffs() {
        return staffs;
    }

    public patternManager getPatterns() {
        return patterns;
    }

    public void setPattern(long i, String name) {
        patterns.setPattern(new patternClass(i, name));
    }

    public void setStatus(int st) {
        status = st;
    }

    public int getStatus() {
        return status;
    }

    public void setOldStatus(int st) {
        oldStatus = st;
    }

    public int getOldStatus() {
        return oldStatus;
    }

    public void setQuitStatus(int st) {
        quitStatus = st;
    }

    public int getQuitStatus() {
        return quitStatus;
    }

    public void setEndDescription(String s) {
        endDescription = s;
    }

    public String getEndDescription() {
        return endDescription;
    }

    public void initData() {
        // Works on the existing order, warehouse and service managers instead of replacing them as
        // initialize does. References handed out earlier therefore stay the ones in use.
        orders.clearing();
        warehouses.clearing();
        services.clearing();
    }

    public void incOrdersTimer() {
        orders.incTimers();
    }

    /**
     * The warehouse recalculation follows every order change. Without it, whatever warehouses
     * derives from the order list would keep reflecting the removed order.
     */
    public void deleteOrder(long order) {
        orders.deleteOrder(order);
        warehouses.recalc(orders, currentService, getMyID());
    }

    /**
     * Returns whatever status orders.addOrder reports, but the warehouse recalculation runs
     * regardless of that result.
     */
    public int addOrder(orderClass order, boolean spec) {
        int st = orders.addOrder(order, spec);
        warehouses.recalc(orders, currentService, getMyID());
        return st;
    }

    public orderManager getOrders() {
        return orders;
    }

    ;

    /**
     * Passes the current warehouse, service and user id along with from. The result therefore
     * depends on those selections as well as on id.
     */
    public orderClass getOrder(int id, int from) {
        return orders.getOrder(id, from, currentWarehouse, currentService, getMyID());
    }

    public double[] getStatOrders() {
        return orders.makeStat(getMyID());
    }

    ;

    public orderClass getOrderForID(long id) {
        return orders.getOrder(id);
    }

    public int getListOrdersLength(int from) {
        // Takes the same from, warehouse, service and user id arguments as getOrder. Callers
        // iterating positions should use the same from value for both calls.
        return orders.getNumbers(from, currentWarehouse, currentService, getMyID());
    }

    public void setCurrentOrder(long id) {
        currentOrder = id;
    }

    public long getCurrentOrderID() {
        return currentOrder;
    }

    public warehouseManager getWarehouses() {
        return warehouses;
    }

    ;

    /**
     * With a linking warehouse set, num is ignored and the linked warehouse is returned for every
     * position. That matches getListWarehousesLength reporting exactly 1.
     */
    public warehouseClass getWarehouseForPosition(int num) {
        return ((getLinkingWarehouse() > 0) ? warehouses.search(getLinkingWarehouse())
                : warehouses.getWarehouseForPosition(num, currentService));
    }

    public warehouseClass getWarehouseForID(long warehouse) {
        return warehouses.search(warehouse);
    }

    /**
     * An id that the warehouse manager cannot find leaves currentWarehouse unchanged instead of
     * storing a dangling id.
     */
    public void setWarehouse(long warehouse) {
        if (getWarehouseForID(warehouse) != null) currentWarehouse = warehouse;
    }

    public int getListWarehousesLength() {
        // The count is per current service unless a linking warehouse is set, in which case it is
        // fixed at 1.
        return ((getLinkingWarehouse() > 0) ? 1 : warehouses.getNumbers(currentService));
    }

    public warehouseClass getCurrentWarehouse() {
        // The linking warehouse takes precedence, so setWarehouse has no visible effect while
        // linkingWarehouse is positive.
        return ((getLinkingWarehouse() > 0) ? warehouses.search(getLinkingWarehouse()) : warehouses.search(currentWarehouse));
    }

    public serviceManager getServices() {
        return services;
    }

    ;

    /**
     * Unknown service ids are ignored. A valid one also triggers a warehouse recalculation,
     * because warehouse lists and counts are taken per current service.
     */
    public void setService(long service) {
        if (getServiceForID(service) != null) {
            currentService = service;
            warehouses.recalc(orders, currentService, getMyID());
        }
    }

    public serviceClass getServiceForPosition(int num) {
        return services.getServiceForPosition(num);
    }

    public serviceClass getServiceForID(long service) {
        return services.getServiceForID(service);
    }

    public serviceClass getCurrentService() {
        return services.getServiceForID(currentService);
    }

    public int getListServicesLength() {
        return services.getNumbers();
    }

    public void addToChat(int who, String text) {
        chat.add(who, text);
    }

    public String getChatText() {
        return chat.getText();
    }

    public void setProgFlags(int flag1, int flag2) {
        Flag1 = flag1;
        Flag2 = flag2;
    }

    /**
     * Only 1 and 2 map to stored flags. Any other number yields 0.
     */
    public int getProgFlag(int num) {
        int flag = 0;
        switch (num) {
            case 1:
                flag = Flag1;
                break;
            case 2:
                flag = Flag2;
                break;
            default:
                flag = 0;
                break;

        }
        return flag;
    }

    public boolean getStaffsBlocking() {
        // True when blockStaffs was called or when Flag2 is 0. With staffsBlocking 0 and Flag2 1
        // this returns false.
        return ((staffsBlocking == 1) || (Flag2 == 0));
    }

    public boolean getDistrictsBlocking() {
        // Depends only on Flag1. There is no separate block or unblock call for districts.
        return (Flag1 == 0);
    }

    public void blockStaffs() {
        staffsBlocking = 1;
    }

    public void unblockStaffs() {
        staffsBlocking = 0;
    }

    public void setChatStatus(int chat_status) {
        chatStatus = chat_status;
    }

    public int getChatStatus() {
        return chatStatus;
    }

    public void setMsgStatus(int status) {
        msgStatus = status;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setDetailsStatus(int details_status) {
        detailsStatus = details_status;
    }

    public int getDetailsStatus() {
        return detailsStatus;
    }

    public void setMakeStatus(int make_status) {
        makeStatus = make_status;
    }

    public int getMakeStatus() {
        return makeStatus;
    }

    public void setMsgOrderStatus(int status) {
        msgOrderStatus = status;
    }

    public int getMsgOrderStatus() {
        return msgOrderStatus;
    }

    /**
     * Turning starting on also re-enables sound. Turning it off leaves the sound setting
     * untouched.
     */
    public void setStarting(boolean s) {
        starting = s;
        if (s) setPlaySound(true);
    }

    public boolean getStarting() {
        return starting;
    }

    public void setPlaySound(boolean s) {
        sound = s;
    }

    public boolean getPlaySound() {
        return sound;
    }

    public void setChatMessages(int m) {
        chatMessages = m;
    }

    public void incChatMessages() {
        chatMessages++;
    }

    public int getChatMessages() {
        return chatMessages;
    }

    public void setCityLatitude(double cityLat) {
        cityLatitude = cityLat;
    }

    public void setCityLongitude(double cityLng) {
        cityLongitude = cityLng;
    }

    public void setCityZoom(int zoom) {
        cityZoom = zoom;
    }

    public double getCityLatitude() {
        return cityLatitude;
    }

    public double getCityLongitude() {
        return cityLongitude;
    }

    public int getCityZoom() {
        return cityZoom;
    }

    /**
     * The CHAT_SOUND, NEW_ORDER_SOUND, ORDER_SOUND and CANCEL_SOUND keys select which stored
     * string is replaced. The change reaches preferences only on the next saveData.
     */
    public void setSound(int i, String s) {
        switch (i) {
            case CHAT_SOUND:
                chatSound = s;
                break;
            case NEW_ORDER_SOUND:
                newOrderSound = s;
                break;
            case ORDER_SOUND:
                orderSound = s;
                break;
            case CANCEL_SOUND:
                cancelSound = s;
                break;
            default:
                break;
        }
    }

    public String getSound(int i) {
        String sound = null;
        switch (i) {
            case CHAT_SOUND:
                sound = chatSound;
                break;
            case NEW_ORDER_SOUND:
                sound = newOrderSound;
                break;
            case ORDER_SOUND:
                sound = orderSound;
                break;
            case CANCEL_SOUND:
                sound = cancelSound;
                break;
            default:
                break;
        }
        return sound;
    }
    /**
     * Returns null for an unknown key, an unset sound or an empty string. Only non-empty text is
     * passed to Uri.parse.
     */
    public Uri getSoundUri(int i) {
        Uri sound = null;
        String s = getSound(i);
        if (s!=null && !s.isEmpty()) sound = Uri.parse(s);
        return sound;
    }
    public boolean getPushStatus(int i) {
        boolean flag=false;
        switch (i) {
            case PUSH_NEW_ORDER:
                flag = pushNewOrder;
                break;
            case PUSH_ORDER:
                flag = pushOrder;
                break;
            case PUSH_CANCEL:
                flag = pushCancel;
                break;
            default:
                break;
        }
        return flag;
    }
    /**
     * The change is in memory only until saveData writes all three push flags.
     */
    public void setPushStatus(int i, boolean f) {
        switch (i) {
            case PUSH_NEW_ORDER:
                pushNewOrder = f;
                break;
            case PUSH_ORDER:
                pushOrder = f;
                break;
            case PUSH_CANCEL:
                pushCancel = f;
                break;
            default:
                break;
        }
    }

}
