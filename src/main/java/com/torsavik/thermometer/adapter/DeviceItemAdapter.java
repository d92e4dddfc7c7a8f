/*
 * Lists Bluetooth devices as item_device rows. Each row shows the device name, a signal icon
 * picked from the device's value in the shared rssiMap, and a check mark on the row whose position
 * equals mSelectPosition. The device list and the map are held by reference, so callers change
 * them and then notify the adapter. Taps are forwarded through onClick with the row position read
 * from the view tag.
 */
package com.torsavik.thermometer.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.entity.Constant;

import java.util.ArrayList;

public class DeviceItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context mContext;
    private ArrayList<BluetoothDevice> deviceArrayList;
    /**
     * -1 marks no row, because no adapter position equals it.
     */
    private int mSelectPosition = -1;
    private OnItemClickListener listener;
    private ArrayMap<String, Integer> rssiMap;

    public DeviceItemAdapter(Context context, ArrayList<BluetoothDevice> list, ArrayMap<String, Integer> map) {
        this.mContext = context;
        this.deviceArrayList = list;
        this.rssiMap = map;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The device address must have an entry in rssiMap. The returned Integer is unboxed into
        // getResId's int parameter, so a missing key throws NullPointerException.
        BluetoothDevice bd = deviceArrayList.get(position);
        ((ViewHolder) holder).iv_rssi.setImageDrawable(ContextCompat.getDrawable(mContext, getResId(rssiMap.get(bd.getAddress()))));
        ((ViewHolder) holder).item_device.setTag(position);
        ((ViewHolder) holder).item_device.setOnClickListener(this);
        // A device whose name is null or empty shows the literal text null.
        if (!TextUtils.isEmpty(bd.getName())) {
            ((ViewHolder) holder).item_name.setText(bd.getName());
        }else {
            ((ViewHolder) holder).item_name.setText("null");
        }
        if (position == mSelectPosition){
            ((ViewHolder) holder).iv_select.setVisibility(View.VISIBLE);
        }else{
            ((ViewHolder) holder).iv_select.setVisibility(View.GONE);
        }
    }

    /**
     * Only stores the position and does not notify, so the check mark moves on the next bind after
     * the caller refreshes the adapter.
     */
    public void setSelectPosition(int pos){
        this.mSelectPosition = pos;
    }

    @Override
    public int getItemCount() {
        return deviceArrayList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout item_device;
        ImageView iv_rssi,iv_select;
        TextView item_name;

        public ViewHolder(View itemView) {
            super(itemView);
            item_device = itemView.findViewById(R.id.item_device);
            iv_rssi = itemView.findViewById(R.id.iv_rssi);
            iv_select = itemView.findViewById(R.id.iv_select);
            item_name = itemView.findViewById(R.id.item_name);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag holds the position set when the row was last bound.
            int pos = (int) v.getTag();
            listener.onClick(v, pos);
        }
    }

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the value to one of four Constant.ICON_RSSI entries by band: up to 60 gives index 0, 61
     * to 70 index 1, 71 to 80 index 2, and above 80 index 3. For example, 75 yields index 2, and
     * any negative value falls into index 0.
     */
    private int getResId(int rssiAsInt){
        int index;
        if (rssiAsInt <= 60){
            index = 0;
        }else if (rssiAsInt > 60 && rssiAsInt <= 70){
            index = 1;
        }else if (rssiAsInt > 70 && rssiAsInt <= 80){
            index = 2;
        }else {
            index = 3;
        }
        return Constant.ICON_RSSI[index];
    }
}
