/*
 * Shows a Bluetooth device list screen whose header text and rows are driven from outside. The
 * host activity calls scanResult, scanRefresh, connectingDevice, connectedResult,
 * disconnectedDevice and removeAll; each changes the shared adapter and then calls
 * notifyDataSetChanged so the ListView redraws. Tapping a row reports the address to the host
 * activity and then runs connectingDevice locally. Status strings passed to bluetoothStatus pick
 * the header text. All of these methods use views assigned in onCreateView, so they must not be
 * called before it.
 */
package com.norvorio.exercise.exerciseapp.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.R;
import com.norvorio.exercise.exerciseapp.UiTestActivity;
import com.norvorio.exercise.exerciseapp.adapter.BluetoothListAdapter;
import com.norvorio.exercise.exerciseapp.model.BluetoothListItem;

import java.util.concurrent.atomic.AtomicBoolean;

// 블루투스 연결 화면을 담당하고 있음
public class BluetoothConnect extends Fragment {

    private String TAG = "BluetoothConnect";

    private ImageButton imageButton;
    private TextView topText;

    private ListView listView;
    private BluetoothListAdapter adapter = new BluetoothListAdapter();
    private static final int SCAN_LIVE_COUNT = 1;

    /**
     * These are final fields set from literals, so Java treats them as constant variables and lets
     * bluetoothStatus use them as case labels; making one non-final or computing its value breaks
     * that switch at compile time.
     */
    public final String BLUETOOTH_SCAN = "BLUETOOTH_SCAN";
    public final String BLUETOOTH_CONNECTING = "BLUETOOTH_CONNECTING";
    public final String BLUETOOTH_CONNECTED = "BLUETOOTH_CONNECTED";
    public final String BLUETOOTH_CONNECTED_SCAN = "BLUETOOTH_CONNECTED_SCAN";

    private String status = "";

    private View rootView = null;

    /**
     * Set true when a connection attempt starts, and false again by disconnectedDevice or
     * removeAll.
     */
    private AtomicBoolean isConnecting = new AtomicBoolean(false);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_bluetooth, container, false);

        imageButton = rootView.findViewById(R.id.bluetooth_icon);
        topText = rootView.findViewById(R.id.bluetooth_header);
        listView = rootView.findViewById(R.id.bluetooth_scan_list);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host must be a UiTestActivity or the cast below throws; the activity hears
                // about the selection before the row is marked as connecting.
                BluetoothListItem aItem = (BluetoothListItem) parent.getItemAtPosition(position);
                ((UiTestActivity) getActivity()).deviceSelect(aItem.getDeviceAddress());
                connectingDevice(aItem.getDeviceAddress(), aItem.getDeviceName());
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        topText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        // The header stays blank until the first bluetoothStatus call.
        topText.setText("");

        return rootView;
    }

    // 디바이스 스캔후 결과가 넘어오면 해당 정보를 LIST에 추가하는 메소드
    public void scanResult(String address, String name){
        // getResources needs the fragment to be attached; each result is added with the same count
        // of 1 that connectingDevice uses.
        adapter.addItem(getResources().getDrawable(R.drawable.device_select_icon), name, address, SCAN_LIVE_COUNT);
        adapter.notifyDataSetChanged();
    }

    public void scanRefresh(){
        adapter.refresh();
        adapter.notifyDataSetChanged();
    }

    // 연결된 디바이스만 목록에 남김
    public void connectedResult(String name){
        bluetoothStatus(BLUETOOTH_CONNECTED);
        adapter.itemStatusUpdate(name);
        adapter.deleteAllExceptOne(name);
        adapter.notifyDataSetChanged();
    }

    // 현재 디바이스 상태를 나타냄
    public void bluetoothStatus(String deviceConnStatus){

        // A string that matches none of the four constants does nothing and leaves both header and
        // status unchanged; e.g. "BLUETOOTH_CONNECTING" shows the connecting text and stores that
        // string in status.
        switch (deviceConnStatus){
            case BLUETOOTH_SCAN:
                topText.setText("제품이 연결되지 않아 검색중입니다.");
                this.status = deviceConnStatus;
                break;

            case BLUETOOTH_CONNECTING:
                topText.setText("제품을 연결 중입니다.");
                this.status = deviceConnStatus;
                break;

            case BLUETOOTH_CONNECTED:
                topText.setText("제품이 연결되었습니다.");
                this.status = deviceConnStatus;
                break;

            case BLUETOOTH_CONNECTED_SCAN:
                topText.setText("다른 제품을 검색 중입니다.");
                this.status = deviceConnStatus;
                // Of the four states, only this one re-enables the rows that connectingDevice
                // disabled.
                listEnableFlag(true);
                break;
        }

    }

    public void connectingDevice(String address, String name){
        isConnecting.set(true);
        listEnableFlag(false);
        bluetoothStatus(BLUETOOTH_CONNECTING);
        // A device chosen before it appeared in the scan results is added first, so
        // itemStatusUpdate has a row to mark.
        if (!adapter.isItemHave(address)) {
            adapter.addItem(getResources().getDrawable(R.drawable.device_select_icon), name, address, SCAN_LIVE_COUNT);
        }
        adapter.itemStatusUpdate(address);
        adapter.notifyDataSetChanged();
    }

    public void disconnectedDevice(String address){
        isConnecting.set(false);
        bluetoothStatus(BLUETOOTH_CONNECTED_SCAN);
        listEnableFlag(true);
        // Only the address is supplied; the drawable and name arguments are null.
        adapter.deleteItem(null, null, address);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // On each resume, asks the host UiTestActivity to check status and passes this fragment's
        // TAG.
        super.onResume();
        ((UiTestActivity) getActivity()).checkStatus(TAG);
    }

    public void removeAll(){
        isConnecting.set(false);
        bluetoothStatus(BLUETOOTH_SCAN);
        listEnableFlag(true);
        adapter.clearItem();
        adapter.notifyDataSetChanged();
    }

    private void listEnableFlag(boolean flag){
        // getChildCount counts only the row views currently laid out, so rows created later by
        // scrolling or a data change are not covered by this loop.
        for(int i=0; i<listView.getChildCount();i++) {
            View view = listView.getChildAt(i);
            view.setEnabled(flag);
        }
    }

}
