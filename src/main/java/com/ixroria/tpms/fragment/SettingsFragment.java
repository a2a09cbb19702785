/*
 * Settings screen that edits pressure and temperature units, alarm limits and alarm toggles,
 * saving each change through SpUtils as it happens and passing some of them on to CommData and
 * Utilities. Limits are stored as integers and shown on three seek bars, where a bar's position is
 * the stored value minus a fixed offset: 100 for pressure, 50 for temperature. The limit labels
 * are rebuilt from preferences, not from bar positions. onAttach and onStart read the connection
 * state from the host MainActivity, and onStart loads the unit, limit and alarm controls from
 * preferences. onStart then registers a receiver that enables or disables those controls as the
 * connection changes, and onStop unregisters it. Clicks also open the scan screen, a reset dialog,
 * two unit dialogs, a tutorial activity and a help link.
 */
package com.ixroria.tpms.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branetix.android.comm.L;
import com.branetix.android.comm.SpUtils;
import com.branetix.android.comm.view.ViewInject;
import com.branetix.android.comm.view.annotation.LayoutId;
import com.branetix.android.comm.view.annotation.ViewId;
import com.branetix.android.comm.view.annotation.event.OnCheckBoxCheckedChange;
import com.branetix.android.comm.view.annotation.event.OnClick;
import com.branetix.android.comm.view.annotation.event.OnRadioCheckedChange;
import com.ixroria.materialhelptutorial.TutorialItem;
import com.ixroria.materialhelptutorial.tutorial.MaterialTutorialActivity;
import com.ixroria.tpms.MainActivity;
import com.ixroria.tpms.R;
import com.ixroria.tpms.ScanActivity;
import com.ixroria.tpms.Utilities;
import com.ixroria.tpms.component.CommData;
import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.component.MyBTService;
import com.ixroria.tpms.widget.IosAlertDialog;

import java.util.ArrayList;

@LayoutId(R.layout.fragment_settings)
public class SettingsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * getClass() makes the log tag the runtime class name.
     */
    private final String TAG = getClass().getName();

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach; onButtonPressed forwards to it only when it is set.
     */
    private OnFragmentInteractionListener mListener;

    @ViewId(R.id.rgPressureUnit)
    private RadioGroup rgPressureUnit;
    @ViewId(R.id.tvPressureUpperLimit)
    private TextView tvPressureUpperLimit;
    @ViewId(R.id.sbPressureUpperLimit)
    private SeekBar sbPressureUpperLimit;
    @ViewId(R.id.tvPressureLowerLimit)
    private TextView tvPressureLowerLimit;
    @ViewId(R.id.sbPressureLowerLimit)
    private SeekBar sbPressureLowerLimit;
    @ViewId(R.id.rgTemperatureUnit)
    private RadioGroup rgTemperatureUnit;
    @ViewId(R.id.sbTemperatureUpperLimit)
    private SeekBar sbTemperatureUpperLimit;
    @ViewId(R.id.tvTemperatureUpperLimit)
    private TextView tvTemperatureUpperLimit;

    @ViewId(R.id.tvBindName)
    private TextView tvBindName;
    /**
     * Host context saved in onAttach. Most preference reads and writes, broadcasts and receiver
     * calls in this class go through it, so it must be set before onStart runs.
     */
    private Context context;

    /**
     * Request code for the scan screen opened by the bind button; onActivityResult only logs
     * results, whatever their code.
     */
    private static final int CONFIG_DEVICE_REQUEST_CODE = 2663;
    private MainActivity mActivity;

    // Help resources
    protected static boolean DEBUG = true;
    /**
     * Request code for the tutorial activity started by checkToDisplayHelp.
     */
    private static final int HELP_REQUEST_CODE = 1234;
    private static final String SHOWN_IN_APP_HELP_KEY = "show_in_app_help";
    @ViewId(R.id.temperature_unit_layout)
    private RelativeLayout temperatureUnitLayout;
    @ViewId(R.id.pressure_unit_layout)
    private RelativeLayout pressureUnitLayout;
    @ViewId(R.id.pressure_unit_textview)
    private TextView pressureUnitTextView;
    @ViewId(R.id.temperature_unit_textview)
    private TextView temperatureUnitTextView;
    @ViewId(R.id.cbAlarmVolOn)
    private CheckBox cbAlarmVolOn;
    @ViewId(R.id.buzzerAlarmCheckBox)
    private CheckBox buzzerAlarmCheckBox;
    /**
     * Last known connection state, compared against MyBTService constants. It is read from the
     * host in onAttach, onStart and on each bind press, and overwritten by state_change
     * broadcasts; it decides whether the settings controls are enabled.
     */
    private int mConnectState = MyBTService.STATE_DISCONNECTED;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments set on the fragment are kept when the system recreates it, which is why
        // onCreate reads the params back from getArguments.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the no-arg constructor is used directly, and both params then
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        L.d("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Called for each newly inflated view, so the annotated view fields refer to the current
        // view, including after onConfigurationChanged rebuilds it.
        ViewInject.inject(this, view);
        return view;
    }

    /**
     * Forwards a Uri to the host, and does nothing when no listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener or attach throws. It is also cast
        // to MainActivity, so any other host fails with a ClassCastException. The connection state
        // is read here, again at each start, and updated by broadcasts.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        this.context = context;

        mConnectState = ((MainActivity) context).getConnectState();

        L.d("onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        L.d("onDetach");
    }

    @Override
    public void onStart() {
        super.onStart();

        L.d("onStart");
        // The alarm sound toggle defaults to on when it has never been saved.
        boolean alarmVolOn = SpUtils.getBoolean(context, "alarm_vol_on", true);
        cbAlarmVolOn.setChecked(alarmVolOn);


        // The unit index defaults to 1 here, in refreshSeekBarText and in the pressure dialog, so
        // all three agree before the user picks a unit. The index is also used as the radio
        // button's child position, so the group's children must be RadioButtons in index order.
        int pressureUnit = SpUtils.getInt(context, "pressure_unit", 1);
        if (rgPressureUnit != null) {
            ((RadioButton) rgPressureUnit.getChildAt(pressureUnit)).setChecked(true);
        }
        if (pressureUnitTextView != null) {
            switch (pressureUnit){
                case 0:
                    pressureUnitTextView.setText(getResources().getString(R.string.celsius_unit));
                    break;

                case 1:
                    pressureUnitTextView.setText(getResources().getString(R.string.fahrenheit_unit));
                    break;
            }
        }

        // Maps the stored pressure index to the same labels the pressure unit dialog writes: 0
        // Kpa, 1 Psi, 2 Bar. Any other index leaves the text as it was.
        if (pressureUnitTextView!=null){
            switch (pressureUnit){
                case 0:
                    pressureUnitTextView.setText("Kpa");
                    break;
                case 1:
                    pressureUnitTextView.setText("Psi");
                    break;
                case 2:
                    pressureUnitTextView.setText("Bar");
                    break;
            }
        }

        // Temperature index 0 shows the celsius string and 1 the fahrenheit string; the default is
        // 1.
        int temperatureUnit = SpUtils.getInt(context, "temperature_unit", 1);
        if (rgTemperatureUnit != null) {
            ((RadioButton) rgTemperatureUnit.getChildAt(temperatureUnit)).setChecked(true);
        }
        if (temperatureUnitTextView != null) {
            switch (temperatureUnit){
                case 0:
                    temperatureUnitTextView.setText(getResources().getString(R.string.celsius_unit));
                    break;

                case 1:
                    temperatureUnitTextView.setText(getResources().getString(R.string.fahrenheit_unit));
                    break;
            }
        }

        // With a position offset of 100, a maximum of 700 gives stored pressure limits from 100 to
        // 800. With an offset of 50, a maximum of 75 gives temperature limits from 50 to 125.
        sbPressureUpperLimit.setMax(700);
        sbPressureLowerLimit.setMax(700);
        sbTemperatureUpperLimit.setMax(75);
        sbPressureUpperLimit.setOnSeekBarChangeListener(this);
        sbPressureLowerLimit.setOnSeekBarChangeListener(this);
        sbTemperatureUpperLimit.setOnSeekBarChangeListener(this);

        // Saved values become positions by the same offsets: the default 300 gives position 200,
        // 180 gives 80, and temperature 75 gives 25. The listeners are already set, so a bar that
        // moves here reaches onProgressChanged with byUser false and nothing is written back.
        int puKpa = SpUtils.getInt(context, "pressure_upper_value", 300);
        sbPressureUpperLimit.setProgress(puKpa - 100);
        int plKpa = SpUtils.getInt(context, "pressure_lower_value", 180);
        sbPressureLowerLimit.setProgress(plKpa - 100);
        int puC = SpUtils.getInt(context, "temperature_upper_value", 75);
        sbTemperatureUpperLimit.setProgress(puC - 50);


        SpUtils.getInt(context, "read_interval", 0);
        buzzerAlarmCheckBox.setChecked(SpUtils.getBoolean(context, "buzzer_alarm_value", false));


        // The labels are drawn explicitly because a bar whose position did not change fires no
        // progress callback.
        refreshSeekBarText();

        // Controls start enabled only when the connect state read here is connected. The receiver
        // registered next keeps them in step with later state_change broadcasts until onStop.
        mConnectState = ((MainActivity) context).getConnectState();
        configureReceiverSettingsVisibilityState();
        IntentFilter itf = new IntentFilter();
        itf.addAction("com.ixroria.tpms.state_change");
        context.registerReceiver(mReceiver, itf);

    }

    @Override
    public void onResume() {
        super.onResume();
        L.d("onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        L.d("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        L.d("onStop");
        // Pairs with the registration in onStart.
        context.unregisterReceiver(mReceiver);
    }

    /**
     * Dispatches the six clickable views by id. Each case either starts another activity or opens
     * a dialog.
     */
    @OnClick({R.id.btnBindDevice, R.id.btnResetThreshold, R.id.pressure_unit_layout, R.id.temperature_unit_layout,
    R.id.btnInstallationGuide,  R.id.btnHelp})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBindDevice:

                Log.d(TAG, "((MainActivity)getContext()).getConnectState() "+((MainActivity)getContext()).getConnectState() );
                // The state is refreshed from MainActivity on each press, not taken from the value
                // left by the last broadcast.
                mConnectState = ((MainActivity)getContext()).getConnectState();
                BluetoothManager mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

                BluetoothAdapter mBTAdapter = mBluetoothManager.getAdapter();
                // Connecting or connected with Bluetooth on leaves things as they are. Any other state, or
                // an adapter that is off, sends state_disconnected first. The scan screen opens in
                // every case.
                if((mConnectState != MyBTService.STATE_CONNECTED && mConnectState != MyBTService.STATE_CONNECTING) || !mBTAdapter.isEnabled()){
                    Intent intent = new Intent("com.ixroria.tpms.state_disconnected");
                    getActivity().sendBroadcast(intent);
                }



                // Started for a result under CONFIG_DEVICE_REQUEST_CODE. onActivityResult only
                // logs it, so nothing in this fragment reacts when the scan finishes.
                Intent intent = new Intent(context, ScanActivity.class);
                startActivityForResult(intent, CONFIG_DEVICE_REQUEST_CODE);
                break;
            case R.id.btnResetThreshold:
                // The button labelled with the cancel string is wired as the positive button and
                // does nothing. The one labelled with the sure string is the negative button and
                // performs the reset.
                new IosAlertDialog(context).builder().setTitle(getString(R.string.tips))
                        .setMsg(getString(R.string.msg_sure_to_reset_threshold))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.cancel), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .setNegativeButton(getString(R.string.sure), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // 重置阈值
                                SpUtils.putInt(context, "pressure_upper_value", 300);
                                // Preferences are written first, then the bars move to the
                                // matching positions: 200 (300-100), 80 (180-100) and 25 (75-50).
                                // A bar that moves calls onProgressChanged with byUser false,
                                // which only refreshes labels and CommData from the values just
                                // written. No Utilities configure call runs here, since those run
                                // only from onStopTrackingTouch.
                                SpUtils.putInt(context, "pressure_lower_value", 180);
                                SpUtils.putInt(context, "temperature_upper_value", 75);
                                sbPressureUpperLimit.setProgress(200);
                                sbPressureLowerLimit.setProgress(80);
                                sbTemperatureUpperLimit.setProgress(25);
                            }
                        }).setCancelable(true).show();
                break;
            case R.id.pressure_unit_layout:
                showPressureUnitDialog();
                break;
            case R.id.temperature_unit_layout:
                showTemperatureUnitDialog();
                break;
            case R.id.btnInstallationGuide:
                Log.d(TAG,"Installation Guide");
                checkToDisplayHelp();
                break;
            case R.id.btnHelp:
                Log.d(TAG,"Help");
                // Opens the help video address from a string resource in whatever app handles
                // ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help_video)));
                startActivity(browserIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Each toggle is saved at once under its own preference key. Only the alarm sound and buzzer
     * toggles do more than that.
     */
    @OnCheckBoxCheckedChange({R.id.cbAutoBoot, R.id.cbKeepScreenOn, R.id.cbAlarmVolOn, R.id.cbShowVoltage, R.id.buzzerAlarmCheckBox})
    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cbAutoBoot:
                SpUtils.putBoolean(context, "auto_boot", isChecked);
                break;
            case R.id.cbKeepScreenOn:
                SpUtils.putBoolean(context, "keep_screen_on", isChecked);
                break;
            case R.id.cbAlarmVolOn:
                SpUtils.putBoolean(context, "alarm_vol_on", isChecked);
                // The in-memory config is updated together with the preference, and the
                // alarm_sound broadcast tells receivers of that action about the change.
                CommData.Config.ALARM_VOL_ON = isChecked;

                context.sendBroadcast(new Intent("com.ixroria.tpms.alarm_sound"));

                break;
            case R.id.cbShowVoltage:
                SpUtils.putBoolean(context, "show_voltage", isChecked);
                break;
            case R.id.buzzerAlarmCheckBox:
                if (isChecked) {
                    L.d("Checkbox enabled");
                    SpUtils.putBoolean(context, "buzzer_alarm_value", true);
                    // Both branches send a six-byte command that differs only in its fifth byte.
                    // The last byte is overwritten with the value CommUtil.getCheckByte returns
                    // for the array, so it must be filled in after the other bytes. The preference
                    // is written before the send.
                    byte[] cmd = {(byte) 0x55, (byte) 0xAA, 6, 8, 0x44, 0};
                    cmd[cmd.length - 1] = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
                    Utilities.sendCmd(context, cmd);
                    L.d("sendCmd: buzzerAlarm enabled");
                } else {
                    L.d("Checkbox disabled");
                    SpUtils.putBoolean(context, "buzzer_alarm_value", false);
                    byte[] cmd = {(byte) 0x55, (byte) 0xAA, 6, 8, 0x00, 0};
                    cmd[cmd.length - 1] = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
                    Utilities.sendCmd(context, cmd);
                    L.d("sendCmd: buzzerAlarm disabled");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles both unit groups with one switch on the checked button id, so the group argument is
     * not used.
     */
    @OnRadioCheckedChange({R.id.rgPressureUnit, R.id.rgTemperatureUnit})
    private void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbPressureKpa:
                // Kpa - 0
                SpUtils.putInt(context, "pressure_unit", 0);
                break;
            case R.id.rbPressurePsi:
                // Psi - 1
                SpUtils.putInt(context, "pressure_unit", 1);
                break;
            case R.id.rbPressureBar:
                // bar - 2
                SpUtils.putInt(context, "pressure_unit", 2);
                break;
            case R.id.rbTemperatureC:
                // 摄氏度
                SpUtils.putInt(context, "temperature_unit", 0);
                break;
            case R.id.rbTemperatureF:
                // 华氏度
                SpUtils.putInt(context, "temperature_unit", 1);
                break;
            default:
                break;
        }

        // After a change in either group, both units are copied from preferences into
        // CommData.Config, keeping the in-memory config in step with what was stored.
        CommData.Config.PRESSURE_UNIT = SpUtils.getInt(context, "pressure_unit");
        CommData.Config.TEMPERATURE_UNIT = SpUtils.getInt(context, "temperature_unit");

        // Stepping each bar to 0 and back makes onProgressChanged run with byUser false. Labels
        // and CommData then reload in the new unit without any limit being written. A bar already
        // at 0 gets no callback from either call.
        int oldProgress = sbPressureUpperLimit.getProgress();
        sbPressureUpperLimit.setProgress(0);
        sbPressureUpperLimit.setProgress(oldProgress);

        oldProgress = sbPressureLowerLimit.getProgress();
        sbPressureLowerLimit.setProgress(0);
        sbPressureLowerLimit.setProgress(oldProgress);

        oldProgress = sbTemperatureUpperLimit.getProgress();
        sbTemperatureUpperLimit.setProgress(0);
        sbTemperatureUpperLimit.setProgress(oldProgress);
    }

    /**
     * Rebuilds the three limit labels from stored values and unit indexes, using the same defaults
     * as onStart, and leaves conversion and formatting to CommUtil. For example, with nothing
     * saved it passes 300 and 180 with pressure index 1, and 75 with temperature index 1.
     */
    private void refreshSeekBarText() {
        int pressureIndex = SpUtils.getInt(context, "pressure_unit", 1);
        int temperatureIndex = SpUtils.getInt(context, "temperature_unit", 1);

        String valueAndUnit;

        int value = SpUtils.getInt(context, "pressure_upper_value", 300);
        valueAndUnit = CommUtil.getPressureWithUnit(value, pressureIndex);
        // 大气压
        tvPressureUpperLimit.setText(valueAndUnit);

        valueAndUnit = CommUtil.getPressureWithUnit(SpUtils.getInt(context, "pressure_lower_value", 180), pressureIndex);
        tvPressureLowerLimit.setText(valueAndUnit);

        valueAndUnit = CommUtil.getTemperatureWithUnit(SpUtils.getInt(context, "temperature_upper_value", 75), temperatureIndex);
        tvTemperatureUpperLimit.setText(valueAndUnit);
    }

    /**
     * A user move is written back as a stored value, position plus offset. Labels are then
     * refreshed and CommData reloaded, except on the early return after a pressure bar snaps.
     * Programmatic moves skip the write but still refresh.
     */
    @Override
    public void onProgressChanged(SeekBar view, int position, boolean byUser) {
        L.d("debug onProgressChanged:" + position);

        switch (view.getId()) {
            case R.id.sbReadInterval:
                if (byUser) {
                    SpUtils.putInt(context, "read_interval", position);
                }
                break;
            case R.id.sbPressureUpperLimit:
                if (byUser) {
                    // The upper bar may not go below the lower bar's position. The snapped
                    // position is stored, and snapping back re-enters this listener with byUser
                    // false, so the rejected position is never stored. The early return skips the
                    // refresh for it.
                    int min = sbPressureLowerLimit.getProgress();
                    // For example, with the lower bar at 80 (stored 180), dragging the upper bar
                    // to 50 stores 180 as the upper value and moves the bar back to 80.
                    if (position < min) {
                        SpUtils.putInt(context, "pressure_upper_value", min + 100);
                        view.setProgress(min);
                        return;
                    }
                    SpUtils.putInt(context, "pressure_upper_value", position + 100);
                }
                break;
            case R.id.sbPressureLowerLimit:
                if (byUser) {
                    int max = sbPressureUpperLimit.getProgress();
                    // Mirror of the upper-bar rule. With the upper bar at 200 (stored 300),
                    // dragging the lower bar to 250 stores 300 and snaps the bar back to 200, so
                    // lower never passes upper.
                    if (position > max) {
                        SpUtils.putInt(context, "pressure_lower_value", max + 100);
                        view.setProgress(max);
                        return;
                    }
                    SpUtils.putInt(context, "pressure_lower_value", position + 100);
                }
                break;
            case R.id.sbTemperatureUpperLimit:
                if (byUser) {
                    // Temperature has no cross-check with another bar; position 25 is stored as
                    // 75.
                    SpUtils.putInt(context, "temperature_upper_value", position + 50);
                }
                break;
            default:
                break;
        }

        // Labels come from preferences, so they show the value just stored, not the raw position.
        refreshSeekBarText();
        // Also runs for programmatic changes, such as those made during onStart, by the reset and
        // by a unit switch.
        CommData.reloadConfig(context);
    }

    @Override
    public void onStartTrackingTouch(SeekBar view) {
    }

    /**
     * Device configuration is sent once per drag, when the finger lifts, not on every progress
     * step. By then onProgressChanged has already stored the final value.
     */
    @Override
    public void onStopTrackingTouch(SeekBar view) {
        L.d("onStopTrackingTouch: " + view.getId());
        switch (view.getId()) {
            case R.id.sbPressureUpperLimit:
                Utilities.configurePressureUpperLimit(context);
                break;
            case R.id.sbPressureLowerLimit:
                Utilities.configurePressureLowerLimit(context);
                break;
            case R.id.sbTemperatureUpperLimit:
                Utilities.configureTemperatureUpperLimit(context);
                break;
            default:
                break;
        }
    }


    /*
    *
    *
    * Methods to build the help tutorial items and start the
    * MaterialTutorial activity
    *
    * */


    private void checkToDisplayHelp() {


        PreferenceManager.getDefaultSharedPreferences(context);

        // The tutorial opens only when this list is non-empty, which needs the two image arrays to
        // have the same length and at least one entry.
        ArrayList<TutorialItem> tutItems = getTutorialItems(this.context);
        if (DEBUG) {
            Log.d(TAG, "checkToDisplayHelp(): tutItems.size() = " + tutItems.size());
        }
        if (tutItems.size() > 0) {
            // Extras set the tutorial's link and bottom-bar colour as resource ids, hide the
            // question mark and checkbox, and set the next-button look value.
            Intent helpActIntent = new Intent(context, MaterialTutorialActivity.class);
            helpActIntent.putExtra("tutorial_question_button_link", R.string.tutorial_question_button_link);
            helpActIntent.putExtra("tutorial_bottom_bar_color",
                    R.color.help_bottom_bar);
            helpActIntent.putExtra("tutorial_show_question_mark",
                    false);
            helpActIntent.putExtra("tutorial_show_checkbox", false);
            helpActIntent.putExtra("tutorial_next_button_look", 2);
            helpActIntent.putParcelableArrayListExtra("tutorial_items", tutItems);
            startActivityForResult(helpActIntent, HELP_REQUEST_CODE);
        }
    }


    /**
     * Pairs the i-th entry of TutorialImages with the i-th entry of TutorialPortraitImages into
     * one TutorialItem. Arrays of different lengths yield an empty list, and an entry that is not
     * a resource reads as 0.
     */
    private ArrayList<TutorialItem> getTutorialItems(Context context) {
        ArrayList<TutorialItem> tutorialItems = new ArrayList<>();
        TypedArray ar =
                context.getResources().obtainTypedArray(R.array.TutorialImages);
        TypedArray arPortrait =
                context.getResources().obtainTypedArray(R.array.TutorialPortraitImages);
        if ((ar != null) && (arPortrait != null)) {
            int len = ar.length();
            int lenPortrait = arPortrait.length();

            if (len == lenPortrait) {
                int[] tutImageRes = new int[len];
                int[] tutPortraitImageRes = new int[lenPortrait];
                for (int i = 0; i < len; i++) {
                    tutImageRes[i] = ar.getResourceId(i, 0);
                    Log.d(TAG, "tutImageRes[" + i + "] " + tutImageRes[i]);
                    tutPortraitImageRes[i] = arPortrait.getResourceId(i, 0);
                    Log.d(TAG, "tutPortraitImageRes[" + i + "] " + tutPortraitImageRes[i]);
                }
                // Both typed arrays are recycled once their ids have been copied into the int
                // arrays.
                ar.recycle();
                arPortrait.recycle();
                if (DEBUG) {
                    Log.d(TAG, "getTutorialItems(): tutImageRes.length = " + tutImageRes.length);
                }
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
     * Only logs. Neither the scan result nor the tutorial result changes any state here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(): requestCode = " + requestCode + " resultCode = " + resultCode);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Detaching and reattaching tears down and re-inflates this fragment's view, so the layout
        // is picked again for the new configuration and the views are injected afresh.
        // commitAllowingStateLoss lets this commit go through even after the state has been saved.
        ft.detach(this).attach(this).commitAllowingStateLoss();

    }


    /**
     * Each radio click writes the unit to preferences and updates the row label at once. The
     * negative button restores the index read when the dialog opened, and the positive button only
     * refreshes the limit labels. For example, with 1 stored, tapping Bar writes 2, and the
     * negative button then writes 1 back.
     */
    private void showPressureUnitDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.pressure_unit_dialog, null);
        RadioGroup pressureUnitRadioGroup = (RadioGroup) dialogView.findViewById(R.id.rgdPressureUnit);
        // Captured before any click so the negative button can restore it.
        final int previousUnit = SpUtils.getInt(context, "pressure_unit", 1);

                pressureUnitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        switch (checkedId) {
                            case R.id.rbdPressureKpa:
                                // Kpa - 0
                                SpUtils.putInt(context, "pressure_unit", 0);
                                pressureUnitTextView.setText("Kpa");
                                break;
                            case R.id.rbdPressurePsi:
                                // Psi - 1
                                SpUtils.putInt(context, "pressure_unit", 1);
                                pressureUnitTextView.setText("Psi");
                                break;
                            case R.id.rbdPressureBar:
                                // bar - 2
                                SpUtils.putInt(context, "pressure_unit", 2);
                                pressureUnitTextView.setText("Bar");
                                break;
                            default:
                                break;
                        }

                    }
                });

        AlertDialog pressureUnitAlertDialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setNegativeButton(context.getString(R.string.negative_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SpUtils.putInt(context, "pressure_unit", previousUnit);

                        switch (previousUnit) {
                            case 0:
                                pressureUnitTextView.setText("Kpa");
                                break;

                            case 1:
                                pressureUnitTextView.setText("Psi");
                                break;
                            case 2:
                                pressureUnitTextView.setText("Bar");
                                break;
                        }

                    }
                })
                .setPositiveButton(context.getString(R.string.positive_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refreshSeekBarText();
                    }
                })
                .create();
        // The starting radio button is checked only after show(). The listener is already set, so
        // this writes previousUnit again and leaves the stored value unchanged.
        pressureUnitAlertDialog.show();
        ((RadioButton) pressureUnitRadioGroup.getChildAt(previousUnit)).setChecked(true);
        // The buttons are looked up after show(), because AlertDialog creates them only when the
        // dialog is shown.
        Button negativeButton = pressureUnitAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(Color.parseColor("#"+Integer.toHexString(getResources().getColor(R.color.negative_button))));
        Button positiveButton = pressureUnitAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.parseColor("#"+Integer.toHexString(getResources().getColor(R.color.positive_button))));
    }

    /**
     * Same flow as the pressure dialog for the two temperature units: clicks write at once, the
     * negative button restores the opening value and the positive button refreshes the labels.
     */
    private void showTemperatureUnitDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.temp_unit_dialog, null);

        RadioGroup temperatureUnitRadioGroup = (RadioGroup) dialogView.findViewById(R.id.rgdTemperatureUnit);
        final int previousUnit = SpUtils.getInt(context, "temperature_unit", 1);

        temperatureUnitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rbdTemperatureC:
                        // 摄氏度 - 0
                        SpUtils.putInt(context, "temperature_unit", 0);
                        temperatureUnitTextView.setText(getResources().getString(R.string.celsius_unit));
                        break;
                    case R.id.rbdTemperatureF:
                        // 华氏度 - 1
                        SpUtils.putInt(context, "temperature_unit", 1);
                        temperatureUnitTextView.setText(getResources().getString(R.string.fahrenheit_unit));
                        break;
                    default:
                        break;
                }

            }
        });


        AlertDialog temperatureUnitAlertDialog =  new AlertDialog.Builder(context)
                .setView(dialogView)
                .setNegativeButton(context.getString(R.string.negative_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SpUtils.putInt(context, "temperature_unit", previousUnit);
                        switch (previousUnit) {
                            case 0:
                                temperatureUnitTextView.setText(getResources().getString(R.string.celsius_unit));
                                break;

                            case 1:
                                temperatureUnitTextView.setText(getResources().getString(R.string.fahrenheit_unit));
                                break;
                        }
                    }
                })
                .setPositiveButton(context.getString(R.string.positive_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refreshSeekBarText();

                    }
                })
                .create();
        temperatureUnitAlertDialog.show();
        ((RadioButton) temperatureUnitRadioGroup.getChildAt(previousUnit)).setChecked(true);
        Button negativeButton = temperatureUnitAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(Color.parseColor("#"+Integer.toHexString(getResources().getColor(R.color.negative_button))));
        Button positiveButton = temperatureUnitAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.parseColor("#"+Integer.toHexString(getResources().getColor(R.color.positive_button))));
    }

    /**
     * Only STATE_CONNECTED enables the controls; connecting and every other state disable them.
     */
    private void configureReceiverSettingsVisibilityState() {
        if (mConnectState == MyBTService.STATE_CONNECTED) {
            whenConnected();
        } else {
            whenDisconnected();
        }
    }

    private void whenConnected() {
        enableSettingsUI(true);
    }

    private void whenDisconnected() {
        enableSettingsUI(false);
    }

    /**
     * Each RadioButton is set one by one because setEnabled on a RadioGroup does not pass down to
     * its children. The unit rows are switched too, so their dialogs cannot be opened while the
     * controls are disabled.
     */
    private void enableSettingsUI(boolean state) {
        cbAlarmVolOn.setEnabled(state);
        buzzerAlarmCheckBox.setEnabled(state);

        if (rgTemperatureUnit != null) {
            for (int index = 0; index < rgTemperatureUnit.getChildCount(); index++) {
                RadioButton radioButton = (RadioButton) rgTemperatureUnit.getChildAt(index);
                radioButton.setEnabled(state);
            }
        }

        if (rgPressureUnit != null) {
            for (int index = 0; index < rgPressureUnit.getChildCount(); index++) {
                RadioButton radioButton = (RadioButton) rgPressureUnit.getChildAt(index);
                radioButton.setEnabled(state);
            }
        }

        if (rgPressureUnit != null) {
            rgPressureUnit.setEnabled(state);
        }
        if (rgTemperatureUnit != null) {
            rgTemperatureUnit.setEnabled(state);
        }

        sbPressureUpperLimit.setEnabled(state);
        sbPressureLowerLimit.setEnabled(state);
        sbTemperatureUpperLimit.setEnabled(state);

        if (pressureUnitLayout != null){
            pressureUnitLayout.setEnabled(state);
        }
        if (temperatureUnitLayout != null){
            temperatureUnitLayout.setEnabled(state);
        }
    }

    /**
     * A single instance lives as long as the fragment, so each registration in onStart has a
     * matching unregistration in onStop.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixroria.tpms.state_change".equals(action)) {
                // A broadcast without extra_data counts as 0, disconnected, which disables the
                // controls. Only the connected state enables them.
                mConnectState = intent.getIntExtra("extra_data", 0);
                if (mConnectState == MyBTService.STATE_CONNECTED) {
                    whenConnected();
                } else {
                    whenDisconnected();
                }
            }
        }
    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The only callback a host must provide; onAttach rejects any host that does not implement
         * it.
         */
        void onFragmentInteraction(Uri uri);
    }
}
