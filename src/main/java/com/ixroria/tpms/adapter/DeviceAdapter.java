/*
 * Keeps an ordered list of scanned devices for a ListView. Callers add, remove or clear devices
 * and mark one address as selected, and each change calls notifyDataSetChanged. getView reads the
 * connection state from preferences again every time it draws the selected device's row.
 */
package com.ixroria.tpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branetix.android.comm.SpUtils;
import com.ixroria.tpms.R;
import com.ixroria.tpms.bean.MyBtDevice;
import com.ixroria.tpms.component.CommUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth devices of the scan screen, each shown once (MyBtDevice equals by address). A row
 * shows the name and address; the selected device's row also shows the connection state that
 * MyBTService stores under "bt_connection_status", so notifyDataSetChanged refreshes it.
 */
public class DeviceAdapter extends BaseAdapter {

    private final Context context;
    private final List<MyBtDevice> devices = new ArrayList<MyBtDevice>();
    private String selectAddress;

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void add(MyBtDevice device) {
        // contains matches by address, so a device found again under a new name is not added and
        // its row keeps the old name.
        if (!devices.contains(device)) {
            devices.add(device);
            notifyDataSetChanged();
        }
    }

    public void remove(MyBtDevice device) {
        // Notifies only when something was actually removed, matched by address.
        if (devices.remove(device)) {
            notifyDataSetChanged();
        }
    }

    public boolean contains(MyBtDevice device) {
        return devices.contains(device);
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    public MyBtDevice get(int position) {
        return devices.get(position);
    }

    public void setSelectDevice(String address) {
        selectAddress = address;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids shift when an earlier device is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row; both texts and the state's visibility are set below, so no old
        // values remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        }
        MyBtDevice device = get(position);
        ((TextView) convertView.findViewById(R.id.tvDeviceName)).setText(device.name);
        ((TextView) convertView.findViewById(R.id.tvDeviceAddress)).setText(device.address);

        TextView tvState = (TextView) convertView.findViewById(R.id.tvDeviceState);
        // A null address never counts as selected, even when selectAddress is null.
        if (device.address != null && device.address.equals(selectAddress)) {
            // The stored int indexes the connectState string array, and a value outside its length
            // throws.
            int state = SpUtils.getInt(context, "bt_connection_status", 0);
            tvState.setText(CommUtil.getConnectStateText(context, state));
            tvState.setVisibility(View.VISIBLE);
        } else {
            tvState.setVisibility(View.GONE);
        }
        return convertView;
    }
}
