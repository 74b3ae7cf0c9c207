/*
 * Adapts the caller's list of scanned BLE devices into checkbox rows for an adapter-driven list
 * view. A device is listed once per address: adding one whose address is already present replaces
 * it in place, so its row keeps its position while the readings refresh. getView turns each
 * device's address, name, pressure, temperature, battery and RSSI into formatted strings and
 * caches the row's widgets in a tag-stored holder. Neither clear nor addDeviceToList notifies the
 * view, so after changing the list the caller must trigger a redraw.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.garrerel.sbr.ams4506.R;

import device.ExtendedBleDevice;

import java.util.ArrayList;

public class MyBaseScanAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes made here or by the caller show up on both sides.
     */
    private final ArrayList<ExtendedBleDevice> mDevicesList;
    private final Context context;

    public MyBaseScanAdapter(Context context, ArrayList<ExtendedBleDevice> mDevicesList) {
        this.mDevicesList = mDevicesList;
        this.context = context;

    }

    @Override
    public int getCount() {

        // Only getCount and getItem allow a null list; getDevice, clear, addDeviceToList and
        // getView all dereference it.
        if (mDevicesList != null) {
            return mDevicesList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {

        if (mDevicesList != null) {
            return mDevicesList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which stays stable because devices are only appended or
        // replaced in place, never removed one at a time.
        return position;
    }

    public ExtendedBleDevice getDevice(int position) {
        return mDevicesList.get(position);
    }

    public void clear() {
        mDevicesList.clear();
    }


    /**
     * Linear scan that returns the first index whose address equals the given one, or -1 when
     * there is none; for example, a matching device at index 1 of three returns 1.
     */
    private int getPosition(String address) {

        int index;
        if (mDevicesList.size() > 0){

            for (index = 0; index < mDevicesList.size(); index++) {
                if (mDevicesList.get(index).getAddress().equals(address)) {
                    return index;
                }
            }
        }
        return -1;
    }

    public void addDeviceToList(ExtendedBleDevice device) {

        int position = getPosition(device.getAddress());

        // replace an already listed device with the same address, otherwise append it
        if (position >= 0) {
            // Replacing rather than removing and re-adding keeps the device's row in the same
            // place.
            mDevicesList.set(position, device);
        } else {
            mDevicesList.add(device);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        // A recycled row already carries its holder as a tag, so the findViewById lookups run only
        // once per inflated row.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            // Passing the parent with attach set to false lets the layout params apply without
            // adding the row to the parent, which the list does itself.
            view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.item_viewholder_for_ad_data, viewGroup, false);
            holder = new ViewHolder(view);
            holder.checkBox = view.findViewById(R.id.cb);
            holder.adName = view.findViewById(R.id.tv_ad_name_data);
            holder.adAddress = view.findViewById(R.id.tv_ad_address_data);
            holder.adRssi = view.findViewById(R.id.tv_ad_rssi_data);
            holder.adTemp = view.findViewById(R.id.tv_ad_temp_data);
            holder.adPressure = view.findViewById(R.id.tv_ad_pressure_data);
            holder.adBat = view.findViewById(R.id.tv_ad_battery_data);
            view.setTag(holder);
        }

        Resources res = context.getResources();
        ExtendedBleDevice item = this.mDevicesList.get(i);
        String address = res.getString(R.string.advertising_label_device_address, item.getAddress());
        String name = res.getString(R.string.advertising_label_device_name, item.getDeviceName());
        String pressure = res.getString(R.string.advertising_label_pressure, item.getPressure());
        String temp = res.getString(R.string.advertising_label_temperature, item.getTemp());
        String battery = res.getString(R.string.advertising_label_battery, item.getBatteryValue());
        String rssi = res.getString(R.string.advertising_label_rssi, item.getRssi());
        holder.adAddress.setText(address);
        holder.adName.setText(name);
        holder.adPressure.setText(pressure);
        holder.adTemp.setText(temp);
        holder.adBat.setText(battery);
        holder.adRssi.setText(rssi);
        holder.checkBox.setChecked(mDevicesList.get(i).isChecked());
        // The checkbox carries the row view under a keyed tag and the row position as its plain
        // tag, so whoever reads those tags can map the box back to this row and device.
        holder.checkBox.setTag(R.integer.btnplusview, view);
        holder.checkBox.setTag(i);
        return view;
    }

    /**
     * Subclasses the RecyclerView holder only to keep the row view; the widget fields are filled
     * in getView before the holder is stored as a tag.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        TextView adAddress;
        TextView adName;
        TextView adRssi;
        TextView adTemp;
        TextView adPressure;
        TextView adBat;


        ViewHolder(View view) {
            super(view);
        }
    }

}
