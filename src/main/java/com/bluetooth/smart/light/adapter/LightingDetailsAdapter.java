/*
 * Lists lights for picking the members of a group: each row shows the light's stored name and a
 * select button whose look comes from a per-position slot in selectSlots. Tapping the button
 * toggles that slot and adds or removes the device at the same position in Equipment.deviceAdapter
 * from LightingActivity.addGroupLightList.
 */
package com.bluetooth.smart.light.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bluetooth.smart.light.activity.Equipment;
import com.bluetooth.smart.light.activity.LightingActivity;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.parameter.Cache;
import com.lorrelor.smart.light.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 灯饰详情适配器
 */
public class LightingDetailsAdapter extends BaseAdapter {
    // 定义Context
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<LightObject> mLightList;
    /**
     * Selection flag per row position, 1 for selected and 0 otherwise; starts with 20 slots and
     * grows in getView.
     */
    private int[] selectSlots = null;

    public LightingDetailsAdapter(Context context, ArrayList<LightObject> lightList) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mLightList = lightList;
        selectSlots = new int[20];
    }

    public static class ViewHolder {
        Button lighting_details_iv;
        TextView lighting_details_Name;
        TextView lighting_address_tv;
    }

    @Override
    public int getCount() {
        return (mLightList.size() == 0 && mLightList == null) ? 0 : mLightList.size();
    }

    @Override
    public Object getItem(int position) {

        return mLightList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder mHolder = null;
        if (view == null) {
            mHolder = new ViewHolder();
            view = inflater.inflate(R.layout.lighting_details_adapter_item, null);
            mHolder.lighting_details_iv = (Button) view.findViewById(R.id.lighting_details_adapter_iv);
            mHolder.lighting_details_Name = (TextView) view.findViewById(R.id.lighting_details_adapter_ll_tv);
            mHolder.lighting_address_tv = (TextView) view.findViewById(R.id.lighting_address_tv);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }

        // keep one selection slot per shown row
        if (position >= selectSlots.length) {
            // For position 25 with 20 slots the array becomes 26 long; the new slots are 0, so new
            // rows start unselected.
            selectSlots = Arrays.copyOf(selectSlots, position + 1);
        }

        BluetoothDevice device = mLightList.get(position).bluetoothDevice;
        // The shown name comes from Cache, given the device address and its Bluetooth name.
        mHolder.lighting_details_Name.setText(Cache.getLightName(mContext, device.getAddress(), device.getName()));
        // Repaints from the slot on each bind, so a recycled view shows this row's selection, not
        // that of the row it last showed.
        mHolder.lighting_details_iv.setBackgroundResource(selectSlots[position] == 1 ? R.drawable.cvb_kong_down : R.drawable.cvb_kong);

        mHolder.lighting_details_iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The device comes from Equipment.deviceAdapter at the same position, not from
                // mLightList.
                LightObject device = Equipment.deviceAdapter.getDevice(position);
                // The slot and LightingActivity.addGroupLightList change together, so a row is
                // in that list exactly while its slot is 1.
                if (selectSlots[position] == 0) {
                    LightingActivity.addGroupLightList.add(device);
                    v.setBackgroundResource(R.drawable.cvb_kong_down);
                    selectSlots[position] = 1;
                } else {
                    LightingActivity.addGroupLightList.remove(device);
                    selectSlots[position] = 0;
                    v.setBackgroundResource(R.drawable.cvb_kong);
                }
            }
        });

        return view;
    }

}
