/*
 * Keeps one process-wide client that starts and binds the netService component and forwards most
 * calls to its INetService binder interface. Its run method, executed on a worker thread, polls
 * the service for incoming commands and routes them to a MainActivity. The caller must call
 * initialize with a Context and activity before run. run starts and binds the service, loops until
 * quiting sets quit, then unbinds. Every binder call goes through synchronized(this), so the UI
 * thread and the polling loop never call the service at the same time through this object, and
 * while unbound the forwarding methods skip the call and return a neutral default.
 */
package app.elnolia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Implements Runnable so the command-polling loop can run on a thread of its own, apart from the
 * callers of the forwarding methods.
 */
public class clientNetClass implements Runnable{

    /**
     * Created eagerly when the class loads; getInstance always returns this one object, and the
     * private constructor keeps others from being made.
     */
    private static clientNetClass manager=new clientNetClass();
    /**
     * True only after context.bindService reported success; it gates startService, the stopService
     * call in quiting and the unbind at the end of run.
     */
    private boolean started=false;
    /**
     * Set by initialize and cleared by quiting and at the end of run, so run does nothing unless
     * initialize was called since the last run.
     */
    private boolean init=false;
    /**
     * Volatile because quiting sets it from another thread while the run loop reads it on every
     * pass.
     */
    private volatile boolean quit=false;
    /**
     * Non-null from bindService until releaseService; the forwarding methods require it together
     * with remoteService.
     */
    private RemoteServiceConnection conn=null;
    private Context context=null;
    /**
     * Binder proxy set by the RemoteServiceConnection callbacks; it is null before the connection
     * and after a disconnect, and then every forwarding method returns its default.
     */
    private INetService remoteService=null;
    /**
     * Receives the command callbacks from checkNetCommand and doNetCommand; every use checks it
     * for null first.
     */
    private MainActivity cActivity;
    /**
     * Held only in this client; getPattern and setPattern never reach the service.
     */
    private String pattern;

    private clientNetClass(){
        started=false;
        quit=false;
        init=false;
        context=null;
        remoteService=null;
    }

    public boolean initialized(){
        return init;
    }

    /**
     * Resets the lifecycle flags and stores the context and activity; no binding happens here, it
     * happens when run executes.
     */
    public void initialize(Context c,MainActivity a){
        started=false;
        quit=false;
        context=c;
        init=true;
        remoteService=null;
        cActivity=a;
    }

    public static clientNetClass getInstance(){
        return manager;
    }

    /**
     * Returns the port for slot i from the service, or 0 when unbound or when the call throws; any
     * Exception is swallowed, not only RemoteException.
     */
    public int getIPort(int i){
        int p=0;
        if(conn!=null&&remoteService!=null)
            try{
            // Locks this client so this binder call cannot interleave with the polling loop's
            // recvCommand or with another forwarded call.
            synchronized (this) {
                p = remoteService.getPort(i);
            }
            }catch(Exception e){};
        return p;
    }
    /**
     * Returns an empty string when unbound or on any exception.
     */
    public String getCID(){
        String p="";
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    p=remoteService.getCID();
                }
        }catch(Exception e){};
        return p;
    }

    /**
     * String form of getIPort: a service value of 8080 becomes "8080", while an unbound client or
     * a failed call yields "0" instead of an empty string.
     */
    public String getPort(int i){
        String p="0";
        if(conn!=null&&remoteService!=null)
            try{
                int pp;
                synchronized (this){
                    pp=remoteService.getPort(i);
                }
                // Conversion runs outside the lock because it needs no service access.
                p=Integer.toString(pp);
            }catch(Exception e){};
        return p;
    }

    /**
     * Empty string when unbound or failing, so a failure looks the same as an empty host stored in
     * the service.
     */
    public String getHost(int i){
        String h="";
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    h=remoteService.getHost(i);
                }
            }catch(Exception e){};
        return h;
    }

    /**
     * Same pattern as the other string getters: the empty-string default hides whether the service
     * was reached.
     */
    public String getUsername(){
        String u="";
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    u=remoteService.getUsername();
                }
            }catch(Exception e){};
        return u;
    }
    public String getPassword(){
        String p="";
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    p=remoteService.getPassword();
                }
            }catch(Exception e){};
        return p;
    }

    /**
     * Setters are fire-and-forget: while unbound the value is dropped, and exceptions are
     * swallowed with no signal to the caller.
     */
    public void setCID(String cid){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.setCID(cid);
                }
            }catch(Exception e){};
    }

    public void setPort(int i,int p){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.setPort(i,p);
                }
            }catch(Exception e){};
    }

    /**
     * Triggers startReloading on the service; nothing is returned, and the request is lost while
     * unbound.
     */
    public void reloadProgrammData(){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.startReloading();
                }
            }catch(Exception e){};
    }

    /**
     * Parses before locking; a non-numeric or empty string such as "80a" throws
     * NumberFormatException, which the catch swallows, so no port is sent.
     */
    public void setPort(int i,String p){
        if(conn!=null&&remoteService!=null)
            try{
                int pp=Integer.parseInt(p);
                synchronized (this){
                    remoteService.setPort(i,pp);
                }
            }catch(Exception e){};
    }

    public void setHost(int i,String h){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.setHost(i,h);
                }
            }catch(Exception e){};
    }

    public void setUsername(String u){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.setUsername(u);
                }
            }catch(Exception e){};
    }

    public void setPassword(String p){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.setPassword(p);
                }
            }catch(Exception e){};
    }

    /**
     * Unlike the other string getters, the default here is null, so callers must handle null when
     * unbound or on failure.
     */
    public String getChatText(){
        String  p=null;
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    p=remoteService.getChatText();
                }
            }catch(Exception e){};
        return p;
    }

    /**
     * Returns the patternManager the service hands back over binder, or null when unbound or on
     * failure.
     */
    public patternManager getPatterns(){
        patternManager  p=null;
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    p=remoteService.getPatterns();
                }
            }catch(Exception e){};
        return p;
    }

    public String getPattern(){
        return pattern;
    }

    public void setPattern(String p){
        pattern=p;
    }

    /**
     * Dropped silently while unbound, like the other setters.
     */
    public void addToChat(int mes_id,String text){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.addToChat(mes_id,text);
                }
            }catch(Exception e){};
    }

    /**
     * This method and the others that catch only RemoteException let runtime exceptions from the
     * binder call reach the caller; only RemoteException turns into the default 0.
     */
    public int getChatMessages(){
        int s=0;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getChatMessages();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    public void resetChatMessages(){
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    remoteService.resetChatMessages();
                }
            } catch (RemoteException e) {
            }
    }

    /**
     * 0.0 is returned when unbound or on RemoteException, the same value as a real coordinate of
     * zero.
     */
    public double getCityLatitude(){
        double s=0;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getCityLatitude();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    public double getCityLongitude(){
        double s=0;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getCityLongitude();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Default zoom is 0 when unbound.
     */
    public int getCityZoom(){
        int s=0;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getCityZoom();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Returns the service's array, or null when unbound; callers must check for null before
     * indexing.
     */
    public double[] getGPSPosition(){
        double s[]=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getGPSPosition();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Null when unbound, as with getGPSPosition.
     */
    public double[] getStatOrders(){
        double s[]=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getStatOrders();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    public orderManager getOrders(){
        orderManager s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getOrders();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Length of the order list for the given ordertype, 0 when unbound; pairs with
     * getOrder(position, ordertype) for indexed access.
     */
    public int getListOrdersLength(int ordertype){
        int s=0;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getListOrdersLength(ordertype);
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Returns null when unbound, so a loop over positions 0 to getListOrdersLength()-1 can still
     * see null if the binding drops between calls.
     */
    public orderClass getOrder(int position, int ordertype){
        orderClass s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getOrder(position, ordertype);
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Selects an order by id inside the service; the request is dropped while unbound.
     */
    public void setCurrentOrder(long id){
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    remoteService.setCurrentOrder(id);
                }
            } catch (RemoteException e) {
            }
    }

    public orderClass getOrderForID(long id){
        orderClass s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getOrderForID(id);
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Pairs with getWarehouseForPosition; returns 0 when unbound.
     */
    public int getListWarehousesLength(){
        int s=0;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getListWarehousesLength();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Selection is kept in the service; getCurrentWarehouse reads it back.
     */
    public void setWarehouse(long id){
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    remoteService.setWarehouse(id);
                }
            } catch (RemoteException e) {
            }
    }

    public warehouseClass getWarehouseForPosition(int position){
        warehouseClass s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getWarehouseForPosition(position);
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    public warehouseClass getWarehouseForID(long id){
        warehouseClass s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getWarehouseForID(id);
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    public warehouseClass getCurrentWarehouse(){
        warehouseClass s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getCurrentWarehouse();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Pairs with getServiceForPosition; returns 0 when unbound.
     */
    public int getListServicesLength(){
        int s=0;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getListServicesLength();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    public serviceClass getCurrentService(){
        serviceClass s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getCurrentService();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    public serviceClass getServiceForPosition(int position){
        serviceClass s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getServiceForPosition(position);
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    public serviceClass getServiceForID(long id){
        serviceClass s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getServiceForID(id);
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Selection is kept in the service; getCurrentService reads it back.
     */
    public void setService(long id){
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    remoteService.setService(id);
                }
            } catch (RemoteException e) {
            }
    }

    /**
     * Catches any Exception, like the sound, push and notify methods below.
     */
    public void setSound(int stype,String id){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.setSound(stype,id);
                }
            }catch(Exception e){};
    }

    /**
     * Null default when unbound or failing.
     */
    public String getSound(int stype){
        String s=null;
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    s=remoteService.getSound(stype);
                }
            }catch(Exception e){};
        return s;
    }

    public void setPushStatus(int stype, boolean screen){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.setPushStatus(stype,screen);
                }
            }catch(Exception e){};
    }

    /**
     * False when unbound or failing, the same as a push type that is switched off.
     */
    public boolean getPushStatus(int stype){
        boolean s=false;
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    s=remoteService.getPushStatus(stype);
                }
            }catch(Exception e){};
        return s;
    }

    /**
     * Forwarded only while bound; start and stop requests made while unbound are lost.
     */
    public void startNotify(){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.startNotify();
                }
            }catch(Exception e){};
    }

    public void stopNotify(){
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    remoteService.stopNotify();
                }
            }catch(Exception e){};
    }

    /**
     * Null when unbound or on RemoteException.
     */
    public staffManager getStaffs(){
        staffManager s=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    s = remoteService.getStaffs();
                }
            } catch (RemoteException e) {
            }
        return s;
    }

    /**
     * Returns the service's answer, or false when unbound or on any exception, so false does not
     * tell a refused connection from a missing binding.
     */
    public boolean connect(){
        boolean f=false;
        if(conn!=null&&remoteService!=null)
            try{
                synchronized (this){
                    f=remoteService.connect();
                }
            }catch(Exception e){};
        return f;
    }

    /**
     * Asks the service to drop its own connection; the binding to the service stays, and close
     * removes it.
     */
    public void disconnect(){
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    remoteService.disconnect();
                }
            } catch (RemoteException e) {
            }
    }

    /**
     * Unbinds without stopping the service; quiting also calls stopService.
     */
    public void close(){
        releaseService();
    }

    public void resendCommand(CommandClass c){
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    remoteService.resendCommand(c);
                }
            } catch (RemoteException e) {
            }
    }

    /**
     * Dropped while unbound; callers get no sign that the command was not delivered.
     */
    public void sendCommand(CommandClass c){
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    remoteService.sendCommand(c);
                }
            } catch (RemoteException e) {
            }
    }

    /**
     * Pulls one command with the same recvCommand call the run loop uses; a command taken here
     * bypasses checkNetCommand and doNetCommand.
     */
    public CommandClass readCommand(){
        CommandClass c=null;
        if (remoteService != null && conn != null)
            try {
                synchronized (this) {
                    c = remoteService.recvCommand();
                }
            } catch (RemoteException e) {
            }
        return c;
    }

    /**
     * Starts netService by explicit class name so it keeps running after unbinding; skipped once a
     * bind has succeeded, because only bindService sets started.
     */
    private void startService(){
        if(started==false&&context!=null){
            Intent i = new Intent();
            i.setClassName("app.elnolia", "app.elnolia.netService");
            context.startService(i);
        }
    };

    /**
     * Creates a new connection and binds with BIND_AUTO_CREATE; started records whether
     * bindService accepted the request, not whether onServiceConnected has run. The conn==null
     * guard blocks a second binding until releaseService clears conn.
     */
    private void bindService(){
        if(conn==null&&context!=null){
            conn = new RemoteServiceConnection();
            Intent i = new Intent();
            i.setClassName("app.elnolia", "app.elnolia.netService");
            started=context.bindService(i, conn, Context.BIND_AUTO_CREATE);
        }
    };

    /**
     * Unbinds and clears conn so a later bindService can bind again; remoteService is not cleared
     * here, but the forwarding methods still skip calls because they also require conn.
     */
    private void releaseService(){
        if(conn!=null&&context!=null){
            context.unbindService(conn);
            conn=null;
        }
    };

    /**
     * Writes the outer remoteService field from the binding callbacks, which the polling loop then
     * reads on its own thread.
     */
    class RemoteServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className,
                                       IBinder boundService ) {
            // asInterface wraps the raw binder as an INetService proxy.
            remoteService = INetService.Stub.asInterface(boundService);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection is lost; forwarding calls return defaults until a
            // reconnect delivers a new binder.
            remoteService = null;
        }
    };

    /**
     * Maps the command code to a MainActivity callback, reading operands by index with getopL,
     * getopI or getopS; codes not listed pass through untouched. It always returns the same
     * command, so run hands every command, handled here or not, to doNetCommand as well.
     */
    private CommandClass checkNetCommand(CommandClass c){
        switch(c.getCode()){
            case CommandClass.CMD_CLOSE_SOCKET:
                if(cActivity!=null) cActivity.closeSocket();
                break;
            // Both the init-start and bad-auth events pass an empty string to the activity.
            case CommandClass.CMD_DO_INIT_APPLICATION:
                if(cActivity!=null) cActivity.startEvent("");
                break;
            // End of initialization and CMD_RELOAD_LIST trigger the same list reload.
            case CommandClass.CMD_END_INIT_APPLICATION:
                if(cActivity!=null) cActivity.reloadList();
                break;
            case CommandClass.CMD_BLOCK_ORDER:
                // Operand 1 is read as a long and passed on, as in the three blocking cases after
                // it.
                if(cActivity!=null) cActivity.blockOrder(c.getopL(1));
                break;
            case CommandClass.CMD_UNBLOCK_ORDER:
                if(cActivity!=null) cActivity.doUnblockOrder(c.getopL(1));
                break;
            case CommandClass.CMD_NOBLOCK_ORDER:
                if(cActivity!=null) cActivity.noBlockOrder(c.getopL(1));
                break;
            case CommandClass.CMD_NOTAKE_ORDER:
                if(cActivity!=null) cActivity.noTakeOrder(c.getopL(1));
                break;
            case CommandClass.CMD_MSG:
                // A message with no string in operand 1 is ignored; otherwise the chat is redrawn
                // and the text shown as a label behind a fixed prefix.
                String msg=c.getopS(1);
                if(msg!=null&&cActivity!=null) {
                    cActivity.redrawChat();
                    cActivity.makeLabel("Д: " + msg);
                }
                break;
            case CommandClass.CMD_NOT_CONFIRM_WORK:
                if(cActivity!=null) cActivity.doNotConfirmWork();
                break;
            case CommandClass.CMD_NO_CONNECT:
                if(cActivity!=null) cActivity.noConnect();
                break;
            case CommandClass.CMD_NEW_MY_ORDER:
                // Operand 1 as int and operand 2 as string are passed on; CMD_BREAKING_ORDER uses
                // the same pair.
                if(cActivity!=null) cActivity.newOrder(c.getopI(1),c.getopS(2));
                break;
            case CommandClass.CMD_BREAKING_ORDER:
                if(cActivity!=null) cActivity.breakingOrder(c.getopI(1),c.getopS(2));
                break;
            case CommandClass.CMD_RELOAD_LIST:
                if(cActivity!=null) cActivity.reloadList();
                break;
            case CommandClass.CMD_BAD_AUTH:
                if(cActivity!=null) cActivity.badAuthEvent("");
                break;
            case CommandClass.CMD_MAKE_CONNECTION:
                if(cActivity!=null) cActivity.makeConnection();
                break;
        }
        return c;
    }

    /**
     * Shuts down in a fixed order: tell the service it is quitting, ask it to disconnect, unbind,
     * then stop it if a bind had succeeded. Setting quit ends the run loop at its next check, and
     * clearing init means initialize must be called again before run does anything.
     */
    public void quiting(){
        if(remoteService!=null&&conn!=null)
            try{
                synchronized (this){
                    remoteService.quiting();
                }
            }catch(RemoteException e){};
        // disconnect still needs conn and remoteService, so it must run before close clears conn.
        disconnect();
        close();
        // Checked before the reset below, which clears started and context.
        if(started==true&&context!=null){
            Intent i = new Intent();
            i.setClassName("app.elnolia", "app.elnolia.netService");
            context.stopService(i);
        }
        started=false;
        quit=true;
        init=false;
        context=null;
        remoteService=null;
    }

    /**
     * Without a prior initialize it only clears init. Otherwise it binds, polls for commands until
     * quit is set, then unbinds; init is left false in every case.
     */
    public void run(){
        if(init==true) {
            // First start and bind attempt; if the bind succeeds it is dropped and redone below.
            startService();
            bindService();
            // на случай если сервис запущен был, а нас вызвали по новой
            if (started == true) {
                releaseService();
                started = false;
            }
            // Second attempt: releaseService cleared conn and started was reset, so both guards
            // pass again.
            startService();
            bindService();
            // A refused bind sets quit, so the loop below is skipped and run ends.
            if(started==false){
                quit=true;
            }
            else{
                // remoteService is usually still null here, because onServiceConnected arrives
                // later on the main thread. In that case the status request is skipped. The
                // service is read once, as the main thread may clear remoteService meanwhile.
                INetService service = remoteService;
                if (service != null && conn != null)
                    try {
                        synchronized (this) {
                            service.getStatus();
                        }
                    } catch (RemoteException e) {
                    }
            }
            while (quit != true) {
                // ждем получения команды
                CommandClass c = null;
                // Read again on every pass, so a binder delivered after startup is picked up and a
                // cleared one stops the calls.
                INetService service = remoteService;
                if (service != null && conn != null)
                    try {
                        synchronized (this) {
                            c = service.recvCommand();
                        }
                    } catch (RemoteException e) {
                    }
                // Each received command is first dispatched by code, then handed whole to the
                // activity.
                if (c != null) {
                	c=checkNetCommand(c);
                    if(cActivity!=null&&c!=null) cActivity.doNetCommand(c);
                }
                // небольшая пауза
                if(c==null)
                    try {
                        // Sleeps 50 ms only when nothing arrived, so waiting commands are drained
                        // without delay while an idle or unbound loop polls about 20 times per
                        // second.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
            }
            // started is still true here unless quiting ran, which has already unbound and cleared
            // it.
            if (started == true) {
                releaseService();
            }
        }
        init=false;
    }
}
