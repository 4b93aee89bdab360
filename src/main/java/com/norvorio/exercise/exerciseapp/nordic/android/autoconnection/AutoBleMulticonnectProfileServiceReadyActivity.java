/*
 * A base activity that holds the binding to a multi-connection BLE profile service and turns the
 * service's local broadcasts into callbacks on itself. onCreate creates the managed-device list,
 * checks BLE support and whether Bluetooth is on, runs the subclass hooks in a fixed order and
 * registers one receiver, which stays registered until onDestroy. onResume starts and binds the
 * service each time and onPause unbinds it, so mService is non-null only between a bind and the
 * next pause or service disconnect. On each bind the managed-device list is refilled from the
 * service, and onDeviceConnected is replayed for devices that are already connected. Subclasses
 * supply the service class and the view, and they handle the app-specific broadcasts for scans,
 * heart-rate values and connect requests.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.autoconnection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManagerCallbacks;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.DataHRS;
import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.LocalLogSession;
import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.Logger;
import com.norvorio.exercise.exerciseapp.nordic.android.profile.multiconnect.AutoBleMulticonnectProfileService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AutoBleMulticonnectProfileServiceReadyActivity<E extends AutoBleMulticonnectProfileService.LocalBinder> extends AppCompatActivity implements BleManagerCallbacks {
	private static final String TAG = AutoBleMulticonnectProfileServiceReadyActivity.class.getSimpleName();

	/**
	 * Devices passed to onDeviceSelected, keyed by the caller's deviceKey; a repeated key replaces
	 * the earlier device, and nothing in this class removes entries. As a ConcurrentHashMap it can
	 * be read and written from different threads without extra locking.
	 */
	protected ConcurrentHashMap<String, BluetoothDevice> readyDevices = new ConcurrentHashMap<>();
	/**
	 * Request code sent with the enable-Bluetooth intent in showBLEDialog, so a subclass's
	 * onActivityResult can recognise that result.
	 */
	protected static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Created in onCreate and refilled on every service bind; getManagedDevices exposes it
	 * read-only.
	 */
	private List<BluetoothDevice> mManagedDevices;
	/**
	 * Binder of the bound service. It is set in onServiceConnected and cleared in onPause and
	 * onServiceDisconnected. onDeviceSelected and disconnectDevice call it directly, so they must
	 * run while the service is bound.
	 */
	private E mService;

	/**
	 * This broadcast receiver listens for local broadcasts sent by the service and passes them on to the activity callbacks.
	 */
	private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Read before the action is known, so it is null for actions whose sender adds no
			// device extra; the app-specific cases further down read their own extras instead.
			final BluetoothDevice device = intent.getParcelableExtra("no.nordicsemi.android.EXTRA_DEVICE");
			switch (intent.getAction()) {
				case "no.nordicsemi.android.BROADCAST_CONNECTION_STATE": {
					// Codes: 1 connected, 0 disconnected, -1 link loss, 2 connecting, 3
					// disconnecting. A missing extra reads as 0 and so counts as a disconnect; any
					// other value is ignored.
					final int state = intent.getIntExtra("no.nordicsemi.android.EXTRA_CONNECTION_STATE", 0);
					switch (state) {
						case 1:
							onDeviceConnected(device);
							break;
						case 0:
							onDeviceDisconnected(device);
							break;
						case -1:
							onLinklossOccur(device);
							break;
						case 2:
							onDeviceConnecting(device);
							break;
						case 3:
							onDeviceDisconnecting(device);
							break;
					}
					break;
				}
				case "no.nordicsemi.android.BROADCAST_SERVICES_DISCOVERED": {
					final boolean primaryService = intent.getBooleanExtra("no.nordicsemi.android.EXTRA_SERVICE_PRIMARY", false);
					final boolean secondaryService = intent.getBooleanExtra("no.nordicsemi.android.EXTRA_SERVICE_SECONDARY", false);
					// A device without the primary service is reported as not supported, which by
					// default shows a toast; the secondary flag is passed on only as
					// optionalServicesFound.
					if (primaryService) {
						onServicesDiscovered(device, secondaryService);
					} else {
						onDeviceNotSupported(device);
					}
					break;
				}
				case "no.nordicsemi.android.DEVICE_READY":
					onDeviceReady(device);
					break;
				case "no.nordicsemi.android.BROADCAST_BOND_STATE": {
					// Only BONDING and BONDED reach callbacks; BOND_NONE, which is also the
					// default when the extra is missing, is dropped.
					final int state = intent.getIntExtra("no.nordicsemi.android.EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
					switch (state) {
						case BluetoothDevice.BOND_BONDING:
							onBondingRequired(device);
							break;
						case BluetoothDevice.BOND_BONDED:
							onBonded(device);
							break;
					}
					break;
				}
				case "no.nordicsemi.android.BROADCAST_BATTERY_LEVEL": {
					final int value = intent.getIntExtra("no.nordicsemi.android.EXTRA_BATTERY_LEVEL", -1);
					// Both the default -1 and a reported level of 0 are dropped, so a battery
					// level of exactly 0 never reaches onBatteryValueReceived.
					if (value > 0)
						onBatteryValueReceived(device, value);
					break;
				}
				case "no.nordicsemi.android.BROADCAST_ERROR": {
					final String message = intent.getStringExtra("no.nordicsemi.android.EXTRA_ERROR_MESSAGE");
					final int errorCode = intent.getIntExtra("no.nordicsemi.android.EXTRA_ERROR_CODE", 0);
					// With a missing message and code, the default onError toast reads "null (0)".
					onError(device, message, errorCode);
					break;
				}

				case "no.nordicsemi.android.BROADCAST_SCANREFRESH" : {
					scanRefresh();
					break;
				}

				case "no.nordicsemi.android.BROADCAST_GETSHAREDDATA" : {
					// The cast expects a SavedExerciseInfo under this key; a missing extra is
					// passed on as null.
					SavedExerciseInfo sharedPrefInfo = (SavedExerciseInfo)intent.getSerializableExtra("savedExerciseInfo");
					getSharedData(sharedPrefInfo);
					break;
				}
				case "no.nordicsemi.android.BROADCAST_HRVALUE": {
					String deviceAddr = intent.getStringExtra("deviceAddr");
					// A missing hrValue extra reads as 0.
					int hrValue = intent.getIntExtra("hrValue",0);
					getHrValue(deviceAddr, hrValue);
					break;
				}
				case "no.nordicsemi.android.BROADCAST_CONNECTDEVICE": {
					// getExtras is null for an intent with no extras, so this action needs the
					// bluetoothDevice extra to be present.
					Bundle bundle = intent.getExtras();
					BluetoothDevice bluetoothDevice = bundle.getParcelable("bluetoothDevice");
					String options = intent.getStringExtra("options");
					setConnectDevice(bluetoothDevice, options);
					break;
				}

				case "no.nordicsemi.android.BROADCAST_CONNECTEDDEVICE" : {
					String deviceAddress = intent.getStringExtra("deviceAddress");
					String deviceName = intent.getStringExtra("deviceName");
					setConnectedDevice(deviceAddress, deviceName);
					break;
				}

				case "no.nordicsemi.android.BROADCAST_SCANNEDDEVICE" :{
					String scanDeviceAddress = intent.getStringExtra("scannedDeviceAddress");
					String scanDeviceName = intent.getStringExtra("scannedDeviceName");
					boolean isdisabled = intent.getBooleanExtra("isDisabled", false);
					scannedDevice(scanDeviceAddress, scanDeviceName, isdisabled);
					break;
				}
				case "no.nordicsemi.android.BROADCAST_DISCONNECTEDDEVICE" :{
					String deviceAddress = intent.getStringExtra("deviceAddress");
					String deviceName = intent.getStringExtra("deviceName");
					setDisconnectedDevice(deviceAddress, deviceName);
					break;
				}

				case "no.nordicsemi.android.BROADCAST_DISCONNECTDEVICE" :{
					String deviceAddress = intent.getStringExtra("deviceAddress");
					setDisconnectDevice(deviceAddress);
					break;
				}

				case "no.nordicsemi.android.BROADCAST_CONNECTINGDEVICE":{
					// This action uses its own key names, "ConnectingDevice" and "flag", unlike
					// the deviceAddress key used by the neighbouring cases.
					String deviceAddress = intent.getStringExtra("ConnectingDevice");
					boolean isConnected = intent.getBooleanExtra("flag",false);
					setConnectingDevice(deviceAddress, isConnected);
					break;
				}
			}
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The unchecked cast works only when getServiceClass names a service whose binder is
			// of type E.
			final E bleService = mService = (E) service;
			bleService.log(LogContract.Log.Level.DEBUG, "Activity bound to the service");
			// Each bind starts from the service's list, so a rebind after onResume adds no copies.
			mManagedDevices.clear();
			mManagedDevices.addAll(bleService.getManagedDevices());
			// onServiceBinded runs before the replay loop, so the subclass already holds the
			// binder when the replayed onDeviceConnected calls arrive.
			onServiceBinded(mService);

			for (final BluetoothDevice device : mManagedDevices) {
				if (bleService.isConnected(device)) {
					// Brings the subclass up to date on a fresh bind. Because the receiver also
					// stays registered while paused, a device can be reported here and by an
					// earlier broadcast as well.
					AutoBleMulticonnectProfileServiceReadyActivity.this.onDeviceConnected(device);
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Android calls this when the service ends unexpectedly, not on unbindService; onPause
			// does its own clean-up for that case.
			mService = null;
			onServiceUnbinded();
		}
	};

	/**
	 * Final, so subclasses hook in through onInitialize, onCreateView and onViewCreated, which run
	 * in that order after the BLE checks.
	 */
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The list has to exist before the first bind in onResume, which clears and refills it.
		mManagedDevices = new ArrayList<>();

		ensureBLESupported();
		// When Bluetooth is off, the system enable dialog is started; its result comes back under
		// REQUEST_ENABLE_BT.
		if (!isBLEEnabled()) {
			showBLEDialog();
		}

		onInitialize(savedInstanceState);

		onCreateView(savedInstanceState);

		setUpView();

		onViewCreated(savedInstanceState);

		LocalBroadcastManager
				.getInstance(this)
				.registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
	}

	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * The onResume() callback will be invoked after onCreate() and also after onRestart().
		 * We are starting the service here.
		 */
		final Intent service = new Intent(this, getServiceClass());
		// A started service outlives the unbind in onPause, and a bind with flags 0 would not
		// create the service by itself.
		startService(service);

		bindService(service, mServiceConnection, 0); // No flags: the service has already been started above
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mService != null) {
			// Tells the service whether this pause is part of a configuration change, such as a
			// rotation, before the binding goes away.
			mService.setActivityIsChangingConfiguration(isChangingConfigurations());
			mService.log(LogContract.Log.Level.DEBUG, "Activity unbound from the service");
		}

		// unbindService does not trigger onServiceDisconnected, so mService is cleared and
		// onServiceUnbinded is called here directly.
		unbindService(mServiceConnection);
		mService = null;

		onServiceUnbinded();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager
				.getInstance(this)
				.unregisterReceiver(mCommonBroadcastReceiver);
	}

	/**
	 * Every action handled in the receiver's switch must be added here; an action left out never
	 * reaches onReceive.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("no.nordicsemi.android.BROADCAST_CONNECTION_STATE");
		intentFilter.addAction("no.nordicsemi.android.BROADCAST_SERVICES_DISCOVERED");
		intentFilter.addAction("no.nordicsemi.android.DEVICE_READY");
		intentFilter.addAction("no.nordicsemi.android.BROADCAST_BOND_STATE");
		intentFilter.addAction("no.nordicsemi.android.BROADCAST_BATTERY_LEVEL");
		intentFilter.addAction("no.nordicsemi.android.BROADCAST_ERROR");

		intentFilter.addAction("no.nordicsemi.android.BROADCAST_SCANREFRESH");
		intentFilter.addAction("no.nordicsemi.android.BROADCAST_GETSHAREDDATA");

		intentFilter.addAction("no.nordicsemi.android.BROADCAST_HRVALUE");

		intentFilter.addAction("no.nordicsemi.android.BROADCAST_CONNECTDEVICE");
		intentFilter.addAction("no.nordicsemi.android.BROADCAST_CONNECTEDDEVICE");
		intentFilter.addAction("no.nordicsemi.android.BROADCAST_SCANNEDDEVICE");
		intentFilter.addAction("no.nordicsemi.android.BROADCAST_DISCONNECTEDDEVICE");

		intentFilter.addAction("no.nordicsemi.android.BROADCAST_DISCONNECTDEVICE");

		intentFilter.addAction("no.nordicsemi.android.BROADCAST_CONNECTINGDEVICE");
		return intentFilter;
	}

	protected abstract void onCreateView(final Bundle savedInstanceState);

	protected final void setUpView() {
	}

	/**
	 * Called when view has been inflated and should be filled with data.
	 *
	 * @param savedInstanceState contains the data it most recently supplied in {@link #onSaveInstanceState(Bundle)}. Otherwise it is null.
	 */
	protected void onViewCreated(final Bundle savedInstanceState) {
		// empty default implementation
	}

	/**
	 * Called when activity is created. Here activity may restore their values etc.
	 *
	 * @param savedInstanceState contains the data it most recently supplied in {@link #onSaveInstanceState(Bundle)}. Otherwise it is null.
	 */
	protected void onInitialize(final Bundle savedInstanceState) {
		// empty default implementation
	}

	/**
	 * Used by onResume for both the start and the bind intent; the binder of that service must be
	 * an E.
	 */
	protected abstract Class<? extends AutoBleMulticonnectProfileService> getServiceClass();

	protected abstract int getAboutTextId();

	protected abstract UUID getFilterUUID();

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}

	/**
	 * Forwards to the int overload, which returns false by default so the system goes on handling
	 * the item.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return onOptionsItemSelected(item.getItemId());
	}

	/**
	 * Called when one of menu items was selected.
	 *
	 * @param itemId the menu pressed item id
	 */
	protected boolean onOptionsItemSelected(final int itemId) {
		return false;
	}

	/**
	 * Returns the resource id of the logger's title, used as the title of the log session. The default value is 0, which means no log session is created.
	 */
	protected int getLoggerProfileTitle() {
		return 0;
	}

	/**
	 * Returns the local log authority uri. The default value is null, which means local log will not be active.
	 *
	 * @return log profile authority URI
	 */
	protected Uri getLocalAuthorityLogger() {
		return null;
	}

	protected abstract void onServiceBinded(final E binder);

	protected abstract void onServiceUnbinded();

	protected E getService() {
		return mService;
	}

	/**
	 * A log session is made only when getLoggerProfileTitle gives a positive id. If Logger returns
	 * null and a local authority is set, a local session is tried; otherwise connect receives
	 * null. The device is recorded under deviceKey before the service is asked to connect.
	 */
	public void onDeviceSelected(final BluetoothDevice device, String options, String deviceKey) {
		final int loggerTitleResId = getLoggerProfileTitle();

		ILogSession logSession = null;
		if (loggerTitleResId > 0) {
			logSession = Logger.newSession(getApplicationContext(), getString(loggerTitleResId), device.getAddress(), options);
			if (logSession == null && getLocalAuthorityLogger() != null) {
				logSession = LocalLogSession.newSession(getApplicationContext(), getLocalAuthorityLogger(), device.getAddress(), options);
			}
		}

		readyDevices.put(deviceKey, device);
		mService.connect(device, logSession);
	}

	public void disconnectDevice(final String deviceAddress) {
		// Matches by address and disconnects every managed device with that address; an unknown
		// address does nothing.
		List<BluetoothDevice> managedDevices = mService.getManagedDevices();
		for(int i = 0 ; i < managedDevices.size() ; i++) {
			if(managedDevices.get(i).getAddress().equals(deviceAddress))
				mService.disconnect(managedDevices.get(i));
		}
	}

	public void onDialogCanceled() {

	}

	@Override
	public void onDeviceConnecting(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onDeviceDisconnecting(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
		// empty default implementation
	}

	@Override
	public void onDeviceReady(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onDeviceNotSupported(final BluetoothDevice device) {
		showToast("The device does not have required services.");
	}

	@Override
	public void onLinklossOccur(BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onBondingRequired(final BluetoothDevice device) {
		// empty default implementation
	}

	@Override
	public void onBonded(final BluetoothDevice device) {
		// empty default implementation
	}

	/**
	 * Final and always throws, so no subclass can enable battery notifications through this
	 * activity.
	 */
	@Override
	public final boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
		throw new UnsupportedOperationException("This method should not be called");
	}

	@Override
	public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
		// empty default implementation
	}

	@Override
	public void onError(final BluetoothDevice device, final String message, final int errorCode) {
		showToast(message + " (" + errorCode + ")");
	}

	/**
	 * Posting through runOnUiThread lets either overload be called from any thread; the text
	 * version shows LENGTH_LONG and the resource version shows LENGTH_SHORT.
	 */
	protected void showToast(final String message) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AutoBleMulticonnectProfileServiceReadyActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void showToast(final int messageResId) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AutoBleMulticonnectProfileServiceReadyActivity.this, messageResId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	protected List<BluetoothDevice> getManagedDevices() {
		// A read-only view, not a copy, so the list of the latest bind shows through it.
		return Collections.unmodifiableList(mManagedDevices);
	}

	/**
	 * Returns false while unbound instead of calling the service.
	 */
	protected boolean isDeviceConnected(final BluetoothDevice device) {
		return mService != null && mService.isConnected(device);
	}

	/**
	 * Checks whether the Bluetooth adapter is enabled.
	 */
	protected boolean isBLEEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter is null on hardware without Bluetooth, and that case counts as disabled.
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Shows the Bluetooth enable request dialog.
	 */
	protected void showBLEDialog() {
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}


	/**
	 * Ensures that BLE is supported on the device. If not, a toast will be shown and {@link #finish()} method will be called.
	 */
	private void ensureBLESupported() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "Device does not have BLE support!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Targets of the app-specific broadcasts in the receiver; gainHrValue is not called anywhere
	 * in this class.
	 */
	protected abstract void getSharedData(SavedExerciseInfo sharedPrefInfo);
	protected abstract void getHrValue(String deviceAddr, int hrValue);
	public abstract void gainHrValue(String deviceAddr, DataHRS data);
	protected abstract void scanRefresh();
	protected abstract void setConnectDevice(BluetoothDevice device, String options);
	protected abstract void setConnectedDevice(String deviceAddress, String deviceName);
	protected abstract void scannedDevice(String ScanDeviceAddress, String ScanDeviceName, boolean isDisabled);
	protected abstract void setDisconnectedDevice(String deviceAddress, String deviceName);
	protected abstract void setDisconnectDevice(String deviceAddress);
	protected abstract void setConnectingDevice(String deviceAddress, boolean isConnected);
}
