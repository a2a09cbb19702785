/*
 * Shows the battery voltage of four tire sensors (FL, FR, RL, RR). onResume resets the views and
 * starts a loop that broadcasts a voltage query each second. The receiver registered in
 * onCreateView decodes each 10-byte reply and fills in the four readings. It then colors each tire
 * through displaySensorData and tints the car through configureCarImage. A disconnect state
 * broadcast restores the placeholders through initView. onPause stops the loop, and onDestroyView
 * stops it and unregisters the receiver, so registration follows the view's lifetime.
 */
package com.ixroria.tpms.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branetix.android.comm.L;
import com.branetix.android.comm.view.ViewInject;
import com.branetix.android.comm.view.annotation.ViewId;
import com.ixroria.tpms.MainActivity;
import com.ixroria.tpms.R;
import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.component.Constant;
import com.ixroria.tpms.component.MyBTService;

public class BatteryFragment extends Fragment{

    @ViewId(R.id.tireFLLabel)
    private TextView tireFLLabel;
    @ViewId(R.id.tireFRLabel)
    private TextView tireFRLabel;
    @ViewId(R.id.tireRLLabel)
    private TextView tireRLLabel;
    @ViewId(R.id.tireRRLabel)
    private TextView tireRRLabel;
    @ViewId(R.id.tvInfoFL)
    private TextView tvInfoFL;
    @ViewId(R.id.tvInfoFR)
    private TextView tvInfoFR;
    @ViewId(R.id.tvInfoRL)
    private TextView tvInfoRL;
    @ViewId(R.id.tvInfoRR)
    private TextView tvInfoRR;

    @ViewId(R.id.voltFLProgressBar)
    private ProgressBar voltFLProgressBar;
    @ViewId(R.id.voltFRProgressBar)
    private ProgressBar voltFRProgressBar;
    @ViewId(R.id.voltRLProgressBar)
    private ProgressBar voltRLProgressBar;
    @ViewId(R.id.voltRRProgressBar)
    private ProgressBar voltRRProgressBar;

    @ViewId(R.id.tvFLMessage)
    private TextView voltFLMessage;

    @ViewId(R.id.tvFRMessage)
    private TextView voltFRMessage;

    @ViewId(R.id.tvRLMessage)
    private TextView voltRLMessage;

    @ViewId(R.id.tvRRMessage)
    private TextView voltRRMessage;


    @ViewId(R.id.boxFL)
    private LinearLayout boxFLLinearLayout;

    @ViewId(R.id.boxFR)
    private LinearLayout boxFRLinearLayout;

    @ViewId(R.id.boxRL)
    private LinearLayout boxRLLinearLayout;

    @ViewId(R.id.boxRR)
    private LinearLayout boxRRLinearLayout;

    @ViewId(R.id.carImageView)
    private ImageView carImageView;

    @ViewId(R.id.labelFL)
    private TextView labelFL;

    @ViewId(R.id.labelFR)
    private TextView labelFR;

    @ViewId(R.id.labelRL)
    private TextView labelRL;

    @ViewId(R.id.labelRR)
    private TextView labelRR;


    /**
     * Registered without a Handler, so onReceive runs on the main thread and may update views
     * directly; actions other than the two below do nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if("com.ixroria.tpms.ACTION_RESP_QUERY_TIRE_VOLTAGE".equals(intent.getAction())){
                byte[] cmd = intent.getByteArrayExtra("extra_data");
                // A missing extra or any length other than 10 is dropped and the views keep their
                // last values; bytes 5 to 8 hold FL, FR, RL and RR. The 0xff mask keeps a byte
                // such as 0xC8 as 200, giving 20.0 V instead of a negative reading, and 0x1B gives
                // 27 / 10 = 2.7 V.
                if(cmd !=null && cmd.length==10){
                    // sensor voltages are sent as unsigned tenths of a volt
                    float voltFL = (cmd[5] & 0xff) / 10.0f;
                    float voltFR = (cmd[6] & 0xff) / 10.0f;
                    float voltRL = (cmd[7] & 0xff) / 10.0f;
                    float voltRR = (cmd[8] & 0xff) / 10.0f;
                    tvInfoFL.setText(CommUtil.getVoltage(voltFL));
                    tvInfoFR.setText(CommUtil.getVoltage(voltFR));
                    tvInfoRL.setText(CommUtil.getVoltage(voltRL));
                    tvInfoRR.setText(CommUtil.getVoltage(voltRR));

                    // displaySensorData can tint the car for a single tire, so configureCarImage
                    // must run after all four calls; its overall tint is the one that stays.
                    displaySensorData(voltFLProgressBar,voltFLMessage,tvInfoFL,labelFL,boxFLLinearLayout,voltFL);
                    displaySensorData(voltFRProgressBar,voltFRMessage,tvInfoFR,labelFR,boxFRLinearLayout,voltFR);
                    displaySensorData(voltRLProgressBar,voltRLMessage,tvInfoRL,labelRL,boxRLLinearLayout,voltRL);
                    displaySensorData(voltRRProgressBar,voltRRMessage,tvInfoRR,labelRR,boxRRLinearLayout,voltRR);
                    configureCarImage(voltFL,voltFR,voltRL,voltRR);
                }
            }else if("com.ixroria.tpms.state_change".equals(intent.getAction())) {
                int state = intent.getIntExtra("extra_data", 0);
                // Only the disconnected state resets the views; the query loop keeps running, so
                // readings come back as soon as replies arrive again.
                if(state == MyBTService.STATE_DISCONNECTED){
                    initView();
                }
            }

        }
    };

    /**
     * The no-argument Handler uses the looper of the thread that builds the fragment, and
     * queryVoltage runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler();

    /**
     * Re-posts itself every 1000 ms until removed in onPause. getActivity() must be non-null
     * on each run.
     */
    Runnable queryVoltage = new Runnable() {

        @Override
        public void run() {
            Intent intent = new Intent("com.ixroria.tpms.send_cmd");
            intent.putExtra("extra_data", Constant.TX.QUERY_SENSOR_VOLTAGE);
            getActivity().sendBroadcast(intent);
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Bands: 2.2 V or less is replace, above 2.2 and below 2.5 is low, 2.5 or more is good. The
     * good branch leaves the car tint to configureCarImage.
     */
    private void displaySensorData(ProgressBar voltProgressBar,TextView messageTextView,TextView sensorVoltageTextView,TextView label,LinearLayout linearLayout,float sensorVoltage){
        // initView hides the bar, so the first reading after a reset shows it again.
        voltProgressBar.setVisibility(View.VISIBLE);
        voltProgressBar.setProgress(progressBarVoltage(sensorVoltage));
        // Both boundaries are inclusive on the outer bands: exactly 2.2 V counts as replace and
        // exactly 2.5 V counts as good. The three conditions together cover every non-NaN value,
        // so one branch always runs.
        if(sensorVoltage<=2.2f){
            voltProgressBar.setProgressTintList(getResources().getColorStateList(R.color.replace_volt_color_state_list));
            messageTextView.setText(R.string.volt_replace);
            messageTextView.setBackgroundColor(getResources().getColor(R.color.replace_volt_message_background));
            sensorVoltageTextView.setTextColor(getResources().getColor(R.color.replace_volt_message_background));
            label.setTextColor(getResources().getColor(R.color.replace_volt_message_background));
            // Both warning bands highlight the tire's box; the good branch clears it back to
            // transparent.
            linearLayout.setBackgroundColor(getResources().getColor(R.color.highlight_sensor));
            carImageView.setImageTintList(getResources().getColorStateList(R.color.replace_volt_color_state_list));
        }else if((sensorVoltage>2.2f) && (sensorVoltage<2.5f) ){
            voltProgressBar.setProgressTintList(getResources().getColorStateList(R.color.low_volt_color_state_list));
            messageTextView.setText(R.string.volt_low);
            messageTextView.setBackgroundColor(getResources().getColor(R.color.low_volt_message_background));
            sensorVoltageTextView.setTextColor(getResources().getColor(R.color.low_volt_message_background));
            label.setTextColor(getResources().getColor(R.color.low_volt_message_background));
            linearLayout.setBackgroundColor(getResources().getColor(R.color.highlight_sensor));
            carImageView.setImageTintList(getResources().getColorStateList(R.color.low_volt_color_state_list));
        }else if(sensorVoltage >=2.5f){
            voltProgressBar.setProgressTintList(getResources().getColorStateList(R.color.good_volt_color_state_list));
            messageTextView.setText("");
            messageTextView.setBackgroundColor(getResources().getColor(R.color.transparent_color));
            sensorVoltageTextView.setTextColor(getResources().getColor(R.color.white));
            label.setTextColor(getResources().getColor(R.color.white));
            linearLayout.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        }
    }

    private void configureCarImage(float voltFL, float voltFR, float voltRL, float voltRR) {
        // The car is tinted white only when all four tires are good. Otherwise the low branch is
        // checked first, so one low tire and one replace tire together show the low tint. The
        // replace tint is reached only when every non-good tire is at or below 2.2 V. 2.5 is exact
        // in binary, so these double literals match the 2.5f used in displaySensorData.
        if( (voltFL >=2.5) && (voltFR >=2.5) && (voltRL >=2.5) && (voltRR >=2.5)){
            carImageView.setImageTintList(getResources().getColorStateList(R.color.white_color_state_list));
        } else if ((voltFL >2.2f) && (voltFL < 2.5f)  || (voltFR >2.2f) && (voltFR < 2.5f) ||
                (voltRL >2.2f) && (voltRL < 2.5f)|| (voltRR >2.2f) && (voltRR < 2.5f) ){
            carImageView.setImageTintList(getResources().getColorStateList(R.color.low_volt_color_state_list));
        } else {
            carImageView.setImageTintList(getResources().getColorStateList(R.color.replace_volt_color_state_list));
        }
    }

    private int progressBarVoltage(float voltage) {
        // Shifts the voltage down by 1.4 and scales it to tenths, clamped to 1..20. Anything up to
        // about 2.4 V gives 1, 3.4 V and above gives 20, and 3.0 V gives round(1.6 * 10) = 16.
        // Just above the low clamp the value jumps, since 2.5 V already gives 11.
        return  (1.0f >= voltage -1.4f) ? 1 : (2.0F <=voltage-1.4f) ? 20 : Math.round((voltage - 1.4f) * 10 );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("fgt onCreateView");
        // Inflated with a null parent, so the layout parameters set on the XML root are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_battery, null);
        ViewInject.inject(this, view);

        IntentFilter itf = new IntentFilter();
        itf.addAction("com.ixroria.tpms.ACTION_RESP_QUERY_TIRE_VOLTAGE");
        itf.addAction("com.ixroria.tpms.state_change");
        // Each registration here is matched by the unregister in onDestroyView. The detach and
        // attach in onConfigurationChanged rebuild the view, so the pair runs once per view.
        getActivity().registerReceiver(mReceiver, itf);


        return view;
    }



    @Override
    public void onResume(){
        super.onResume();
        // Resetting first clears readings left over from before the pause, so nothing stale shows
        // until the first reply.
        initView();
        // post runs the first query on the looper's next pass, and later queries follow every 1000
        // ms.
        this.mHandler.post(queryVoltage);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Ends the query loop that onResume starts, so each resume runs one loop.
        this.mHandler.removeCallbacks(queryVoltage);
    }



    /**
     * Puts every tire back to its no-data look: "--" placeholders, white text and car tint, and
     * progress bars at zero, white and hidden. The message and box backgrounds are also made
     * transparent. It is used both on resume and on disconnect.
     */
    private void initView(){
        carImageView.setImageTintList(getResources().getColorStateList(R.color.white_color_state_list));

        labelFL.setTextColor(getResources().getColor(R.color.white));
        labelFR.setTextColor(getResources().getColor(R.color.white));
        labelRL.setTextColor(getResources().getColor(R.color.white));
        labelRR.setTextColor(getResources().getColor(R.color.white));

        tvInfoFL.setText("--");
        tvInfoFR.setText("--");
        tvInfoRL.setText("--");
        tvInfoRR.setText("--");
        tvInfoFL.setTextColor(getResources().getColor(R.color.white));
        tvInfoFR.setTextColor(getResources().getColor(R.color.white));
        tvInfoRL.setTextColor(getResources().getColor(R.color.white));
        tvInfoRR.setTextColor(getResources().getColor(R.color.white));

        voltFLProgressBar.setProgress(0);
        voltFRProgressBar.setProgress(0);
        voltRLProgressBar.setProgress(0);
        voltRRProgressBar.setProgress(0);


        voltFLProgressBar.setProgressTintList(getResources().getColorStateList(R.color.white_color_state_list));
        voltFRProgressBar.setProgressTintList(getResources().getColorStateList(R.color.white_color_state_list));
        voltRLProgressBar.setProgressTintList(getResources().getColorStateList(R.color.white_color_state_list));
        voltRRProgressBar.setProgressTintList(getResources().getColorStateList(R.color.white_color_state_list));

        voltFLProgressBar.setVisibility(View.INVISIBLE);
        voltFRProgressBar.setVisibility(View.INVISIBLE);
        voltRLProgressBar.setVisibility(View.INVISIBLE);
        voltRRProgressBar.setVisibility(View.INVISIBLE);

        voltFLMessage.setText("");
        voltFRMessage.setText("");
        voltRLMessage.setText("");
        voltRRMessage.setText("");

        voltFLMessage.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        voltFRMessage.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        voltRLMessage.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        voltRRMessage.setBackgroundColor(getResources().getColor(R.color.transparent_color));

        boxFLLinearLayout.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        boxFRLinearLayout.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        boxRLLinearLayout.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        boxRRLinearLayout.setBackgroundColor(getResources().getColor(R.color.transparent_color));

        carImageView.setImageTintList(getResources().getColorStateList(R.color.white_color_state_list));

    }

    /**
     * Set in onAttach; the cast throws ClassCastException if the host activity is not a
     * MainActivity.
     */
    private MainActivity mActivity;
    @Override
    public void onAttach(Activity activity) {
        L.d("fgt onAttach");
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        L.d("fgt onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroyView(){
        L.d("fgt onDestroyView");
        // Removes any pending query again before unregistering the receiver that onCreateView
        // registered.
        this.mHandler.removeCallbacks(queryVoltage);
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called when the host activity handles the change itself instead of being recreated.
        // Detaching and reattaching destroys and rebuilds this fragment's view, so the layout is
        // inflated again for the new configuration. commitAllowingStateLoss lets the commit go
        // through even after state has been saved.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this).attach(this).commitAllowingStateLoss();
    }
}
