/*
 * Runs the app's main screen: a navigation drawer whose items swap Monitor, Battery, Learn, Switch
 * and Settings fragments into containerLayout, and a Bluetooth start-up path that stores a bonded
 * device named "TPMS" under the bind_mac and bind_name preferences and starts MyBTService with
 * FLAG_CONNECT. onCreate locks the orientation, may hand off to PromoActivity, and then calls
 * checkToDisplayHelp, which either launches the tutorial or goes straight to the Bluetooth path.
 * When the tutorial returns, onActivityResult runs that same Bluetooth path. Three broadcast
 * receivers, registered in onCreate and unregistered in onDestroy, track the service's connection
 * state, adapter power changes and a close-app request. mConnectState is updated from the service
 * broadcast and read through getConnectState.
 */
package com.ixroria.tpms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.branetix.android.comm.L;
import com.branetix.android.comm.SpUtils;
import com.branetix.android.comm.view.ViewInject;
import com.branetix.android.comm.view.annotation.LayoutId;
import com.branetix.android.comm.view.annotation.ViewId;
import com.ixroria.materialhelptutorial.TutorialItem;
import com.ixroria.materialhelptutorial.tutorial.MaterialTutorialActivity;
import com.ixroria.tpms.component.CommData;
import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.component.MyBTService;
import com.ixroria.tpms.fragment.BatteryFragment;
import com.ixroria.tpms.fragment.LearnFragment;
import com.ixroria.tpms.fragment.MonitorFragment;
import com.ixroria.tpms.fragment.SettingsFragment;
import com.ixroria.tpms.fragment.SwitchFragment;
import com.ixroria.tpms.widget.IosAlertDialog;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

/**
 * Drawer-based activity that handles its own navigation clicks and SettingsFragment callbacks. The
 * LayoutId and ViewId annotations are handed to ViewInject.inject in onCreate, but mDrawerLayout
 * is also assigned directly with findViewById, so the drawer code does not depend on that
 * injection.
 */
@LayoutId(R.layout.activity_main)
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SettingsFragment.OnFragmentInteractionListener {

    private final String TAG = getClass().getName();
    /**
     * Static and non-final, so it is shared by every instance; it only gates extra logging in
     * checkToDisplayHelp, getTutorialItems and onActivityResult.
     */
    protected static boolean DEBUG = true;
    /**
     * Passed to startActivityForResult when the tutorial is launched and matched in
     * onActivityResult; results with any other request code go to super.
     */
    private static final int HELP_REQUEST_CODE = 1234;
    /**
     * Preference key that reads as true when absent, so the tutorial is offered on first launch;
     * onActivityResult writes false only when the tutorial returns result code 1001.
     */
    private static final String SHOWN_IN_APP_HELP_KEY = "show_in_app_help";

    /**
     * Loaded from the default preferences with a default of false; onCreate combines it with the
     * device model to decide whether to show the promo screen.
     */
    boolean haveTPMS;

    @ViewId(R.id.drawer_layout)
    private DrawerLayout mDrawerLayout;

    private Button activiteBtn = null;

    private String modeName = null;
    /**
     * Starts as disconnected and is overwritten by every state_change broadcast; it falls back to
     * 0 when the broadcast has no extra_data.
     */
    private int mConnectState = MyBTService.STATE_DISCONNECTED;
    /**
     * Created lazily on first use and then reused, so repeated calls to showEnableBTDialog check
     * one dialog's isShowing and do not stack copies.
     */
    private IosAlertDialog enableDialog = null;

    /**
     * Set each time a fragment is committed; onBackPressed checks its type to decide whether Back
     * returns to the monitor screen or leaves.
     */
    private Fragment currentShownFragment;

    /**
     * Assigned in onCreate before checkToDisplayHelp runs, because that method reads it without a
     * null check.
     */
    SharedPreferences prefs = null;

    private ScrollView svLeftDrawer;
    private Button btnCheckUpdate;


    /**
     * Receives the service's state_change broadcasts. It always stores the new state, but it
     * changes views and retries the connection only in landscape.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixroria.tpms.state_change".equals(action)) {

                // The state arrives in extra_data. A broadcast without that extra yields 0.
                mConnectState = intent.getIntExtra("extra_data", 0);

                // The views are looked up on every broadcast, and nothing is touched unless both
                // exist in the current layout.
                TextView connectionStatusTextview = (TextView) findViewById(R.id.connection_status_textview);

                ImageView bluetoothImageView = (ImageView) findViewById(R.id.bluetooth_imageview);


                // In portrait the broadcast stops here. mConnectState is updated, but no view
                // changes and no reconnect attempt is made.
                if (Utilities.isLandscape(MainActivity.this)) {
                    if (connectionStatusTextview != null && bluetoothImageView != null) {

                        connectionStatusTextview.setText(CommUtil.getConnectStateText(MainActivity.this, mConnectState));
                        // The connected state gets the #88c540 highlight. Every other state shows white and
                        // tries to reconnect to the stored binding.
                        if (mConnectState == MyBTService.STATE_CONNECTED) {
                            connectionStatusTextview.setTextColor(Color.parseColor("#88c540"));

                            bluetoothImageView.setColorFilter(Color.parseColor("#88c540"));
                        } else {
                            connectionStatusTextview.setTextColor(Color.WHITE);
                            bluetoothImageView.setColorFilter(Color.WHITE);
                            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

                            // A reconnect is tried only when an address is stored; a null or empty
                            // bind_mac skips it.
                            String bindAddress = SpUtils.getString(MainActivity.this, "bind_mac");

                            if (bindAddress != null && !bindAddress.equalsIgnoreCase("")) {
                                if (mAdapter.isEnabled()) {
                                    BluetoothManager mBluetoothManager =
                                            (BluetoothManager) MainActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                                    BluetoothAdapter mBTAdapter = mBluetoothManager.getAdapter();
                                    // Discovery and the service start happen only together, and
                                    // only when no discovery is running. If one is already in
                                    // progress, this broadcast does not start the service.
                                    if (!mBTAdapter.isDiscovering()) {
                                        mBTAdapter.startDiscovery();
                                        startBTService();
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    };


    /**
     * Finishes this activity when a tpms.closeApp broadcast arrives. Because onDestroy follows,
     * that also stops MyBTService.
     */
    private BroadcastReceiver closeAppReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Reacts to the adapter being switched on. The other states are only logged. On STATE_ON it
     * rebinds a bonded "TPMS" device and starts the connection.
     */
    private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A broadcast without EXTRA_STATE yields ERROR, which matches no case and does
                // nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "State OFF Received");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Turning Bluetooth OFF...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth ON...");

                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                        // With no bonded devices at all, nothing is stored and the service is not
                        // started, even if an older bind_mac exists.
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice device : pairedDevices) {
                                // The first bonded device named exactly "TPMS" (case-sensitive) is
                                // stored, and the break ignores any others. If none match, the
                                // earlier bind_mac is kept and used below. Unlike the other
                                // binding paths, auto_connect is not forced here, so
                                // startBTService obeys whatever value is stored.
                                if ("TPMS".equals(device.getName())) {
                                    SpUtils.putString(MainActivity.this, "bind_mac", device.getAddress());
                                    SpUtils.putString(MainActivity.this, "bind_name", device.getName());
                                    break;
                                }
                            }

                            // Read back from storage so that either the device just stored or an
                            // earlier binding is used.
                            String bindAddress = SpUtils.getString(MainActivity.this, "bind_mac");

                            if (bindAddress != null && !bindAddress.equalsIgnoreCase("")) {
                                BluetoothManager mBluetoothManager =
                                        (BluetoothManager) MainActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
                                BluetoothAdapter mBTAdapter = mBluetoothManager.getAdapter();
                                if (!mBTAdapter.isDiscovering()) {
                                    mBTAdapter.startDiscovery();
                                    startBTService();
                                }
                            }
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Turning Bluetooth ON...");
                        break;
                }
            }
        }
    };

    /**
     * Sets up the screen in a fixed order: orientation lock, promo or help/Bluetooth start-up,
     * view injection, toolbar and drawer, menu styling, the first fragment, then the three
     * receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Called before any layout work, so the orientation lock is requested as early as
        // possible.
        configureOrientationByScreenSize();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        haveTPMS = prefs.getBoolean("haveTPMS", false);
        boolean showPromo = false;
        // Only the model names listed below can trigger the promo; any other Build.MODEL leaves
        // showPromo false.
        switch (Build.MODEL) {
            case "OD7c":
            case "OD8Pro":
            case "OD7Pro":
            case "OD7CLE":
            case "OD7":
            case "OD7RV":
                showPromo = true;
                break;
            default:
                break;
        }

        // finish() does not return from onCreate. The rest of the setup below, including receiver
        // registration, still runs after the promo is started.
        if (!haveTPMS && showPromo) {
            Intent i = new Intent(this, PromoActivity.class);
            startActivity(i);
            finish();
        } else {
            checkToDisplayHelp();
        }

        ViewInject.inject(this);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // The toolbar title is hidden; the current screen's name is written to
        // current_screen_textview instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (Utilities.isPortrait(this)) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.notification_bar_portrait));
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // The first header view is hidden, so the drawer shows only the menu items.
        navigationView.getHeaderView(0).setVisibility(View.GONE);
        navigationView.setNavigationItemSelectedListener(this);

        // Every menu title is rewrapped in a SpannableString. Landscape uses a light sans-serif
        // face and portrait uses 80% text size. For example, a portrait title at 20sp draws at
        // 16sp. onNavigationItemSelected strips that size span again before copying the title into
        // the header.
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem menuItem = m.getItem(i);
            SpannableString s = new SpannableString(menuItem.getTitle());
            // for landscape
            if (Utilities.isLandscape(this)) {
                s.setSpan(new TypefaceSpan("sans-serif-light"), 0, s.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (Utilities.isPortrait(this)) {
                // for portrait
                s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            menuItem.setTitle(s);
        }

        // Selecting item 0 in code shows its fragment, sets the header title and closes the
        // drawer, just as a user tap would.
        onNavigationItemSelected(navigationView.getMenu().getItem(0));

        // The three receivers are registered here and unregistered in onDestroy. All three must
        // stay paired with those unregister calls.
        IntentFilter itf = new IntentFilter();
        itf.addAction("com.ixroria.tpms.state_change");
        registerReceiver(mReceiver, itf);

        IntentFilter closeAppIntentFilter = new IntentFilter();
        closeAppIntentFilter.addAction("tpms.closeApp");
        registerReceiver(closeAppReceiver, closeAppIntentFilter);


        IntentFilter btStateFilter = new IntentFilter();
        btStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(btStateReceiver, btStateFilter);
    }


    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // The shared configuration is reloaded every time the activity comes back to the
        // foreground.
        CommData.reloadConfig(this);

        // Forces the options menu to be rebuilt. onPrepareOptionsMenu only delegates to super.
        invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        unregisterReceiver(mReceiver);
        unregisterReceiver(closeAppReceiver);

        if (btStateReceiver != null) {
            unregisterReceiver(btStateReceiver);
        }

        // Stopping MyBTService here means any connection it holds ends whenever this activity is
        // destroyed, whether by exit, close broadcast or Back.
        Intent it = new Intent(this, MyBTService.class);
        stopService(it);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // From any secondary screen, Back swaps in a new MonitorFragment and resets the header
        // title instead of leaving the activity.
        if (currentShownFragment instanceof BatteryFragment || currentShownFragment instanceof LearnFragment || currentShownFragment instanceof SwitchFragment
        || currentShownFragment instanceof SettingsFragment) {

            Fragment fragment = new MonitorFragment();
            currentShownFragment = fragment;
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().replace(R.id.containerLayout, fragment).commit();

            TextView menuTitleTextView = (TextView) findViewById(R.id.current_screen_textview);
            menuTitleTextView.setText(getResources().getString(R.string.monitor_title_item_menu));
        }

        else {
            // On the monitor screen, or any fragment not listed above, Back uses the default
            // behaviour and shows the background-running toast.
            super.onBackPressed();

            Toast.makeText(this, R.string.msg_run_in_background, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        L.d("keycode:" + keyCode);
        // Any key pressed while the drawer is open only closes the drawer. The key is not passed
        // to super.onKeyDown, and false is returned.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }



    /**
     * Returns the last state received from the service, or STATE_DISCONNECTED if no broadcast has
     * arrived yet.
     */
    public int getConnectState() {
        return mConnectState;
    }

    /**
     * Sets the header title, replaces the content fragment according to the item id, and closes
     * the drawer. Every branch ends with the drawer closing and true being returned.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Log.d(TAG, "Menu: " + item.getTitle());

        TextView menuTitleTextView = (TextView) findViewById(R.id.current_screen_textview);

        // In portrait the monitor item shows a longer label. Other portrait items show their own
        // title with the size span removed. Landscape copies the title with its spans intact.
        if (Utilities.isPortrait(this) && Objects.equals(item.getTitle().toString(), getResources().getString(R.string.monitor_title_item_menu))) {
            menuTitleTextView.setText(getResources().getString(R.string.monitor_long));
        } else if (Utilities.isPortrait(this)) {
            Spannable raw = new SpannableString(item.getTitle());
            // The new SpannableString copies the menu title's spans, so the 0.8 RelativeSizeSpan
            // added in onCreate must be removed or the header text would shrink too.
            RelativeSizeSpan[] removeTextSpan = raw.getSpans(0, item.getTitle().length(), RelativeSizeSpan.class);
            for (int i = 0; i < removeTextSpan.length; i++) {
                raw.removeSpan(removeTextSpan[i]);
            }

            menuTitleTextView.setText(raw);
        } else {
            menuTitleTextView.setText(item.getTitle());
        }
        // Each branch builds a fresh fragment and replaces the container without adding to the
        // back stack, so Back is handled only by onBackPressed's type check.
        if (id == R.id.monitor_item_menu) {

            Log.d(TAG, "monitor_item_menu");

            Fragment fragment = new MonitorFragment();
            currentShownFragment = fragment;
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().replace(R.id.containerLayout, fragment).commit();
        } else if (id == R.id.battery_item_menu) {

            Log.d(TAG, "battery_item_menu");

            Fragment fragment = new BatteryFragment();
            currentShownFragment = fragment;
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().replace(R.id.containerLayout, fragment).commit();
        } else if (id == R.id.configure_sensors_item_menu) {
            Log.d(TAG, "configure_sensors_item_menu");

            LearnFragment learnFragment = new LearnFragment();

            currentShownFragment = learnFragment;

            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().replace(R.id.containerLayout, learnFragment).commit();

        } else if (id == R.id.change_sensors_item_menu) {
            Log.d(TAG, "change_sensors_item_menu");

            Fragment fragment = new SwitchFragment();
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

            currentShownFragment = fragment;
            fragmentManager.beginTransaction().replace(R.id.containerLayout, fragment).commit();
        } else if (id == R.id.settings_item_menu) {

            Log.d(TAG, "settings_item_menu");

            Fragment fragment = new SettingsFragment();
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

            currentShownFragment = fragment;
            fragmentManager.beginTransaction().replace(R.id.containerLayout, fragment).commit();
        } else if (id == R.id.exit_item_menu) {

            // Exit stops the service and finishes the activity; the drawer is still closed below
            // before true is returned.
            Intent it = new Intent(this, MyBTService.class);
            stopService(it);

            finish();
        }

        mDrawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d(TAG, "Uri: " + uri);
    }

    /**
     * Decides between the tutorial and an immediate Bluetooth start. The tutorial is shown when
     * help is still enabled and the in_app_help flag is false. After the tutorial,
     * onActivityResult performs the Bluetooth start instead.
     */
    private void checkToDisplayHelp() {
        // SHOWN_IN_APP_HELP_KEY defaults to true, so a first launch reaches the tutorial branch.
        if (prefs.getBoolean(SHOWN_IN_APP_HELP_KEY, true)) {

            // When in_app_help is true, the tutorial is skipped for this launch and the flag is
            // cleared, so the next launch offers the tutorial again. Bluetooth setup then runs
            // right away.
            if (!prefs.getBoolean(getString(R.string.in_app_help), false)) {
                ArrayList<TutorialItem> tutItems = getTutorialItems(this);
                if (DEBUG)
                    Log.d(TAG, "checkToDisplayHelp(): tutItems.size() = " + tutItems.size());

                // An empty list, for example when the two image arrays differ in length, launches
                // nothing. No Bluetooth start happens from this method on that path.
                if (tutItems.size() > 0) {
                    Intent helpActIntent = new Intent(this, MaterialTutorialActivity.class);
                    // The link and colour extras are passed as resource ids, not resolved values.
                    helpActIntent.putExtra("tutorial_question_button_link",
                            R.string.tutorial_question_button_link);
                    helpActIntent.putExtra("tutorial_bottom_bar_color",
                            R.color.help_bottom_bar);
                    helpActIntent.putExtra("tutorial_show_question_mark", false);
                    helpActIntent.putExtra("tutorial_show_checkbox", true);
                    helpActIntent.putExtra("tutorial_next_button_look", 2);

                    helpActIntent.putParcelableArrayListExtra("tutorial_items", tutItems);
                    // The result returns to onActivityResult under HELP_REQUEST_CODE, and that
                    // method then runs the Bluetooth start.
                    startActivityForResult(helpActIntent, HELP_REQUEST_CODE);
                }
            } else {
                Log.d(TAG, "Android quit TPMS MainActivity and was relaunched");

                SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
                sharedPreferencesEditor.putBoolean(getString(R.string.in_app_help), false);
                sharedPreferencesEditor.apply();

                // A missing adapter skips Bluetooth entirely. A disabled adapter opens the enable
                // dialog. An enabled adapter goes on to bind and connect.
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

                if (btAdapter != null) {
                    if (!btAdapter.isEnabled()) {
                        showEnableBTDialog(btAdapter);
                    } else {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                        // If bonded devices exist but none is named "TPMS", nothing is started and
                        // the stored bind_mac is not used. Only an empty bonded set falls back to
                        // the stored address.
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice device : pairedDevices) {
                                if ("TPMS".equals(device.getName())) {
                                    SpUtils.putString(MainActivity.this, "bind_mac", device.getAddress());
                                    SpUtils.putString(this, "bind_name", device.getName());
                                    // auto_connect is forced to true before startBTService, so
                                    // that call always sends the connect request on this path.
                                    SpUtils.putBoolean(this, "auto_connect", true);
                                    mBluetoothAdapter.startDiscovery();
                                    startBTService();
                                    break;
                                }
                            }
                        } else {
                            String bindAddress = SpUtils.getString(MainActivity.this, "bind_mac");

                            if (bindAddress != null && !bindAddress.equalsIgnoreCase("")) {
                                mBluetoothAdapter.startDiscovery();
                                startBTService();
                            }
                        }
                    }
                }
            }
        } else {
            // Help is switched off (a tutorial returned 1001 earlier), so the same Bluetooth start
            // runs without any tutorial.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            if (btAdapter != null) {
                if (!btAdapter.isEnabled()) {
                    showEnableBTDialog(btAdapter);
                } else {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            if ("TPMS".equals(device.getName())) {
                                SpUtils.putString(MainActivity.this, "bind_mac", device.getAddress());
                                SpUtils.putString(this, "bind_name", device.getName());
                                SpUtils.putBoolean(this, "auto_connect", true);
                                mBluetoothAdapter.startDiscovery();
                                startBTService();
                                break;
                            }
                        }
                    } else {
                        String bindAddress = SpUtils.getString(MainActivity.this, "bind_mac");

                        if (bindAddress != null && !bindAddress.equalsIgnoreCase("")) {
                            mBluetoothAdapter.startDiscovery();
                            startBTService();
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds one TutorialItem per index by pairing the landscape and portrait image arrays. It
     * returns an empty list when the arrays are missing or differ in length.
     */
    private ArrayList<TutorialItem> getTutorialItems(Context ctx) {
        ArrayList<TutorialItem> tutorialItems = new ArrayList<>();
        TypedArray ar = ctx.getResources().obtainTypedArray(R.array.TutorialImages);
        TypedArray arPortrait = ctx.getResources().obtainTypedArray(R.array.TutorialPortraitImages);
        if (ar != null && arPortrait != null) {
            int len = ar.length();
            int lenPortrait = arPortrait.length();

            // Both arrays must have the same length. Lengths of 5 and 5 give five items, while 5
            // and 4 give none.
            if (len == lenPortrait) {
                int[] tutImageRes = new int[len];

                int[] tutPortraitImageRes = new int[lenPortrait];

                for (int i = 0; i < len; i++) {
                    // getResourceId returns 0 for an entry that is not a resource reference, and
                    // that 0 is passed on into the TutorialItem.
                    tutImageRes[i] = ar.getResourceId(i, 0);

                    Log.d(TAG, "tutImageRes[" + i + "] " + tutImageRes[i]);

                    tutPortraitImageRes[i] = arPortrait.getResourceId(i, 0);

                    Log.d(TAG, "tutPortraitImageRes[" + i + "] " + tutPortraitImageRes[i]);
                }
                // The ids are copied into plain int arrays first, because a TypedArray must not be
                // read after it is recycled.
                ar.recycle();
                arPortrait.recycle();

                if (DEBUG)
                    Log.d(TAG, "getTutorialItems(): tutImageRes.length = " + tutImageRes.length);

                if (tutImageRes.length > 0) {
                    for (int i = 0; i < tutImageRes.length; i++) {
                        tutorialItems.add(new TutorialItem(tutImageRes[i], tutPortraitImageRes[i]));
                    }
                }
            }
        }

        return tutorialItems;
    }

    /**
     * Handles the tutorial's return. It records whether help should be shown again, clears
     * in_app_help, and then runs the same Bluetooth start as checkToDisplayHelp.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG)
            Log.d(TAG, "onActivityResult(): requestCode = " + requestCode + " resultCode = " + resultCode);
        if (requestCode == HELP_REQUEST_CODE) {
            boolean showInAppHelp = true;
            // Only result code 1001 turns the tutorial off for later launches; any other result,
            // including cancel, keeps it on.
            if (resultCode == 1001)
                showInAppHelp = false;
            // This writes to the same default preferences that prefs points to, so
            // checkToDisplayHelp sees the new value on the next launch.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            edit.putBoolean(SHOWN_IN_APP_HELP_KEY, showInAppHelp);
            edit.apply();

            SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
            sharedPreferencesEditor.putBoolean(getString(R.string.in_app_help), false);
            sharedPreferencesEditor.apply();

            // A missing adapter skips Bluetooth, and a disabled one opens the enable dialog.
            // Otherwise the first bonded "TPMS" device is bound, or, with no bonded devices, the
            // stored bind_mac is used.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            if (btAdapter != null) {
                if (!btAdapter.isEnabled()) {
                    showEnableBTDialog(btAdapter);
                } else {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            if ("TPMS".equals(device.getName())) {
                                SpUtils.putString(MainActivity.this, "bind_mac", device.getAddress());
                                SpUtils.putString(this, "bind_name", device.getName());
                                SpUtils.putBoolean(this, "auto_connect", true);
                                mBluetoothAdapter.startDiscovery();
                                startBTService();
                                break;
                            }
                        }
                    } else {
                        String bindAddress = SpUtils.getString(MainActivity.this, "bind_mac");

                        if (bindAddress != null && !bindAddress.equalsIgnoreCase("")) {
                            mBluetoothAdapter.startDiscovery();
                            startBTService();
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Locks the orientation from the screen size bucket read through SCREENLAYOUT_SIZE_MASK.
     */
    private void configureOrientationByScreenSize() {
        // Small and normal screens are locked to portrait, large and xlarge screens to landscape.
        int screenSize = Configuration.SCREENLAYOUT_SIZE_MASK & MainActivity.this.getResources().getConfiguration().screenLayout;
        switch (screenSize) {
            // There is no break, so XLARGE falls into the LARGE case. NORMAL likewise falls into
            // SMALL. An undefined size matches no case and leaves the orientation unlocked.
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                Log.d(TAG, "SCREENLAYOUT_SIZE_XLARGE");
            }
            case Configuration.SCREENLAYOUT_SIZE_LARGE: {
                Log.d(TAG, "SCREENLAYOUT_SIZE_LARGE");
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            }
            case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
                Log.d(TAG, "SCREENLAYOUT_SIZE_NORMAL");
            }

            case Configuration.SCREENLAYOUT_SIZE_SMALL: {
                Log.d(TAG, "SCREENLAYOUT_SIZE_SMALL");
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
        }

    }

    /**
     * Starts MyBTService with FLAG_CONNECT unless auto_connect is stored as false. A missing value
     * counts as true.
     */
    private void startBTService() {
        Log.i(TAG, "AutoConnect Flag :" + SpUtils.getBoolean(this, "auto_connect", true));
        if (SpUtils.getBoolean(this, "auto_connect", true)) {
            Intent it = new Intent(this, MyBTService.class);
            it.putExtra(MyBTService.EXTRA_FLAG, MyBTService.FLAG_CONNECT);
            startService(it);
        }
    }

    /**
     * Asks the user to switch Bluetooth on. Declining ends the activity; accepting turns on the
     * adapter and starts the same bind-and-connect sequence.
     */
    private void showEnableBTDialog(final BluetoothAdapter btAdapter) {
        if (enableDialog == null) {
            enableDialog = new IosAlertDialog(this).builder();
        }
        // A dialog that is already showing is left alone, so repeated calls do not re-arm its
        // buttons.
        if (!enableDialog.isShowing()) {
            // Declining opens a second, non-cancelable dialog whose Ok button finishes the
            // activity, so the app does not continue without Bluetooth.
            View.OnClickListener onNoClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new IosAlertDialog(MainActivity.this).builder().setMsg(getString(R.string.bt_message)).setCancelable(false)
                            .setPositiveButton("Ok", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MainActivity.this.finish();
                                }
                            }).show();
                }
            };
            View.OnClickListener onYesClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // enable() only requests that the adapter turn on. The bonded devices are read
                    // immediately afterwards, and btStateReceiver repeats the binding when
                    // STATE_ON arrives.
                    btAdapter.enable();
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            if ("TPMS".equals(device.getName())) {
                                SpUtils.putString(MainActivity.this, "bind_mac", device.getAddress());
                                SpUtils.putString(MainActivity.this, "bind_name", device.getName());
                                SpUtils.putBoolean(MainActivity.this, "auto_connect", true);
                                mBluetoothAdapter.startDiscovery();
                                startBTService();
                                break;
                            }
                        }

                    } else {
                        String bindAddress = SpUtils.getString(MainActivity.this, "bind_mac");

                        if (bindAddress != null && !bindAddress.equalsIgnoreCase("")) {
                            mBluetoothAdapter.startDiscovery();
                            startBTService();
                        }
                    }
                }
            };
            // The dialog is non-cancelable, so it can only be dismissed with Yes or No.
            enableDialog.setMsg(getString(R.string.enable_message)).setCancelable(false)
                    .setNegativeButton("No", onNoClick)
                    .setPositiveButton("Yes", onYesClick).show();
        }
    }

}
