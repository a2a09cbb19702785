/*
 * Lets the user pick two of four tyre positions and, after a confirmation dialog, broadcasts a
 * command asking for their sensors to be swapped. Clicks store the picks in switchA and switchB
 * and highlight the chosen boxes. Commands leave as a "send_cmd" broadcast, and mReceiver handles
 * the swap reply, tyre-id replies and connection changes. A Handler runs two timed tasks: one
 * repeats the tyre-id query every second until all four ids are filled, and the other clears the
 * selection three seconds after a swap command is sent. onDestroyView unregisters the receiver
 * that onCreateView registered and cancels both tasks.
 */
package com.ixroria.tpms.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import com.branetix.android.comm.view.ViewInject;
import com.branetix.android.comm.view.annotation.ViewId;
import com.branetix.android.comm.view.annotation.event.OnClick;
import com.ixroria.tpms.MainActivity;
import com.ixroria.tpms.R;
import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.component.Constant;
import com.ixroria.tpms.component.MyBTService;

import java.util.Arrays;

public class SwitchFragment extends Fragment {

    /**
     * Placeholder for a tyre id that has not been reported yet; checkTireIdArr keeps querying
     * while any slot still holds it.
     */
    private static final String DEFAULT_ID = "-- -- --";

    @ViewId(R.id.boxFL)
    private View boxFL;
    @ViewId(R.id.boxFR)
    private View boxFR;
    @ViewId(R.id.boxRL)
    private View boxRL;
    @ViewId(R.id.boxRR)
    private View boxRR;

    @ViewId(R.id.switchLabelFL)
    private TextView switchLabelFL;
    @ViewId(R.id.switchLabelFR)
    private TextView switchLabelFR;
    @ViewId(R.id.switchLabelRL)
    private TextView switchLabelRL;
    @ViewId(R.id.switchLabelRR)
    private TextView switchLabelRR;

    private MainActivity mActivity;

    private String[] tireIdArr = {DEFAULT_ID, DEFAULT_ID, DEFAULT_ID, DEFAULT_ID};
    /**
     * -99 means no pick; switchA holds the first tapped tyre code and switchB the second.
     */
    private int switchA = -99;
    private int switchB = -99;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_sensors, null);
        ViewInject.inject(SwitchFragment.this, view);
        IntentFilter itf = new IntentFilter();
        itf.addAction("com.ixroria.tpms.ACTION_RESP_ID_SWITCH");
        itf.addAction("com.ixroria.tpms.ACTION_RESP_QUERY_TIREID");
        itf.addAction("com.ixroria.tpms.state_change");
        // Registered here and unregistered in onDestroyView, so each view creation must be matched
        // by one destruction or the registrations become unbalanced.
        getActivity().registerReceiver(mReceiver, itf);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fresh placeholders force the polling task to query again until every tyre reports.
        tireIdArr = new String[]{DEFAULT_ID, DEFAULT_ID, DEFAULT_ID, DEFAULT_ID};
        initView();
        mHandler.post(checkTireIdArr);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        mHandler.removeCallbacks(checkTireIdArr);
        mHandler.removeCallbacks(clearState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        mActivity = (MainActivity) activity;
    }

    @OnClick({R.id.boxFL, R.id.boxFR, R.id.boxRL, R.id.boxRR})
    public void onClick(View view) {
        // Without a connection, the tap only shows a toast and the current picks stay as they are.
        if (mActivity.getConnectState() != MyBTService.STATE_CONNECTED) {
            Toast.makeText(getActivity(), R.string.no_connected_device, Toast.LENGTH_SHORT).show();
            return;
        }

        // Once a second tyre is picked, further taps are ignored until reset clears both picks,
        // either from a dialog button, the swap reply, the timeout or a disconnect.
        if (switchB == -99) {
            int tireValue = 0;
            switch (view.getId()) {
                case R.id.boxFL:
                    // The codes are -1, 1, 2 and 3, so each of the six pairs has a distinct sum
                    // from 0 to 5 (FL+RR = -1+3 = 2, RL+RR = 2+3 = 5). The order of picking does
                    // not matter.
                    tireValue = -1;
                    highlightFL();
                    break;
                case R.id.boxFR:
                    tireValue = 1;
                    highlightFR();
                    break;
                case R.id.boxRL:
                    tireValue = 2;
                    highlightRL();
                    break;
                case R.id.boxRR:
                    tireValue = 3;
                    highlightRR();
                    break;
                default:
                    return;
            }
            view.setActivated(true);
            if (switchA == -99) {
                switchA = tireValue;
            } else {
                switchB = tireValue;
                // Tapping the same box twice cancels the selection instead of asking to swap a
                // tyre with itself.
                if (switchA == switchB) {
                    reset();
                    return;
                }
                AlertDialog changeSensorAlert = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.tips))
                        .setMessage(getString(R.string.msg_sure_to_switch))
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                byte[] cmd = {(byte) 0x55, (byte) 0xAA, (byte) 0x6, (byte) 0x03, (byte) (switchA + switchB), (byte) 0};
                                // The last byte is replaced by the value CommUtil.getCheckByte
                                // computes with the arguments 0 and length-2.
                                cmd[cmd.length - 1] = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
                                sendCmd(cmd);
                                // If no swap reply arrives within three seconds, clearState drops
                                // the selection. reset also removes this callback when the reply
                                // does arrive.
                                mHandler.postDelayed(clearState, 3000);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                reset();
                            }
                        })
                        .create();
                changeSensorAlert.show();
                // Because the dialog cannot be cancelled, the selection only ends through one of
                // its two buttons or one of the other reset paths.
                changeSensorAlert.setCancelable(false);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        boxFL.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        boxFR.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        boxRL.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        boxRR.setBackgroundColor(getResources().getColor(R.color.transparent_color));

        switchLabelFL.setVisibility(View.VISIBLE);
        switchLabelFR.setVisibility(View.VISIBLE);
        switchLabelRL.setVisibility(View.VISIBLE);
        switchLabelRR.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the screen to its idle state and cancels any pending timeout, so a late clearState
     * cannot run after a new selection starts.
     */
    private void reset() {
        switchA = switchB = -99;

        boxFL.setActivated(false);
        boxFR.setActivated(false);
        boxRL.setActivated(false);
        boxRR.setActivated(false);

        initView();

        mHandler.removeCallbacks(clearState);
    }

    /**
     * The command goes out as an app-wide broadcast with the bytes in "extra_data".
     */
    private void sendCmd(byte[] cmd) {
        Intent intent = new Intent("com.ixroria.tpms.send_cmd");
        intent.putExtra("extra_data", cmd);
        getActivity().sendBroadcast(intent);
    }

    @SuppressWarnings("deprecation")
    private void highlightFL() {
        boxFL.setBackgroundColor(getResources().getColor(R.color.highlight_sensor));
        switchLabelFL.setVisibility(View.INVISIBLE);
    }

    private void highlightFR() {
        boxFR.setBackgroundColor(getResources().getColor(R.color.highlight_sensor));
        switchLabelFR.setVisibility(View.INVISIBLE);
    }

    private void highlightRL() {
        boxRL.setBackgroundColor(getResources().getColor(R.color.highlight_sensor));
        switchLabelRL.setVisibility(View.INVISIBLE);
    }

    private void highlightRR() {
        boxRR.setBackgroundColor(getResources().getColor(R.color.highlight_sensor));
        switchLabelRR.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(SwitchFragment.this).attach(SwitchFragment.this).commitAllowingStateLoss();
    }

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private Handler mHandler = new Handler();

    private Runnable clearState = new Runnable() {
        @Override
        public void run() {
            reset();
        }
    };

    // Keeps querying tire ids every second until all four are known
    private Runnable checkTireIdArr = new Runnable() {
        @Override
        public void run() {
            // break sends only one query per pass and schedules only one follow-up, even when
            // several slots are empty. Once no slot holds DEFAULT_ID, nothing is rescheduled and
            // the loop stops.
            for (String tireId : tireIdArr) {
                if (DEFAULT_ID.equals(tireId)) {
                    sendCmd(Constant.TX.QUERY_TIRE_ID);
                    mHandler.postDelayed(checkTireIdArr, 1000);
                    break;
                }
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ixroria.tpms.ACTION_RESP_ID_SWITCH".equals(intent.getAction())) {
                byte[] cmd = intent.getByteArrayExtra("extra_data");
                // Only a 6-byte reply counts as success. It triggers a fresh tyre-id query,
                // because the stored ids are now out of date.
                if (cmd != null && cmd.length == 6) {
                    Toast.makeText(getActivity(), R.string.switch_success, Toast.LENGTH_SHORT).show();
                    sendCmd(Constant.TX.QUERY_TIRE_ID);
                    reset();
                }
            } else if ("com.ixroria.tpms.ACTION_RESP_QUERY_TIREID".equals(intent.getAction())) {
                byte[] cmd = intent.getByteArrayExtra("extra_data");
                if (cmd != null) {
                    try {
                        if (cmd.length == 7) {
                            // Byte 3 is a one-based slot number: a value of 2 writes slot 1. Any
                            // value outside 1 to 4 throws ArrayIndexOutOfBoundsException and is
                            // caught below.
                            int tireIndex = cmd[3] - 1;
                            // Bytes 4 to 6 become the stored id as a hex string.
                            tireIdArr[tireIndex] = CommUtil.bytesToHexString(Arrays.copyOfRange(cmd, 4, 7));
                            // A tyre already chosen for the swap keeps its highlight.
                            if (switchA == -99) {
                                initView();
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("com.ixroria.tpms.state_change".equals(intent.getAction())) {
                // A missing extra reads as 0.
                int state = intent.getIntExtra("extra_data", 0);
                if (state == MyBTService.STATE_DISCONNECTED) {
                    reset();
                }
            }
        }
    };

}
