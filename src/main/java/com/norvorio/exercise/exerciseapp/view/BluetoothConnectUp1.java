/*
 * Drives a Bluetooth connection screen for a MiniActivity host. The activity passes state strings
 * to bluetoothStatus or stage numbers to setStage, and both set the header text and icon; scan,
 * connect and disconnect calls change the shared adapter and then notify the ListView. Header
 * texts come from two-entry arrays indexed by LANG, which onCreateView resets to 0, so the Korean
 * entries are shown. A global layout listener keeps the adapter told of the list's current height.
 * All public methods use views assigned in onCreateView and must not be called before it.
 */
package com.norvorio.exercise.exerciseapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvorio.exercise.exerciseapp.MiniActivity;
import com.norvorio.exercise.exerciseapp.R;
import com.norvorio.exercise.exerciseapp.adapter.BluetoothListAdapterUp1;
import com.norvorio.exercise.exerciseapp.model.BluetoothListItem;

import java.util.concurrent.atomic.AtomicBoolean;

// 블루투스 연결 화면을 담당하고 있음
public class BluetoothConnectUp1 extends Fragment {

    private String TAG = "BluetoothConnectUp1";

    private ImageButton bluetoothUp1_icon;
    private TextView bluetoothUp1_header;
    private ListView bluetoothUp1_scan_list;
    private View rootView = null;
    private Button bluetoothUp1_other_connect;

    private BluetoothListAdapterUp1 adapter = new BluetoothListAdapterUp1();
    private static final int SCAN_LIVE_COUNT = 1;

    /**
     * Like the other state strings, these are final fields set from literals, which is what lets
     * bluetoothStatus use them as case labels.
     */
    public final String BLUETOOTH_START = "BLUETOOTH_START";
    public final String BLUETOOTH_START_ON = "BLUETOOTH_START_ON";
    public final String BLUETOOTH_START_OFF = "BLUETOOTH_START_OFF";

    public final String BLUETOOTH_SCAN = "BLUETOOTH_SCAN";
    public final String BLUETOOTH_SCAN_RESULT = "BLUETOOTH_SCAN_RESULT";
    public final String BLUETOOTH_CONNECTING = "BLUETOOTH_CONNECTING";
    public final String BLUETOOTH_CONNECTED = "BLUETOOTH_CONNECTED";
    public final String BLUETOOTH_CONNECTED_SCAN = "BLUETOOTH_CONNECTED_SCAN";

    private String status = "";

    private AtomicBoolean isConnecting = new AtomicBoolean(false);

    private ProgressBar bluetoothUp1ProgressBar;

    private float progressBarRadius[] = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Stage numbers for setStage; as final int constants they can also serve as case labels.
     */
    public final int PUSH_STAGE = 10;
    public final int SEARCHING_STAGE = 11;
    public final int RESULT_STAGE = 12;
    public final int CONNECTED_STAGE = 13;

    private boolean isLanguageChange = false;
    private int LANG = 0;
    /**
     * Index 0 holds the Korean text and index 1 the English; a LANG other than 0 or 1 would throw
     * ArrayIndexOutOfBoundsException on the next header update.
     */
    private final String TURN_ON_BALANKEY[] = {"밸런키의 전원을 켜주세요", "Turn on the Balankey"};
    private final String SEARCHING_BALANKEY[] = {"밸런키 검색 중... ", "Searching the Balankey..."};
    private final String CONNECTION_BALANKEY[] = {"밸런키와 연결 중... ", "Connecting the Balankey..."};
    private final String CHOOSE_BALANKEY[] = {"연결할 밸런키를 선택해 주세요 ", "Choose the Balankey..."};
    private final String BALANKEY_IS_CONNECTED[] = {"밸런키와 연결되었습니다", "Balankey is now connected"};
    private final String SEARCHING_ANOTHER_BALANKEY[] = {"밸런키 검색 중 ", "Searching other Balankey..."};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bluetooth_up1, container, false);

        LANG = 0; // 0 ==> KOR, 1==>EN

        bluetoothUp1ProgressBar = rootView.findViewById(R.id.bluetoothUp1ProgressBar);
        bluetoothUp1_header = rootView.findViewById(R.id.bluetoothUp1_header);

        bluetoothUp1_icon = rootView.findViewById(R.id.bluetoothUp1_icon);
        bluetoothUp1_scan_list = rootView.findViewById(R.id.bluetoothUp1_scan_list);
        bluetoothUp1_other_connect = rootView.findViewById(R.id.bluetoothUp1_other_connect);

        bluetoothUp1_scan_list.setAdapter(adapter);
        bluetoothUp1_scan_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host must be a MiniActivity for the cast below; the activity learns of the
                // selection before the row is marked as connecting.
                BluetoothListItem aItem = (BluetoothListItem) parent.getItemAtPosition(position);
                ((MiniActivity) getActivity()).deviceSelect(aItem.getDeviceAddress());
                connectingDevice(aItem.getDeviceAddress(), aItem.getDeviceName());
            }
        });

        // Progress starts at zero each time the view is created.
        bluetoothUp1ProgressBar.setProgress(0);

        // The listener is never removed, so displayRefresh runs on every layout pass of the view
        // tree and the adapter always gets the list height from the latest layout; before the
        // first layout, getHeight would still be 0.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                displayRefresh();
            }
        });

        return rootView;
    }

    private void displayRefresh(){
        adapter.setHeight(bluetoothUp1_scan_list.getHeight());
    }



    /**
     * Sets only header and icon, without touching status or the blink; CONNECTED_STAGE shows the
     * device icon with an empty header, and any other number changes nothing.
     */
    public void setStage(int stage){
        switch (stage){
            case PUSH_STAGE:
                bluetoothUp1_header.setText(TURN_ON_BALANKEY[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.touch_icon);
                break;
            case SEARCHING_STAGE:
                bluetoothUp1_header.setText(SEARCHING_BALANKEY[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.device_searching);
                break;
            case RESULT_STAGE:
                bluetoothUp1_header.setText(CHOOSE_BALANKEY[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.device_search_result);
                break;
            case CONNECTED_STAGE:
                bluetoothUp1_header.setText("");
                bluetoothUp1_icon.setImageResource(R.drawable.device);
                break;
        }
    }

    // 현재 디바이스 상태를 나타냄
    public void bluetoothStatus(String deviceConnStatus){

        switch (deviceConnStatus){
            // Only asks the host to start blinking; header, icon and status stay as they were.
            case BLUETOOTH_START:
                ((MiniActivity)getActivity()).bluetoothTouchBlinkStart();
                break;
            // START_ON and START_OFF set the same text and differ only in the icon, plain versus
            // the alpha variant; neither records status.
            case BLUETOOTH_START_ON:
                bluetoothUp1_header.setText(TURN_ON_BALANKEY[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.touch_icon);
                break;
            case BLUETOOTH_START_OFF:
                bluetoothUp1_header.setText(TURN_ON_BALANKEY[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.touch_icon_alpha);
                break;
            case BLUETOOTH_SCAN:
                ((MiniActivity)getActivity()).bluetoothTouchBlinkStop();
                bluetoothUp1_header.setText(SEARCHING_BALANKEY[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.device_searching);
                this.status = deviceConnStatus;
                break;
            case BLUETOOTH_SCAN_RESULT:
                ((MiniActivity)getActivity()).bluetoothTouchBlinkStop();
                bluetoothUp1_header.setText(CHOOSE_BALANKEY[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.device_search_result);
                this.status = deviceConnStatus;
                break;
            case BLUETOOTH_CONNECTING:
                ((MiniActivity)getActivity()).bluetoothTouchBlinkStop();
                bluetoothUp1_header.setText(CONNECTION_BALANKEY[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.device_searching);
                this.status = deviceConnStatus;
                break;

            case BLUETOOTH_CONNECTED:
                ((MiniActivity)getActivity()).bluetoothTouchBlinkStop();
                bluetoothUp1_header.setText(BALANKEY_IS_CONNECTED[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.device);
                this.status = deviceConnStatus;
                break;

            case BLUETOOTH_CONNECTED_SCAN:
                ((MiniActivity)getActivity()).bluetoothTouchBlinkStop();
                bluetoothUp1_header.setText(SEARCHING_ANOTHER_BALANKEY[LANG]);
                bluetoothUp1_icon.setImageResource(R.drawable.device);
                this.status = deviceConnStatus;
                // Only this state re-enables rows disabled by connectingDevice.
                listEnableFlag(true);
                break;
        }

    }

    // 디바이스 스캔후 결과가 넘어오면 해당 정보를 LIST에 추가하는 메소드
    public void scanResult(String address, String name){
        // Each incoming result switches the header to the choose-a-device prompt, even if the list
        // already had entries.
        bluetoothStatus(BLUETOOTH_SCAN_RESULT);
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

    public void connectingDevice(String address, String name){
        // The header changes before the rows are disabled.
        bluetoothStatus(BLUETOOTH_CONNECTING);
        isConnecting.set(true);
        listEnableFlag(false);
        // A device chosen before it appeared in the scan results is added first, so
        // itemStatusUpdate has a row to mark.
        if (!adapter.isItemHave(address)) {
            adapter.addItem(getResources().getDrawable(R.drawable.device_select_icon), name, address, SCAN_LIVE_COUNT);
        }
        adapter.itemStatusUpdate(address);
        adapter.notifyDataSetChanged();
    }

    public void disconnectedDevice(String address){
        // Header, icon and status are left unchanged here; only the flag, the row enabling and the
        // list change.
        isConnecting.set(false);
        listEnableFlag(true);
        // Only the address is given; the drawable and name arguments are null.
        adapter.deleteItem(null, null, address);
        adapter.notifyDataSetChanged();
    }

    public void removeAll(){
        // Clears the list and the flag but leaves header, icon and status as they were.
        isConnecting.set(false);
        listEnableFlag(true);
        adapter.clearItem();
        adapter.notifyDataSetChanged();
    }

    private void listEnableFlag(boolean flag){
        // Only rows currently laid out are reached; rows the ListView creates later are not
        // changed by this loop.
        for(int i=0; i<bluetoothUp1_scan_list.getChildCount();i++) {
            View view = bluetoothUp1_scan_list.getChildAt(i);
            view.setEnabled(flag);
        }
    }

    @Override
    public void onResume() {
        // On each resume, asks the host MiniActivity to check status and passes this fragment's
        // TAG.
        super.onResume();
        ((MiniActivity) getActivity()).checkStatus(TAG);
    }


    /**
     * Hides or shows the progress bar, icon, list and header together; the other-connect button is
     * not affected.
     */
    public void visibleFlag(boolean flag){
        if(!flag) { // false
            bluetoothUp1ProgressBar.setVisibility(View.GONE);
            bluetoothUp1_icon.setVisibility(View.GONE);
            bluetoothUp1_scan_list.setVisibility(View.GONE);
            bluetoothUp1_header.setVisibility(View.GONE);
        } else{ // true
            bluetoothUp1ProgressBar.setVisibility(View.VISIBLE);
            bluetoothUp1_icon.setVisibility(View.VISIBLE);
            bluetoothUp1_scan_list.setVisibility(View.VISIBLE);
            bluetoothUp1_header.setVisibility(View.VISIBLE);
        }
    }

    public void setText(String text){
        // Forces the header visible even after visibleFlag(false) hid it, while the other three
        // views stay hidden.
        bluetoothUp1_header.setVisibility(View.VISIBLE);
        bluetoothUp1_header.setText(text);
    }

}
