/*
 * Declares the calls a client makes on the network service: queuing commands to and from the
 * server, connecting and status, account and server settings, chat, map and GPS data, order,
 * warehouse and service lists, and notification sounds and push flags. Stub is both a Binder and
 * an INetService, so a client that binds in the same process gets the service object itself and
 * calls it directly. Every method declares RemoteException, as binder calls do.
 */
package app.elnolia;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binder interface of netService, as clientNetClass calls it.
 */
public interface INetService {

	/**
	 * netService implements this. The service runs in the app's process, so the binder a client
	 * gets is the service's own Stub.
	 */
	public static abstract class Stub extends Binder implements INetService {
		public static INetService asInterface(IBinder obj) {
			// Casts the binder rather than wrapping it in a proxy. A binder that does not
			// implement INetService, such as one from another process, gives null, so a caller
			// must check the result before use.
			return (obj instanceof INetService) ? (INetService) obj : null;
		}
	}

	public void resendCommand(CommandClass cmd) throws RemoteException;
	public void sendCommand(CommandClass cmd) throws RemoteException;
	public CommandClass recvCommand() throws RemoteException;
	public void quiting() throws RemoteException;
	public boolean connect() throws RemoteException;
	public void disconnect() throws RemoteException;
	public int getStatus() throws RemoteException;

	public String getCID() throws RemoteException;
	public void setCID(String cid) throws RemoteException;
	public String getUsername() throws RemoteException;
	public void setUsername(String username) throws RemoteException;
	public String getPassword() throws RemoteException;
	public void setPassword(String password) throws RemoteException;
	public String getHost(int i) throws RemoteException;
	public void setHost(int i, String host) throws RemoteException;
	public int getPort(int i) throws RemoteException;
	public void setPort(int i, int port) throws RemoteException;

	public String getChatText() throws RemoteException;
	public void addToChat(int msgType, String line) throws RemoteException;
	public int getChatMessages() throws RemoteException;
	public void resetChatMessages() throws RemoteException;
	/**
	 * Live manager objects can be returned here because calls go straight to the Stub object in
	 * the same process, not through a Parcel.
	 */
	public patternManager getPatterns() throws RemoteException;
	public staffManager getStaffs() throws RemoteException;

	public double getCityLatitude() throws RemoteException;
	public double getCityLongitude() throws RemoteException;
	public int getCityZoom() throws RemoteException;
	public double[] getGPSPosition() throws RemoteException;

	public void startReloading() throws RemoteException;
	public orderManager getOrders() throws RemoteException;
	public double[] getStatOrders() throws RemoteException;
	public int getListOrdersLength(int source) throws RemoteException;
	public orderClass getOrder(int pos, int source) throws RemoteException;
	public orderClass getOrderForID(long ID) throws RemoteException;
	public void setCurrentOrder(long ID) throws RemoteException;

	public int getListWarehousesLength() throws RemoteException;
	public warehouseClass getWarehouseForPosition(int pos) throws RemoteException;
	public warehouseClass getWarehouseForID(long ID) throws RemoteException;
	public warehouseClass getCurrentWarehouse() throws RemoteException;
	public void setWarehouse(long ID) throws RemoteException;

	public int getListServicesLength() throws RemoteException;
	public serviceClass getServiceForPosition(int pos) throws RemoteException;
	public serviceClass getServiceForID(long ID) throws RemoteException;
	public serviceClass getCurrentService() throws RemoteException;
	public void setService(long sID) throws RemoteException;

	public void setSound(int nr, String file) throws RemoteException;
	public String getSound(int nr) throws RemoteException;
	public void setPushStatus(int nr, boolean status) throws RemoteException;
	public boolean getPushStatus(int nr) throws RemoteException;
	public void startNotify() throws RemoteException;
	public void stopNotify() throws RemoteException;
}
