/*
 * Turns each command received from the server into local state changes and, where the screen or
 * user must react, a reply command handed back to the caller. checkNetCommand switches on the
 * command code. Order, warehouse and service records are read from numbered operands and stored
 * through the shared initClass object, while connection steps send further commands through
 * NetClass. Sounds and notifications for arriving or reassigned orders fire only once the starting
 * flag is set, so the initial data load stays quiet.
 */
package app.elnolia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class netManager {
	/**
	 * Player for the most recent sound; playSound stops and releases it before creating the next,
	 * so at most one player is held.
	 */
	MediaPlayer mp;
	initClass init;
	/**
	 * Id for the next status-bar notification, starting at 1; it is incremented after each post so
	 * a new notification does not replace an earlier one.
	 */
	int lastID;

	/**
	 * Plays one of the initClass sound codes. A URI from init.getSoundUri is tried first; if it is
	 * null or MediaPlayer.create returns null for it, the bundled raw resource picked by the
	 * switch is used. Any exception is swallowed, so a sound failure never stops command handling.
	 */
	@SuppressWarnings("deprecation")
	private void playSound(int res) {
		try {
			// The previous player must be stopped and released first, or its native resources stay
			// held.
			if (mp != null && mp.isPlaying()) { mp.stop(); }
			if (mp != null) { mp.release(); }
			mp = null;
			// r stays 0 for a code the switch does not list.
			int r = 0;
			switch(res) {
			case initClass.CHAT_SOUND:
				r = R.raw.chat;
				break;
			case initClass.NEW_ORDER_SOUND:
				r = R.raw.neworder;
				break;
			case initClass.ORDER_SOUND:
				r = R.raw.order;
				break;
			case initClass.CANCEL_SOUND:
				r = R.raw.cancel;
				break;
			}

 		    Uri uri = init.getSoundUri(res);
 		    if (uri != null) {
 		      mp = MediaPlayer.create(init.getContext(), uri);
 		      // create returns null when the URI cannot be opened, so fall back to the bundled
 		      // sound.
 		      if (mp == null) {
 		        mp = MediaPlayer.create(init.getContext(), r);
 		      }
 		    } else {
 		      mp = MediaPlayer.create(init.getContext(), r);
 		    }
			if (mp != null) {
				mp.setLooping(false);
				mp.start();
			}
		}
		catch (Exception e) {}
	}

	private void removeOrder(long id) {
		init.deleteOrder(id);
	}
	
	private int addOrder(orderClass o, boolean adding) {
		return init.addOrder(o, adding);
	}
	
	/**
	 * Posts a notification that opens MainActivity when tapped and clears itself once tapped, with
	 * vibration and a red LED added to the built object.
	 */
	private void sendNotify(String title, String text, String ticker) {
		Context context = init.getContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, 
            notificationIntent, 0);
 
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	                .setContentIntent(contentIntent)
	                .setSmallIcon(R.drawable.ic_launcher)
	                .setTicker(ticker)
	                .setWhen(System.currentTimeMillis())
	                .setAutoCancel(true)
	                .setContentTitle(title)
	                .setContentText(text);
        Notification notification = builder.build();
        // Android reads this as wait, vibrate, pause, vibrate, pause, each 1000 ms.
        notification.vibrate = new long [] {1000, 1000, 1000, 1000, 1000};
        notification.ledARGB = Color.RED;
        notification.ledOffMS = 0; 
        notification.ledOnMS = 1;
        // The led fields take effect only with FLAG_SHOW_LIGHTS set.
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(lastID, notification);
        lastID++;
	}
	
	public netManager(initClass ainit) {
		init = ainit;
		mp = null;
		lastID = 1;
	}

	/**
	 * Handles one incoming command. c is both input and output: a case may overwrite it with the
	 * reply for the caller, set it to null when nothing should follow, or leave it unchanged.
	 * client is used only for ping and reconnection settings.
	 */
	public CommandClass checkNetCommand(CommandClass c, NetClass client) {
		warehouseClass w;
		serviceClass s;
		orderClass o;

		switch(c.getCode()) {
		case CommandClass.CMD_CLOSE_SOCKET: // 0 - процедура идентификации
			// Before startup completes, initData is run and the command is returned as is;
			// afterwards the result is null.
			if (init.getStarting()) {
				init.initData();
			} else {
				c = null;
			}
			break;
		case CommandClass.CMD_AUTH:
			long myID = c.getopL(1);
			// A negative id means the login was rejected, answered with CMD_BAD_AUTH.
			if (myID >= 0) {
				init.setMyID(myID);
				CommandClass c1 = new CommandClass(1, 0, 123456, 1);
				c1.setop(1, 7);
				NetClass.sendCommand(c1);
				// The one-second sleep blocks the calling thread between the two sends.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				c1 = new CommandClass(1, CommandClass.CMD_SEND_IMEI, 123456, 1);
				c1.setop(1, init.getIMEI());
				NetClass.sendCommand(c1);
			} else { 
				c = new CommandClass(1, CommandClass.CMD_BAD_AUTH, 123456, 0);
			}
			break;
		case CommandClass.CMD_DO_INIT_APPLICATION:
			init.setFreeOrdersFlag(c.getopI(1));
			init.setLinkingWarehouse(c.getopL(2));
			break;
		case CommandClass.CMD_GET_ORDER: // Добавление заказа
		{
			// Order fields sit at fixed operand positions 1 to 24.
			long orderID = c.getopL(1);
			int number = c.getopI(2);
			String acl = c.getopS(3);
			String a1 = c.getopS(4);
			String a2 = c.getopS(5);
			String ph = c.getopS(6);
			long staffID = c.getopL(7);
			int staffStatus = c.getopI(8);
			int status = c.getopI(9);
			int warning = c.getopI(10);
			String paym = c.getopS(11);
			int paid = c.getopI(12);
			String comments = c.getopS(13);
			int timer = c.getopI(14);
			long serviceID = c.getopL(15);
			long driverID = c.getopL(16);
			String items = c.getopS(17);
			String ctime = c.getopS(18);
			String dtime = c.getopS(19);
			int personCount = c.getopI(20);
			double latitude = c.getopD(21);
			double longitude = c.getopD(22);
			String code1 = c.getopS(23);
			String code2 = c.getopS(24);
			// An order whose staffID names no known warehouse is dropped, unless its driver is
			// this device's user.
			if ((staffID > 0 && driverID != init.getMyID() && init.getWarehouseForID(staffID) == null)) {
				removeOrder(orderID);
				c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
				break;
			}
			// An order naming an unknown service is also dropped, and the list reloaded.
			if (serviceID > 0 && init.getServiceForID(serviceID) == null) {
				removeOrder(orderID);
				c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
				break;
			}
			o = new orderClass(orderID, number, acl, a1, a2, ph, staffID, staffStatus,
					status, warning, paym, paid, timer,
					items, comments, serviceID, driverID, ctime, dtime, personCount,
					latitude, longitude, code1, code2);
			// Each branch plays a sound when addOrder returns 0, and asks for a reload when the
			// result is not negative.
			int i = -1;
			switch(status) {
			case orderClass.ORDER_MAKE:
			case 0: // создание заказа
				i = addOrder(o, false);
				if (i == 0 && init.getStarting()) {
					if (init.getPlaySound()) playSound(initClass.NEW_ORDER_SOUND);
				}
				if (i >= 0 && init.getStarting()) c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
				break;
			case 1: // удаление заказа
				removeOrder(orderID);
				c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
				break;
			case orderClass.ORDER_DEVELOPE:
				i = addOrder(o, true);
				if (i == 0 && init.getStarting()) {
					if (init.getNotify() && init.getPushStatus(initClass.PUSH_NEW_ORDER)) {
						String s1 = "\u041d\u043e\u0432\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 N"+o.getNumber();
						String s2 = "\u041d\u043e\u0432\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 N"+o.getNumber()+"."+o.getAddress(1)+".";
						sendNotify("Elnolia.ru", s1, s2);
					}
					if (init.getPlaySound()) playSound(initClass.NEW_ORDER_SOUND);
				}
				if (i >= 0 && init.getStarting()) c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
				break;
			case orderClass.ORDER_BLOCKED:
						// The adding flag is true only when the blocked order is assigned to this
						// driver.
						i = addOrder(o, o.getDriverID() == init.getMyID());
						if (i == 0 && init.getStarting()) {
							if (init.getNotify() && init.getPushStatus(initClass.PUSH_NEW_ORDER)) {
								String s1 = "\u041d\u043e\u0432\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 N"+o.getNumber();
								String s2 = "\u041d\u043e\u0432\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 N"+o.getNumber()+"."+o.getAddress(1)+".";
								sendNotify("Elnolia.ru", s1, s2);
							}
							if (init.getPlaySound()) playSound(initClass.NEW_ORDER_SOUND);
						}
						if (i >= 0 && init.getStarting()) c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
				break;
			case orderClass.ORDER_ACCEPTED:
			case orderClass.ORDER_READY:
			case orderClass.ORDER_DELIVERY:
				// Orders in these statuses are kept only when assigned to this driver; otherwise
				// they are removed.
				if (o.getDriverID() == init.getMyID()) {
					long oldDriverID = 0;
					// The stored driver is read before addOrder replaces the stored order, so a
					// reassignment can be detected.
					orderClass or = init.getOrderForID(o.getID());
					if (or != null) {
						oldDriverID = or.getDriverID();
					}
					i = addOrder(o, true);
					if (i == 0 && init.getStarting()) {
						if (init.getPlaySound()) playSound(initClass.ORDER_SOUND);
						if (init.getNotify() && init.getPushStatus(initClass.PUSH_ORDER)) {
							String s1 = "\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u0437\u0430\u043a\u0430\u0437 N"+o.getNumber();
							String s2 = "\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u0437\u0430\u043a\u0430\u0437 N"+o.getNumber()+"."+o.getAddress(1)+".";
							sendNotify("Elnolia.ru", s1, s2);
						}
						c = new CommandClass(1, CommandClass.CMD_NEW_MY_ORDER, 123456, 2 );
						c.setop(1, o.getNumber());
						c.setop(2, o.getAddress(1));
					}
					// For a positive result, the alert fires only if the driver changed and the
					// order is not the one currently open. Example: stored driverID 5, incoming
					// driverID equal to my id 9, another order open, so 5 ≠ 9 and CMD_NEW_MY_ORDER
					// is returned; an unchanged driver gives CMD_RELOAD_LIST.
					if (i > 0 && init.getStarting()) {
						if (oldDriverID != o.getDriverID() && init.getCurrentOrderID() != o.getID()) {
							if (init.getPlaySound()) playSound(initClass.ORDER_SOUND);
							if (init.getNotify() && init.getPushStatus(initClass.PUSH_ORDER)) {
								String s1 = "\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u0437\u0430\u043a\u0430\u0437 N"+o.getNumber();
								String s2 = "\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u0437\u0430\u043a\u0430\u0437 N"+o.getNumber()+"."+o.getAddress(1)+".";
								sendNotify("Elnolia.ru", s1, s2);
							}
							c = new CommandClass(1, CommandClass.CMD_NEW_MY_ORDER, 123456, 2 );
							c.setop(1, o.getNumber());
							c.setop(2, o.getAddress(1));
						} else {
							c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
						}
					}
				} else {
					removeOrder(orderID);
					c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
				}
				break;
			case orderClass.ORDER_CLOSED:
				// A closed order is kept only in this driver's own list.
				if (o.getDriverID() == init.getMyID()) {
					addOrder(o, true);
				} else {
					removeOrder(orderID);
				}
				c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
				break;
			case orderClass.ORDER_BREAKING: // отмена заказа
				// f stays true unless a cancel event replaces c, in which case no reload command
				// is built.
				boolean f = true;
				orderClass or = init.getOrderForID(orderID);
				if (or != null) {
					// The cancel sound and event apply only to an order of this driver that had
					// not yet reached ORDER_CLOSED; the order is removed in every case.
					if (or.getDriverID() == init.getMyID() && or.getStatus() < orderClass.ORDER_CLOSED) {
						playSound(initClass.CANCEL_SOUND);
						if (init.getNotify() && init.getPushStatus(initClass.PUSH_CANCEL)) {
							String s1 = "\u041e\u0442\u043c\u0435\u043d\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 N"+o.getNumber();
							String s2 = "\u041e\u0442\u043c\u0435\u043d\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 N"+o.getNumber()+"."+o.getAddress(1)+".";
							sendNotify("Elnolia.ru", s1, s2);
						}
						c = new CommandClass(1, CommandClass.CMD_BREAKING_ORDER, 123456, 2 );
						c.setop(1, or.getNumber());
						c.setop(2, or.getAddress(1));
						f = false;
					}
				}
				removeOrder(orderID);
				if (f) c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
				break;
			}
			break;
		}
		case CommandClass.CMD_GET_WAREHOUSE: // добавление склада
			// Operand layout: 1 id, 2 name, 3 count, then count ids, then latitude and longitude.
			// Example: count 2 puts ids at 4 and 5, latitude at 6 and longitude at 7.
			long warehouseID = c.getopL(1);
			String warehouseName = c.getopS(2);
			int count = c.getopI(3);
			long[] ss = null;
			int op = 4;
			// With count 0 or less, ss stays null and the coordinates are read from operands 4 and
			// 5.
			if (count > 0) {
				ss = new long[count];
				for (int i1 = 0; i1 < count; i1++) {
					ss[i1] = c.getopL(op);
					op++;
				}
			}
			double latitude = c.getopD(op);
			op++;
			double longitude = c.getopD(op);
			w = new warehouseClass(warehouseID, warehouseName, ss, latitude, longitude);
			init.getWarehouses().addWarehouse(w);
			if (init.getStarting()) {
				c = new CommandClass(1, CommandClass.CMD_RELOAD_WAREHOUSES_LIST, 123456, 1 );
			}
			break;
		case CommandClass.CMD_GET_SERVICE: // добавление услуги
			long serviceID = c.getopL(1);
			String serviceName = c.getopS(2);
			s = new serviceClass(serviceID, serviceName);
			init.getServices().addService(s);
			if (init.getStarting()) {
				c = new CommandClass(1, CommandClass.CMD_RELOAD_SERVICES_LIST, 123456, 1 );
			}
			break;
		case CommandClass.CMD_END_INIT_APPLICATION: // ВСЕ ОТ СЕРВЕРА ПОЛУЧИЛИ - НЕЧЕГО ЖДАТЬ
			// Setting the starting flag enables the alerts and reload replies that the cases above
			// guard on it.
			init.setStarting(true);
			client.setPing();
			// The ping setting is made once the initial load ends, and a list reload is requested.
			c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
			break;
		case CommandClass.CMD_GET_CITY_DESCRIPTION: // координаты и масштаб карты города
			init.setCityLatitude(c.getopD(1));
			init.setCityLongitude(c.getopD(2));
			init.setCityZoom(c.getopI(3));
			break;
		case CommandClass.CMD_REMOVE_ORDER: // отмена заказа
			// Same cancel handling as ORDER_BREAKING, but only the order id arrives, so number and
			// address come from the stored order.
			long oID = c.getopL(1);
			boolean f = true;
			orderClass or = init.getOrderForID(oID);
			if (or != null) {
				if (or.getDriverID() == init.getMyID() && or.getStatus() < orderClass.ORDER_CLOSED) {
					playSound(initClass.CANCEL_SOUND);
					if (init.getNotify() && init.getPushStatus(initClass.PUSH_CANCEL)) {
						String s1 = "\u041e\u0442\u043c\u0435\u043d\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 N"+or.getNumber();
						String s2 = "\u041e\u0442\u043c\u0435\u043d\u0430 \u0437\u0430\u043a\u0430\u0437\u0430 N"+or.getNumber()+"."+or.getAddress(1)+".";
						sendNotify("Elnolia.ru", s1, s2);
					}
					c = new CommandClass(1, CommandClass.CMD_BREAKING_ORDER, 123456, 2 );
					c.setop(1, or.getNumber());
					c.setop(2, or.getAddress(1));
					f = false;
				}
			}
			removeOrder(oID);
			if (f) c = new CommandClass(1, CommandClass.CMD_RELOAD_LIST, 123456, 1 );
			break;
		case CommandClass.CMD_MSG: // сообщение в чат
			String msg = c.getopS(1);
			// A null message is ignored: no chat entry, sound or counter change.
			if (msg != null) {
				init.addToChat(1, msg);
				playSound(initClass.CHAT_SOUND);
				init.incChatMessages();
		    }
			break;
		case CommandClass.CMD_CONFIRM_WORK:
			NetClass.sendCommand(new CommandClass(1, CommandClass.CMD_GET_INIT_DATA, 123456, 0));
			break;
		case CommandClass.CMD_START_SOUND: // звуковой сигнал на клиенте
			init.setPlaySound(true);
			break;
			
			/* переподключение к другому серверу */
		case CommandClass.CMD_GET_HOST:
				// Operand 1 equal to 0 carries a new host and port, stored in slot 3 before
				// reconnecting; any other value is answered with CMD_BAD_AUTH and a plain
				// reconnect.
				if (c.getopI(1) == 0) {
					String ip1 = c.getopS(2);
					int port1 = c.getopI(3);
					client.setHost(3, ip1);
					client.setPort(3, port1);
					client.setReconnectServer();
					c = null;
				} else {
					c = new CommandClass(1, CommandClass.CMD_BAD_AUTH, 123456, 0 );
					client.setReconnect();
				}
			break;
			
		case CommandClass.CMD_MAKE_CONNECTION: // Соединение открыть
		{
			// Sends code 0 with operand 3, then initializes state and sends the login with
			// username, password, an empty third operand and the CID.
			CommandClass cmd = new CommandClass(1, 0, 123456, 1);
			cmd.setop(1, 3);
			NetClass.sendCommand(cmd);

			init.initialize();
			CommandClass cmd1 = new CommandClass(1, CommandClass.CMD_AUTH, 123456, 4);
			cmd1.setop(1, init.getUsername());
			cmd1.setop(2, init.getPassword());
			cmd1.setop(3, "");
			cmd1.setop(4, init.getCID());
			NetClass.sendCommand(cmd1);
			break;
		}
		case CommandClass.CMD_CONNECT_TO_DNS: // Присоединение закрыли, открываем повторно
			// c is reused to build the host request and then cleared, so the caller gets null.
			c = new CommandClass(1, CommandClass.CMD_GET_HOST, 123456, 2);
			c.setop(1, init.getCID());
			c.setop(2, 2);
			NetClass.sendCommand(c);
			c = null;
			break;
		}
		// The caller receives whatever c holds after the switch, including null.
		return c;
	}
}
