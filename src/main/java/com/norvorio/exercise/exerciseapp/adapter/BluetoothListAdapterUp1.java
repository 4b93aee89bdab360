/*
 * Keeps Bluetooth scan results in a copy-on-write list keyed by device address and shows each as a
 * rounded button row whose height is a fraction of a height supplied from outside. The mutators
 * add, replace, promote, age and trim entries in the same way as the plain list adapter, and
 * getView styles each row by status: 0 faint, 1 and 2 bright. setHeight feeds the row height,
 * which each row reads in a one-shot layout listener after binding. No mutator notifies the list
 * view, so the caller does that after a change.
 */
package com.norvorio.exercise.exerciseapp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.norvorio.exercise.exerciseapp.R;
import com.norvorio.exercise.exerciseapp.custom.PerformClickButton;
import com.norvorio.exercise.exerciseapp.model.BluetoothListItem;

import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothListAdapterUp1 extends BaseAdapter {
    private String TAG = BluetoothListAdapterUp1.class.getSimpleName();

    private CopyOnWriteArrayList<BluetoothListItem> listItems = new CopyOnWriteArrayList<BluetoothListItem>();

    /**
     * Total height shared between rows; it stays 0 until setHeight is called.
     */
    private int height = 0;
    /**
     * Each row gets height / divideNum pixels, so four rows fill the height; 1000 gives 250 and so
     * does 1001, since integer division drops the remainder.
     */
    private int divideNum = 4;

    private int BUTTON_RADIUS = 7;
    /**
     * Eight values, an x and a y radius for each of the four corners, all 7 px, so every corner is
     * rounded evenly.
     */
    private float btnRadius[] = new float[]{BUTTON_RADIUS, BUTTON_RADIUS, BUTTON_RADIUS, BUTTON_RADIUS, BUTTON_RADIUS, BUTTON_RADIUS, BUTTON_RADIUS, BUTTON_RADIUS};

    public BluetoothListAdapterUp1() {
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
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        View itemView = convertView;
        // Inflates a row only when the list view has no recycled one to reuse.
        if(itemView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.bluetooth_scan_list_up1, parent, false);
        }

        // The whole row is this button; its text carries the device name.
        PerformClickButton deviceNameButton = itemView.findViewById(R.id.deviceNameUp1);

        BluetoothListItem bluetoothListItem = listItems.get(i);
        deviceNameButton.setText(bluetoothListItem.getDeviceName());
        // Setting the resource again on each bind gives a fresh background, mutated so that its
        // corners and colour belong to this row alone.
        deviceNameButton.setBackgroundResource(R.drawable.bluetooth_buttons_round);
        GradientDrawable drawable = (GradientDrawable)deviceNameButton.getBackground().mutate();
        drawable.setCornerRadii(btnRadius);

        // Statuses 1 and 2 look the same here because this row never draws the icon; any other
        // status keeps the colours already on the row.
        switch (bluetoothListItem.getStatus()){
            case 0:
                deviceNameButton.setTextColor(0x7fffffff);
                // 0x1affffff is white at about 10% opacity, the faint background for entries still
                // at status 0.
                drawable.setColor(0x1affffff);
                break;
            case 1:
            case 2:
                deviceNameButton.setTextColor(0xffffffff);
                drawable.setColor(0x4dffffff);
                break;
            default:
                break;
        }
        deviceNameButton.setBackground(drawable);

        // itemView is reassigned above, so the anonymous listener cannot capture it; this
        // effectively final copy can.
        View innerView = itemView;
        // A new listener is added on every bind; it removes itself after its first layout pass, so
        // reused rows do not build up listeners.
        itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                innerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The row was inflated against the list view as parent, which gives it AbsListView
                // layout params, so this cast matches rows built here.
                AbsListView.LayoutParams params = (AbsListView.LayoutParams)innerView.getLayoutParams();

                // The height is read when layout happens rather than at bind time, so a setHeight
                // call made after binding but before this pass is still used.
                params.height  = height / divideNum;

                innerView.setLayoutParams(params);
            }
        });

        return itemView;
    }

    // BluetoothListAdapter에서 사용할 아이템들 추가하는 부분
    public void addItem(Drawable icon, String deviceName, String deviceAddress, int scanLiveCount) {
        // Duplicate guard: an address that is already listed leaves the list unchanged, keeping
        // the first entry's name.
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
                // Builds a fresh entry for every entry carrying this address, replacing the old
                // one.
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
     * Leaves the list empty when the address is missing.
     */
    public void deleteAllExceptOne(String deviceAddress) {
        BluetoothListItem tmp = null;
        for (int i=0;i<listItems.size();i++){
            // If several entries share the address, the copy of the last one is kept.
            if (listItems.get(i).getDeviceAddress().equals(deviceAddress)){
                BluetoothListItem original = listItems.get(i);
                tmp = new BluetoothListItem(original.getIcon(),original.getDeviceName(),original.getDeviceAddress(),original.getScanLiveCount());
                // The status is copied over after construction, so the kept entry keeps its faint
                // or bright look.
                tmp.setStatus(original.getStatus());
            }
        }
        // Clearing runs after the scan, so the copy held in tmp survives as the only entry.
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
                // Only entries below 2 are advanced by statusPlus, so an entry at 2 stays there.
                if (tmp.getStatus() < 2) {
                    tmp.statusPlus();
                    // Writing the object back makes the copy-on-write list publish a new array for
                    // concurrent readers.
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
            // Entries at status 0 or below age here; a count of 2 is replaced by an entry with
            // count 1, and an entry whose count is already 0 is removed.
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

    public boolean isItemHave(String deviceAddress) {
        boolean result = false;
        for (int i=0;i<listItems.size();i++){
            if (listItems.get(i).getDeviceAddress().equals(deviceAddress)){
                // The result is true when any entry has this address; the scan still runs to the
                // end.
                result = true;
            }
        }
        return result;
    }

    /**
     * Sets the total height that rows split into divideNum parts; rows pick it up on their next
     * bind.
     */
    public void setHeight(int h) {
        // With divideNum at 4, a height of 1200 gives rows 300 px high once each row is laid out
        // again.
        this.height = h;
    }
}
