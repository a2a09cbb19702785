/*
 * Shows and edits the app's stored settings: the bound device, four on/off options, the pressure
 * and temperature units, two pressure alarm limits, a temperature alarm limit and a read interval.
 * Every widget is filled from SpUtils in onStart, and each user change is written straight back to
 * SpUtils with no save step. Seek bar positions are stored values shifted into a zero-based range,
 * and the labels beside the bars are always rebuilt from the stored values, not from the bar
 * positions. Unit changes and limit changes are also pushed into CommData's in-memory config.
 */
package com.ixroria.tpms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.ixroria.tpms.component.CommData;
import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.widget.IosAlertDialog;

/**
 * The activity itself listens to all four seek bars, so one onProgressChanged handles every bar
 * and switches on the view id.
 */
@LayoutId(R.layout.activity_settings)
public class SettingsActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener{
    @ViewId(R.id.tvBindName) private TextView tvBindName;
    @ViewId(R.id.tvBindMac) private TextView tvBindMac;

    @ViewId(R.id.cbAutoBoot) private CheckBox cbAutoBoot;
    @ViewId(R.id.cbKeepScreenOn) private CheckBox cbKeepScreenOn;
    @ViewId(R.id.cbAlarmVolOn) private CheckBox cbAlarmVolOn;
    @ViewId(R.id.cbShowVoltage) private CheckBox cbShowVoltage;

    @ViewId(R.id.rgPressureUnit) private RadioGroup rgPressureUnit;
    @ViewId(R.id.rgTemperatureUnit) private RadioGroup rgTemperatureUnit;

    @ViewId(R.id.sbPressureUpperLimit) private SeekBar sbPressureUpperLimit;
    @ViewId(R.id.tvPressureUpperLimit) private TextView tvPressureUpperLimit;
    @ViewId(R.id.sbPressureLowerLimit ) private SeekBar sbPressureLowerLimit;
    @ViewId(R.id.tvPressureLowerLimit) private TextView tvPressureLowerLimit;
    @ViewId(R.id.sbTemperatureUpperLimit) private SeekBar sbTemperatureUpperLimit;
    @ViewId(R.id.tvTemperatureUpperLimit) private TextView tvTemperatureUpperLimit;
    @ViewId(R.id.sbReadInterval) private SeekBar sbReadInterval;
    @ViewId(R.id.tvReadInterval) private TextView tvReadInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // Binds the @ViewId fields and annotated handlers, so it has to run before onStart touches
        // any widget.
        ViewInject.inject(this);
    }

    @Override
    protected void onStart() {
        // Loading happens on every start rather than once in onCreate, so values stored while the
        // activity was in the background are shown when it returns.
        super.onStart();

        String mac = SpUtils.getString(this, "bind_mac");
        // A non-empty stored MAC counts as bound; a null or empty one shows the unbound text
        // instead.
        if (mac != null && mac.length() > 0) {
            String name = SpUtils.getString(this, "bind_name");
            tvBindName.setText(name);
            tvBindMac.setText(mac);
            tvBindName.setVisibility(View.VISIBLE);
            // The name is drawn blue when the stored binding is flagged as BLE and black
            // otherwise.
            boolean isBle = SpUtils.getBoolean(SettingsActivity.this, "bind_isble", false);
            if (isBle) {
                tvBindName.setTextColor(Color.BLUE);
            } else {
                tvBindName.setTextColor(Color.BLACK);
            }
        } else {
            // INVISIBLE rather than GONE keeps the name's space in the layout.
            tvBindName.setVisibility(View.INVISIBLE);
            tvBindMac.setText(R.string.unbind);
        }

        boolean autoBoot = SpUtils.getBoolean(this, "auto_boot", false);
        cbAutoBoot.setChecked(autoBoot);

        boolean keepScreenOn = SpUtils.getBoolean(this, "keep_screen_on", false);
        cbKeepScreenOn.setChecked(keepScreenOn);

        // Unlike the other three options, the alarm sound defaults to on when nothing is stored.
        boolean alarmVolOn = SpUtils.getBoolean(this, "alarm_vol_on", true);
        cbAlarmVolOn.setChecked(alarmVolOn);

        boolean showVoltage = SpUtils.getBoolean(this, "show_voltage", false);
        cbShowVoltage.setChecked(showVoltage);

        // The stored unit index doubles as the child position in the radio group, so the group's
        // child order must match the indices the radio handler writes (0 kPa, 1 psi, 2 bar; 0 °C,
        // 1 °F); the default 1 selects psi and °F.
        int pressureUnit = SpUtils.getInt(this, "pressure_unit", 1);
        RadioButton rb = (RadioButton)rgPressureUnit.getChildAt(pressureUnit);
        rb.setChecked(true);

        int temperatureUnit = SpUtils.getInt(this, "temperature_unit", 1);
        RadioButton rb2 = (RadioButton)rgTemperatureUnit.getChildAt(temperatureUnit);
        rb2.setChecked(true);

        // With the offsets applied below, these maxima give stored pressures of 100 to 800, stored
        // temperatures of -40 to 125 and read intervals of 0 to 50.
        sbPressureUpperLimit.setMax(700);
        sbPressureLowerLimit.setMax(700);
        sbTemperatureUpperLimit.setMax(165);
        sbReadInterval.setMax(50);

        // The listener is attached before the progress is set, so each setProgress that changes a
        // bar comes back through onProgressChanged with fromUser false and only refreshes the
        // labels and config.
        sbPressureUpperLimit.setOnSeekBarChangeListener(this);
        sbPressureLowerLimit.setOnSeekBarChangeListener(this);
        sbTemperatureUpperLimit.setOnSeekBarChangeListener(this);
        sbReadInterval.setOnSeekBarChangeListener(this);
        
        // Pressure positions are the stored value minus 100 and temperature positions the stored
        // value plus 40; the defaults 300, 180 and 75 become positions 200, 80 and 115.
        int puKpa = SpUtils.getInt(this, "pressure_upper_value", 300);
        sbPressureUpperLimit.setProgress(puKpa-100);
        int plKpa = SpUtils.getInt(this, "pressure_lower_value", 180);
        sbPressureLowerLimit.setProgress(plKpa-100);
        int puC = SpUtils.getInt(this, "temperature_upper_value", 75);
        sbTemperatureUpperLimit.setProgress(puC+40);
        int readInterval = SpUtils.getInt(this, "read_interval", 0);
        sbReadInterval.setProgress(readInterval);

        // Called directly because a setProgress that leaves a bar where it was does not fire the
        // listener, which would leave the labels blank.
        refreshSeekBarText();
    }

    @OnClick({R.id.btnBindDevice, R.id.btnResetThreshold})
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnResetThreshold:
            // The positive slot carries the cancel label and does nothing; the reset runs from the
            // negative slot, which is labelled sure.
            new IosAlertDialog(this).builder().setTitle(getString(R.string.tips))
                    .setMsg(getString(R.string.msg_sure_to_reset_threshold)).setCancelable(false)
                    .setPositiveButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // do nothing
                        }
                    })
                    .setNegativeButton(getString(R.string.sure), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // reset
                            SpUtils.putInt(SettingsActivity.this, "pressure_upper_value", 300);
                            SpUtils.putInt(SettingsActivity.this, "pressure_lower_value", 180);
                            SpUtils.putInt(SettingsActivity.this, "temperature_upper_value", 75);

                            // The positions match the defaults just stored (300-100, 180-100,
                            // 75+40); the listener sees fromUser false, so it refreshes the labels
                            // and config without writing again.
                            sbPressureUpperLimit.setProgress(200);
                            sbPressureLowerLimit.setProgress(80);
                            sbTemperatureUpperLimit.setProgress(115);
                        }
                    }).setCancelable(true).show();
            break;
        case R.id.btnBindDevice:
            Intent intent = new Intent(this, ScanActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Each box writes its own preference key directly; no other state changes except for the alarm
     * sound box.
     */
    @OnCheckBoxCheckedChange({R.id.cbAutoBoot, R.id.cbKeepScreenOn, R.id.cbAlarmVolOn, R.id.cbShowVoltage})
    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.cbAutoBoot:
            SpUtils.putBoolean(this, "auto_boot", isChecked);
            break;
        case R.id.cbKeepScreenOn:
            SpUtils.putBoolean(this, "keep_screen_on", isChecked);
            break;
        case R.id.cbAlarmVolOn:
            SpUtils.putBoolean(this, "alarm_vol_on", isChecked);
            // The alarm sound flag is also set in memory and announced by broadcast, so any
            // receiver of that action can act on it at once without rereading preferences.
            CommData.Config.ALARM_VOL_ON = isChecked;
            sendBroadcast(new Intent("com.ixroria.tpms.alarm_sound"));
            break;
        case R.id.cbShowVoltage:
            SpUtils.putBoolean(this, "show_voltage", isChecked);
            break;
        default:
            break;
        }

    }

    /**
     * One switch covers the radio buttons of both groups, because the checked id alone tells which
     * unit changed.
     */
    @OnRadioCheckedChange({R.id.rgPressureUnit, R.id.rgTemperatureUnit})
    private void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.rbPressureKpa:
            SpUtils.putInt(this, "pressure_unit", 0);
            break;
        case R.id.rbPressurePsi:
            SpUtils.putInt(this, "pressure_unit", 1);
            break;
        case R.id.rbPressureBar:
            SpUtils.putInt(this, "pressure_unit", 2);
            break;
        case R.id.rbTemperatureC:
            SpUtils.putInt(this, "temperature_unit", 0);
            break;
        case R.id.rbTemperatureF:
            SpUtils.putInt(this, "temperature_unit", 1);
            break;
        default:
            break;
        }
        // Both units are reread from storage, so the in-memory config holds the unit just chosen
        // and the stored one for the other group.
        CommData.Config.PRESSURE_UNIT = SpUtils.getInt(this, "pressure_unit");
        CommData.Config.TEMPERATURE_UNIT = SpUtils.getInt(this, "temperature_unit");

        // refresh view
        int oldProgress = sbPressureUpperLimit.getProgress();
        // Moving each bar to 0 and back forces a listener call with fromUser false, which rebuilds
        // the labels in the new unit; setting the same position alone would not fire.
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
     * Labels are formatted from the stored values with the same defaults as onStart, so they show
     * what is saved even while a bar is being snapped back.
     */
    private void refreshSeekBarText() {
        int pressureIndex = SpUtils.getInt(this, "pressure_unit", 1);
        int temperatureIndex = SpUtils.getInt(this, "temperature_unit", 1);

        int value = SpUtils.getInt(this, "pressure_upper_value", 300);
        String valueAndUnit = CommUtil.getPressureWithUnit(value, pressureIndex);
        tvPressureUpperLimit.setText(valueAndUnit);

        value = SpUtils.getInt(this, "pressure_lower_value", 180);
        valueAndUnit = CommUtil.getPressureWithUnit(value, pressureIndex);
        tvPressureLowerLimit.setText(valueAndUnit);

        value = SpUtils.getInt(this, "temperature_upper_value", 75);
        valueAndUnit = CommUtil.getTemperatureWithUnit(value, temperatureIndex);
        tvTemperatureUpperLimit.setText(valueAndUnit);
        
        value = SpUtils.getInt(this, "read_interval", 0);
        // The read interval is shown as the raw stored value with a ms suffix.
        tvReadInterval.setText(value + "ms");
    }

    @Override
    public void onProgressChanged(SeekBar view, int position, boolean fromUser) {
        // Every change is logged, whether it came from the user or from code.
        L.d("debug onProgressChanged:" + position);
        switch (view.getId()) {
        case R.id.sbPressureUpperLimit:
            if (fromUser){
                // The upper limit may equal the lower limit but not go below it. The snapped value
                // is stored, and snapping back re-enters this method with fromUser false, which
                // refreshes the labels, so this call returns early.
                int min = sbPressureLowerLimit.getProgress();
                if (position < min) {
                    SpUtils.putInt(this, "pressure_upper_value", min+100);
                    view.setProgress(min);
                    return;
                } else {
                    SpUtils.putInt(this, "pressure_upper_value", position+100);
                }
            }
            break;
        // Mirror of the upper-limit rule: the lower limit may equal the upper limit but not pass
        // it. With the upper bar at 200 (stored 300), dragging the lower bar to 250 stores 300 and
        // snaps it back to 200.
        case R.id.sbPressureLowerLimit:
            if (fromUser){
                int max = sbPressureUpperLimit.getProgress();
                if (position > max) {
                    SpUtils.putInt(this, "pressure_lower_value", max+100);
                    view.setProgress(max);
                    return;
                } else {
                    SpUtils.putInt(this, "pressure_lower_value", position+100);
                }
            }
            break;
        case R.id.sbTemperatureUpperLimit:
            if (fromUser){
                // Temperature undoes the plus-40 offset, so position 115 is stored as 75.
                SpUtils.putInt(this, "temperature_upper_value", position-40);
            }
            break;
        case R.id.sbReadInterval:
            if (fromUser){
                // The read interval is stored as the bar position with no offset.
                SpUtils.putInt(this, "read_interval", position);
            }
            break;
        }
        // Runs for user and programmatic changes alike; only the user branches above write to
        // storage, so the config reload always sees values already saved.
        refreshSeekBarText();
        CommData.reloadConfig(this);
    }

    /**
     * Values are stored while the bar moves in onProgressChanged, so touch start and stop need no
     * work.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
