/*
 * Keeps one socket connection to a server alive in a background loop and moves commands between it
 * and two static queues. out holds commands waiting to be sent, and inp holds received or locally
 * generated commands, which readCommand hands out in arrival order. run first blocks in restart
 * until a connection succeeds, then polls the socket without blocking, sends one queued command
 * per pass, and reconnects whenever reading or sending fails or a reconnect flag is set. An alarm
 * receiver ticks every 7.5 seconds to queue a GPS position or a ping. Connection events pass
 * through the manager, which may replace or drop them, before reaching inp.
 */
package app.elnolia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NetClass implements Runnable {
	/**
	 * host1 and host2 are the primary and fallback addresses; hostserver is the target
	 * restartServer connects to, and restart overwrites it with each of them in turn.
	 */
	private String host1 = null;
	private String host2 = null;
	private String hostserver = null;
	
	private int port1 = 0;
	private int port2 = 0;
	private int portserver = 0;
	
	/**
	 * Static so the alarm receiver, which has no instance, can reach them; each new instance
	 * overwrites them.
	 */
	private static locationGPSService GPS;
	private static Context context; 
	
	private boolean reconnectserver = false;
	private Socket client;
	private DialogClass dialog;
	/**
	 * run sets ending once its loop has exited, which lets close stop waiting; connection gates
	 * whether restart tries to connect at all.
	 */
	private volatile boolean ending = false, connection = false;
	private boolean reconnect;
	private netManager manager;
	private boolean connected;

	public static final String ACTION_GPS_EVENT = "app.elnolia.GPS_EVENT"; 
	private TimerTask tTask = null;
	private Timer timer = new Timer();
	
	
	/**
	 * Schedules the first alarm tick two seconds from now; the receiver reschedules each later
	 * tick itself.
	 */
	public NetClass(locationGPSService ref, netManager m, Context _context) {
		quit = false;
		inp = new Vector<CommandClass>();
		out = new Vector<CommandClass>();
		dialog = null;
		ending = false;
		connection = false;
		ping_enabled = false;
		reconnect = false;
		
		GPS = ref;
		manager = m;
		
		connected = false;

		context = _context;

		//Perform a first alarm in 2 seconds
		AlarmManager am = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(TimeNotification.ACTION_REFRESH_MAIN_ALARM);
		PendingIntent pendIntent = PendingIntent.getBroadcast(_context, 0, intent, 0);
		if ( am != null && pendIntent != null )
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, pendIntent);
	}

	/**
	 * n selects the slot: 1 primary, 2 fallback, 3 current server; any other value is ignored,
	 * here and in setPort.
	 */
	public void setHost(int n, String h) {
		switch(n) {
		case 1: this.host1 = h; break;
		case 2: this.host2 = h; break;
		case 3: this.hostserver = h; break;
		}
	}
	public void setPort(int n, int p) {
		switch(n) {
		case 1: this.port1 = p; break;
		case 2: this.port2 = p; break;
		case 3: this.portserver = p; break;
		}
	}

	/**
	 * Asks run to drop the current connection and go through restart on its next pass.
	 */
	public void connect(){
        reconnect=true;
        connected=false;
	}
	public boolean isConnected(){
		return this.connected;
	}

	/**
	 * Tries host1, then host2, each with a 10 s connect timeout; a null or empty host1 is skipped,
	 * and a missing host2 after that ends with -1. On connect it swaps in the new socket and runs
	 * the handshake under the instance lock, returning 0 only when the handshake succeeds.
	 */
	private int starting() {
		int ret = -1;
		boolean good = false;
		Socket cl = null;

		if ((this.host1 != null)&&(!"".equals(this.host1))) {
			try {
				cl = new Socket();
				cl.connect(new InetSocketAddress(this.host1, this.port1), 10000);
				
				if (cl.isConnected()) good = true;
			} catch (Exception ex) {
				good = false;
			}
		}
		if (!good) {
			if (cl != null) {
				try {
					cl.close();
				} catch (Exception ex) {
					good = false;
				}
			}
			cl = null;
			
			if ((this.host2 == null)||("".equals(this.host2))) {
				return ret;
			}
			
			try {
				cl = new Socket();
				cl.connect(new InetSocketAddress(this.host2, this.port2), 10000);
				
				if (cl.isConnected()) good = true;
			} catch (Exception ex) {
				good = false;
			}
			
			if (!good) {
				if (cl != null) {
					try {
						cl.close();
					} catch (Exception ex) {}
				}
				
				return ret;
			}
		}
		
		if (good) {
			synchronized (this) {
				if (this.dialog != null) {
					this.dialog.close();
				}
				this.dialog = null;
				
				try {
					if (this.client != null) {
						this.client.close();
					}
				} catch (Exception ex) {}
	
				this.client = null;
				
				try {
					cl.setKeepAlive(true);
				} catch (Exception ex) {}
				
				this.client = cl;
				
				this.dialog = new DialogClass(this.client, true);
			
				if (this.dialog.getError() == 0) {
					ret = 0;
					connected = true;
				}
			}
		}
		
		return ret;
	}
	/**
	 * Like starting, but for the single hostserver address; the old dialog and socket are closed
	 * only after the new socket has connected, so a failed attempt leaves them in place.
	 */
	private int startServer() {
		boolean good = false;
		Socket cl = null;
		int ret = -1;
		
		if (this.hostserver != null) {
			try {
				cl = new Socket();
				cl.connect(new InetSocketAddress(this.hostserver, this.portserver), 10000);
				
				if (cl.isConnected()) good = true;
			} catch (Exception ex) {
				good = false;
			}
		}
		if (!good) {
			if (cl != null) {
				try {
					cl.close();
				} catch (Exception ex) {}
			}
			
			ret = -1;
		} else {
			synchronized (this) {
				if (this.dialog != null) {
					this.dialog.close();
				}
				this.dialog = null;
				
				try {
					if (this.client != null) {
						this.client.close();
					}
				} catch (Exception ex) {}
	
				this.client = null;
				
				try {
					cl.setKeepAlive(true);
				} catch (Exception ex) {}
				
				this.client = cl;
				
				this.dialog = new DialogClass(this.client, true);
			
				if (this.dialog.getError() == 0) {
					ret = 0;
					connected = true;
				}
			}
		}
		
		return ret;
	}
	/**
	 * Makes run reconnect to hostserver on its next pass; reconnect is cleared so that the full
	 * host1/host2 restart doesn't also fire.
	 */
	public void setReconnectServer() {
		this.reconnectserver = true;
        reconnect=false;

	}
	public void setPing() {
		ping_enabled = true;
	}
	/**
	 * Requests a full restart over host1 and host2 and keeps the timer silent until setPing is
	 * called again.
	 */
	public void setReconnect() {
		reconnect = true;
		reconnectserver = false;
		ping_enabled = false;
	}
	/**
	 * Also static and shared with the receiver; the constructor replaces both queues, so anything
	 * queued before a new instance is created is discarded.
	 */
	private static boolean quit = false;
	private static Vector<CommandClass> inp;
	private static Vector<CommandClass> out;
	/**
	 * Each alarm broadcast runs one timer step and schedules the next one 7.5 seconds later; once
	 * quit is set, it neither sends nor reschedules, which ends the chain.
	 */
	public static class TimeNotification extends BroadcastReceiver{
		public static final String ACTION_REFRESH_MAIN_ALARM = "app.elnolia.ACTION_REFRESH_MAIN_ALARM";
		public void onReceive(Context c, Intent intent){
		if( !quit ) {
					ProcessTimerEvent();

					if( context != null ){
						AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						Intent in = null;
						in = new Intent( ACTION_REFRESH_MAIN_ALARM );
						PendingIntent pendIntent = PendingIntent.getBroadcast(context,
							0, in, 0);
						if( pendIntent != null ){
							if( am != null )
								am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (5000+2500), pendIntent);
						}
					}
		}
		}		
    }
	
	/**
	 * Blocks until a connection is made or quit is set: while connection is true it tries host1,
	 * then host2, through restartServer, and otherwise it polls every 50 ms. hostserver keeps the
	 * host that succeeded, so later reconnects in run try that host before a full restart.
	 */
	private void restart() {
		
		while(!quit) {
			if (this.connection) {
				this.hostserver = this.host1;
				this.portserver = this.port1;
				if (this.restartServer() == 0) {
					break;
				}
				
				this.hostserver = this.host2;
				this.portserver = this.port2;
				if (this.restartServer() == 0) {
					break;
				}
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
		}
	
		this.reconnect = false;
	}
	/**
	 * A failed attempt queues a CMD_NO_CONNECT notice and a success queues CMD_MAKE_CONNECTION,
	 * each first passed through the manager. Clearing ping_enabled keeps the timer silent until
	 * setPing is called.
	 */
	public int restartServer() {
		ping_enabled = false;
		int rc = 0;
		
		// One attempt: a failure is returned, so that restart can go on to the other host.
		while(!quit && rc == 0) {
			rc = this.startServer();
			if (rc != 0) {
				CommandClass cc = new CommandClass(1, CommandClass.CMD_NO_CONNECT, 123456, 0);
				if (manager != null) {
					cc = manager.checkNetCommand(cc, this);
				}
				
				if (cc != null) {
					synchronized(this) {
						inp.addElement(cc);
					}
				}
			} else {
				CommandClass cc = new CommandClass(1, CommandClass.CMD_MAKE_CONNECTION, 123456, 0);
				if (manager != null) {
					cc = manager.checkNetCommand(cc, this);
				}
				if (cc != null) {
					synchronized(this) {
						inp.addElement(cc);
					}
				}
				break;
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
		}
		
		this.reconnectserver = false;
		
		return rc;
	}
	/**
	 * Synchronized on the class, so the static timer step can queue commands without an instance;
	 * run sends them in order.
	 */
	public static synchronized void sendCommand(CommandClass cc) {		
		if (cc!=null) {
			out.addElement(cc);
		}
	}


	public synchronized CommandClass readCommand() {
		CommandClass ret = null;
		
		if (!inp.isEmpty()) {
			ret = (CommandClass)inp.firstElement();
			inp.removeElementAt(0);
		}
		
		return ret;
	}
	/**
	 * Puts a command on the inbound queue, so readCommand returns it as if it had come from the
	 * server.
	 */
	public static synchronized void resendCommand(CommandClass c){
		if (c!=null){
			inp.addElement(c);
		}
	}

	private static boolean ping_enabled = false;
	
	// Called on every alarm tick: sends the current GPS position, or a ping if none is available
	private static void ProcessTimerEvent() {
        Boolean gpsSended=false;
		// Nothing is sent until setPing has been called after the last connect or reset.
		if (ping_enabled) {
			if( GPS != null && GPS.getStatus() != false ){
				Location loc = GPS.getLatestLocation();
				if( loc != null ){
					//Create GPS Command
					CommandClass cGPS = new CommandClass(1, CommandClass.CMD_GPS_POSITION, 123456, 3);
			        cGPS.setop(1, loc.getLatitude());
					cGPS.setop(2, loc.getLongitude());

					if(GPS.getStatus()) cGPS.setop(3, 1);
					else cGPS.setop(3, 0);

					NetClass.sendCommand(cGPS);
					// A copy without operands goes on inp, so local readers learn that a position
					// was sent.
					NetClass.resendCommand(new CommandClass(1, CommandClass.CMD_GPS_POSITION, 123456, 0));
                    gpsSended=true;

				}
			}
			
            if (!gpsSended){
			CommandClass cc = new CommandClass(1, CommandClass.CMD_PING, 123456, 0);
			//Send PING
			NetClass.sendCommand(cc);}
			
		}
	}

	/**
	 * Each pass reads, sends, then handles reconnect requests, and sleeps 50 ms only when none of
	 * these did any work.
	 */
	@Override
	public void run() {
		this.restart();
		
		while(!quit) {
			boolean wait = true;

			if ((this.dialog != null)) {
				CommandClass cc = this.dialog.noBlockReadCommand();
				
				if ((cc != null)) {
					wait = false;
					
					if (this.manager != null) {
						cc = this.manager.checkNetCommand(cc, this);
					}
					
					if (cc != null) {
						synchronized(this) {
							inp.addElement(cc);
						}
					}
				} else {
					// A null command plus a nonzero error means the read failed. The
					// CMD_CLOSE_SOCKET notice is queued and the socket closed only if the manager
					// keeps the notice; then it reconnects to hostserver if one is set, falling
					// back to restart.
					if (this.dialog.getError() != 0) {
						CommandClass cc1 = new CommandClass(1, CommandClass.CMD_CLOSE_SOCKET, 123456, 0);
						if (this.manager != null) {
							cc1 = this.manager.checkNetCommand(cc1, this);
						}
						if (cc1 != null) {
							synchronized (this) {
								inp.addElement(cc1);
								if (this.dialog != null) {
									this.dialog.close();
								}
								
								try {
									if (this.client != null) {
										this.client.close();
									}
								} catch (Exception ex) {}
							}
						}
						
						if (this.hostserver == null) {
							this.restart();
						} else {
							int rc = this.restartServer();
							if (rc != 0) {
								this.restart();
							}
						}
						continue;
					}
				}
			}

			if (!out.isEmpty()) {
				wait = false;
				
				// The command is removed before sending, so one whose send fails is not retried.
				CommandClass cc = out.firstElement();
				synchronized(this) {
					out.removeElementAt(0);
				}
				
				this.dialog.sendCommand(cc);
				if (this.dialog.getError() != 0) {
					CommandClass cc1 = new CommandClass(1, CommandClass.CMD_CLOSE_SOCKET, 123456, 0);
					if (this.manager != null) {
						cc1 = this.manager.checkNetCommand(cc1, this);
					}
					if (cc1 != null) {
						synchronized (this) {
							inp.addElement(cc1);
							if (this.dialog != null) {
								this.dialog.close();
							}
							
							try {
								if (this.client != null) {
									this.client.close();
								}
							} catch (Exception ex) {}
						}
					}
					
					if (this.hostserver == null) {
						this.restart();
					} else {
						int rc = this.restartServer();
						if (rc != 0) {
							this.restart();							
						}
					}
					continue;
				}				
			}
			
			if (this.reconnectserver) {
				wait = false;
				
				synchronized(this) {
					if (this.dialog != null) {
						this.dialog.close();
					}
					if (this.client != null) {
						try {
							this.client.close();
						} catch (Exception ex) {ex.printStackTrace();}
					}
					this.dialog = null;
					this.client = null;
				}
				
				if (this.hostserver != null) {
					int rc = this.restartServer();
					if (rc != 0) {
						this.restart();							
					}
				} else {
					this.restart();
				}
			}
			
			if (this.reconnect) {
				wait = false;
				
				synchronized(this) {
					if (this.dialog != null) {
						this.dialog.close();
					}
					if (this.client != null) {
						try {
							this.client.close();
						} catch (Exception ex) {ex.printStackTrace();}
					}
					this.dialog = null;
					this.client = null;
				}
				
				this.restart();
			}

			if (wait) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
			}
		}
		
		synchronized(this) {
			if (this.dialog != null) {
				this.dialog.close();
			}
			if (this.client != null) {
				try {
					this.client.close();
				} catch (Exception ex) {ex.printStackTrace();}
			}
			this.dialog = null;
			this.client = null;
			
			this.ending = true;
		}
	
	}
	/**
	 * quit is static, so this stops the loop of every instance and the alarm chain.
	 */
	public void stop() {
		quit = true;
	}
	public void stopConnection() {
		connection = false;
	}
	public void startConnection() {
		connection = true;
	}

	/**
	 * Cancels the pending alarm by rebuilding an identical PendingIntent, stops the loop, then
	 * waits up to about 10 seconds (101 sleeps of 100 ms) for run to finish before closing the
	 * socket itself.
	 */
	public void close() {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			Intent in = new Intent(TimeNotification.ACTION_REFRESH_MAIN_ALARM);
			PendingIntent p = PendingIntent.getBroadcast(context, 0, in, 0);
			am.cancel(p);
		}

		if(tTask!=null)
			tTask.cancel();
		timer.cancel();
		
		this.stop();
		Thread.yield();
		
		int i=100;
		while (!this.ending) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			i--;
			
			if (i < 0) break;
		}
		
		synchronized(this) {
			if (this.dialog != null) {
				this.dialog.close();
			}
			
			if (this.client != null) {
				try {
					this.client.close();
				} catch (Exception ex) {ex.printStackTrace();}
			}
			this.dialog = null;
			this.client = null;
		}
	}	
}
