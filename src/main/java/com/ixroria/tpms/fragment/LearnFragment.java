/*
 * Shows four tire positions with their sensor IDs and lets the user start or cancel ID learning
 * for one position at a time, using the connection state held by the hosting activity. Commands
 * leave as broadcasts, and responses return as broadcasts to a receiver that is registered in
 * onCreateView and unregistered in onDestroyView. Each resume resets the IDs to a placeholder,
 * cancels any learning, and starts a loop that queries IDs once a second while any slot still
 * holds the placeholder. Learn responses swap a position's label for a spinner and back again;
 * success also shows a short dialog and re-queries the IDs.
 */
package com.ixroria.tpms.fragment;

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
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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
import java.util.Timer;
import java.util.TimerTask;

public class LearnFragment extends Fragment {
	private final String TAG = getClass().getName();
	/**
	 * Each message view shows this until a query response fills its slot, and checkTireIdArr
	 * compares against it to decide whether to keep polling.
	 */
	private static final String DEFAULT_ID = "Tap to connect";
	@ViewId(R.id.tvFLMessage)
	private TextView messageFL;
	@ViewId(R.id.tvFRMessage)
	private TextView messageFR;
	@ViewId(R.id.tvRRMessage)
	private TextView messageRR;
	@ViewId(R.id.tvRLMessage)
	private TextView messageRL;

	@ViewId(R.id.labelFL)
	private TextView labelFL;
	@ViewId(R.id.labelFR)
	private TextView labelFR;
	@ViewId(R.id.labelRL)
	private TextView labelRL;
	@ViewId(R.id.labelRR)
	private TextView labelRR;

	@ViewId(R.id.learningSpinnerFL)
	private ProgressBar learningSpinnerFL;
	@ViewId(R.id.learningSpinnerFR)
	private ProgressBar learningSpinnerFR;
	@ViewId(R.id.learningSpinnerRL)
	private ProgressBar learningSpinnerRL;
	@ViewId(R.id.learningSpinnerRR)
	private ProgressBar learningSpinnerRR;

	/**
	 * Both arrays use the index order FL 0, FR 1, RL 2, RR 3, the same as tireIdArr and the index
	 * used to look up Constant.TIRE_NUMS.
	 */
	private TextView[] tireLabelArray;
	private ProgressBar[] tireLearningProgressBarArray;

	private boolean isLearning = false;
	private MainActivity mActivity;
	
	private String[] tireIdArr = new String[] {
			DEFAULT_ID, 
			DEFAULT_ID, 
			DEFAULT_ID, 
			DEFAULT_ID
	};

	/**
	 * -1 means no learn request is outstanding; otherwise it holds the index of the box whose
	 * learn command was sent last, and the receiver ignores learn responses for any other
	 * position.
	 */
	private int lastLearnIndex = -1;
	private TextView lastTV = null;
	private AlertDialog learningSuccessDialog = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_replace_sensors, null);
		// The @ViewId fields are null until this call, so the arrays below must be built after it.
		ViewInject.inject(this, view);

		tireLabelArray = new TextView[] { 
				labelFL, 
				labelFR, 
				labelRL, 
				labelRR 
		};

		tireLearningProgressBarArray = new ProgressBar[] {
				learningSpinnerFL,
				learningSpinnerFR,
				learningSpinnerRL,
				learningSpinnerRR
		};
		
		// Register receiver used to update UI
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixroria.tpms.ACTION_RESP_ID_LEARN");
		intentFilter.addAction("com.ixroria.tpms.ACTION_RESP_QUERY_TIREID");
		intentFilter.addAction("com.ixroria.tpms.state_change");
		getActivity().registerReceiver(mReceiver, intentFilter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Initialize tire IDs with default string
		tireIdArr = new String[] { DEFAULT_ID, DEFAULT_ID, DEFAULT_ID,
				DEFAULT_ID };
		initView();
		// Cancel all learning command
		sendCmd(Constant.TX.QUIT_STUDY);
		// The runnable runs at once and then reposts itself every 1 s until no slot holds
		// DEFAULT_ID.
		mHandler.post(checkTireIdArr);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mReceiver);
		// Removing the callback stops polling, so no query is sent after the view is gone.
		mHandler.removeCallbacks(checkTireIdArr);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This cast needs the host to be MainActivity; onClick reads the connection state through
		// this field.
		mActivity = (MainActivity) activity;
	}


	@OnClick({ R.id.boxFL, R.id.boxRL, R.id.boxFR, R.id.boxRR })
	public void onClick(View v) {
		Log.d(TAG, "Currently learning: " +isLearning);
		if (mActivity.getConnectState() != MyBTService.STATE_CONNECTED) {
			Toast.makeText(getActivity(), R.string.no_connected_device, Toast.LENGTH_SHORT).show();
			return;
		}
		// The box IDs map to indices 0 to 3 (FR is 1, RL is 2), matching the array order.
		int currentTireIndex = -1;
		switch (v.getId()) {
		case R.id.boxFL:
			currentTireIndex = 0;
			break;
		case R.id.boxFR:
			currentTireIndex = 1;
			break;
		case R.id.boxRL:
			currentTireIndex = 2;
			break;
		case R.id.boxRR:
			currentTireIndex = 3;
			break;
		}
		Log.d(TAG, "lastLearnIndex " + lastLearnIndex + "  tireIndex " +currentTireIndex);
		Log.d(TAG, "tireIdArr " + Arrays.toString(tireIdArr));

		// isLearning turns true only once a learn is accepted, so a click then cancels it first,
		// and a different box's spinner is switched back to its label.
		if(isLearning){
			// restore the previously learning tire
			if(lastLearnIndex != -1 && lastLearnIndex != currentTireIndex){
				tireLabelArray[lastLearnIndex].setVisibility(View.VISIBLE);
				tireLearningProgressBarArray[lastLearnIndex].setVisibility(View.GONE);
			}
			// cancel if learning
			sendCmd(Constant.TX.QUIT_STUDY);
			isLearning = !isLearning;
			
		} 
		
		// if the current view is currently learning
		if(lastLearnIndex == currentTireIndex ){
			// cancel if learning
			sendCmd(Constant.TX.QUIT_STUDY);
			tireLabelArray[lastLearnIndex].setVisibility(View.VISIBLE);
			tireLearningProgressBarArray[currentTireIndex].setVisibility(View.GONE);
			lastLearnIndex = -1;
			// resume query tire id
			sendCmd(Constant.TX.QUERY_TIRE_ID);
		}else{
			Log.d(TAG, "lastLearnIndex " + lastLearnIndex + "  tireIndex " +currentTireIndex);
			Log.d(TAG, "tireIdArr " + Arrays.toString(tireIdArr));
			lastLearnIndex = currentTireIndex;
			// send learning command
			byte[] cmd = {(byte) 0x55,(byte) 0xAA,0x06,0x01,Constant.TIRE_NUMS[currentTireIndex],0x00};
			cmd[cmd.length - 1] = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
			sendCmd(cmd);
		}
	}

	private void initView() {
		messageFL.setText(tireIdArr[0]);
		messageFR.setText(tireIdArr[1]);
		messageRL.setText(tireIdArr[2]);
		messageRR.setText(tireIdArr[3]);
	}

	private void sendCmd(byte[] cmd) {
		// The fragment does not write to the device; each frame leaves as this broadcast with the
		// bytes in extra_data.
		Intent intent = new Intent("com.ixroria.tpms.send_cmd");
		intent.putExtra("extra_data", cmd);
		getActivity().sendBroadcast(intent);
	}

	private Handler mHandler = new Handler();
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixroria.tpms.ACTION_RESP_ID_LEARN".equals(action)) {
				byte[] cmd = intent.getByteArrayExtra("extra_data");
				if (cmd == null || cmd.length != 6) {
					return;
				}
				byte tirePos = cmd[4];
				int index = -1;
				// The position byte is mapped back to an index by searching TIRE_NUMS; with
				// duplicate entries, the last match wins.
				for (int i = 0; i < Constant.TIRE_NUMS.length; i++) {
					if (Constant.TIRE_NUMS[i] == tirePos) {
						index = i;
					}
				}
				
				// Is it from the lastLearnIndex command
				if (index < 0 || index != lastLearnIndex) {
					return;
				}
				
				byte status = cmd[3];
				// learn accept
				if (status == (byte) 0x10) {
					isLearning = true;
					tireLabelArray[index].setVisibility(View.GONE);
					tireLearningProgressBarArray[index].setVisibility(View.VISIBLE);
				} else if (status == (byte) 0x18) { //learn success
					// Resetting lastLearnIndex makes the next click start a new learn rather than
					// cancel one.
					isLearning = false;
					lastLearnIndex = -1;
					showLearningSuccessDialog();
					tireLabelArray[index].setVisibility(View.VISIBLE);
					tireLearningProgressBarArray[index].setVisibility(View.GONE);
					// Query tire ID
					sendCmd(Constant.TX.QUERY_TIRE_ID);
				} 				
			} else if ("com.ixroria.tpms.ACTION_RESP_QUERY_TIREID".equals(action)) {
				byte[] cmd = intent.getByteArrayExtra("extra_data");
				// Length should be 7
				if (cmd == null || cmd.length != 7) {
					return;
				}

				// cmd[3] is a 1-based position: 1 becomes index 0 (FL), and values outside 1 to 4
				// are dropped. Bytes 4 to 6 become the hex ID string.
				int index = cmd[3] - 1;
				if (index < 0 || index >= tireIdArr.length) {
					return;
				}
				tireIdArr[index] = CommUtil.bytesToHexString(Arrays.copyOfRange(cmd, 4, 7));
				initView();
			} else if ("com.ixroria.tpms.state_change".equals(action)) {
				// A missing extra reads as 0 and is handled as disconnected.
				int state = intent.getIntExtra("extra_data", 0);
				if (state == MyBTService.STATE_DISCONNECTED) {
					// tireIdArr is not cleared here, so the last known IDs stay on screen after a
					// disconnect.
					initView();
				}
			}
		}
	};

	private Runnable checkTireIdArr = new Runnable() {
		@Override
		public void run() {
			// The break limits each run to one query and one repost, however many slots are still
			// unfilled.
			for (String id : tireIdArr) {
				if (DEFAULT_ID.equals(id)) {
					// If one of the tire IDs is DEFAULT_ID, perform query tire id operation
					sendCmd(Constant.TX.QUERY_TIRE_ID);
					// Repeat this runnable after 1s
					mHandler.postDelayed(checkTireIdArr, 1 * 1000);
					break;
				}
			}
		}
	};
	
	private void showLearningSuccessDialog(){
		learningSuccessDialog = new AlertDialog.Builder(getActivity()).setView(R.layout.learning_success_dialog_layout).create();
		learningSuccessDialog.show();
		// Closes this success dialog 3000 ms (3 s) after it is shown, then ends the timer's thread.
		final AlertDialog shownDialog = learningSuccessDialog;
		final Timer displayDialogDurationTimer = new Timer();
		displayDialogDurationTimer.schedule(new TimerTask() {	
			@Override
			public void run() {
				shownDialog.dismiss();
				learningSuccessDialog = null;
				// Cancelling after the single run ends the timer's thread.
				displayDialogDurationTimer.cancel();
			}
		}, 3000);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Detaching and re-attaching rebuilds the view, so onDestroyView unregisters the receiver
		// and onCreateView registers it again. commitAllowingStateLoss avoids an exception if the
		// state has already been saved.
		ft.detach(this).attach(this).commitAllowingStateLoss();
	}
}
