/*
 * Stand-in for the phone: it runs the app under Robolectric (sdk 35) and does Android's part for
 * it, no more. It starts MainActivity from the manifest's launcher intent; creates netService,
 * runs onStartCommand for each start, hands the service's binder to whoever binds it and destroys
 * the service when the app stops it; lets time run, so the main looper handles what the network
 * threads post and due alarms reach NetClass$TimeNotification; delivers GPS fixes; answers the
 * ringtone picker; puts the app in the background and back. It prints the notifications the app
 * posts, the intents it starts, the toasts it shows and the sounds that start playing.
 *
 * Robolectric resolves a bind at the moment it is asked for, so the service is created when the
 * phone boots, just before the app starts it, and not on the app's first start.
 *
 * Commands, one a line on standard input; after each the screen is printed:
 *   tap <view id name or text>, type <view id name> <text>, row <list id name> <n>,
 *   icon <list id name> <n>, dialog <button text>, back, swipe left|right, gps <lat> <lon>,
 *   pick <uri>|none, home, open, marker <n>, balloon <n>, wait <seconds>, shot <file.png>, quit
 * An open dialog takes the input, and an activity that finishes takes its dialogs with it.
 * Start: mvn -q exec:java -Dexec.mainClass=phone.Phone
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.elnolia.R;
import app.elnolia.netService;
import ru.yandex.yandexmapkit.MapView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private final PrintStream out = System.out;
    /** Everything printed, for those who read it back. */
    public final StringBuilder log = new StringBuilder();
    private Context app;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private ServiceController<netService> service;
    private int startId;
    private long realTime;
    private int toasts;
    private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private final List<MediaPlayer> heard = new ArrayList<MediaPlayer>();
    private static final Map<DataSource, String> sounds = new HashMap<DataSource, String>();
    /** States a player reaches only once it has been started; the app releases (END) only a player it started. */
    private static final EnumSet<ShadowMediaPlayer.State> STARTED = EnumSet.of(ShadowMediaPlayer.State.STARTED,
            ShadowMediaPlayer.State.PAUSED, ShadowMediaPlayer.State.STOPPED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED,
            ShadowMediaPlayer.State.END);
    private ShadowActivity.IntentForResult picker;

    private void print(String s) {
        out.println(s);
        log.append(s).append('\n');
    }

    /** Turns the phone on and starts the app from its launcher intent. */
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        realTime = System.currentTimeMillis();
        ShadowAlarmManager.setAutoSchedule(true);
        for (int raw : new int[] {R.raw.chat, R.raw.neworder, R.raw.order, R.raw.cancel}) {
            addSound("android.resource://" + app.getPackageName() + "/" + raw, "raw/" + app.getResources().getResourceEntryName(raw));
        }
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                synchronized (players) {
                    players.add(player);
                }
            }
        });
        launch();
    }

    private static void addSound(String uri, String name) {
        sounds.put(DataSource.toDataSource(uri), name);
        // Each sound gets a fixed length of 500 ms and no preparation delay, whatever the file
        // really holds, whereas Android's player plays a file for its own duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @SuppressWarnings("unchecked")
    private void launch() throws Exception {
        Intent start = new Intent(app, netService.class);
        startId = 0;
        service = Robolectric.buildService(netService.class, start).create();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, netService.class), service.get().onBind(start));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(main, launch).setup();
        activity = controller.get();
        for (int i = 0; i < 100 && startId == 0; i++) pump(100);
        pump(500);
    }

    /** Lets real time run for ms milliseconds, with Robolectric's clock and main looper following it. */
    public void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, now - realTime), TimeUnit.MILLISECONDS);
            realTime = now;
            events();
        } while (System.currentTimeMillis() < end);
    }

    private void events() {
        if (activity == null) return;
        Intent i;
        while ((i = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
            if (netService.class.getName().equals(i.getComponent().getClassName()) && service != null) {
                service.startCommand(0, ++startId);
            }
        }
        // Stopping the service destroys it at once, even while the app still holds a binding,
        // whereas Android keeps a service with auto-create bindings alive until the last of them
        // is unbound.
        while ((i = shadowOf((android.app.Application) app).getNextStoppedService()) != null) {
            if (service != null) {
                print("service stopped: " + i.getComponent().getShortClassName());
                ServiceController<netService> s = service;
                service = null;
                s.destroy();
            }
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent s = started.intent;
            if (RingtoneManager.ACTION_RINGTONE_PICKER.equals(s.getAction())) {
                picker = started;
                print("intent: ringtone picker \"" + s.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE) + "\" (answer with pick <uri> or pick none)");
            } else {
                print("intent: " + s.getAction() + " " + s.getData());
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!notifications.add(n)) continue;
            print("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        synchronized (players) {
            for (MediaPlayer p : players) {
                if (!heard.contains(p) && STARTED.contains(shadowOf(p).getState())) {
                    heard.add(p);
                    print("sound: " + sounds.get(shadowOf(p).getDataSource()));
                }
            }
        }
        if (activity.isFinishing()) {
            for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
            controller.pause().stop().destroy();
            activity = null;
            print("app closed");
        }
    }

    /** Runs one command, lets the app answer, and returns what the screen shows. */
    public String run(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        String a1 = w.length > 1 ? w[1] : "";
        String rest = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1) : "";
        long settle = 1000;
        if (activity == null && !w[0].equals("open") && !w[0].equals("wait")) {
            print("the app is closed");
            return "";
        }
        switch (w[0]) {
            case "tap":
                clickable(find(rest)).performClick();
                break;
            case "type":
                ((EditText) find(a1)).setText(w.length > 2 ? w[2] : "");
                break;
            case "row": {
                AdapterView<?> list = (AdapterView<?>) find(a1);
                int n = Integer.parseInt(w[2]);
                list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
                break;
            }
            case "icon": {
                AdapterView<?> list = (AdapterView<?>) find(a1);
                list.getAdapter().getView(Integer.parseInt(w[2]), null, list).findViewById(R.id.orderStatus).performClick();
                break;
            }
            case "dialog":
                dialogButton(rest).performClick();
                break;
            case "back": {
                Dialog d = topDialog();
                if (d != null) d.onBackPressed(); else activity.onBackPressed();
                break;
            }
            case "swipe":
                swipe(a1.equals("left"));
                break;
            case "gps": {
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(a1));
                l.setLongitude(Double.parseDouble(w[2]));
                // Every fix carries a fixed 5-metre accuracy and the moment it is delivered,
                // whereas a real GPS receiver reports the accuracy and time it measured.
                l.setAccuracy(5);
                l.setTime(System.currentTimeMillis());
                l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
                break;
            }
            case "pick": {
                if (picker == null) throw new IllegalStateException("no ringtone picker is open");
                Intent result = new Intent();
                if (!a1.equals("none")) {
                    addSound(a1, a1);
                    result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(a1));
                }
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
                picker = null;
                break;
            }
            case "home":
                controller.pause().stop();
                print("(the app is in the background)");
                return "";
            case "open":
                if (activity == null) launch(); else controller.restart().resume();
                settle = 2000;
                break;
            case "marker":
                markers((MapView) find("map")).get(Integer.parseInt(a1)).performClick();
                break;
            case "balloon": {
                MapView map = (MapView) find("map");
                markers(map).get(Integer.parseInt(a1)).performClick();
                map.getChildAt(map.getChildCount() - 1).performClick();
                break;
            }
            case "wait":
                settle = (long) (Double.parseDouble(a1) * 1000);
                break;
            case "shot":
                shot(a1);
                break;
            default:
                print("unknown command: " + line);
                return "";
        }
        pump(settle);
        String s = screen();
        print(s);
        return s;
    }

    /** The views a finger reaches: an open dialog's alone, else the activity's. */
    private List<View> allViews() {
        List<View> views = new ArrayList<View>();
        collect(touched(), views);
        return views;
    }

    private View touched() {
        Dialog d = topDialog();
        return (d != null ? d.getWindow() : activity.getWindow()).getDecorView();
    }

    private static void collect(View v, List<View> views) {
        if (!v.isShown()) return;
        views.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), views);
        }
    }

    /** A shown view by its id name, or else by its text. */
    private View find(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        for (View v : allViews()) {
            if (id != 0 && v.getId() == id) return v;
        }
        for (View v : allViews()) {
            if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) return v;
        }
        throw new IllegalArgumentException("no view " + name + " on the screen");
    }

    /** A finger on a view presses the nearest view that takes clicks. */
    private static View clickable(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) top = d;
        }
        return top;
    }

    private View dialogButton(String text) {
        Dialog d = topDialog();
        if (d instanceof AlertDialog) {
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                TextView button = ((AlertDialog) d).getButton(b);
                if (button != null && button.isShown() && text.equals(button.getText().toString())) return button;
            }
        }
        throw new IllegalArgumentException("no dialog button " + text);
    }

    private void swipe(boolean left) {
        View root = touched();
        // Across the lower part of the screen, where a short list leaves room: a swipe that starts
        // on a row also taps that row when the finger lifts.
        float y = root.getHeight() * 0.75f, from = root.getWidth() * (left ? 0.8f : 0.2f), to = root.getWidth() * (left ? 0.2f : 0.8f);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    private static List<View> markers(MapView map) {
        List<View> markers = new ArrayList<View>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof ImageView) markers.add(map.getChildAt(i));
        }
        return markers;
    }

    private void shot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        print("screenshot written to " + file);
    }

    private String name(View v) {
        return v.getId() > 0 ? "[" + activity.getResources().getResourceEntryName(v.getId()) + "] " : "";
    }

    /** The screen as text: shown texts, list rows, markers, dialogs. */
    public String screen() {
        if (activity == null) return "(the app is closed)";
        StringBuilder sb = new StringBuilder("---- screen");
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
        if (flipper != null && flipper.getCurrentView() != null) {
            sb.append(" ").append(activity.getResources().getResourceEntryName(flipper.getCurrentView().getId()));
        }
        sb.append('\n');
        List<View> shown = new ArrayList<View>();
        collect(activity.getWindow().getDecorView(), shown);
        for (View v : shown) {
            if (v instanceof AdapterView) {
                Adapter adapter = ((AdapterView<?>) v).getAdapter();
                sb.append(name(v)).append(adapter == null ? 0 : adapter.getCount()).append(" rows\n");
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    List<View> cells = new ArrayList<View>();
                    collectAll(adapter.getView(i, null, (ViewGroup) v), cells);
                    StringBuilder row = new StringBuilder();
                    for (View c : cells) {
                        if (c instanceof TextView && ((TextView) c).getText().length() > 0) {
                            row.append(row.length() > 0 ? " | " : "").append(((TextView) c).getText());
                        }
                    }
                    sb.append("  ").append(i).append(": ").append(row).append('\n');
                }
            } else if (v instanceof MapView) {
                List<View> markers = markers((MapView) v);
                for (int i = 0; i < markers.size(); i++) {
                    sb.append("  marker ").append(i).append(" at ").append(markers.get(i).getContentDescription()).append('\n');
                }
            } else if (v instanceof TextView && (v.getId() > 0 || ((TextView) v).getText().length() > 0)) {
                sb.append(name(v)).append(((TextView) v).getText()).append('\n');
            } else if (v instanceof ImageButton && v.getId() > 0) {
                sb.append(name(v)).append("(button)\n");
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || !(d instanceof AlertDialog)) continue;
            ShadowAlertDialog s = shadowOf((AlertDialog) d);
            sb.append("dialog: ").append(s.getTitle()).append(" | ").append(s.getMessage()).append(" | buttons:");
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                TextView button = ((AlertDialog) d).getButton(b);
                if (button != null && button.getVisibility() == View.VISIBLE) sb.append(" [").append(button.getText()).append("]");
            }
            sb.append('\n');
        }
        return sb.toString().trim();
    }

    private static void collectAll(View v, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectAll(((ViewGroup) v).getChildAt(i), views);
        }
    }

    /** The console: reads commands while time keeps running. */
    @Test
    public void console() throws Exception {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    String l;
                    while ((l = in.readLine()) != null) lines.add(l);
                } catch (Exception e) {
                }
                lines.add("quit");
            }
        }, "phone-console");
        reader.setDaemon(true);
        reader.start();
        boot();
        print(screen());
        while (true) {
            String l = lines.poll(100, TimeUnit.MILLISECONDS);
            if (l == null) {
                pump(100);
                continue;
            }
            if (l.trim().isEmpty()) continue;
            if (l.trim().equals("quit")) break;
            print("> " + l.trim());
            try {
                run(l);
            } catch (Exception e) {
                print("error: " + e.getMessage());
                print(screen());
            }
        }
    }

    public static void main(String[] args) {
        // Robolectric writes a line to standard error for each broadcast; the console leaves them out.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new java.io.ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                String s = toString(StandardCharsets.UTF_8);
                int end = s.lastIndexOf('\n');
                if (end < 0) return;
                for (String line : s.substring(0, end).split("\n")) {
                    if (!line.contains("Matching wrappers:")) err.println(line);
                }
                String rest = s.substring(end + 1);
                reset();
                write(rest.getBytes(StandardCharsets.UTF_8), 0, rest.getBytes(StandardCharsets.UTF_8).length);
            }
        }, true, StandardCharsets.UTF_8));
        Result r = JUnitCore.runClasses(Phone.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
