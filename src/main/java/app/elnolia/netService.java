package app.elnolia;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bound service that owns the network client, the GPS hook and the shared initClass state, and
 * exposes them to clients through the INetService binder.
 */
public class netService extends Service {
	private NotificationManager mNM;

	// Hook up to the GPS system.
	private final locationGPSService GPS = new locationGPSService();

	// This is the actual network interface to talk to the server.
	private NetClass client;
	// The more abstract interface to talk to the server.
	private static initClass init;
	
	private Thread thread;
	
	private Thread timer;
	
	/**
	 * Read by the timer thread and set from binder calls; the timer loop stops once this becomes
	 * true.
	 */
	private volatile boolean quit = false;

	/**
	 * This is the object that receives interactions from clients.
	 */
	IBinder myNetServiceStub = new INetService.Stub() {
		// Every command call is dropped silently while client is null, which is the case until
		// onCreate has built the NetClass.
		public void resendCommand(CommandClass cmd) {
			if (client != null)
				NetClass.resendCommand(cmd);
		}

		public void sendCommand(CommandClass cmd) {
			if (client != null)
				NetClass.sendCommand(cmd);
		}

		public CommandClass recvCommand() {
			return (client != null) ? client.readCommand() : null;
		}

		// Stops the client before setting quit, so the tick thread ends after at most one more
		// sleep of one second.
		public void quiting() {
			if (client != null)
				client.stop();
			// The timer loop reads this flag on each pass and exits when it is true.
			quit = true;
		}

		public String getChatText() {
			return init.getChatText();
		}

		public void addToChat(int msgType, String line) {
			init.addToChat(msgType, line);
		}

		public int getChatMessages() {
			return init.getChatMessages();
		}

		public void resetChatMessages() {
			init.setChatMessages(0);
		}

		public orderManager getOrders() {
			return init.getOrders();
		}

		public int getListOrdersLength(int source) {
			return init.getListOrdersLength(source);
		}

		public orderClass getOrder(int pos, int source) {
			return init.getOrder(pos, source);
		}

		public orderClass getOrderForID(long ID) {
			return init.getOrderForID(ID);
		}

		public double[] getStatOrders() {
			return init.getStatOrders();
		}

		public void setCurrentOrder(long ID) {
			init.setCurrentOrder(ID);
		}

		public int getListWarehousesLength() {
			return init.getListWarehousesLength();
		}

		public warehouseClass getWarehouseForPosition(int pos) {
			return init.getWarehouseForPosition(pos);
		}

		public warehouseClass getWarehouseForID(long ID) {
			return init.getWarehouseForID(ID);
		}

		public void setWarehouse(long ID) {
			init.setWarehouse(ID);
		}

		public warehouseClass getCurrentWarehouse() {
			return init.getCurrentWarehouse();
		}

		public int getListServicesLength() {
			return init.getListServicesLength();
		}

		public serviceClass getServiceForPosition(int pos) {
			return init.getServiceForPosition(pos);
		}

		public serviceClass getCurrentService() {
			return init.getCurrentService();
		}

		public serviceClass getServiceForID(long ID) {
			return init.getServiceForID(ID);
		}

		public void setSound(int nr, String file) {
			init.setSound(nr, file);
		}

		public String getSound(int nr) {
			return init.getSound(nr);
		}

		// Turns sound off before asking the server to reload, so reloaded data does not trigger
		// sounds.
		public void startReloading() {
			init.setPlaySound(false);
			sendCommand(new CommandClass(1, CommandClass.CMD_RELOADING_DATA, 123456, 0));
		}

		public void setPushStatus(int nr, boolean status) {
			init.setPushStatus(nr, status);
		}

		public boolean getPushStatus(int nr) {
			return init.getPushStatus(nr);
		}

		public void startNotify() {
			init.setNotify(true);
		}

		public void stopNotify() {
			init.setNotify(false);
		}

		public void setService(long sID) {
			init.setService(sID);
		}
		
		// Keeps the previous status as the old status and copies it into the quit status when they
		// differ. The order matters: old status must be taken before the new status overwrites it.
		public void setStatus(int status) {
			init.setOldStatus(init.getStatus());
			if (init.getQuitStatus() != init.getOldStatus())
				init.setQuitStatus(init.getOldStatus());

			init.setStatus(status);
		}

		public void setOnlyStatus(int status) {
			init.setStatus(status);
		}

		public void setChatStatus(int status) {
			init.setChatStatus(status);
		}

		public void setMsgStatus(int status) {
			init.setMsgStatus(status);
		}
		

		public staffManager getStaffs() {
			return init.getStaffs();
		}

		// Returns 0 when there is no staff manager or no current staff member, so callers treat 0
		// as "nobody".
		public long getActualStaffID() {
			return ((init.getStaffs() != null) 
					&& init.getStaffs().getActualStaff() != null) ?
					init.getStaffs().getActualStaff().getID()
					: 0;
		}

		// Returns {0.0, 0.0} when no fix is available, so a real position at 0,0 cannot be told
		// apart from "no location".
		public double[] getGPSPosition() {
			double[] position = {0.0, 0.0};
			if (GPS != null) {
				Location location = GPS.getLatestLocation();
				if (location != null) {
					position[0] = location.getLatitude();
					position[1] = location.getLongitude();
				}
			}
			return position;
		}

		public String getEndDescription() {
			return init.getEndDescription();
		}

		// Host changes are saved first and then pushed to a live client, so they also hold after a
		// restart.
		public void setHost(int i, String host) {
			init.setHost(i, host);
			init.saveData();
			if (client != null)
				client.setHost(i, host);
		}

		public void setPort(int i, int port) {
			init.setPort(i, port);
			init.saveData();
			if (client != null)
				client.setPort(i, port);
		}

		public String getPassword() {
			return init.getPassword();
		}

		public int getProgFlag(int i) {
			return init.getProgFlag(i);
		}
		
		// Only the current staff member is null-checked here; getStaffs() itself is assumed
		// non-null.
		public String getRegStaff() {
			staffClass s = init.getStaffs().getActualStaff();
			return s != null ? s.getName() : null;
		}

		public boolean getStaffBlocking() {
			return init.getStaffsBlocking();
		}
		
		public boolean getDistrictBlocking() {
			return init.getDistrictsBlocking();
		}
		
		public int getStatus() {
			return init.getStatus();
		}

		public int getOldStatus() {
			return init.getOldStatus();
		}

		public int getQuitStatus() {
			return init.getQuitStatus();
		}

		public int getMsgStatus() {
			return init.getMsgStatus();
		}

		public int getMsgOrderStatus() {
			return init.getMsgOrderStatus();
		}

		public patternManager getPatterns() {
			return init.getPatterns();
		}

		public int getChatStatus() {
			return init.getChatStatus();
		}

		public void setCID(String cid) {
			init.setCID(cid);
			init.saveData();
		}

		public void setPassword(String password) {
			init.setPassword(password);
			init.saveData();
		}

		public void setUsername(String username) {
			init.setUsername(username);
			init.saveData();
		}

		public String getCID() {
			return init.getCID();
		}

		public String getUsername() {
			return init.getUsername();
		}

		public int getPort(int i) {
			return init.getIPort(i);
		}

		public String getHost(int i) {
			return init.getHost(i);
		}

		public double getCityLatitude() {
			return init.getCityLatitude();
		}

		public double getCityLongitude() {
			return init.getCityLongitude();
		}

		public int getCityZoom() {
			return init.getCityZoom();
		}

		// Copies both host/port slots (1 and 2) into the client, then restarts the connection so
		// the new endpoints take effect. Returns false only when no client exists yet.
		public boolean connect() {
			if (client != null) {
				for (int i = 1; i <= 2; ++i) {
					client.setHost(i, init.getHost(i));
					client.setPort(i, init.getIPort(i));
				}

				client.stopConnection();
				client.connect();
				client.startConnection();
				return true;
			} else {
				return false;
			}
		}

		public void disconnect() {
			if (client != null) {
				client.stopConnection();
				client.connect();
			}
		}
	};

	@Override
	public IBinder onBind(Intent tmp) {
		return myNetServiceStub;
	}

	@Override
	public void onStart(Intent i, int j) {
		handleCommand(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		init.loadData();
		return Service.START_STICKY;
	}

	/**
	 * Shows the foreground notification so the service is less likely to be killed while it holds
	 * the server connection.
	 */
	void handleCommand(Intent intent) {
		// Show notification.
		CharSequence text = getText(R.string.foreground_service_started);
		Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);
		notification.setLatestEventInfo(this, getText(R.string.app_name), text,
				contentIntent);

		startForegroundCompat(R.string.foreground_service_started, notification);

	}
	
	/**
	 * Parameter lists used to look up startForeground(int, Notification) and
	 * stopForeground(boolean) by reflection.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };
	
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	/**
	 * Start foreground mode.
	 * 
	 * Try to use new API if it's there.  If not and we dealing with phones running the old OS, use our own compatibility method.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	        	mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke startForeground", e);
	        }
	        // Returns even when the invoke failed; the old API is not tried as a fallback in that
	        // case.
	        return;
	    }
	    
	    // Fall back on the old API.
	    setForeground(true);
	    mNM.notify(id, notification);
	}

	/**
	 * Stop foreground mode.
	 * 
	 * Try to use new API if it's there.  If not and we dealing with phones running the old OS, use our own compatibility method.
	 */
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	        	mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke stopForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke stopForeground", e);
	        }
	        return;
	    }
	    
	    // Fall back on the old API.  Note to cancel BEFORE changing the
	    // foreground state, since we could be killed at that point.
	    mNM.cancel(id);
	    setForeground(false);
	}

	/**
	 * This is executed by Android when the service is created.
	 */
	@Override
	public void onCreate() {
		// Must run before handleCommand, because the fallback path in startForegroundCompat uses
		// mNM.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    // Get the new foreground API methods.
	    try {
	        // If either method is missing, both stay null, so the start and stop paths always pick
	        // the same API.
	        mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
	        mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
	    } catch (NoSuchMethodException e) {
	        // Running on an older platform.
	        mStartForeground = mStopForeground = null;
	    }
		client = null;
		init = new initClass(getApplicationContext());
		
		// Pass the GPS on only if it initialized successfully.
		locationGPSService gps = this.GPS;
		if (gps != null) {
			// A GPS that fails init is passed to NetClass as null. The field GPS keeps the
			// instance, so getGPSPosition still asks it for a location.
			if (!gps.init(this)) {
				gps = null;
			}
		}

		// Run the network client on its own thread so onCreate() returns immediately.
		thread = new Thread(null, (client = new NetClass(gps, new netManager(init), getApplicationContext())), "netServiceBackground");
		thread.start();

		// Posts a TICK to the main-thread handler about once per second until quit is set, which
		// drives incOrdersTimer.
		timer = new Thread(new Runnable()
		{
			public void run()
			{
				while (!quit)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException ie)
					{
					}
					// Message.obtain reuses pooled messages instead of allocating a new one each
					// second.
					Message msg = Message.obtain(null, TICK);
					mMessenger.sendMessage(msg);
				}
			}
		});
		timer.start();
	}

	/**
	 * This method is executed whenever the NetService is about to get destroyed.
	 */
	@Override
	public void onDestroy() {
		// Stops the timer, and waits at most 10 seconds for the network thread to finish.
		super.onDestroy();
		quit = true;

		// Close the network client.
		if (client != null)
			client.close();

		if (GPS != null) {
			GPS.disableLocationListening();
		}

		// Give the background work time to shut down.
		try {
			thread.join(10000);
		} catch (InterruptedException ie) {
		}
	}

	protected static final int TICK = 1;

	@SuppressLint("HandlerLeak")
	protected Handler mMessenger = new Handler()
	{
		// Runs on the thread that created the handler, so incOrdersTimer is not called from the
		// timer thread itself.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case TICK:
				init.incOrdersTimer();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	static final String ACTION_FOREGROUND = "app.elnolia.netService";
	static final String ACTION_BACKGROUND = "app.elnolia.BACKGROUND";
}
