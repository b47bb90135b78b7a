/*
 * Stand-in for the dispatch server that the app talks to over a socket. The real server can't be
 * had; this one speaks the app's protocol (the server's half of DialogClass's handshake, then
 * DialogClass frames carrying CommandClass codes) and keeps its state, read from a small data file
 * (stubs/dispatch-data.txt): drivers, the city, warehouses, services and orders. Standard input is
 * the dispatcher's console, one command a line:
 *   say <text>, new [address], assign <order>, ready <order>, cancel <order>, refuse, sound,
 *   move <host> <port>, drop
 * Start: mvn -q exec:java -Dexec.mainClass=dispatch.DispatchServer [-Dexec.args="<data file> <port>"]
 */
package dispatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.elnolia.CommandClass;
import app.elnolia.DialogClass;
import app.elnolia.OperClass;

public class DispatchServer {
    static final int FREE = 4, ACCEPTED = 6, READY = 7, DELIVERY = 8, CLOSED = 9, CANCELLED = 10;

    static class Driver {
        String user, password, cid;
        long id;
    }

    static class Warehouse {
        long id;
        String name;
        long[] services;
        double lat, lon;
    }

    static class Order {
        long id, warehouse, service, driver;
        int number, persons, status;
        String client, phone, address1, address2, code1, code2, comments, items, created, deliverBy, payment;
        double lat, lon;
        Session viewer;
    }

    private final List<Driver> drivers = new ArrayList<Driver>();
    private final List<Warehouse> warehouses = new ArrayList<Warehouse>();
    private final Map<Long, String> services = new LinkedHashMap<Long, String>();
    private final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
    private double cityLat, cityLon;
    private int cityZoom;

    private final List<Session> sessions = new ArrayList<Session>();
    private ServerSocket listener;

    public DispatchServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "driver": {
                    Driver d = new Driver();
                    d.user = f[1]; d.password = f[2]; d.cid = f[3]; d.id = Long.parseLong(f[4]);
                    drivers.add(d);
                    break;
                }
                case "city":
                    cityLat = Double.parseDouble(f[1]);
                    cityLon = Double.parseDouble(f[2]);
                    cityZoom = Integer.parseInt(f[3]);
                    break;
                case "warehouse": {
                    Warehouse w = new Warehouse();
                    w.id = Long.parseLong(f[1]);
                    w.name = f[2];
                    String[] s = f[3].isEmpty() ? new String[0] : f[3].split(",");
                    w.services = new long[s.length];
                    for (int i = 0; i < s.length; i++) w.services[i] = Long.parseLong(s[i]);
                    w.lat = Double.parseDouble(f[4]);
                    w.lon = Double.parseDouble(f[5]);
                    warehouses.add(w);
                    break;
                }
                case "service":
                    services.put(Long.parseLong(f[1]), f[2]);
                    break;
                case "order": {
                    Order o = new Order();
                    o.id = Long.parseLong(f[1]); o.number = Integer.parseInt(f[2]);
                    o.client = f[3]; o.phone = f[4]; o.address1 = f[5]; o.address2 = f[6];
                    o.code1 = f[7]; o.code2 = f[8]; o.comments = f[9];
                    o.items = f[10].replace('|', '\t').replace(';', '\n');
                    o.created = f[11]; o.deliverBy = f[12]; o.payment = f[13];
                    o.persons = Integer.parseInt(f[14]);
                    o.lat = Double.parseDouble(f[15]); o.lon = Double.parseDouble(f[16]);
                    o.warehouse = Long.parseLong(f[17]); o.service = Long.parseLong(f[18]);
                    o.status = Integer.parseInt(f[19]); o.driver = Long.parseLong(f[20]);
                    orders.put(o.id, o);
                    break;
                }
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
    }

    /**
     * Listens on 127.0.0.1 and serves each connection on its own thread. The listening thread
     * keeps the program running after the console's input ends, until stop().
     */
    public void start(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        final Socket s = listener.accept();
                        Thread session = new Thread(new Runnable() {
                            public void run() {
                                new Session(s).serve();
                            }
                        }, "dispatch-session");
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "dispatch-listener");
        t.start();
        print("listening on 127.0.0.1:" + port);
    }

    /** Stops listening and closes every connection. */
    public void stop() throws IOException {
        listener.close();
        for (Session s : sessionsCopy()) s.close();
    }

    /** Everything printed, for those who read it back. */
    public final StringBuffer log = new StringBuffer();

    void print(String s) {
        System.out.println("dispatch: " + s);
        log.append(s).append('\n');
    }

    private synchronized List<Session> sessionsCopy() {
        return new ArrayList<Session>(sessions);
    }

    /** The last connection that logged in, which the console commands address. */
    private synchronized Session current() {
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (sessions.get(i).driver != null) return sessions.get(i);
        }
        return null;
    }

    private synchronized Order order(String id) {
        return orders.get(Long.parseLong(id.trim()));
    }

    private CommandClass orderCommand(Order o) {
        CommandClass c = new CommandClass(1, 502, 0, 24);
        c.setop(1, o.id);
        c.setop(2, o.number);
        c.setop(3, o.client);
        c.setop(4, o.address1);
        c.setop(5, o.address2);
        c.setop(6, o.phone);
        c.setop(7, o.warehouse);
        c.setop(8, 0);
        c.setop(9, o.status);
        c.setop(10, 0);
        c.setop(11, o.payment);
        c.setop(12, 0);
        c.setop(13, o.comments);
        c.setop(14, 0);
        c.setop(15, o.service);
        c.setop(16, o.driver);
        c.setop(17, o.items);
        c.setop(18, o.created);
        c.setop(19, o.deliverBy);
        c.setop(20, o.persons);
        c.setop(21, o.lat);
        c.setop(22, o.lon);
        c.setop(23, o.code1);
        c.setop(24, o.code2);
        return c;
    }

    /** Each change of an order goes to every driver logged in. */
    private void broadcast(Order o) {
        for (Session s : sessionsCopy()) {
            if (s.driver != null) s.send(orderCommand(o));
        }
    }

    private static CommandClass command(int code, Object... ops) {
        CommandClass c = new CommandClass(1, code, 0, ops.length);
        for (int i = 0; i < ops.length; i++) c.setop(i + 1, String.valueOf(ops[i]));
        return c;
    }

    /** Runs one dispatcher command and says what it did. */
    public synchronized String console(String line) throws IOException {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        Session s = current();
        if (w[0].equals("new")) {
            Order o = new Order();
            for (Order x : orders.values()) {
                o.id = Math.max(o.id, x.id + 1);
                o.number = Math.max(o.number, x.number + 1);
            }
            Warehouse first = warehouses.size() > 1 ? warehouses.get(1) : warehouses.get(0);
            o.warehouse = first.id;
            o.service = first.services.length > 0 ? first.services[0] : 0;
            o.client = ""; o.phone = ""; o.address2 = ""; o.code1 = ""; o.code2 = ""; o.comments = "";
            o.address1 = arg.isEmpty() ? "Новый заказ " + o.number : arg;
            o.items = "";
            o.created = new SimpleDateFormat("HH:mm").format(new Date());
            o.deliverBy = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 3600000));
            o.payment = "Наличные";
            o.lat = first.lat;
            o.lon = first.lon;
            o.status = FREE;
            orders.put(o.id, o);
            broadcast(o);
            return "new order " + o.id + " N " + o.number + " (" + o.address1 + ")";
        }
        if (w[0].equals("drop")) {
            if (s == null) return "nobody is logged in";
            s.close();
            return "connection of " + s.driver.user + " closed";
        }
        if (s == null) return "nobody is logged in";
        switch (w[0]) {
            case "say":
                s.send(command(553, arg));
                return "said to " + s.driver.user + ": " + arg;
            case "assign":
            case "ready": {
                Order o = order(arg);
                if (o == null) return "no order " + arg;
                o.driver = s.driver.id;
                o.status = w[0].equals("assign") ? ACCEPTED : READY;
                broadcast(o);
                return "order " + o.id + " " + (o.status == READY ? "is ready" : "assigned") + " to " + s.driver.user;
            }
            case "cancel": {
                Order o = order(arg);
                if (o == null) return "no order " + arg;
                o.status = CANCELLED;
                for (Session x : sessionsCopy()) {
                    if (x.driver != null) x.send(command(552, o.id));
                }
                return "order " + o.id + " cancelled";
            }
            case "refuse":
                s.send(command(555));
                return "work refused to " + s.driver.user;
            case "sound":
                s.send(command(557));
                return "sound on for " + s.driver.user;
            case "move": {
                String[] hp = arg.split("\\s+");
                s.send(command(5000, 0, hp[0], hp[1]));
                return s.driver.user + " sent to " + hp[0] + ":" + hp[1];
            }
            default:
                return "unknown command: " + line;
        }
    }

    /** One connection of the app. */
    class Session {
        private final Socket socket;
        private Reader in;
        private Writer out;
        Driver driver;

        Session(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                if (!handshake()) {
                    print("handshake failed");
                    socket.close();
                    return;
                }
                synchronized (DispatchServer.this) {
                    sessions.add(this);
                }
                print("app connected");
                CommandClass c;
                while ((c = read()) != null) {
                    handle(c);
                }
            } catch (IOException e) {
                // the connection ended
            } finally {
                close();
            }
        }

        void close() {
            synchronized (DispatchServer.this) {
                if (!sessions.remove(this)) return;
                for (Order o : orders.values()) {
                    if (o.viewer == this) o.viewer = null;
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            print("connection closed");
        }

        /**
         * The server's half of DialogClass.init: the client sends ten zeros and a byte with its
         * copy xor 6, then a number; the server answers with another number, and the client's
         * reply, the two numbers xor-ed, is echoed back.
         */
        private boolean handshake() throws IOException {
            String hello = readChars(14);
            int a = Integer.parseInt(hello.substring(10, 12), 16);
            int b = Integer.parseInt(hello.substring(12, 14), 16);
            if (!hello.startsWith("0000000000") || (a ^ 6) != b) return false;
            int x = Integer.parseInt(readChars(10), 16);
            int y = x;
            Random r = new Random();
            while (y == x) y = r.nextInt(0x7fffffff);
            write(hex(y, 10));
            String answer = readChars(10);
            if (Integer.parseInt(answer, 16) != ((x ^ y) & 0x7fffffff)) return false;
            write(answer);
            return true;
        }

        private String readChars(int n) throws IOException {
            StringBuilder sb = new StringBuilder();
            while (sb.length() < n) {
                int c = in.read();
                if (c < 0) throw new IOException("end of stream");
                sb.append((char) c);
            }
            return sb.toString();
        }

        /**
         * Reads one frame as DialogClass.sendCommand writes it: a 30-character header, then for
         * each operand a 12-character header and its value, whose length counts by
         * DialogClass.lenUTF.
         */
        CommandClass read() throws IOException {
            String h;
            try {
                h = readChars(30);
            } catch (IOException e) {
                return null;
            }
            int number = Integer.parseInt(h.substring(0, 8), 16);
            int type = Integer.parseInt(h.substring(9, 11), 16);
            int code = Integer.parseInt(h.substring(12, 20), 16);
            int n = Integer.parseInt(h.substring(21, 29), 16);
            CommandClass c = new CommandClass(type, code, number, n);
            for (int i = 0; i < n; i++) {
                String oh = readChars(12);
                int id = Integer.parseInt(oh.substring(0, 4), 16);
                int len = Integer.parseInt(oh.substring(5, 9), 16);
                StringBuilder v = new StringBuilder();
                while (DialogClass.lenUTF(v.toString()) < len) v.append(readChars(1));
                c.setop(id, v.toString(), oh.charAt(10));
            }
            return c;
        }

        /** Writes a frame the way DialogClass.readCommand reads it: value lengths in characters. */
        synchronized void send(CommandClass c) {
            StringBuilder sb = new StringBuilder();
            sb.append(pad(hex(c.getNumber(), 8) + " " + hex(c.getType(), 2) + " " + hex(c.getCode(), 8) + " "
                    + hex(c.getOpNumber(), 8), 30));
            c.firstOper();
            for (int i = 0; i < c.getOpNumber(); i++) {
                OperClass o = c.getNextOp();
                String v = o.getValue() == null ? "" : o.getValue();
                sb.append(pad(hex(o.getID(), 4) + " " + hex(v.length(), 4) + " " + (o.getType() == ' ' ? 'T' : o.getType()), 12));
                sb.append(v);
            }
            try {
                write(sb.toString());
            } catch (IOException e) {
                close();
            }
        }

        private void write(String s) throws IOException {
            out.write(s);
            out.flush();
        }

        private void handle(CommandClass c) {
            StringBuilder line = new StringBuilder("app: " + c.getCode());
            for (int i = 1; i <= c.getOpNumber(); i++) line.append(" ").append(c.getopS(i));
            print(line.toString());
            synchronized (DispatchServer.this) {
                switch (c.getCode()) {
                    case 1:
                        login(c);
                        break;
                    case 4:
                        send(command(5));
                        break;
                    case 500:
                        if (driver != null) sendData();
                        break;
                    case 556:
                        if (driver != null) {
                            sendOrders();
                            send(command(505));
                        }
                        break;
                    case 506: {
                        Order o = orders.get(c.getopL(1));
                        boolean free = o != null && o.status == FREE && o.driver == 0
                                && (o.viewer == null || o.viewer == this);
                        if (free) o.viewer = this;
                        send(command(free ? 506 : 550, c.getopL(1)));
                        break;
                    }
                    case 507: {
                        Order o = orders.get(c.getopL(1));
                        if (o != null && o.viewer == this) o.viewer = null;
                        send(command(507, c.getopL(1)));
                        break;
                    }
                    case 508: {
                        Order o = orders.get(c.getopL(1));
                        if (driver == null || o == null || o.status != FREE || o.driver != 0
                                || (o.viewer != null && o.viewer != this)) {
                            send(command(551, c.getopL(1)));
                        } else {
                            o.viewer = null;
                            o.driver = driver.id;
                            o.status = ACCEPTED;
                            broadcast(o);
                        }
                        break;
                    }
                    case 509:
                        move(c.getopL(1), READY, DELIVERY);
                        break;
                    case 511:
                        move(c.getopL(1), DELIVERY, CLOSED);
                        break;
                    case 513:
                        if (driver != null) {
                            List<Long> closed = new ArrayList<Long>();
                            for (Order o : orders.values()) {
                                if (o.driver == driver.id && o.status == CLOSED) closed.add(o.id);
                            }
                            for (Long id : closed) orders.remove(id);
                            print("shift of " + driver.user + " closed, " + closed.size() + " closed orders cleared");
                        }
                        break;
                }
            }
        }

        /** Moves the driver's own order on from one status to the next. */
        private void move(long id, int from, int to) {
            Order o = orders.get(id);
            if (driver != null && o != null && o.driver == driver.id && o.status == from) {
                o.status = to;
                broadcast(o);
            }
        }

        private void login(CommandClass c) {
            for (Driver d : drivers) {
                if (d.user.equals(c.getopS(1)) && d.password.equals(c.getopS(2)) && d.cid.equals(c.getopS(4))) {
                    driver = d;
                    send(command(1, d.id));
                    print(d.user + " logged in");
                    sendData();
                    return;
                }
            }
            send(command(1, -1));
            print("login refused for " + c.getopS(1));
        }

        private void sendData() {
            send(command(501, 1, 0));
            send(command(514, cityLat, cityLon, cityZoom));
            for (Warehouse w : warehouses) {
                CommandClass c = new CommandClass(1, 503, 0, 5 + w.services.length);
                c.setop(1, w.id);
                c.setop(2, w.name);
                c.setop(3, w.services.length);
                for (int i = 0; i < w.services.length; i++) c.setop(4 + i, w.services[i]);
                c.setop(4 + w.services.length, w.lat);
                c.setop(5 + w.services.length, w.lon);
                send(c);
            }
            for (Map.Entry<Long, String> s : services.entrySet()) {
                send(command(504, s.getKey(), s.getValue()));
            }
            sendOrders();
            send(command(505));
        }

        private void sendOrders() {
            for (Order o : orders.values()) {
                if (o.status != CANCELLED) send(orderCommand(o));
            }
        }
    }

    static String hex(long v, int len) {
        String s = Long.toHexString(v & 0xffffffffL);
        while (s.length() < len) s = "0" + s;
        return s;
    }

    static String pad(String s, int len) {
        while (s.length() < len) s = s + " ";
        return s;
    }

    public static void main(String[] args) throws IOException {
        DispatchServer server = new DispatchServer(new File(args.length > 0 ? args[0] : "stubs/dispatch-data.txt"));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 10000);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.trim().isEmpty()) server.print(server.console(line));
        }
    }
}
