/*
 * Shows pressure and temperature for four tires and highlights tires with alarms, driven by a
 * handler refresh that reschedules itself. Each refresh reloads the config. refreshTireData then
 * reads CommData.tireDatas while MainActivity reports MyBTService.STATE_CONNECTED, fills and
 * colours the per-tire views, and saves the shown numbers and date to SharedPreferences. While not
 * connected, it puts those saved values back on screen instead. Tire-data broadcasts bring the
 * next refresh forward, and each tire's alarm messages rotate through two alpha animations that
 * restart each other. All per-tire state sits in parallel arrays indexed 0 to 3 in FL, FR, RL, RR
 * order.
 */
package com.ixroria.tpms.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branetix.android.comm.L;
import com.branetix.android.comm.UiUtils;
import com.branetix.android.comm.view.ViewInject;
import com.branetix.android.comm.view.annotation.ViewId;
import com.ixroria.tpms.MainActivity;
import com.ixroria.tpms.R;
import com.ixroria.tpms.bean.TireData;
import com.ixroria.tpms.component.CommData;
import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.component.Constant;
import com.ixroria.tpms.component.MyBTService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;

public class MonitorFragment extends Fragment {
    /**
     * Holds the runtime class name, so log lines carry the concrete class even from a subclass.
     */
    private final String TAG = getClass().getName();
    @ViewId(R.id.tvFLTempNum)
    private TextView tvFLTempNum;
    @ViewId(R.id.tvFLTempUnit)
    private TextView tvFLTempUnit;
    @ViewId(R.id.tvFLPressureNum)
    private TextView tvFLPressureNum;
    @ViewId(R.id.tvFLPressureUnit)
    private TextView tvFLPressureUnit;

    @ViewId(R.id.tvFRTempNum)
    private TextView tvFRTempNum;
    @ViewId(R.id.tvFRTempUnit)
    private TextView tvFRTempUnit;
    @ViewId(R.id.tvFRPressureNum)
    private TextView tvFRPressureNum;
    @ViewId(R.id.tvFRPressureUnit)
    private TextView tvFRPressureUnit;

    @ViewId(R.id.tvRLTempNum)
    private TextView tvRLTempNum;
    @ViewId(R.id.tvRLTempUnit)
    private TextView tvRLTempUnit;
    @ViewId(R.id.tvRLPressureNum)
    private TextView tvRLPressureNum;
    @ViewId(R.id.tvRLPressureUnit)
    private TextView tvRLPressureUnit;

    @ViewId(R.id.tvRRTempNum)
    private TextView tvRRTempNum;
    @ViewId(R.id.tvRRTempUnit)
    private TextView tvRRTempUnit;
    @ViewId(R.id.tvRRPressureNum)
    private TextView tvRRPressureNum;
    @ViewId(R.id.tvRRPressureUnit)
    private TextView tvRRPressureUnit;

    /**
     * These four arrays are built in onCreateView in FL, FR, RL, RR order, so index i addresses
     * the same tire as CommData.tireDatas[i].
     */
    private TextView[] arrTempNum;
    private TextView[] arrTempUnit;
    private TextView[] arrPressureNum;
    private TextView[] arrPressureUnit;

    @ViewId(R.id.ivCar)
    private ImageView ivCar;


    /**
     * This view is hidden while connected and shows the saved "LAST UPDATED" date while
     * disconnected.
     */
    @ViewId(R.id.normalStateTextView)
    private TextView normalStateTextView;
    /**
     * Opened in onAttach, before onCreateView, so it is ready when the first refresh saves or
     * reads the last readings.
     */
    private SharedPreferences sharedPreferences;

    private static final int MSG_REFRESH = 102;
    /**
     * Delay in milliseconds between periodic refreshes.
     */
    private static final int MSG_REFRESH_INTERVAL = 3000;

    @ViewId(R.id.boxFL)
    private View boxFL;
    @ViewId(R.id.boxFR)
    private View boxFR;
    @ViewId(R.id.boxRL)
    private View boxRL;
    @ViewId(R.id.boxRR)
    private View boxRR;

    /**
     * Holds the per-tire container views; its background turns to the highlight colour while that
     * tire is in alarm.
     */
    private View[] arrBox;



    @ViewId(R.id.tvFLAlarmMessage)
    private TextView tvFLAlarmMessage;
    @ViewId(R.id.tvFLAlarmMessageBackground)
    private LinearLayout tvFLAlarmMessageBackground;
    @ViewId(R.id.tvFRAlarmMessage)
    private TextView tvFRAlarmMessage;
    @ViewId(R.id.tvFRAlarmMessageBackground)
    private LinearLayout tvFRAlarmMessageBackground;
    @ViewId(R.id.tvRLAlarmMessage)
    private TextView tvRLAlarmMessage;
    @ViewId(R.id.tvRLAlarmMessageBackground)
    private LinearLayout tvRLAlarmMessageBackground;
    @ViewId(R.id.tvRRAlarmMessage)
    private TextView tvRRAlarmMessage;
    @ViewId(R.id.tvRRAlarmMessageBackground)
    private LinearLayout tvRRAlarmMessageBackground;

    private TextView[] arrAlarmText;
    private LinearLayout[] arrAlarmTextBackground;

    /**
     * Holds the message array currently animating for each tire, or null when none, so an
     * unchanged alarm does not restart its animation on every refresh.
     */
    private String[][] currentAlarmTextArray = new String[4][];

    /**
     * Slots are only cancelled and cleared here, on pause and when a tire leaves alarm.
     */
    private Timer[] alarmTextTimer = new Timer[4];
    private int[] alarmTextArrayPosition = {0,0,0,0};
    /**
     * Holds the index of the message each tire's label is showing; the fade-out listener advances
     * it and wraps it to 0.
     */
    private int[] messageIndexArray = {0,0,0,0};
    /**
     * Each slot holds the fade-out (A) and fade-in (B) animation pair for one tire; both slots are
     * null until that tire first enters alarm.
     */
    private Animation[] animationAArray;
    private Animation[] animationBArray;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Overrides dispatchMessage, so every message is routed here directly; each refresh
        // schedules the next one before doing its work.
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    // Clearing pending refreshes first leaves only one queued at a time. Without
                    // it, early refreshes requested by broadcasts or onResume would each start a
                    // parallel 3000 ms chain.
                    removeMessages(MSG_REFRESH);
                    sendEmptyMessageDelayed(MSG_REFRESH, MSG_REFRESH_INTERVAL);
                    // The config is reloaded before drawing, so unit and keep-screen settings
                    // changed elsewhere appear by the next refresh.
                    CommData.reloadConfig(getActivity());
                    refreshTireData();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("onCreateView");
        // Inflates without a parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_monitor, null);
        // Fills the @ViewId fields, which must happen before the arrays below copy those
        // references. Reading the fields first would leave the arrays holding nulls.
        ViewInject.inject(this, view);

        arrTempNum = new TextView[]{tvFLTempNum, tvFRTempNum, tvRLTempNum, tvRRTempNum};
        arrTempUnit = new TextView[]{tvFLTempUnit, tvFRTempUnit, tvRLTempUnit, tvRRTempUnit};
        arrPressureNum = new TextView[]{tvFLPressureNum, tvFRPressureNum, tvRLPressureNum, tvRRPressureNum};
        arrPressureUnit = new TextView[]{tvFLPressureUnit, tvFRPressureUnit, tvRLPressureUnit, tvRRPressureUnit};
        arrAlarmText = new TextView[]{tvFLAlarmMessage, tvFRAlarmMessage, tvRLAlarmMessage, tvRRAlarmMessage};
        arrAlarmTextBackground = new LinearLayout[]{tvFLAlarmMessageBackground, tvFRAlarmMessageBackground, tvRLAlarmMessageBackground, tvRRAlarmMessageBackground};
        arrBox = new View[]{boxFL, boxFR, boxRL, boxRR};

        animationAArray = new Animation[4];
        animationBArray = new Animation[4];

        // Starts the refresh loop right away, so the screen is filled as soon as the view exists.
        mHandler.sendEmptyMessage(MSG_REFRESH);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixroria.tpms.ACTION_RESP_TIRE_DATA");
        // Registered on the activity and unregistered in onDestroyView, so register and unregister
        // stay paired once for each view.
        getActivity().registerReceiver(mReceiver, filter);

        return view;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixroria.tpms.ACTION_RESP_TIRE_DATA".equals(action)) {
                // A short delay lets several broadcasts arriving together collapse into one
                // refresh, because the handler clears all pending refresh messages when the first
                // one runs. While paused the loop stays stopped; onResume restarts it.
                if (isResumed()) {
                    // Adds one more queued refresh.
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 100);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d("onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MonitorFragment");
        L.d("onResume");
        // Restarts the loop that onPause stopped. The handler drops any duplicate when it runs, so
        // this is harmless if a refresh is already queued.
        mHandler.sendEmptyMessage(MSG_REFRESH);
        if (ivCar != null) {
            // Applies the keep-screen-on setting through the car image, so it is in effect only
            // while this view is attached.
            ivCar.setKeepScreenOn(CommData.Config.KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MonitorFragment");
        L.d("onPause");
        // Stops the refresh loop so no view updates run while the fragment is not in front.
        mHandler.removeMessages(MSG_REFRESH);
        for (int i = 0; i < alarmTextTimer.length; i++) {
            if (alarmTextTimer[i] != null) {
                alarmTextTimer[i].cancel();
                alarmTextTimer[i] = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        L.d("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        L.d("onDestroyView");
        // Pairs with the registration in onCreateView, so after this no broadcast can queue a
        // refresh against the view that is being destroyed.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        // Reads a private preferences file named by the app_name string. refreshTireData writes to
        // it and reads from it.
        sharedPreferences = getContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

    }

    @Override
    public void onDetach() {
        // Drops any queued refresh so none runs after the fragment leaves its activity.
        mHandler.removeMessages(MSG_REFRESH);
        super.onDetach();
    }

    private void resetAlarmTextWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int px = dm.widthPixels;
        // Splits the screen width minus a 90 dp margin between two labels. For a 1080 px screen
        // where UiUtils.dp2px returns 270 px for 90 dp, each label gets (1080 - 270) / 2 = 405 px.
        px = (px - UiUtils.dp2px(getActivity(), 90.0F)) / 2;

        L.d("px=" + px);
        L.d("test=" + UiUtils.dp2px(getActivity(), 90.0F));
        for (TextView tv : arrAlarmText) {
            // The cast requires each alarm label's parent to be a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
            lp.width = px;
            tv.setLayoutParams(lp);
        }
    }

    private void refreshTireData() {
            L.d("refreshTireData");

        boolean alarmsExist = false;

        Log.d(TAG, "((MainActivity)getContext()).getConnectState() " + ((MainActivity)getContext()).getConnectState());

        // Only a connected state shows live data; any other state takes the else branch and
        // restores the last saved values.
        if (((MainActivity)getContext()).getConnectState() == MyBTService.STATE_CONNECTED) {
            // The loop runs over CommData.tireDatas but indexes the four-element view arrays, so
            // that array must hold no more than four entries.
            for (int i = 0; i < CommData.tireDatas.length; i++) {
                TireData td = CommData.tireDatas[i];
                // An unavailable tire shows a dash placeholder for pressure and blanks for
                // temperature and both units. The pressure number goes through CommUtil, and the
                // unit label is picked from Constant by the same config index.
                arrPressureNum[i].setText(td.isUnavailable() ? "-- -- --" : CommUtil.getPressure(td.pressure, CommData.Config.PRESSURE_UNIT));
                arrPressureUnit[i].setText(td.isUnavailable() ? "" : Constant.PRESSURE_UNITS[CommData.Config.PRESSURE_UNIT]);
                arrTempNum[i].setText(td.isUnavailable() ? "" : CommUtil.getTemperature(td.temperature, CommData.Config.TEMPERATURE_UNIT));
                arrTempUnit[i].setText(td.isUnavailable() ? "" : Constant.TEMPERATURE_UNITS[CommData.Config.TEMPERATURE_UNIT]);

                Log.d(TAG, "Arrays.toString(td.alarmStringArray) " + Arrays.toString(td.alarmStringArray));


                String[] alarmTextArray;
                // An unavailable tire gets one empty message, so it still takes the alarm branch
                // below: it is highlighted in the alarm colour, and its animation cycles an empty
                // label.
                if (td.isUnavailable()) {
                    alarmTextArray = new String[]{""};
                } else {
                    alarmTextArray = td.alarmStringArray;
                }

                // A null or empty alarm array counts as no alarm and goes to the reset branch.
                if (alarmTextArray != null && alarmTextArray.length > 0) {
                    arrBox[i].setBackgroundColor(getResources().getColor(R.color.highlight_sensor));
                    arrAlarmTextBackground[i].setBackgroundColor(getResources().getColor(R.color.error_alarm));
                    arrPressureNum[i].setTextColor(getResources().getColor(R.color.error_alarm));
                    arrPressureUnit[i].setTextColor(getResources().getColor(R.color.error_alarm));
                    arrTempNum[i].setTextColor(getResources().getColor(R.color.error_alarm));
                    arrTempUnit[i].setTextColor(getResources().getColor(R.color.error_alarm));
                    alarmsExist = true;
                    // Arrays.equals compares contents, so a new array with the same messages keeps
                    // the current animation running instead of restarting at the first message.
                    if (currentAlarmTextArray != null && (Arrays.equals(currentAlarmTextArray[i], alarmTextArray))) {

                        Log.d(TAG, "Alarm Text Array is the same");
                    } else {
                        // The new array is stored before its animation is started. The next
                        // refresh then matches it and does not start the animation again.
                        currentAlarmTextArray[i] = alarmTextArray;
                        Log.d(TAG, "Arrays.equals(currentAlarmTextArray, alarmTextArray) " + Arrays.equals(currentAlarmTextArray, alarmTextArray));
                        Log.d(TAG, "Arrays.toString(currentAlarmTextArray[" + i + "]) " + Arrays.toString(currentAlarmTextArray[i]));
                        Log.d(TAG, "Arrays.toString(alarmTextArray) " + Arrays.toString(alarmTextArray));

                        // The tire index is passed straight through to animateFadeTextView, so case
                        // i must stay in step with the FL, FR, RL, RR order of the view arrays.
                        switch (i) {
                            case 0:
                                // A final copy is needed because the anonymous Runnable can
                                // capture only final locals. Since the handler runs on the main
                                // thread, runOnUiThread runs the runnable at once.
                                final String[] ss = alarmTextArray;
                                ((MainActivity) getContext()).runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                animateFadeTextView(0, ss);
                                            }
                                        });
                                break;
                            case 1:
                                final String[] ss1 = alarmTextArray;
                                ((MainActivity) getContext()).runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                animateFadeTextView(1, ss1);
                                            }
                                        });
                                break;
                            case 2:
                                final String[] ss2 = alarmTextArray;
                                ((MainActivity) getContext()).runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                animateFadeTextView(2, ss2);
                                            }
                                        });

                                break;
                            case 3:


                                final String[] ss3 = alarmTextArray;
                                ((MainActivity) getContext()).runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                animateFadeTextView(3, ss3);
                                            }
                                        });

                                break;

                        }
                    }
                } else {
                    arrBox[i].setBackgroundColor(getResources().getColor(R.color.transparent_color));
                    arrAlarmTextBackground[i].setBackgroundColor(getResources().getColor(R.color.no_alarm));
                    arrPressureNum[i].setTextColor(getResources().getColor(R.color.white));
                    arrPressureUnit[i].setTextColor(getResources().getColor(R.color.white));
                    arrTempNum[i].setTextColor(getResources().getColor(R.color.white));
                    arrTempUnit[i].setTextColor(getResources().getColor(R.color.white));
                    // Clears any timer left in this slot when the tire's alarm ends.
                    if (alarmTextTimer[i] != null) {
                        alarmTextTimer[i].cancel();
                        alarmTextTimer[i] = null;
                    }
                    // Clearing the animation ends the fade cycle, whose end listeners would write
                    // the old message back; forgetting that message lets it start again if it returns.
                    arrAlarmText[i].clearAnimation();
                    currentAlarmTextArray[i] = null;
                    arrAlarmText[i].setText("");
                    // The connected branch ends with every tire either animating its current
                    // alarms or cleared.
                    alarmTextArrayPosition[i] = 0;

                }

            }

            Log.d(TAG, "alarmsExist " + alarmsExist);
            // The date line is hidden, because connected data is live.
            normalStateTextView.setVisibility(View.GONE);
            if (!alarmsExist) {
                // Without alarms, the car takes the same tint that the disconnected branch uses;
                // any alarm turns it to the alarm colour.
                ivCar.setImageTintList(getResources().getColorStateList(R.color.disconnect_state));
            } else {
                ivCar.setImageTintList(getResources().getColorStateList(R.color.error_alarm));
            }
            // Saves the text exactly as displayed, dash placeholders included, under keys
            // "arrPressureNum0" to "arrPressureNum3" and "arrTempNum0" to "arrTempNum3", so the
            // disconnected branch can show it again.
            SharedPreferences.Editor sharePreferencesEditor = sharedPreferences.edit();
            for (int i = 0; i < arrPressureNum.length; i++) {
                sharePreferencesEditor.putString("arrPressureNum" + i, arrPressureNum[i].getText().toString());
            }
            for (int i = 0; i < arrTempNum.length; i++) {
                sharePreferencesEditor.putString("arrTempNum" + i, arrTempNum[i].getText().toString());
            }
            // The date is saved as two-digit month, day and year with no time. It is rewritten on
            // every connected refresh, every 3000 ms.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy");

            sharePreferencesEditor.putString("lastUpdate", simpleDateFormat.format(Calendar.getInstance().getTime()));
            // apply writes asynchronously, so the 3-second loop does not block the main thread on
            // disk.
            sharePreferencesEditor.apply();
        } else {
                Log.d(TAG, "Disconnected");
                // An empty result means nothing has been saved yet. The number fields then keep
                // whatever text they already had, and only the reset below runs.
                String lastUpdate = sharedPreferences.getString("lastUpdate", "");
                if (lastUpdate.length() > 0) {
                    normalStateTextView.setText("LAST UPDATED: " + lastUpdate);
                    normalStateTextView.setBackgroundColor(getResources().getColor(R.color.disconnect_background));
                    normalStateTextView.setVisibility(View.VISIBLE);

                    for (int i = 0; i < arrPressureNum.length; i++) {
                        arrPressureNum[i].setText(sharedPreferences.getString("arrPressureNum" + i, ""));
                    }
                    for (int i = 0; i < arrPressureNum.length; i++) {
                        // Units come from the current config, while the numbers are the saved
                        // text.
                        arrPressureUnit[i].setText(Constant.PRESSURE_UNITS[CommData.Config.PRESSURE_UNIT]);
                    }


                    for (int i = 0; i < arrTempNum.length; i++) {
                        arrTempNum[i].setText(sharedPreferences.getString("arrTempNum" + i, ""));
                    }
                    for (int i = 0; i < arrTempNum.length; i++) {
                        arrTempUnit[i].setText(Constant.TEMPERATURE_UNITS[CommData.Config.TEMPERATURE_UNIT]);
                    }
                }

                ivCar.setImageTintList(getResources().getColorStateList(R.color.disconnect_state));
                // Clears all four alarm states without checking them, because alarms are only
                // evaluated while connected.
                for (int i = 0; i < arrBox.length; i++) {
                    arrBox[i].setBackgroundColor(getResources().getColor(R.color.transparent_color));
                    arrAlarmText[i].clearAnimation();
                    currentAlarmTextArray[i] = null;
                    arrAlarmText[i].setText("");
                    arrAlarmTextBackground[i].setBackgroundColor(getResources().getColor(R.color.no_alarm));
                    arrPressureNum[i].setTextColor(getResources().getColor(R.color.white));
                    arrPressureUnit[i].setTextColor(getResources().getColor(R.color.white));
                    arrTempNum[i].setTextColor(getResources().getColor(R.color.white));
                    arrTempUnit[i].setTextColor(getResources().getColor(R.color.white));
                    // Cancels the fade pair for each tire that has one. Tires that never alarmed
                    // have null slots, so the null checks are needed.
                    if (animationAArray[i] != null) {
                        animationAArray[i].cancel();
                    }
                    if (animationBArray[i] != null) {
                        animationBArray[i].cancel();
                    }

                }
        }
    }

    private void animateFadeTextView(final int position, final String[] messagesArray) {

        // Every call starts from the first message, so a changed alarm array always begins at its
        // start.
        messageIndexArray[position] = 0;
        // The first message is set before animating so it is visible during the first 2000 ms
        // offset of the fade-out.
        arrAlarmText[position].setText(messagesArray[messageIndexArray[position]].toUpperCase());

        // Cancels the previous pair before replacing it. A is checked because both slots are
        // filled together, so B is non-null whenever A is.
        if (animationAArray[position] != null) {
            Log.d(TAG, "Cancelling animation " + position);
            animationAArray[position].cancel();
            animationBArray[position].cancel();
        } else {
            Log.d(TAG, "animationAArray is NULL");
        }

        // A fades the message out and switches to the next one, B fades it back in; each starts the other
        animationAArray[position] = new AlphaAnimation(1.0f, 0.0f);
        // The fade-out waits 2000 ms and then takes 100 ms. With the 100 ms fade-in, each message
        // cycles about every 2200 ms.
        animationAArray[position].setDuration(100);
        animationAArray[position].setStartOffset(2000);

        animationAArray[position].setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Advances the index with wraparound. With three messages it goes 0, 1, 2, 0; with
                // one it stays 0 and the same text fades out and back in.
                if (messageIndexArray[position] < messagesArray.length-1) {
                    messageIndexArray[position]++;
                } else {
                    messageIndexArray[position] = 0;
                }
                // The text changes while the label is fully transparent, between the fade-out and
                // the fade-in.
                arrAlarmText[position].setText(messagesArray[messageIndexArray[position]].toUpperCase());
                arrAlarmText[position].startAnimation(animationBArray[position]);
                Log.d(TAG, "Starting second animation");
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animationBArray[position] = new AlphaAnimation(0.0f, 1.0f);
        animationBArray[position].setDuration(100);
        animationBArray[position].setStartOffset(0);

        animationBArray[position].setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting A closes the loop, which runs until clearAnimation or cancel
                // interrupts it, or until a new call replaces the pair.
                arrAlarmText[position].startAnimation(animationAArray[position]);
                Log.d(TAG, "Starting first animation");
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Starting A begins the cycle that the two listeners keep going.
        arrAlarmText[position].startAnimation(animationAArray[position]);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
