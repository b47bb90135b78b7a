/*
 * Runs the user interface of an order-delivery client. It shows a login and settings screen, then
 * a main screen whose ViewFlipper holds nine views inflated in doStart, switched by the show*
 * methods and by horizontal swipes in onTouch. Order actions (block, take, receive, complete,
 * unblock) are sent as CommandClass messages through am.sendCommand. Public event methods such as
 * blockOrder, newOrder or noConnect only post a what-code to the mMessenger handler, so the screen
 * work runs on the thread that built the activity. Shared fields tie the screens together:
 * currentOrder names the order being acted on, lastScreen records where to return, and typeOrders
 * picks the order list drawn on the map. The usual sequence is onCreate, doEnter to connect, a
 * START_APPLICATION message from startEvent that runs doStart, and quiting to stop the reload
 * thread and release am.
 */
package app.elnolia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Implements OnTouchListener so one onTouch method handles swipes on the main screen and touches
 * on every list it is registered on in doStart and showServices.
 */
public class MainActivity extends Activity implements View.OnTouchListener
{
    /**
     * What-codes posted to mMessenger: each public event method below posts one, and handleMessage
     * switches on it. GET_COMMAND, BLOCK_ORDER, UNBLOCK_ORDER, BREAK_ORDER, NEW_ORDER and
     * MAKE_LABEL carry their data in the message bundle.
     */
    protected static final int GET_COMMAND = 1;
    protected static final int MAKE_LABEL = 2;
    protected static final int BAD_AUTH = 4;
    protected static final int PING = 5;
	protected static final int START_APPLICATION = 6;
	protected static final int RELOAD_LISTS = 7;
	protected static final int NO_BLOCK_ORDER = 8;
	protected static final int BLOCK_ORDER = 9;
	protected static final int NO_TAKE_ORDER = 10;
	protected static final int UNBLOCK_ORDER = 11;
	protected static final int NO_WORK = 12;
	protected static final int REDRAW_CHAT = 13;
	protected static final int CLOSE_CONNECTION = 14;
	protected static final int MAKE_CONNECTION = 15;
	protected static final int BREAK_ORDER = 16;
	protected static final int NEW_ORDER = 17;
	protected static final int NO_CONNECTION = 18;
    protected static final int MOVE_DRIVER = 19;
    protected static final int SHOW_REFRESH = 20;

    private String s;

    /**
     * Set from clientNetClass.getInstance() in onCreate and set to null by quiting; the screen
     * methods call through it for lists, orders, settings and commands.
     */
    clientNetClass am = null;
    
    /**
     * Horizontal distance in pixels between fromPosition and the current x that onTouch needs
     * before it counts one swipe step.
     */
    float MOVE_LENGTH=150;
    /**
     * The x of the last ACTION_DOWN, or of the point where the last swipe step fired; onTouch
     * measures each move from here.
     */
    float fromPosition;

    /**
     * Null until doStart builds it. Its children are the nine views added in doStart in a fixed
     * order, so setDisplayedChild(3) shows the view inflated from R.layout.fourth and
     * setDisplayedChild(8) shows the map.
     */
    ViewFlipper flipper;
    /**
     * Guards the BAD_AUTH and NO_WORK dialogs so that only one of them is shown until doSetupForm,
     * doLoginForm, doEnter or doStart clears the flag.
     */
    boolean bad_auth = false;
    /**
     * Set by quiting; the reload thread started in doStart checks it on each turn of its loop.
     */
    boolean quitFromProgramm = false;
    
    /**
     * When this and useWarehouses are both true, showAllOrders shows the warehouse list (child 3)
     * instead of the order list (child 0). setWarehouse clears it; pressBackToWarehouses and
     * drawMakeConnection set it again.
     */
    private boolean showWarehouses = true;
    /**
     * Cleared in doStart when am reports two or fewer warehouses. After that, showAllOrders never
     * offers the warehouse list and reloadingAllLists skips its adapter.
     */
    private boolean useWarehouses = true;
    /**
     * Set in doStart from whether am reports more than two services; selectService does nothing
     * while it is false.
     */
    private boolean useServices = true;
    /**
     * Id of the order being viewed or acted on. It is set when a row or button is chosen, and read
     * by unblockOrder, the take/receive/complete dialogs and the per-order event methods that
     * filter by id.
     */
    private long    currentOrder = 0;
    /**
     * Background thread started in doStart that requests a list reload every 30 s until
     * quitFromProgramm is set or this field no longer holds it.
     */
    Thread timer;

    /**
     * Layout id of the flipper child that was shown before an order was opened, or R.layout.second
     * after a take, receive or complete. showOrderList and the UNBLOCK_ORDER case return there.
     */
    private int lastScreen=0;
    /**
     * Layout id of the screen that was shown when the service list was opened; selectService and
     * setService go back to it.
     */
    private int currentStatusForServices;
    /**
     * While true, noConnect posts nothing. It is cleared in onCreate and doLoginForm, and set by
     * the NO_CONNECTION case and by doStart.
     */
    private boolean fNoConnect = false;
    /**
     * Map controller and its overlay manager stay null until the map setup in doStart succeeds.
     * While they are null, makeOrdersOnMap and the MOVE_DRIVER case draw nothing.
     */
    private MapController mMapController = null;
    private OverlayManager mOverlayManager = null;
    /**
     * Overlays currently added to the map. Each one is kept so it can be removed before its
     * replacement is added; otherwise every redraw would stack another layer of markers.
     */
    private Overlay driver = null;
    private Overlay warehouses = null;
    private Overlay orders = null;
    /**
     * Which order list am is asked for when the map is drawn: showAllOrders sets 0, while
     * showMainOrders and doStart set 1.
     */
    private int typeOrders = 0;
    /**
     * Bottom tab last highlighted by showMenuButtons (2, 3, 4 or 0); showMap reads it to decide
     * where closing the map returns.
     */
    private int currentMenuButton=0;
    private boolean showRefresh = true;

    // system functions
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {

        // Only RESULT_OK stores anything, so a cancelled picker keeps the saved sound. requestCode
        // is the code passed to startActivityForResult by setChatSound (1), setNewOrderSound (2),
        // setOrderSound (3) and setCancelSound (4).
        if (resultCode == Activity.RESULT_OK) {
            String s=null;
            // The picker returns its choice as a Uri extra; when none is present, s stays null and
            // null is handed to setSound.
            Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
              s = uri.toString();
            }
            switch (requestCode) {
                case 1: am.setSound(initClass.CHAT_SOUND,s); break;
                case 2: am.setSound(initClass.NEW_ORDER_SOUND,s); break;
                case 3: am.setSound(initClass.ORDER_SOUND,s); break;
                case 4: am.setSound(initClass.CANCEL_SOUND,s); break;
                default:
                    break;
            }
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        fNoConnect = false;
        driver = null;
        mMapController = null;
        mOverlayManager = null;
        // requestWindowFeature has to run before setContentView; the platform rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		am = clientNetClass.getInstance();
		setContentView(R.layout.activity_login);
        flipper = null;
		// am is initialized with the application context and this activity, and started on a new
		// thread named netClientManager, only when initialized() returns false.
		if (!am.initialized()) {
			am.initialize(getApplicationContext(), this);
	        (new Thread(null, am,"netClientManager")).start();
		}
        // stopNotify runs while the activity is in front, and startNotify runs in onPause, onStop
        // and onDestroy, so the two calls follow the activity's visibility.
        if (am!=null) am.stopNotify();
	}

    @Override
    public void onBackPressed() {
        // Back does not finish at once. A dialog asks for confirmation, and only its Yes button
        // runs quiting and then finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выход из программы!")
                .setMessage("Вы уверены, что хотите выйти из программы?")
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(true)
                .setNeutralButton("Да",
                        new DialogInterface.OnClickListener()
                        { public void onClick(DialogInterface dialog, int id) {quiting();finish();dialog.cancel();}
                        })
                .setNegativeButton("Нет",
                        new DialogInterface.OnClickListener()
                        { public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void quiting()
    {
        // The flag is set before the interrupt. The woken reload thread makes one more reloadList
        // call, then finds the flag at its loop check and stops.
        quitFromProgramm = true;
        // Any exception from the interrupt, including the one thrown when doStart never created
        // timer, is ignored so that am is still released.
        try {
            timer.interrupt();
        } catch (Exception e) {}
    	if (am!=null) {
            am.quiting();
    	}
    	// Afterwards START_APPLICATION no longer runs doStart, and the lifecycle methods skip
    	// their notify calls.
    	am = null;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (am!=null) am.stopNotify();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (am!=null) am.startNotify();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (am!=null) am.startNotify();
    }

    @Override
    protected void onDestroy() {
        // Clearing timer does not interrupt the reload thread. The thread finishes its current
        // sleep, calls reloadList once more, and then leaves the loop because timer no longer
        // refers to it.
        timer = null;
        if (am!=null) am.startNotify();
        super.onDestroy();
    }

    public void doSetupForm(View view)
	{
        // Cleared so that a later failed login can show its dialog again.
        bad_auth = false;
		setContentView(R.layout.activity_settings);
		EditText f = (EditText) this.findViewById(R.id.cid);
		String s = am.getCID();
		// A CID of "0" counts as not set and is not copied into the field, so the user has to type
		// one.
		if ((s !=null)&&(!s.equals("0"))) {
			if (f!=null) f.setText(s);
		}
		if (f!=null) f.requestFocus();
		f = (EditText) this.findViewById(R.id.user);
		if (f!=null) f.setText(am.getUsername());
		f = (EditText) this.findViewById(R.id.password);
		if (f!=null) f.setText(am.getPassword());
        // Each toggle shows the push status stored in am and writes every change straight back
        // through setPushStatus. Unlike the three text fields that doSave stores, the toggles have
        // no save step.
        ToggleButton tB = (ToggleButton) findViewById(R.id.pushNewOrderButton);
        if (tB!=null) {
            boolean fChecked = false;
            if (am!=null) fChecked = am.getPushStatus(initClass.PUSH_NEW_ORDER);
            tB.setChecked(fChecked);
            tB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        if (am!=null) am.setPushStatus(initClass.PUSH_NEW_ORDER,true);
                    } else {
                        if (am!=null) am.setPushStatus(initClass.PUSH_NEW_ORDER,false);
                    }
                }
            });
        }
        tB = (ToggleButton) findViewById(R.id.pushOrderButton);
        if (tB!=null) {
            boolean fChecked = false;
            if (am!=null) fChecked = am.getPushStatus(initClass.PUSH_ORDER);
            tB.setChecked(fChecked);
            tB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        if (am!=null) am.setPushStatus(initClass.PUSH_ORDER,true);
                    } else {
                        if (am!=null) am.setPushStatus(initClass.PUSH_ORDER,false);
                    }
                }
            });
        }
        tB = (ToggleButton) findViewById(R.id.pushCancelButton);
        if (tB!=null) {
            boolean fChecked = false;
            if (am!=null) fChecked = am.getPushStatus(initClass.PUSH_CANCEL);
            tB.setChecked(fChecked);
            tB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        if (am!=null) am.setPushStatus(initClass.PUSH_CANCEL,true);
                    } else {
                        if (am!=null) am.setPushStatus(initClass.PUSH_CANCEL,false);
                    }
                }
            });
        }
	}

    /**
     * Used by the failure dialogs: the connection is dropped before the settings form opens, so
     * the next doEnter starts a fresh connect with the corrected values.
     */
    public void doSetupFormBeforeBadAuth()
    {
        if (am!=null) am.disconnect();
        doSetupForm(null);
    }

	public void doLoginForm(View view)
	{
        // Both flags are cleared so the next connection attempt can report a bad login or a failed
        // connection again.
        bad_auth = false;
        fNoConnect = false;
		setContentView(R.layout.activity_login);
	}
	
	public void doSave(View view)
	{
		// Each value is stored only when its view exists; doEnter reads the values back from am on
		// the next login.
		EditText f = (EditText) this.findViewById(R.id.cid);
		if (f!=null) am.setCID(f.getText().toString());

		f = (EditText) this.findViewById(R.id.user);
		if (f!=null) am.setUsername(f.getText().toString());

		f = (EditText) this.findViewById(R.id.password);
		if (f!=null) am.setPassword(f.getText().toString());
		doLoginForm(view);
	}
	
	public void doEnter(View view)
	{
		// Each missing value (CID "0", empty password, empty username) switches to the settings
		// form. With two values missing, doSetupForm runs twice and simply redraws the same form.
		boolean f = true;
		String p = am.getPassword();
		String u = am.getUsername();
		if ("0".equals(am.getCID())) {f=false;doSetupForm(null);}
		if (p.length()==0) {f=false;doSetupForm(null);}
		if (u.length()==0) {f=false;doSetupForm(null);}
		if (f) { 
			// The progress bar replaces both buttons so login cannot be pressed again while
			// connecting. Nothing here restores them; doStart or a return to the settings form
			// replaces the whole layout.
			View m = findViewById(R.id.progressBar1);
			if (m!=null) m.setVisibility(View.VISIBLE);
			View btn = findViewById(R.id.button1);
			if (btn!=null) btn.setVisibility(View.INVISIBLE);
			btn = findViewById(R.id.setSettings);
			if (btn!=null) btn.setVisibility(View.INVISIBLE);
            bad_auth = false;
			// The return value of doConnect is not used. What the user sees next depends on
			// handler messages posted later, such as START_APPLICATION, BAD_AUTH or NO_CONNECTION.
			if (am==null) doLoginForm(view); else doConnect();
		}
	}

	private void showMenuButtons(int mainMenuButton)
	{
        // Stored so that showMap can return to the same tab when the map is closed.
        currentMenuButton = mainMenuButton;

        int bottomMenu = getResources().getColor(R.color.bottomMenu);
        int selectBottomMenu = getResources().getColor(R.color.selectBottomMenu);

        FrameLayout menuButton = (FrameLayout) findViewById(R.id.ordersButton);
        // One of the three bottom tabs is highlighted: 2 is ordersButton, 3 is mainOrdersButton
        // and 4 is chatButton. Any other value, such as the 0 from showCloseOrders, highlights
        // none.
        int color = (mainMenuButton==2)?selectBottomMenu:bottomMenu;
        menuButton.setBackgroundColor(color);

        FrameLayout menuButton2 = (FrameLayout) findViewById(R.id.mainOrdersButton);
        color = (mainMenuButton==3)?selectBottomMenu:bottomMenu;
        menuButton2.setBackgroundColor(color);

        FrameLayout menuButton4 = (FrameLayout) findViewById(R.id.chatButton);
        color = (mainMenuButton==4)?selectBottomMenu:bottomMenu;
        menuButton4.setBackgroundColor(color);

        // For 2 and 3, only the delimiter is hidden; the caller sets the back button's icon and
        // action. For any other value, the back button is hidden and made unclickable, and the
        // delimiter takes no space.
        ImageButton backBtn = (ImageButton) findViewById(R.id.backToWarehouses);
        if (backBtn!=null) {
            if ((mainMenuButton==2)||(mainMenuButton==3)) {
                TextView ttt = (TextView) findViewById(R.id.delimiter);
                if (ttt!=null) {
                    ttt.setVisibility(View.INVISIBLE);
                }
            } else {
                backBtn.setVisibility(View.INVISIBLE);
                backBtn.setClickable(false);
                TextView ttt = (TextView) findViewById(R.id.delimiter);
                if (ttt!=null) {
                    ttt.setVisibility(View.GONE);
                }
            }
        }

        // The highlight that selectService may have left on the service label is removed on every
        // tab change.
        TextView f = (TextView) findViewById(R.id.service);
        if (f!=null) {
            f.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
        }
        LinearLayout l = (LinearLayout) findViewById(R.id.topMenu);
        if (l!=null) {
            l.setVisibility(View.VISIBLE);
        }
        // Counters are refreshed on every tab change so the badges match am's current lists.
        changeCounters();
	}

    public void showMenu(View view) {
		// The menu container works as a toggle: if it has children, it is emptied and the menu
		// button loses its highlight; otherwise the menu is built.
		LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
		if (l.getChildCount()>0) {
			// remove
			l.removeAllViews();
			FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
			menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
		} else {
			// insert
			Context mainContext = getApplicationContext();
			// A fresh ScrollView and column are built, using the application context, each time
			// the menu opens.
			ScrollView sv = new ScrollView(mainContext);
			l.addView(sv);
			LinearLayout mainLayout = new LinearLayout(mainContext);
			sv.addView(mainLayout);
			ViewGroup.LayoutParams svv = sv.getLayoutParams();
			Display display = getWindowManager().getDefaultDisplay();
			// Menu height is half the display height, capped at 500 px, and each of the four rows
			// is a third of it. For example, a 1280 px display gives 500 and rows of 166, about
			// 667 px with the dividers, so the last row is reached by scrolling.
			int height = (display.getHeight() / 2);
			height = (height>500)?500:height;
			svv.height = height;
			sv.setLayoutParams(svv);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			
			String s = "Статистика";
			TextView tv = new TextView(mainContext);
			tv.setTextColor(getResources().getColor(R.color.white));
			tv.setHeight(height/3);
			tv.setTextSize(19);
			tv.setText(s);
			tv.setPadding(20,0,0,0);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(params);
			tv.setOnClickListener(new View.OnClickListener() {
	     		public void onClick(View v) {
                    LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
                    l.removeAllViews();
	     			// stat is read by index. Index 5 is shown as the order count, truncated to an
	     			// int; indexes 4, 0, 1, 2 and 6 are shown with two decimals as sum, delivery,
	     			// discounts, markups and bonuses.
	     			double []stat = am.getStatOrders();
	    			FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
	    			menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
	     			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			        int kol=Double.valueOf(stat[5]).intValue();
					builder.setTitle("Статистика")
						 .setMessage("Заказов: "+kol+
								 "\nСумма: "+String.format("%.2f",stat[4])+
								 "\nДоставка: "+String.format("%.2f",stat[0])+
								 "\nСкидки: "+String.format("%.2f",stat[1])+
								 "\nНаценки: "+String.format("%.2f",stat[2])+
                                 "\nБонусы: "+String.format("%.2f",stat[6])
                         )
					       .setIcon(R.drawable.ic_launcher)
					       .setCancelable(false)
					       .setNeutralButton("OK",
					            new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
				     AlertDialog alert = builder.create();
				     alert.show();			
				}
		    });
			tv.setClickable(true);
			mainLayout.addView(tv);
			
			// A one-pixel white row serves as a divider between menu items.
			tv = new TextView(mainContext);
			tv.setBackgroundColor(getResources().getColor(R.color.white));
			tv.setHeight(1);
			tv.setPadding(0,0,0,0);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(params);
			mainLayout.addView(tv);
			
			s = "История";
			tv = new TextView(mainContext);
			tv.setTextColor(getResources().getColor(R.color.white));
			tv.setHeight(height/3);
			tv.setTextSize(19);
			tv.setText(s);
			tv.setPadding(20,0,0,0);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(params);
			// Closes the menu first, then opens the history list through showCloseOrders.
			tv.setOnClickListener(new View.OnClickListener() {
	     		public void onClick(View v) {
                    LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
                    l.removeAllViews();
	    			FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
	    			menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
	     			showCloseOrders(v);
                }
            });
			tv.setClickable(true);
			mainLayout.addView(tv);
			
			tv = new TextView(mainContext);
			tv.setBackgroundColor(getResources().getColor(R.color.white));
			tv.setHeight(1);
			tv.setPadding(0,0,0,0);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(params);
			mainLayout.addView(tv);
			
			s = "Закрыть смену";
			tv = new TextView(mainContext);
			tv.setTextColor(getResources().getColor(R.color.white));
			tv.setHeight(height/3);
			tv.setTextSize(19);
			tv.setText(s);
			tv.setPadding(20,0,0,0);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(params);
			// Two dialogs in a row. The first asks for confirmation; Yes sends the close-session
			// command. A second, non-cancelable dialog then reports the result, and its OK button
			// quits and finishes the activity.
			tv.setOnClickListener(new View.OnClickListener() {
	     		public void onClick(View v) {
                    LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
                    l.removeAllViews();
	     			FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
	    			menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
	     			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					
					builder.setTitle("Закрытие смены")
						 .setMessage("Закрытие смены приведет к обнулению статистики и выходу из программы.\nВыполнить?")
					       .setIcon(R.drawable.ic_launcher)
					       .setCancelable(true)
					       .setNeutralButton("Да",
					            new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
	     			 				closeSession();
	     			 				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	     			 			
	     							builder.setTitle("Elnolia")
	     								 .setMessage("Смена закрыта.\nСтатистика обнулена.\nВыхожу из программы.")
	     							       .setIcon(R.drawable.ic_launcher)
	     							       .setCancelable(false)
	     							       .setNegativeButton("ОК",
	     							            new DialogInterface.OnClickListener() {
	     							           public void onClick(DialogInterface dialog, int id) {
                                                   quiting();
                                                   finish();
	     							           }
	     							       });
	     						     AlertDialog alert = builder.create();
	     						     alert.show();	
	     			 		}
	     			 	   })
					       .setNegativeButton("Нет",   null);
					
				     AlertDialog alert = builder.create();
				     alert.show();
				     	
				}
		    });
			tv.setClickable(true);
			mainLayout.addView(tv);
			
			tv = new TextView(mainContext);
			tv.setBackgroundColor(getResources().getColor(R.color.white));
			tv.setHeight(1);
			tv.setPadding(0,0,0,0);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(params);
			mainLayout.addView(tv);
			
			s = "Выйти";
			tv = new TextView(mainContext);
			tv.setTextColor(getResources().getColor(R.color.white));
			tv.setHeight(height/3);
			tv.setTextSize(19);
			tv.setText(s);
			tv.setPadding(20,0,0,0);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(params);
			tv.setOnClickListener(new View.OnClickListener() {
	     		// Exit from the menu quits without the confirmation dialog that onBackPressed
	     		// shows.
	     		public void onClick(View v) {
	     			quiting();
                    finish();
				}
		    });
			tv.setClickable(true);
			mainLayout.addView(tv);
			
			// The menu button stays highlighted while the menu is open; each tab method and each
			// menu item resets it.
			FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
			menuButton.setBackgroundColor(getResources().getColor(R.color.selectBottomMenu));
		}
	}
	
    public void selectService(View view) {
    	// Does nothing at all when useServices is false, which doStart sets when am reports two or
    	// fewer services.
    	if (useServices) {
    		LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
            l.removeAllViews();
			FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
			menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
   			// Works as a toggle. From any other screen, that screen's layout id is remembered and
   			// child 4 (R.layout.five) slides down. From the service list itself, the remembered
   			// screen is shown again.
   			if (flipper.getCurrentView().getId()!=R.layout.five) {
   				currentStatusForServices = flipper.getCurrentView().getId();
            	flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_down_in));
            	flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_down_out));
            	flipper.setDisplayedChild(4);
   			} else {
   				// first and fourth both belong to the all-orders tab, so either one returns
   				// through showAllOrders, which then chooses between them by showWarehouses.
   				if ((currentStatusForServices == R.layout.first)||(currentStatusForServices == R.layout.fourth)) showAllOrders(null);
        		if (currentStatusForServices == R.layout.second) showMainOrders(null);
        		if (currentStatusForServices == R.layout.third) showChat(null);
                TextView f = (TextView) findViewById(R.id.service);
                if (f!=null) {
                    f.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
                    serviceClass s = am.getCurrentService();
                    if (s!=null) {
                        f.setText(s.getName());
                    }
                }
   			}
   			// Runs after either branch so the shown screen has fresh lists. The show methods above
   			// already reload once, so returning from the service list reloads twice.
   			reloadingAllLists();
    	}
    }
    
    public void showAllOrders(View view) {
    	// Any exception ends the method silently, leaving whatever part of the screen change was
    	// already done.
    	try {
    		LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
            l.removeAllViews();
			FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
			menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));

    		// The lists, and through makeOrdersOnMap the map, are reloaded before typeOrders
    		// becomes 0. Coming from the main-orders tab, the map therefore keeps the type 1
    		// orders until the next reload.
    		reloadingAllLists();
    		typeOrders = 0;
   			int currId = flipper.getCurrentView().getId();
    		// Warehouse mode: with warehouses in use and none picked yet, the warehouse list
    		// (child 3, R.layout.fourth) is shown; otherwise the order list (child 0,
    		// R.layout.first) is shown.
    		if ((showWarehouses==true)&&(useWarehouses==true)) {
    			if (currId!=R.layout.fourth) {
    	    		// am.setWarehouse gets 0 each time the picker is entered, while setWarehouse
    	    		// passes the id of the tapped row.
    	    		am.setWarehouse(0);
    				// The slide direction depends on the screen being left: prev from first and
    				// unlisted screens, next from history and order details, up from the service
    				// list, and no animation from the map.
    				if (currId==R.layout.first)
        	    	{
        	    		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
        	    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
        	    	}else if (currId==R.layout.closeorders)
        	    	{
        	    		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
        	    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
        	    	}else if (currId==R.layout.five)
        	    	{
        	    		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up_in));
        	    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up_out));
        	    	}else if (currId==R.layout.six)
        	    	{
        	    		// Leaving the order details sends the unblock command for currentOrder
        	    		// before the switch.
        	    		unblockOrder();
        	    		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
        	    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
        	    	}else if (currId==R.layout.map)
        	    	{
        	    		flipper.setInAnimation(null);
        	    		flipper.setOutAnimation(null);
        	    	}else
        	    	{
        	    		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
        	    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
        	    	}
		    		ImageButton mapBtn = (ImageButton) findViewById(R.id.mapButton);
		    		if (mapBtn!=null) {
                        mapBtn.setImageDrawable(getResources().getDrawable(R.drawable.map));
                        mapBtn.setVisibility(View.VISIBLE);
					}

                    flipper.setDisplayedChild(3);
					showMenuButtons(2);
    			}
    			// Runs even when the picker is already shown, so in warehouse mode the top-left
    			// button always acts as refresh.
    			ImageButton backBtn = (ImageButton) findViewById(R.id.backToWarehouses);
    			if (backBtn!=null) {
	    			backBtn.setVisibility(View.VISIBLE);
                    backBtn.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
	    			backBtn.setClickable(true);
	    			backBtn.setOnClickListener(new View.OnClickListener() {
    		     		public void onClick(View v) {
    					 	pressRefreshOrders(v);
    				 	}
    			    });
    			}
    		} else {
    	    	// Order-list mode: the flipper moves only when the list is not already shown, with
    	    	// the same direction rules as above plus next from the picker.
    	    	if (currId!=R.layout.first) {
		    		if (currId==R.layout.fourth) {
		    			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
		    			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
		    		} else if (currId==R.layout.five) {
		    			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up_in));
		    			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up_out));
		    		} else if (currId==R.layout.six) {
		    			unblockOrder();
		    			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
		    			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
		    		} else if (currId==R.layout.closeorders)
			    	{
			    		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
			    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
			    	}else if (currId==R.layout.map)
			    	{
			    		flipper.setInAnimation(null);
			    		flipper.setOutAnimation(null);
			    	} else {
		    			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
		    			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
		    		}
		    		ImageButton mapBtn = (ImageButton) findViewById(R.id.mapButton);
		    		if (mapBtn!=null) {
                        mapBtn.setImageDrawable(getResources().getDrawable(R.drawable.map));
                        mapBtn.setVisibility(View.VISIBLE);
					}
		    		flipper.setDisplayedChild(0);
					showMenuButtons(2);
					// With warehouses in use, the top-left button leads back to the picker;
					// without them, it refreshes.
					if (useWarehouses) {
	    		    	ImageButton backBtn = (ImageButton) findViewById(R.id.backToWarehouses);
	    		    	if (backBtn!=null) {
	                        backBtn.setImageDrawable(getResources().getDrawable(R.drawable.back));
	    		    		backBtn.setVisibility(View.VISIBLE);
	    		    		backBtn.setClickable(true);
	    		    		backBtn.setOnClickListener(new View.OnClickListener() {
	            		     		public void onClick(View v) {
	            					 	pressBackToWarehouses(v);
	            				 	}
	            			    });
                            TextView ttt = (TextView) findViewById(R.id.delimiter);
                            if (ttt!=null) {
                                ttt.setVisibility(View.INVISIBLE);
                            }
                        }
	    		    } else {
	    		    	ImageButton backBtn = (ImageButton) findViewById(R.id.backToWarehouses);
	    		    	if (backBtn!=null) {
                            backBtn.setVisibility(View.VISIBLE);
	                        backBtn.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
	    		    		backBtn.setClickable(true);
	    		    		backBtn.setOnClickListener(new View.OnClickListener() {
	            		     		public void onClick(View v) {
	            					 	pressRefreshOrders(v);
	            				 	}
	            			    });
	    		    	}
	    		    }
    		    } else {
	    			// When the order list is already shown, the button is set to refresh, whether
	    			// or not warehouses are in use.
	    			ImageButton backBtn = (ImageButton) findViewById(R.id.backToWarehouses);
	    			if (backBtn!=null) {
                        backBtn.setVisibility(View.VISIBLE);
	    				backBtn.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
	    				backBtn.setClickable(true);
	    				backBtn.setOnClickListener(new View.OnClickListener() {
	    		     		public void onClick(View v) {
	    					 	pressRefreshOrders(v);
	    				 	}
	    			    });
	    			}
    		    }
    		}
    	} catch (Exception e) {}
    }
    
    public void showMainOrders(View view) {
    	try {
    		LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
            l.removeAllViews();
			FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
			menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
    		// As in showAllOrders, the reload runs before typeOrders becomes 1, so the map is
    		// redrawn with the previous type.
    		reloadingAllLists();
    		typeOrders = 1;
   			int currId = flipper.getCurrentView().getId();
    		// Nothing changes, the buttons included, when the main list is already shown.
    		if (currId!=R.layout.second) {
    		    // From the all-orders screens it slides as next and from chat as prev, matching
    		    // the swipe order first, second, third in onTouch.
    		    if ((currId==R.layout.first)||(currId==R.layout.fourth)) {
            	    flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
            	    flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
    		    } 		    	
    		    if (currId==R.layout.third) {
    	    		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
    	    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
    		    }   		    	
    		    if (currId==R.layout.five) {
    		    	flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up_in));
    		    	flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up_out));
    		    } 		    	
    		    // Leaving the order details sends the unblock command first, as in the other tabs.
    		    if (currId==R.layout.six) {
					unblockOrder();
					flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
				}
                if (currId==R.layout.closeorders)
                {
                    flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
                }
                if (currId==R.layout.map)
                {
                    flipper.setInAnimation(null);
                    flipper.setOutAnimation(null);
                }
                // Child 1 is the view inflated from R.layout.second.
                flipper.setDisplayedChild(1);
				showMenuButtons(3);
		    	ImageButton mapBtn = (ImageButton) findViewById(R.id.mapButton);
		    	if (mapBtn!=null) {
                    mapBtn.setImageDrawable(getResources().getDrawable(R.drawable.map));
                    mapBtn.setVisibility(View.VISIBLE);
		    	}
				ImageButton backBtn = (ImageButton) findViewById(R.id.backToWarehouses);
		    	if (backBtn!=null) {
                    backBtn.setVisibility(View.VISIBLE);
		    		backBtn.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
		    		backBtn.setClickable(true);
		    		backBtn.setOnClickListener(new View.OnClickListener() {
		    		    public void onClick(View v) {
		    				pressRefreshOrders(v);
		    			}
		    	    });
		    	}
			}
    	} catch (Exception e) {}
    }
    
    public void showCloseOrders(View view) {
    	try {
    		LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
            l.removeAllViews();
    		FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
			menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
    		reloadingAllLists();
			// There is no check for the history screen already being shown, and typeOrders is left
			// unchanged, so the map keeps whichever list was drawn last.
			int currId = flipper.getCurrentView().getId();
    		if (currId==R.layout.six) {
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
			} else if (currId==R.layout.map)
	    	{
	    		flipper.setInAnimation(null);
	    		flipper.setOutAnimation(null);
	    	} else {
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
			}
		   	// The map and top-left buttons are hidden, and showMenuButtons(0) highlights no tab,
		   	// since history has no bottom tab.
		   	ImageButton btn = (ImageButton) findViewById(R.id.mapButton);
		   	if (btn!=null) {
                btn.setVisibility(View.INVISIBLE);
		   	}
		   	btn = (ImageButton) findViewById(R.id.backToWarehouses);
		    if (btn!=null) {
                btn.setVisibility(View.INVISIBLE);
            }
		    flipper.setDisplayedChild(7);
			showMenuButtons(0);
    	} catch (Exception e) {}
    }

    public void showMap(View view) {
    	try {
			LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
			l.removeAllViews();
            FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
			menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));

			// Works as a toggle on the map button.
			if (flipper.getCurrentView().getId()==R.layout.map) {
				// don't show map
				if (currentMenuButton==2) showAllOrders(null);
				if (currentMenuButton==3) showMainOrders(null);
				showMenuButtons(currentMenuButton);
		    	ImageButton mapBtn = (ImageButton) findViewById(R.id.mapButton);
		    	if (mapBtn!=null) {
                    mapBtn.setImageDrawable(getResources().getDrawable(R.drawable.map));
                    mapBtn.setVisibility(View.VISIBLE);
		    	}
			}else{
			    // Markers are redrawn before the map is shown so they match the current
			    // typeOrders.
			    makeOrdersOnMap();
		    	ImageButton mapBtn = (ImageButton) findViewById(R.id.mapButton);
		    	if (mapBtn!=null) {
                    mapBtn.setImageDrawable(getResources().getDrawable(R.drawable.close));
                    mapBtn.setVisibility(View.VISIBLE);
		    	}
		    	ImageButton backBtn = (ImageButton) findViewById(R.id.backToWarehouses);
		    	if (backBtn!=null) {
                    backBtn.setVisibility(View.INVISIBLE);
		    	}
		    	// Coming back from an order opened on the map, the top menu that holds the close
		    	// button is still hidden by showOrder.
		    	LinearLayout topMenu = (LinearLayout) findViewById(R.id.topMenu);
		    	if (topMenu!=null) {
                    topMenu.setVisibility(View.VISIBLE);
		    	}
                // The map is shown without animation, and every screen that leaves it also clears
                // the animations.
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);
                flipper.setDisplayedChild(8);
			}
    	}catch (Exception e) {}
    }
    
    public void makeOrdersOnMap(){
    	// Returns at once when the map setup in doStart failed or has not run, so the list reloads
    	// can call this at any time.
    	if (mOverlayManager == null) return;
	    try {
            // The status line is set to "map" on every redraw; GET_COMMAND and PING overwrite it
            // later.
            TextView ttt = (TextView) findViewById(R.id.status);
            if (ttt!=null){
                ttt.setText("map");
            }
    		// The old overlay is removed and the field cleared before rebuilding, so an empty list
    		// leaves no order markers at all.
    		if (orders!=null) mOverlayManager.removeOverlay(orders);
	        orders = null;
	        int lenList = am.getListOrdersLength(typeOrders);
		      
	    	if (lenList>0) {
	    		orders = new Overlay(mMapController);

		    	for (int i=0;i<lenList;i++) {
		    	
			  		orderClass uo1 = am.getOrder(i,typeOrders);
	    	        double latitude = uo1.getLatitude();
	    	        double longitude = uo1.getLongitude();
	    	        // A zero latitude or longitude is treated as "no position", and that order
	    	        // gets no marker.
	    	        if ((latitude==0)||(longitude==0)) continue;
	    	      
	    	        Resources res = getResources();
	    	        OverlayItem yandex = null;
	    	        // Marker icon: an order with a driver id above 0 gets order_delivery in status
	    	        // ORDER_DELIVERY and order_working in any other status; an order without a
	    	        // driver id gets order_normal.
	    	        if (uo1.getDriverID()>0) {
	    	        if (uo1.getStatus()==orderClass.ORDER_DELIVERY) {
					  yandex = new OverlayItem(new GeoPoint(latitude, longitude), res.getDrawable(R.drawable.order_delivery));
	    	        } else {
					  yandex = new OverlayItem(new GeoPoint(latitude, longitude), res.getDrawable(R.drawable.order_working));
	    	        }
	    	        } else {
					  	yandex = new OverlayItem(new GeoPoint(latitude, longitude), res.getDrawable(R.drawable.order_normal));
					}
					// Each marker gets a balloon built from the order and this activity, with its
					// view click listener set before it is attached.
					orderBalloonItem baloon = new orderBalloonItem(uo1,MainActivity.this, yandex.getGeoPoint());
					baloon.setOnViewClickListener();
					yandex.setBalloonItem(baloon);		
	    	        orders.addOverlayItem(yandex);
			    }
	    	}
	    	// The overlay is added whenever at least one order was listed, even if every order was
	    	// skipped for lacking coordinates.
	    	if (orders!=null) mOverlayManager.addOverlay(orders);
	    	if (warehouses!=null) mOverlayManager.removeOverlay(warehouses);
	    	warehouses = null;
	    	// Warehouse markers are rebuilt the same way from am's full warehouse list, regardless
	    	// of typeOrders.
	    	lenList = am.getListWarehousesLength();
	    	
	    	if (lenList>0) {
	    		warehouses = new Overlay(mMapController);
	    		for (int i=0;i<lenList;i++) {
			  		warehouseClass uo = am.getWarehouseForPosition(i);
	    	        double latitude = uo.getLatitude();
	    	        double longitude = uo.getLongitude();
	    	        if ((latitude==0)||(longitude==0)) continue;
	    	      
	    	        Resources res = getResources();
					  OverlayItem yandex = new OverlayItem(new GeoPoint(latitude, longitude), res.getDrawable(R.drawable.warehouse));
				      warehouses.addOverlayItem(yandex);
			    }
	    	}
	    	if (warehouses!=null) mOverlayManager.addOverlay(warehouses);
            // One repaint after both overlays have been swapped.
            mMapController.notifyRepaint();
	    } catch (Exception e) {}
    }

    public void showChat(View view) {
    	LinearLayout l = (LinearLayout) findViewById(R.id.menuer);
        l.removeAllViews();
		FrameLayout menuButton = (FrameLayout) findViewById(R.id.menuButton);
		menuButton.setBackgroundColor(getResources().getColor(R.color.bottomMenu));
    	int currId = flipper.getCurrentView().getId();
		// Nothing happens when the chat is already shown.
		if (currId!=R.layout.third) {
	    	if (currId==R.layout.five) {
	    		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up_in));
	    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up_out));
	    	} else if (currId==R.layout.map)
	    	{
	    		flipper.setInAnimation(null);
	    		flipper.setOutAnimation(null);
	    	} else {
	    		// From the order details the order is unblocked before leaving. Every other screen
	    		// except the service list and the map, history included, slides as next.
	    		if (currId==R.layout.six) unblockOrder();
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
	    		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
	    	}
	    	ImageButton btn = (ImageButton) findViewById(R.id.mapButton);
	    	if (btn!=null) {
                btn.setVisibility(View.INVISIBLE);
	    	}
            btn = (ImageButton) findViewById(R.id.backToWarehouses);
	    	if (btn!=null) {
                btn.setVisibility(View.INVISIBLE);
            }
	    	flipper.setDisplayedChild(2);
			showMenuButtons(4);
        	// Reset after the switch, so the unread badge clears once the chat is on screen.
        	am.resetChatMessages();
		}
    }

    public void reloadingAllLists() {
        try {
			// Map markers are rebuilt first, with whatever typeOrders holds at this moment.
			makeOrdersOnMap();
			// Each list gets a new adapter but keeps its scroll position: the ListView state is
			// saved before setAdapter and restored after it, since setting an adapter would
			// otherwise start at the top.
			ListView ll = (ListView) flipper.findViewById(R.id.freeOrders);
	 		if (ll != null) {
	 			BoxFreeOrdersAdapter boxFreeOrdersAdapter = new BoxFreeOrdersAdapter(this, am);
	 			ll.setScrollContainer(false);
	 			Parcelable state = ll.onSaveInstanceState();
	 			ll.setAdapter(boxFreeOrdersAdapter);
	 			ll.onRestoreInstanceState(state);
		 		boxFreeOrdersAdapter.notifyDataSetChanged();
	 		}
	 		ll = (ListView) flipper.findViewById(R.id.closeOrders);
	 		if (ll != null) {
	 			BoxCloseOrdersAdapter boxCloseOrdersAdapter = new BoxCloseOrdersAdapter(this, am);
	 			ll.setScrollContainer(false);
	 			Parcelable state = ll.onSaveInstanceState();
	 			ll.setAdapter(boxCloseOrdersAdapter);
	 			ll.onRestoreInstanceState(state);	 			
	 			boxCloseOrdersAdapter.notifyDataSetChanged();
	 		}
	 		ll = (ListView) flipper.findViewById(R.id.mainOrders);
	 		if (ll != null) {
	 			BoxMainOrdersAdapter boxMainOrdersAdapter = new BoxMainOrdersAdapter(this, am);
	 			ll.setScrollContainer(false);
	 			Parcelable state = ll.onSaveInstanceState();
	 			ll.setAdapter(boxMainOrdersAdapter);
	 			ll.onRestoreInstanceState(state);	 			
	 			boxMainOrdersAdapter.notifyDataSetChanged();
	 		}
	 		// Warehouse and service lists are reloaded only when doStart found them in use.
	 		if (useWarehouses) {
	 			ll = (ListView) flipper.findViewById(R.id.warehouses);
	 			if (ll != null) {
	 				BoxWarehousesAdapter boxWarehousesAdapter = new BoxWarehousesAdapter(this, am);
	 				ll.setScrollContainer(false);
	 				Parcelable state = ll.onSaveInstanceState();
	 				ll.setAdapter(boxWarehousesAdapter);
	 				ll.onRestoreInstanceState(state);
	 				boxWarehousesAdapter.notifyDataSetChanged();
	 			}
	 		}
	 		if (useServices) {
	 			ll = (ListView) flipper.findViewById(R.id.services);
	 			if (ll != null) {
	 				BoxServicesAdapter boxServicesAdapter = new BoxServicesAdapter(this, am);
	 				ll.setScrollContainer(false);
	 				Parcelable state = ll.onSaveInstanceState();
	 				ll.setAdapter(boxServicesAdapter);
	 				ll.onRestoreInstanceState(state);
	 				boxServicesAdapter.notifyDataSetChanged();
	 			}
	 		}
        	changeCounters();
        } catch (Exception e) {}
        // Placed outside the try, so the chat is redrawn even when a list reload throws.
        reloadChat();
    }
    
    private void reloadChat() {
    	try {
			String s = am.getChatText();
			TextView tv;
			// The chat text from am is HTML and is rendered with Html.fromHtml; a null text leaves
			// the box as it was.
			if (s!=null) {
            	tv = (TextView) flipper.findViewById(R.id.chatMessagesBox);
            	if (tv!=null) {
                    tv.setText(Html.fromHtml(s));
                    ScrollView scr = (ScrollView) flipper.findViewById(R.id.messagesScroll);
                    if (scr!=null) {
                        // The view scrolls to the TextView's bottom edge so the newest message
                        // stays in view.
                        scr.recomputeViewAttributes(tv);
                        scr.scrollTo(0, tv.getBottom());
                    }
                }
			}
        	// The reset comes before the count is read, so the badge stays hidden while the chat
        	// is shown.
        	if (flipper.getCurrentView().getId()==R.layout.third) am.resetChatMessages();
	    	tv = (TextView) findViewById(R.id.chatMessages);
	    	if (tv!=null) {
				int count = am.getChatMessages();
				// The badge shows the unread count and is hidden at zero; for example, 3 shows "3"
				// and 0 shows nothing.
				if (count>0) {
                    if (count<10)
                    {
                        tv.setText(""+count);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setText(""+count);
                        tv.setVisibility(View.VISIBLE);
                    }
				} else 	{
                    tv.setText("");
                    tv.setVisibility(View.INVISIBLE);
                }
	        }
    	}catch (Exception e) {}
    }
    
    private void changeCounters(){
         if (am!=null) {
        	 TextView tv = (TextView) findViewById(R.id.freeOrdersCounter);
        	 if (tv!=null) {
        		 // The type 2 length goes to the free orders counter and the type 1 length to the
        		 // main orders counter. The map uses the same method with 0 or 1 from typeOrders.
        		 int count = am.getListOrdersLength(2);
        		 tv.setText(""+count);
        	 }
        	 tv = (TextView) findViewById(R.id.mainOrdersCounter);
        	 if (tv!=null) {
        		 int count = am.getListOrdersLength(1);
        		 tv.setText(""+count);
        	 }
        	 // Same reset as in reloadChat, so both keep the badge hidden while the chat is open;
        	 // here the count is shown with a leading space.
        	 if (flipper.getCurrentView().getId()==R.layout.third) am.resetChatMessages();
        	 tv = (TextView) findViewById(R.id.chatMessages);
        	 if (tv!=null) {
        		 int count = am.getChatMessages();
        		 if (count>0) {
                     tv.setText(" "+count);
                     tv.setVisibility(View.VISIBLE);
                 } else {
                     tv.setText("");
                     tv.setVisibility(View.INVISIBLE);
                 }
        	 }
         }
    }

    private void showOrder(orderClass uo)
    {
    	// Coming from the map, the details appear without animation; otherwise they slide in as
    	// prev.
    	if (lastScreen!=R.layout.map){
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
		} else {
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
		}
    	// An exception, such as a missing view, ends the fill silently and leaves the remaining
    	// fields showing the previous order.
    	try  {
			// Child 5 is the view inflated from R.layout.six. The top menu is hidden while it is
			// shown, and showMap turns it back on.
			flipper.setDisplayedChild(5);
            LinearLayout topMenu = (LinearLayout) findViewById(R.id.topMenu);
            if (topMenu!=null) {
                topMenu.setVisibility(View.GONE);
            }

			TextView f = (TextView) flipper.findViewById(R.id.orderNumber);
        	if (f!=null) {
                f.setText(""+uo.getNumber());
            }

			f = (TextView) flipper.findViewById(R.id.address);
			warehouseClass warehouse;
	        if (f!=null) {
                // The address line shows the name of the warehouse whose id equals the order's
                // staff id, or nothing when am has no such warehouse.
                warehouse = am.getWarehouseForID(uo.getStaffID());
				if (warehouse!=null) {
                    f.setText(warehouse.getName());
                } else {
                    f.setText("");
                }
            }

	        f = (TextView) flipper.findViewById(R.id.clientFamily);
	        if (f!=null) {
                f.setText(uo.getClient());
            }

	        f = (TextView) flipper.findViewById(R.id.clientPhone);
	        if (f!=null) {
                f.setText(uo.getPhone());
            }

	        f = (TextView) flipper.findViewById(R.id.clientAdress);
	        if (f!=null) {
                f.setText(uo.getAddress(1));
            }

	        f = (TextView) flipper.findViewById(R.id.code1);
	        if (f!=null) {
                f.setText(uo.getCode(1));
            }

	        f = (TextView) flipper.findViewById(R.id.code2);
	        f.setText(uo.getCode(2));

	        f = (TextView) flipper.findViewById(R.id.clientOptions);
	        if (f!=null) {
                f.setText(uo.getComments());
            }

            if (uo.getPersons()>0) {
                f = (TextView) flipper.findViewById(R.id.persons);
                if (f!=null) {
                    f.setText("Персон: "+uo.getPersons());
                }
            } else {
                // The screen is reused, so the count of an order seen before is cleared.
                f = (TextView) flipper.findViewById(R.id.persons);
                if (f!=null) {
                    f.setText("");
                }
            }

	        LinearLayout ll = (LinearLayout)flipper.findViewById(R.id.orderArticles);
	        if (ll!=null) {
                // A new articleManager draws the order's articles into the container each time an
                // order is shown.
                articleManager artManager = new articleManager(uo.getArticles());
                artManager.drawArticles(ll, getApplicationContext());
		    }

	        f = (TextView) flipper.findViewById(R.id.orderCreateTime);
	        if (f!=null) {
                f.setText(uo.getCreateTime());
            }
	        
	        f = (TextView) flipper.findViewById(R.id.deliveryTime);
	        if (f!=null) {
                f.setText(uo.getDeliveryTime());
            }

            f = (TextView) flipper.findViewById(R.id.typePayment);
            if (f!=null) {
                f.setText(uo.getTypePayment());
            }

		    TextView tt = null;
		    ImageView ii = null;
		    // The take statuses (MAKE, DEVELOPE, BLOCKED), READY and DELIVERY get labels for the
		    // step that doOrderAction performs. BREAKING and CLOSED show cancelled and done, and
		    // ACCEPTED shows waiting. Any other status keeps the text and icon of the previous
		    // order.
		    switch (uo.getStatus()) {
		    	case orderClass.ORDER_BREAKING: {
		    		tt = (TextView) flipper.findViewById(R.id.orderActionText);
		    		tt.setText("отменен");
		        	ii = (ImageView) flipper.findViewById(R.id.orderActionImg);
		        	ii.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.delivered_close));
		    		break;
		    	}
		    	case orderClass.ORDER_CLOSED: {
		    		tt = (TextView) flipper.findViewById(R.id.orderActionText);
		    		tt.setText("выполнен");
		    		ii = (ImageView) flipper.findViewById(R.id.orderActionImg);
		        	ii.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.delivered_close));
		    		break;
		    	}
		    	case orderClass.ORDER_DELIVERY: {
		    		tt = (TextView) flipper.findViewById(R.id.orderActionText);
		    		tt.setText("выполнить");
		    		ii = (ImageView) flipper.findViewById(R.id.orderActionImg);
		        	ii.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.delivered));
		    		break;
		    	}
		    	case orderClass.ORDER_READY: {
		    		tt = (TextView) flipper.findViewById(R.id.orderActionText);
		    		tt.setText("получить");
		    		ii = (ImageView) flipper.findViewById(R.id.orderActionImg);
		        	ii.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.receive));
		    		break;
		    	}
		        case orderClass.ORDER_ACCEPTED: {
		            tt = (TextView) flipper.findViewById(R.id.orderActionText);
		            tt.setText("ждет");
		        	ii = (ImageView) flipper.findViewById(R.id.orderActionImg);
		        	ii.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.receive_notconfirm));
		            break;
		        }
		    	case orderClass.ORDER_BLOCKED: {
		    		tt = (TextView) flipper.findViewById(R.id.orderActionText);
		    		tt.setText("взять");
		        	ii = (ImageView) flipper.findViewById(R.id.orderActionImg);
		        	ii.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.take));
		    		break;
		    	}
		    	case orderClass.ORDER_DEVELOPE: {
		    		tt = (TextView) flipper.findViewById(R.id.orderActionText);
		    		tt.setText("взять");
		        	ii = (ImageView) flipper.findViewById(R.id.orderActionImg);
		        	ii.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.take));
		    		break;
		    	} 
		    	case orderClass.ORDER_MAKE: {
		    		tt = (TextView) flipper.findViewById(R.id.orderActionText);
		    		tt.setText("взять");
		        	ii = (ImageView) flipper.findViewById(R.id.orderActionImg);
		        	ii.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.take));
		    		break;
		    	} 
		    }
		} catch (Exception e) {}
    }

    /**
     * Sends CMD_UNBLOCK_ORDER with currentOrder as operand 1, whatever that order's status.
     * doUnblockOrder and the UNBLOCK_ORDER case handle the matching event.
     */
    private void unblockOrder(){
        CommandClass message = new CommandClass(1, CommandClass.CMD_UNBLOCK_ORDER, 1234, 1);
        message.setop(1, currentOrder);
        am.sendCommand(message);
    }

    /**
     * Built like the order commands but with 0 as the last constructor argument and no setop call.
     */
    private void closeSession(){
        CommandClass message = new CommandClass(1, CommandClass.CMD_CLOSE_SESSION, 1234, 0);
        am.sendCommand(message);
    }
    
    /**
     * Always sends the unblock for currentOrder, then returns to lastScreen: first, second,
     * closeorders or map. Any other lastScreen, such as the warehouse list, leaves the flipper
     * where it is.
     */
    public void showOrderList(View view){
    	unblockOrder();
    	if (lastScreen == R.layout.first)
    	{
    		showAllOrders(null);
    	}
    	if (lastScreen == R.layout.second)
    	{
    		showMainOrders(null);
    	}
    	if (lastScreen == R.layout.closeorders)
    	{
    		showCloseOrders(null);
    	}
        if (lastScreen == R.layout.map)
        {
            showMap(null);
        }
    }

    /**
     * Does not open the details itself. It records the screen to return to and sends
     * CMD_BLOCK_ORDER. The details open only when blockOrder is called for this id and its
     * BLOCK_ORDER message reaches the handler; noBlockOrder shows a refusal instead.
     */
    private void showFreeOrder(Object order){
    	lastScreen = flipper.getCurrentView().getId();
		orderClass uo = (orderClass) order;
		if (uo != null) {
			currentOrder = uo.getID();
			am.setCurrentOrder(currentOrder);
	        CommandClass message = new CommandClass(1, CommandClass.CMD_BLOCK_ORDER, 1234, 1);
	        message.setop(1, currentOrder);
	        am.sendCommand(message);
		}
    }
    
    /**
     * Orders from the main list open at once, without a block request.
     */
    public void showMainOrder(Object order){
    	lastScreen = flipper.getCurrentView().getId();
		orderClass uo = (orderClass) order;
		if (uo != null) {
	        currentOrder = uo.getID();
	        am.setCurrentOrder(currentOrder);
	        showOrder(uo);
		}
    }
    
    /**
     * History rows also open directly, without a block request.
     */
    private void showCloseOrder(Object order){
    	lastScreen = flipper.getCurrentView().getId();
		orderClass uo = (orderClass) order;
		if (uo != null) {
		    currentOrder = uo.getID();
		    am.setCurrentOrder(currentOrder);
		    showOrder(uo);
		}
    }
    
    /**
     * The number is taken from the order in am, not from the screen. ACTION_CALL dials immediately
     * and needs the CALL_PHONE permission; an empty number shows an information dialog instead.
     */
    public void callToClient(View v){
    	orderClass uo = am.getOrderForID(currentOrder);
        boolean f = false;
    	if (uo!=null) {
            if (!(uo.getPhone()).equals("")) {
                f = true;
            }
        }
        if (f) {
			String phone = "tel:"+uo.getPhone() ;
			Intent intent = new Intent( Intent.ACTION_CALL  ,  Uri.parse( phone )  );
			startActivity(intent);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 
			builder.setTitle("Статистика")
				 .setMessage("Не известен номер клиента. Звонок не возможен.")
				       .setIcon(R.drawable.ic_launcher)
				       .setCancelable(false)
				       .setNeutralButton("OK",
				            new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();	      
				           }
				       });
			
		     AlertDialog alert = builder.create();
		     alert.show();
		     
		}
    }
    
    /**
     * Status decides the step: 3, 4 or 5 takes the order, 7 receives it, 8 completes it. Any other
     * status, or an order the app no longer holds, does nothing.
     */
    public void doOrderAction(View v){ 
		orderClass uo = am.getOrderForID(currentOrder);
		if (uo == null) return;
		// Set again before a dialog opens so that am's current order matches the one being acted
		// on.
		am.setCurrentOrder(currentOrder);
		switch(uo.getStatus()) {
			case orderClass.ORDER_MAKE: {
		    	takeOrder();
		    	break;
		    }
		    case orderClass.ORDER_DEVELOPE: {
				takeOrder();
		    	break;
		    }	    	
		    case orderClass.ORDER_BLOCKED: {
				takeOrder();
		    	break;
		    }
		    case orderClass.ORDER_READY: {
				deliveryOrder();
		    	break;
		    }
		    case orderClass.ORDER_DELIVERY: {
				closeOrder();
		    	break;
		    }
		}
    }
    
    /**
     * Setting showWarehouses makes showAllOrders take the picker branch; the counters are
     * refreshed once more afterwards.
     */
    public void pressBackToWarehouses(View v)
    {
    	showWarehouses = true;
    	showAllOrders(v);
    	changeCounters();
    }

    /**
     * The lists on screen are not redrawn here; they change on the next RELOAD_LISTS.
     */
    public void pressRefreshOrders(View v) {
        showRefresh = false;
        am.reloadProgrammData();
    }

    /**
     * Called with the id of the tapped warehouse row. Clearing showWarehouses makes the following
     * showAllOrders show the order list (child 0) instead of the picker. The existing free orders
     * adapter is notified first so the list is current when it slides in.
     */
    public void setWarehouse(long id) {
    	showWarehouses = false;
    	am.setWarehouse(id);
    	ListView ll = (ListView) flipper.findViewById(R.id.freeOrders);
 		if (ll != null) {
 			BoxFreeOrdersAdapter boxFreeOrdersAdapter = (BoxFreeOrdersAdapter) ll.getAdapter();
	 		if (boxFreeOrdersAdapter != null) {
 				boxFreeOrdersAdapter.notifyDataSetChanged();
	 		}
 		}
    	showAllOrders(null);
    }
    
    /**
     * The service picker is offered only with more than two services. Otherwise the label shows
     * the service at position 1 and the choice button is hidden.
     */
    private void showServices(){
    	if ((am.getListServicesLength()>2)&&(useServices==true)) {
    		ListView ll = (ListView) flipper.findViewById(R.id.services);
        	if (ll != null) {
	    		BoxServicesAdapter boxServicesAdapter = new BoxServicesAdapter(this, am);
	    		ll.setAdapter(boxServicesAdapter);
	    		// Registered with the same touch listener as the other lists; onTouch forwards its
	    		// touches back to the list.
	    		ll.setOnTouchListener(this);
		    	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()
		    	{
		     		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		     		{
		     			serviceClass uo = (serviceClass) parent.getItemAtPosition(position);
		     			setService(uo.getID());
		     		}
	     		};
	    		ll.setOnItemClickListener(itemListener);
	    	}
        	TextView f = (TextView) findViewById(R.id.service);
       		if (f!=null) {
       			serviceClass s = am.getCurrentService();
       			if (s!=null) {
       				f.setText(s.getName());
       			}
       		}
        	LinearLayout l = (LinearLayout) findViewById(R.id.serviceChoiceButton);
		    if (l!=null) {
                l.setVisibility(View.VISIBLE);
		    }
    	} else {
    		TextView f = (TextView) findViewById(R.id.service);
    		if (f!=null) {
	       		serviceClass s = am.getServiceForPosition(1);
	       		if (s!=null) {
	       			f.setText(s.getName());
	       		}
	       	}
    		LinearLayout l = (LinearLayout) findViewById(R.id.serviceChoiceButton);
		    if (l!=null) {
                l.setVisibility(View.INVISIBLE);
		    }
    	}
    }
    
    /**
     * After storing the choice, returns to the screen remembered by selectService. It then redraws
     * the label through showServices, which also resets the list's adapter and listeners.
     */
    public void setService(long id){
    	am.setService(id);
 		reloadingAllLists();
 		if ((currentStatusForServices == R.layout.first)||(currentStatusForServices == R.layout.fourth)) showAllOrders(null);
		if (currentStatusForServices == R.layout.second) showMainOrders(null);
		if (currentStatusForServices == R.layout.third) showChat(null);
 		showServices();
    }
    
    /**
     * The action runs only on Yes. The order is looked up again in case it left am's lists while
     * the dialog was open. After CMD_TAKE_ORDER is sent, lastScreen is forced to second, so
     * showOrderList sends the unblock and lands on the main list.
     */
    private void takeOrder()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		builder.setTitle("Взятие заказа в работу")
			 .setMessage("Вы уверены, что хотите взять этот заказ?")
			       .setIcon(R.drawable.ic_launcher)
			       .setCancelable(true)
			       .setNeutralButton("Да",
			            new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   orderClass uo = am.getOrderForID(currentOrder);
			               if (uo!=null) {
			            	   lastScreen = R.layout.second;
						   	   am.setCurrentOrder(currentOrder);
						   	   CommandClass message = new CommandClass(1, CommandClass.CMD_TAKE_ORDER, 1234, 1);
				               message.setop(1, currentOrder);
				               am.sendCommand(message);
						   	   showOrderList(null);
			               }
			        	   dialog.cancel();
			           }
			       })
			       .setNegativeButton("Нет", null);
		
	     AlertDialog alert = builder.create();
	     alert.show();
    }
    
    /**
     * Same flow as takeOrder, sending CMD_DELIVERY_ORDER.
     */
    private void deliveryOrder(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		builder.setTitle("Получение заказа")
			 .setMessage("Вы уверены, что хотите получить этот заказ?")
			       .setIcon(R.drawable.ic_launcher)
			       .setCancelable(true)
			       .setNeutralButton("Да",
			            new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   orderClass uo = am.getOrderForID(currentOrder);
			               if (uo!=null) {
			            	   lastScreen = R.layout.second;
						   	   am.setCurrentOrder(currentOrder);
						   	   CommandClass message = new CommandClass(1, CommandClass.CMD_DELIVERY_ORDER, 1234, 1);
				               message.setop(1, currentOrder);
				               am.sendCommand(message);
						   	   showOrderList(null);
			               }
			        	   dialog.cancel();
			           }
			       })
			       .setNegativeButton("Нет",   null);
		
	     AlertDialog alert = builder.create();
	     alert.show();
	}
    
    /**
     * Same flow as takeOrder, sending CMD_CLOSE_ORDER.
     */
    private void closeOrder(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 
		builder.setTitle("Выполненине заказа")
			 .setMessage("Вы уверены, что хотите выполнить этот заказ?")
			       .setIcon(R.drawable.ic_launcher)
			       .setCancelable(true)
			       .setNeutralButton("Да",
			            new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   orderClass uo = am.getOrderForID(currentOrder);
			               if (uo!=null) {
			            	   lastScreen = R.layout.second;
						   	   am.setCurrentOrder(currentOrder);
						   	   CommandClass message = new CommandClass(1, CommandClass.CMD_CLOSE_ORDER, 1234, 1);
				               message.setop(1, currentOrder);
				               am.sendCommand(message);
						   	   showOrderList(null);
			               }
			        	   dialog.cancel();
			           }
			       })
			       .setNegativeButton("Нет",   null);
		
	     AlertDialog alert = builder.create();
	     alert.show();
	}
  
    /**
     * The view's tag holds the order id as a Number. The take dialog opens without first showing
     * the details or sending a block request.
     */
    public void onClickFreeOrder(View v)
    {
    	currentOrder = ((Number)v.getTag()).longValue();
   	    am.setCurrentOrder(currentOrder);
    	takeOrder();
    }
    
    /**
     * A button on the main list acts by status: READY asks to receive and DELIVERY asks to
     * complete. Other statuses, or an id that am no longer has, do nothing.
     */
    public void onClickMainOrder(View v)
    {
    	currentOrder = ((Number)v.getTag()).longValue();
    	orderClass uo = am.getOrderForID(currentOrder);
    	if (uo == null) return;
   	    am.setCurrentOrder(currentOrder);
   	    int status = uo.getStatus();
   	    switch(status) {
		    case orderClass.ORDER_READY:{
				lastScreen = R.layout.second;
		    	deliveryOrder();
		    	break;
		    }
		    case orderClass.ORDER_DELIVERY:{
				closeOrder();
		    	break;
		    }
   	    }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
	    // The listener always returns true and so consumes every event. List scrolling and row
	    // clicks keep working only because the events are handed to the list's onTouchEvent below.
	    switch (event.getAction()) 
	    {
	    case MotionEvent.ACTION_DOWN:
	    	fromPosition = event.getX();
	        break;
	    case MotionEvent.ACTION_MOVE:
	    	float lastX = event.getX();
	    	// A left swipe steps forward. For example, down at x=400 and a move to x=240 gives
	    	// 400-150=250 > 240. fromPosition then moves to 240, so a further 160 px drag fires a
	    	// second step.
	    	if (fromPosition - MOVE_LENGTH > lastX)
	    	{
	    		// next 
	    		fromPosition = lastX;
	    		// Tab order is all orders (first or fourth), then main orders (second), then chat
	    		// (third). From the chat, a left swipe only re-highlights the chat tab.
	    		int currId = flipper.getCurrentView().getId();
	    		if ((currId == R.layout.first)||(currId == R.layout.fourth))
	    		{
	    			showMainOrders(v);
	    		}
		    	if (currId == R.layout.second)
		    	{
		    		showChat(v);
		    	}
		    	if (currId == R.layout.third)
		    	{
		    		showMenuButtons(4);
		    	}
	    		// The move that fired a step is not forwarded to the list.
	    		break;
	    	}
	    	else if (fromPosition + MOVE_LENGTH < lastX)
	    	{
	    		// prev 
	    		fromPosition = lastX;
	    		// A right swipe steps back one tab; on the all-orders screens it does nothing.
	    		int currId = flipper.getCurrentView().getId();
	    		if (currId == R.layout.second)
	    		{
	    			showAllOrders(v);
	    		}
	    		if (currId == R.layout.third)
	    		{
	    			showMainOrders(v);
	    		}
	    		break;
	    	}
	    	
	    	// Moves below the threshold are forwarded to whichever list received them, found again
	    	// by id.
	    	try {
	    		if (v.getId()==R.id.freeOrders)
	    		{
	    			ListView list = (ListView) findViewById(R.id.freeOrders);
	    			if (list!=null)
	    				list.onTouchEvent(event);
	    		} else if (v.getId() == R.id.mainOrders)
	    		{
	    			ListView list = (ListView) findViewById(R.id.mainOrders);
	    			if (list!=null)
	    				list.onTouchEvent(event);
	    		} else if (v.getId() == R.id.warehouses)
	    		{
	    			ListView list = (ListView) findViewById(R.id.warehouses);
	    			if (list!=null)
	    				list.onTouchEvent(event);
	    		} else if (v.getId() == R.id.services)
	    		{
	    			ListView list = (ListView) findViewById(R.id.services);
	    			if (list!=null)
	    				list.onTouchEvent(event);
	    		}
	    		else if (v.getId() == R.id.closeOrders)
	    		{
	    			ListView list = (ListView) findViewById(R.id.closeOrders);
	    			if (list!=null)
	    				list.onTouchEvent(event);
	    		}
	    	} catch(Exception e) {}
	    	
	    	break;
	    // ACTION_UP and every other action not matched above are forwarded the same way.
	    case MotionEvent.ACTION_UP:
	    default:
	    try {
    		if (v.getId()==R.id.freeOrders)
    		{
    			ListView list = (ListView) findViewById(R.id.freeOrders);
    			if (list!=null)
    				list.onTouchEvent(event);
    		} else if (v.getId() == R.id.mainOrders)
    		{
    			ListView list = (ListView) findViewById(R.id.mainOrders);
    			if (list!=null)
    				list.onTouchEvent(event);
    		} else if (v.getId() == R.id.warehouses)
    		{
    			ListView list = (ListView) findViewById(R.id.warehouses);
    			if (list!=null)
    				list.onTouchEvent(event);
    		} else if (v.getId() == R.id.services)
    		{
    			ListView list = (ListView) findViewById(R.id.services);
    			if (list!=null)
    				list.onTouchEvent(event);
    		}
    		else if (v.getId() == R.id.closeOrders)
    		{
    			ListView list = (ListView) findViewById(R.id.closeOrders);
    			if (list!=null)
    				list.onTouchEvent(event);
    		}
    		
    	} catch(Exception e) {}
	    }
	    
	    return true;
	}

    /**
     * The text is sent with CMD_MSG, added to am's chat with 2 as the first argument, shown at
     * once by reloadChat, and the field is then cleared.
     */
    public void sendMessageToDispatcher(View v)
    {
        EditText f = (EditText) flipper.findViewById(R.id.message);
        if (f!=null) {
            String s = f.getText().toString();
            if (s!=null) {
                CommandClass message = new CommandClass(1, CommandClass.CMD_MSG, 123456, 1);
                message.setop(1, s);
                sendCommand(message);
                am.addToChat(2, s);
                reloadChat();
                f.setText("");
            }
        }
    }

	/**
	 * Child 6 is the view inflated from R.layout.seven and is shown without animation. Before
	 * doStart, flipper is null and nothing happens.
	 */
	private void drawNoConnection(){
        if (flipper!=null) {
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);

            flipper.setDisplayedChild(6);
        }
	}

    /**
     * Acts only while that screen is shown, returning to the order screens with the warehouse
     * picker reset; a reconnect seen on any other screen changes nothing.
     */
    private void drawMakeConnection(){
        if (flipper!=null) {
            if (flipper.getCurrentView().getId()==R.layout.seven) {
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);

                flipper.setDisplayedChild(0);
                showWarehouses = true;
                showAllOrders(null);
            }
        }
    }

    /**
     * The picker is preselected with the stored sound when there is one; silent is not offered,
     * default is. The choice comes back in onActivityResult with request code 1.
     */
    public void setChatSound(View v)
    {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите звук сообщения чата:");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        Uri uri = null;
        String s = am.getSound(initClass.CHAT_SOUND);
        if (s!=null) {
            uri = Uri.parse(s);
        }
        if ( uri != null ) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }

        startActivityForResult(intent, 1);
    }

    /**
     * Same picker for the new-order sound, with request code 2.
     */
    public void setNewOrderSound(View v)
    {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите звук нового заказа:");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        Uri uri = null;
        String s = am.getSound(initClass.NEW_ORDER_SOUND);
        if (s!=null) {
            uri = Uri.parse(s);
        }
        if ( uri != null ) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }

        startActivityForResult(intent, 2);
    }

    /**
     * Same picker for the order sound, with request code 3.
     */
    public void setOrderSound(View v)
    {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите звук назначенного заказа:");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        Uri uri = null;
        String s = am.getSound(initClass.ORDER_SOUND);
        if (s!=null) {
            uri = Uri.parse(s);
        }
        if ( uri != null ) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }

        startActivityForResult(intent, 3);
    }

    /**
     * Same picker for the cancel sound, with request code 4.
     */
    public void setCancelSound(View v)
    {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите звук отмены заказа:");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        Uri uri = null;
        String s = am.getSound(initClass.CANCEL_SOUND);
        if (s!=null) {
            uri = Uri.parse(s);
        }
        if ( uri != null ) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }

        startActivityForResult(intent, 4);
    }

// *****************************************
// net section
// *****************************************
	 
    protected void sendCommand(CommandClass message)
    {
    	// Drops the command once quiting has cleared am.
    	if (am!=null)
    	{
    		am.sendCommand(message);
    	}
    }

    /**
     * Turns a received command into a handler message so the screen is touched only on the
     * handler's thread; a null message is ignored.
     */
    public void doNetCommand(CommandClass message){
		if (message!=null) {
			int code_command = message.getCode();
			
			switch (code_command) {
                // GPS moves the driver marker, ping and pong clear the status line, and a bad
                // login shows the dialog. Any other code is shown in the status line through
                // GET_COMMAND, with the code in the bundle.
                case CommandClass.CMD_GPS_POSITION: {
                    Message msg = Message.obtain(null, MOVE_DRIVER);
                    if (mMessenger!=null) {
                        mMessenger.sendMessage(msg);
                    }
                    break;
                }
			    case CommandClass.CMD_PING:
			    case CommandClass.CMD_PONG: {
			    	Message msg = Message.obtain(null, PING);
					if (mMessenger!=null) {
						mMessenger.sendMessage(msg);
					}
			    	break;
			    }
			    case CommandClass.CMD_BAD_AUTH: {
			    	Message msg = Message.obtain(null, BAD_AUTH);
					if (mMessenger!=null) {
						mMessenger.sendMessage(msg);
					}
			        break;
			    }
			    default: {
			        Bundle bundle = new Bundle();
					bundle.putSerializable("command",message.getCode());
					Message msg = Message.obtain(null, GET_COMMAND);
					msg.setData(bundle);
					if (mMessenger!=null) {
						mMessenger.sendMessage(msg);
					}
			    }
			}
		}
	}
	
	/**
	 * The text is shown as a long toast on the handler's thread.
	 */
	protected void makeLabel(String s)
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable("label",s);
		Message msg = Message.obtain(null, MAKE_LABEL);
		msg.setData(bundle);
		if (mMessenger!=null) {
			mMessenger.sendMessage(msg);
		}
	}
	
	/**
	 * Posts the same BAD_AUTH that doNetCommand posts for CMD_BAD_AUTH, so the bad_auth guard
	 * applies to both paths.
	 */
	public void badAuthEvent(String s)
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable("description",s);
		Message msg = Message.obtain(null, BAD_AUTH);
		msg.setData(bundle);
		if (mMessenger!=null) {
			mMessenger.sendMessage(msg);
		}
	}

    public void startEvent(String s)
    {
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, START_APPLICATION);
        msg.setData(bundle);
        if (mMessenger!=null) {
            // The main screen is built 5 s after the login is accepted; the main thread stays
            // free meanwhile.
            mMessenger.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * Posts MOVE_DRIVER; the handler reads the position from am itself.
     */
    public void moveDriver()
    {
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, MOVE_DRIVER);
        msg.setData(bundle);
        if (mMessenger!=null) {
            mMessenger.sendMessage(msg);
        }
    }

    /**
     * Called by the 30-second thread and after each per-order event below; the handler then runs
     * reloadingAllLists.
     */
    public void reloadList()
    {
        Message msg = Message.obtain(null, RELOAD_LISTS);
        if (mMessenger!=null) {
            mMessenger.sendMessage(msg);
        }
    }

    public void redrawChat()
    {
        Message msg = Message.obtain(null, REDRAW_CHAT);
        if (mMessenger!=null) {
            mMessenger.sendMessage(msg);
        }
    }

    /**
     * The refusal dialog is shown only when the event concerns currentOrder, so a late reply for
     * an order the user already left is silent. The lists reload in every case.
     */
    public void noBlockOrder(long id)
    {
        if (id==currentOrder) {
            Message msg = Message.obtain(null, NO_BLOCK_ORDER);
            Bundle bundle = new Bundle();
            bundle.putSerializable("orderID",id);
            msg.setData(bundle);
            if (mMessenger!=null) {
                mMessenger.sendMessage(msg);
            }
        }
        reloadList();
    }

    /**
     * Same id filter; the matching BLOCK_ORDER opens that order's details, finishing what
     * showFreeOrder started.
     */
    public void blockOrder(long id)
    {
        if (id==currentOrder) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("orderID",id);
            Message msg = Message.obtain(null, BLOCK_ORDER);
            msg.setData(bundle);
            if (mMessenger!=null) {
                mMessenger.sendMessage(msg);
            }
        }
        reloadList();
    }

    /**
     * Same id filter; the handler leaves the details for the list recorded in lastScreen.
     */
    public void doUnblockOrder(long id)
    {
        if (id==currentOrder) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("orderID",id);
            Message msg = Message.obtain(null, UNBLOCK_ORDER);
            msg.setData(bundle);
            if (mMessenger!=null) {
                mMessenger.sendMessage(msg);
            }
        }
        reloadList();
    }

    /**
     * Same id filter, for a refused take.
     */
    public void noTakeOrder(long id)
    {
        if (id==currentOrder) {
            Message msg = Message.obtain(null, NO_TAKE_ORDER);
            Bundle bundle = new Bundle();
            bundle.putSerializable("orderID",id);
            msg.setData(bundle);
            if (mMessenger!=null) {
                mMessenger.sendMessage(msg);
            }
        }
        reloadList();
    }

    /**
     * The NO_WORK dialog shares bad_auth with BAD_AUTH, so only one of the two dialogs appears.
     */
    public void doNotConfirmWork()
    {
        Message msg = Message.obtain(null, NO_WORK);
        if (mMessenger!=null) {
            mMessenger.sendMessage(msg);
        }
    }

	/**
	 * Leads to drawNoConnection, which shows the no-connection screen once the main screen exists.
	 */
	public void closeSocket(){
		Message msg = Message.obtain(null, CLOSE_CONNECTION);
		if (mMessenger != null) {
			mMessenger.sendMessage(msg);
		}
	}

    /**
     * Posts nothing once fNoConnect is set. That happens after the first dialog and in doStart,
     * and lasts until onCreate or doLoginForm clears it.
     */
    public void noConnect()
    {
        if (!fNoConnect) {
            Message msg = Message.obtain(null, NO_CONNECTION);
            if (mMessenger != null) {
                mMessenger.sendMessage(msg);
            }
        }
    }

    /**
     * Leads to drawMakeConnection.
     */
    public void makeConnection(){
        Message msg = Message.obtain(null, MAKE_CONNECTION);
        if (mMessenger != null) {
            mMessenger.sendMessage(msg);
        }
    }

    /**
     * A null address is stored as an empty string so that the handler's toString call on it does
     * not fail.
     */
    public void breakingOrder(int orderNumber, String orderAddress)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderNumber",orderNumber);
        bundle.putSerializable("orderAddress",(orderAddress==null)?"":orderAddress);
        Message msg = Message.obtain(null, BREAK_ORDER);
        msg.setData(bundle);
        if (mMessenger!=null) {
            mMessenger.sendMessage(msg);
        }
    }

    /**
     * Same bundle as breakingOrder, shown in the new-order dialog.
     */
    public void newOrder(int orderNumber, String orderAddress)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderNumber",orderNumber);
        bundle.putSerializable("orderAddress",(orderAddress==null)?"":orderAddress);
        Message msg = Message.obtain(null, NEW_ORDER);
        msg.setData(bundle);
        if (mMessenger!=null) {
            mMessenger.sendMessage(msg);
        }
    }

	/**
	 * Returns false once quiting has cleared am.
	 */
	protected boolean doConnect() {
		if(am!=null)
			return am.connect();
		return false;
	}

	protected void disConnect() {
		if(am!=null)
			am.disconnect();
	}
	
	/**
	 * Every poster checks mMessenger for null, so after this call each event is dropped.
	 */
	protected void stop()
	{
		mMessenger = null;
	}

	/**
	 * Created with the no-argument Handler constructor while the activity is constructed, so it
	 * uses that thread's looper and every case below runs on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler mMessenger = new Handler() {
		@Override
		public void handleMessage(Message message)
		{
			switch(message.what)
			{
				case GET_COMMAND: {
					// The command code was stored as a Serializable integer and is shown as its
					// decimal text.
					String s = message.getData().getSerializable("command").toString();
					if (s!=null) {
						TextView tt = (TextView) findViewById(R.id.status);
						if (tt!=null) {
							tt.setText(s);
						}
					}
					break;
				}
			    case MAKE_LABEL: {
			    	String s = message.getData().getSerializable("label").toString();
					Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
					break;
				}
			    case BAD_AUTH: {
                    // One dialog per login attempt; its OK button disconnects and opens the
                    // settings form.
                    if (!bad_auth) {
                        bad_auth = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Elnolia")
                                .setMessage("Авторизация не прошла!\nПроверьте имя пользователя и пароль!")
                                .setIcon(R.drawable.ic_launcher)
                                .setCancelable(false)
                                .setNegativeButton("ОК",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                doSetupFormBeforeBadAuth();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
					break;
				}
			    case PING: {
                    // A ping or pong clears the command code left in the status line.
                    TextView tt = (TextView) findViewById(R.id.status);
                    if (tt!=null) {
                        tt.setText(" ");
                    }
                    break;
                }
				case START_APPLICATION: {
					// A quit within those 5 s has cleared am, and there is nothing left to show.
					if (am != null) doStart();
					break;
				}
			    case RELOAD_LISTS: {
			    	reloadingAllLists();
					break;
				}
			    case NO_BLOCK_ORDER: {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("Elnolia")
					.setMessage("Просмотреть заказ нельзя!\nЕго просматривает другой курьер.")
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.setNegativeButton("ОК",
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
					});
					AlertDialog alert = builder.create();
					alert.show();
					break;
				}
			    case BLOCK_ORDER: {
                    // The id travels as a Serializable Long and is turned back into a long through
                    // its text.
                    long orderID = Long.parseLong(message.getData().getSerializable("orderID").toString());
                    // The details open only if am still holds the order.
                    orderClass uo = am.getOrderForID(orderID);
                    if (uo!=null) {
                        showOrder(uo);
                    }
                    break;
				}
			    case NO_TAKE_ORDER: {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("Elnolia")
					.setMessage("Взять заказ нельзя!\nБлокирован другим курьером.")
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.setNegativeButton("ОК",
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
					});
					AlertDialog alert = builder.create();
					alert.show();
					break;
				}
			    case UNBLOCK_ORDER: {
					// am's current order is cleared at once. The screen goes back only if the
					// details of that same order are still shown, and then only to first or
					// second, as lastScreen says.
					am.setCurrentOrder(0);
                    long orderID = Long.parseLong(message.getData().getSerializable("orderID").toString());
					if ((flipper.getCurrentView().getId()==R.layout.six)&&orderID==currentOrder) {
                        if (lastScreen==R.layout.first) showAllOrders(null);
                        if (lastScreen==R.layout.second) showMainOrders(null);
					}
                    break;
				}
			    case NO_WORK: {
                    // Same guard and same OK action as the bad login dialog.
                    if (!bad_auth) {
			    	bad_auth = true;
			    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("Elnolia")
				    .setMessage("Работа запрещена!\nК системе уже подключен пользователь с такими же идентификационными данными!")
				    .setIcon(R.drawable.ic_launcher)
				    .setCancelable(false)
				    .setNegativeButton("ОК",
				    		new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int id) {
				    				dialog.cancel();
                                    doSetupFormBeforeBadAuth();
				    			}
				    		});

				     AlertDialog alert = builder.create();
				     alert.show();
                    }
					break;
				}
			    case REDRAW_CHAT: {
					reloadChat();
					break;
				}
			    case CLOSE_CONNECTION: {
			    	drawNoConnection();
					break;
				}
                case NO_CONNECTION: {
                    // Set before the dialog so that noConnect posts no further dialogs until
                    // doLoginForm clears it.
                    fNoConnect = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Elnolia")
                            .setMessage("Невозможно установить соединение с сервером!\nПроверьте включена ли передача данных на телефоне.\n")
                            .setIcon(R.drawable.ic_launcher)
                            .setCancelable(false)
                            .setNegativeButton("ОК",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            doSetupFormBeforeBadAuth();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                }
			    case MAKE_CONNECTION: {
			    	drawMakeConnection();
					break;
				}
                case BREAK_ORDER: {
                    // Lists are reloaded before the dialog opens, so the screen behind it already
                    // reflects am's lists.
                    reloadingAllLists();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    int orderNumber = Integer.parseInt(message.getData().getSerializable("orderNumber").toString());
                    String orderAddress = message.getData().getSerializable("orderAddress").toString();
                    builder.setTitle("Elnolia")
                            .setMessage("Диспетчер отменил заказ!\nЗаказ N "+orderNumber+"\n"+orderAddress+"\nотменен.")
                            .setIcon(R.drawable.ic_launcher)
                            .setCancelable(false)
                            .setNegativeButton("ОК",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                }
                case NEW_ORDER: {
                    reloadingAllLists();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    int orderNumber = Integer.parseInt(message.getData().getSerializable("orderNumber").toString());
                    String orderAddress = message.getData().getSerializable("orderAddress").toString();
                    builder.setTitle("Elnolia")
                            .setMessage("Диспетчер назначил заказ!\nВам назначен заказ N "+orderNumber+"\n"+orderAddress)
                            .setIcon(R.drawable.ic_launcher)
                            .setCancelable(false)
                            .setNegativeButton("ОК",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                }
                case MOVE_DRIVER: {
                    // Acts only with a working map. The driver marker is replaced by a new overlay
                    // at am's GPS position; a zero coordinate leaves the old marker in place.
                    if ((mMapController!=null)&&(mOverlayManager!=null)) {
                        double [] p = am.getGPSPosition();
                        double latitude = p[0];
                        double longitude = p[1];
                        if ((latitude==0)||(longitude==0)) {
                            break;
                        }
                        if (driver!=null) mOverlayManager.removeOverlay(driver);
                        Resources res = getResources();
                        driver = new Overlay(mMapController);
                        OverlayItem my = new OverlayItem(new GeoPoint(latitude, longitude), res.getDrawable(R.drawable.driver));
                        driver.addOverlayItem(my);

                        mOverlayManager.addOverlay(driver);
                        mMapController.notifyRepaint();
                    }
                    break;
                }

			}
			super.handleMessage(message);
		}
	};
	
	public void doStart()
	{
        // Setting fNoConnect here means that, once the main screen is up, noConnect no longer
        // posts the connection dialog.
        bad_auth = false;
        fNoConnect = true;
		// Replaces the login layout. Every view lookup in the show methods depends on this layout
		// and on the flipper children added below.
		setContentView(R.layout.activity_main);

		LinearLayout l = (LinearLayout) findViewById(R.id.main_screen);
        l.setOnTouchListener(this);
				
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This order fixes the child indexes used throughout: 0 first, 1 second, 2 third, 3
        // fourth, 4 five, 5 six, 6 seven, 7 closeorders, 8 map. Each view's id is set to its
        // layout id, which lets getCurrentView().getId() be compared with R.layout values.
        int [] layaouts = {R.layout.first,R.layout.second,R.layout.third,R.layout.fourth,
        		R.layout.five,R.layout.six,R.layout.seven,R.layout.closeorders,R.layout.map};
        for (int o:layaouts)
        {
            View v = inflater.inflate(o, null);
            v.setId(o);
            flipper.addView(v);
        }
		
		ListView ll = (ListView) flipper.findViewById(R.id.freeOrders);
		if (ll != null) {
			BoxFreeOrdersAdapter boxFreeOrdersAdapter = new BoxFreeOrdersAdapter(this, am);
			ll.setAdapter(boxFreeOrdersAdapter);
			ll.setOnTouchListener(this);
			AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Row 0 of the free orders list is never opened.
					if (position>0) {
						showFreeOrder(parent.getItemAtPosition(position));
					}
				}
			};
		 	ll.setOnItemClickListener(itemListener);
		}
		ll = (ListView) flipper.findViewById(R.id.mainOrders);
		if (ll != null) {
			BoxMainOrdersAdapter boxMainOrdersAdapter = new BoxMainOrdersAdapter(this, am);
			ll.setAdapter(boxMainOrdersAdapter);
			ll.setOnTouchListener(this);
			AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
             		showMainOrder(parent.getItemAtPosition(position));
				}
			};
		 	ll.setOnItemClickListener(itemListener);
		}
		ll = (ListView) flipper.findViewById(R.id.closeOrders);
		if (ll != null) {
			BoxCloseOrdersAdapter boxCloseOrdersAdapter = new BoxCloseOrdersAdapter(this, am);
			ll.setAdapter(boxCloseOrdersAdapter);
			ll.setOnTouchListener(this);
			AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					showCloseOrder(parent.getItemAtPosition(position));
				}
			};
		 	ll.setOnItemClickListener(itemListener);
		}
        // The warehouse list is wired only with more than two warehouses. With fewer, the picker
        // is switched off until doStart runs again.
        if (am.getListWarehousesLength()>2) {
            ll = (ListView) flipper.findViewById(R.id.warehouses);
            if (ll != null) {
                BoxWarehousesAdapter boxWarehousesAdapter = new BoxWarehousesAdapter(this, am);
                ll.setAdapter(boxWarehousesAdapter);
                ll.setOnTouchListener(this);
                AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        warehouseClass uo = (warehouseClass) parent.getItemAtPosition(position);
                        setWarehouse(uo.getID());
                    }
                };
                ll.setOnItemClickListener(itemListener);
            }
        } else {
            showWarehouses = false;
            useWarehouses = false;
        }
		// Services likewise need more than two entries to be offered.
		if (am.getListServicesLength()>2) {
			useServices = true;
		} else {
			useServices = false;
		}
		try {
			MapView mapView = (MapView) flipper.findViewById(R.id.map);
            mapView.showBuiltInScreenButtons(true);

			// Map setup: HD mode, a start position from the city, and the library's own location
			// marker turned off. The driver's marker is drawn from am's GPS position instead.
			mMapController = mapView.getMapController();
			mMapController.setHDMode(true);
            double latitude = am.getCityLatitude();
            double longitude = am.getCityLongitude();
            // The map starts two zoom levels out from the city zoom. For example, a city zoom of
            // 12 opens at 10. It only moves when the city has non-zero
            // coordinates.
            float zoom = am.getCityZoom()-2;
            if ((latitude!=0)&&(longitude!=0)) {
                mMapController.setPositionNoAnimationTo(new GeoPoint(latitude, longitude));
			    mMapController.setZoomCurrent(zoom);
            }
            mOverlayManager = mMapController.getOverlayManager();
			mOverlayManager.getMyLocation().setEnabled(false);
			// Type 1 orders are drawn first. showAllOrders below reloads the map before it sets
			// typeOrders to 0.
			typeOrders=1;
			makeOrdersOnMap();
            double []p = am.getGPSPosition();
            if ((p[0]!=0)&&(p[1]!=0)) {
                Resources res = getResources();
                driver = new Overlay(mMapController);
                OverlayItem my = new OverlayItem(new GeoPoint(p[0], p[1]), res.getDrawable(R.drawable.driver));
                driver.addOverlayItem(my);
                mOverlayManager.addOverlay(driver);
            }

		} catch (Exception e)
		{
			// A map failure is reported with a toast, but the rest of the screen is still built.
			// If the failure came before mOverlayManager was set, map drawing stays off.
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
		}


		// Initial screen: the service label, the orders tab highlighted, then the all-orders
		// screen, which chooses between the warehouse picker and the order list.
		showServices();
		showMenuButtons(2);
		showAllOrders(null);

        // Every 30 s it posts RELOAD_LISTS. An interrupt from quiting ends the sleep early, and
        // the loop exits because quitFromProgramm is already set. A thread that a later doStart
        // or onDestroy has replaced in timer ends at its next turn.
        timer = new Thread(new Runnable() {
            public void run() {
                while(!quitFromProgramm && timer == Thread.currentThread()) {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {}
                    try {
                        // Goes through the handler, so the list rebuild runs on the UI thread even
                        // though this loop does not.
                        reloadList();
                    } catch (Exception e) {}
                }
            }
        });
        timer.start();

	}
}
