/*
 * Feeds a list view with Bluetooth scan results kept in a copy-on-write list, one entry per device
 * address. Callers add, replace, promote and prune entries through the mutators, and getView draws
 * each row from the entry's status: 0 dim text, 1 bright text, 2 bright text with the device icon.
 * refresh ages entries at status 0 or below by their scan-live count and removes them once it runs
 * out, while itemStatusUpdate pushes an entry towards status 2, which keeps it out of that ageing.
 * No mutator notifies the list view, so the caller does that after changing the list.
 */
package com.norvorio.exercise.exerciseapp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.R;
import com.norvorio.exercise.exerciseapp.model.BluetoothListItem;

import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothListAdapter extends BaseAdapter {
    private String TAG = BluetoothListAdapter.class.getSimpleName();

    /**
     * Copy-on-write, so reading rows on one thread while another adds or removes entries does not
     * throw ConcurrentModificationException; every lookup below is a linear scan comparing device
     * addresses.
     */
    private CopyOnWriteArrayList<BluetoothListItem> listItems = new CopyOnWriteArrayList<BluetoothListItem>();

    public BluetoothListAdapter() {
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int i) {
        return listItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an entry's id shifts when earlier entries are
        // removed.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        View itemView = convertView;

        // Inflates a row only when the list view has no recycled one to reuse.
        if(itemView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.bluetooth_scan_list, parent, false);
        }

        ImageView iconImageView = itemView.findViewById(R.id.listIcon);
        TextView deviceNameTextView = itemView.findViewById(R.id.deviceName);

        BluetoothListItem bluetoothListItem = listItems.get(i);
        deviceNameTextView.setText(bluetoothListItem.getDeviceName());

        // Any other status leaves icon and colour as they already are, which on a reused row means
        // whatever its previous entry set.
        switch (bluetoothListItem.getStatus()){
            case 0:
                iconImageView.setImageDrawable(null);
                // 0x7fffffff is white at about half opacity, the dimmed look for entries still at
                // status 0.
                deviceNameTextView.setTextColor(0x7fffffff);
                break;
            case 1:
                iconImageView.setImageDrawable(null);
                deviceNameTextView.setTextColor(0xffffffff);
                break;
            case 2:
                iconImageView.setImageDrawable(bluetoothListItem.getIcon());
                deviceNameTextView.setTextColor(0xffffffff);
                break;
            default:
                break;
        }
        return itemView;
    }

    // BluetoothListAdapter에서 사용할 아이템들 추가하는 부분
    public void addItem(Drawable icon, String deviceName, String deviceAddress, int scanLiveCount) {
        // Duplicate guard: if the address is already listed the list is left unchanged, so
        // repeated scan hits keep the first entry's name and icon.
        boolean buffer=false;
        for (int i=0;i<listItems.size();i++){
            if (listItems.get(i).getDeviceAddress().equals(deviceAddress)){
                buffer=true;
            }
        }
        if (!buffer) {
            BluetoothListItem item = new BluetoothListItem(icon, deviceName, deviceAddress,scanLiveCount);
            listItems.add(item);
        }
    }

    public void updateItem(Drawable icon, String deviceName, String deviceAddress, int scanLiveCount) {
        for (int i=0;i<listItems.size();i++){
            if (listItems.get(i).getDeviceAddress().equals(deviceAddress)){
                // Builds a fresh entry instead of editing the old one, and does so for every entry
                // carrying this address.
                listItems.set(i,new BluetoothListItem(icon, deviceName, deviceAddress,scanLiveCount));
            }
        }
    }

    public void deleteItem(Drawable icon, String deviceName, String deviceAddress) {
        for (int i=0;i<listItems.size();i++){
            if (listItems.get(i).getDeviceAddress().equals(deviceAddress)){
                listItems.remove(i);
            }
        }
    }

    /**
     * If no item has this address, the list ends up empty.
     */
    public void deleteAllExceptOne(String deviceAddress) {
        BluetoothListItem tmp = null;
        for (int i=0;i<listItems.size();i++){
            // If several entries share the address, the copy of the last one is the one kept.
            if (listItems.get(i).getDeviceAddress().equals(deviceAddress)){
                BluetoothListItem original = listItems.get(i);
                // The copy keeps the scan-live count; its status is set again after construction.
                tmp = new BluetoothListItem(original.getIcon(),original.getDeviceName(),original.getDeviceAddress(),original.getScanLiveCount());
                tmp.setStatus(original.getStatus());
            }
        }
        // Clearing runs after the scan, so the copy held in tmp survives and becomes the only
        // entry.
        clearItem();
        if (tmp != null)
            listItems.add(tmp);
    }

    public void clearItem() {
        listItems.clear();
    }

    public void itemStatusUpdate(String deviceAddress) {
        for (int i=0;i<listItems.size();i++){
            if (listItems.get(i).getDeviceAddress().equals(deviceAddress)){
                BluetoothListItem tmp = listItems.get(i);
                // Only entries below 2 are advanced by statusPlus, so once an entry reaches 2
                // further calls leave it there.
                if (tmp.getStatus() < 2) {
                    tmp.statusPlus();
                    // Writing the object back makes the copy-on-write list publish a new array
                    // that concurrent readers will see.
                    listItems.set(i, tmp);
                }
            }
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it show up in the
     * rows.
     */
    public CopyOnWriteArrayList<BluetoothListItem> getListItems(){
        return listItems;
    }

    public void refresh(){
        for (int i=0; i<listItems.size(); i++){
            BluetoothListItem tmp = listItems.get(i);
            // Entries at status 0 or below age here; one with a count of 2 is replaced by an entry
            // with count 1, and an entry whose count is already 0 is removed.
            if (tmp.getStatus() <= 0) {
                if (tmp.getScanLiveCount() > 0) {
                    listItems.set(i,new BluetoothListItem(tmp.getIcon(), tmp.getDeviceName(), tmp.getDeviceAddress(),tmp.getScanLiveCount() - 1));
                } else {
                    deleteItem(null, null, tmp.getDeviceAddress());
                    // The next item has moved into this index, so it is checked next.
                    i--;
                }
            }
        }
    }

    /**
     * Scans every entry; the result is true when any entry has this address.
     */
    public boolean isItemHave(String deviceAddress) {
        boolean result = false;
        for (int i=0;i<listItems.size();i++){
            if (listItems.get(i).getDeviceAddress().equals(deviceAddress)){
                result = true;
            }
        }
        return result;
    }
}
