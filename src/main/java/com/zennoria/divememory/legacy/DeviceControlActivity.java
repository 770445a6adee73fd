/*
 * Runs a Bluetooth LE UART session with a device through a bound BluetoothService, hosts three
 * fragments that the options menu switches between, and reports the device's state to a web server
 * over HTTP. Service events arrive as local broadcasts, which mUARTStatusChangeReceiver routes
 * into onConnected, onDisconnected, receive and onTimeout. Outgoing bytes go through send(), which
 * can arm a timeout that any incoming data cancels. The connect handshake runs as a chain:
 * onConnected sends GET_DEVICE_INFO, onCompletedCommand either prompts a software update or calls
 * requestProductInfo, and that either syncs the date and time or calls onReady, which reports the
 * connection and refreshes the current fragment.
 */
package com.zennoria.divememory.legacy;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennoria.divememory.R;
import com.zennoria.divememory.legacy.bluetooth.objects.DeviceInfo;
import com.zennoria.divememory.legacy.bluetooth.objects.items.ProductItem;
import com.zennoria.divememory.legacy.bluetooth.protocol.Command;
import com.zennoria.divememory.legacy.common.Prefer;
import com.zennoria.divememory.legacy.common.Util;
import com.zennoria.divememory.legacy.fragments.BaseFragment;
import com.zennoria.divememory.legacy.fragments.DeviceInfoFragment;
import com.zennoria.divememory.legacy.fragments.DeviceSettingsFragment;
import com.zennoria.divememory.legacy.fragments.LogbookFragment;
import com.zennoria.divememory.legacy.services.BluetoothService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceControlActivity extends BaseActivity {

    private static final String TAG = "DeviceControlActivity";

    /**
     * Fragment type ids held in mCurrentFragmentType; getCurrentFragment and changeFragment map
     * each id to one of the three fragment instances.
     */
    public static final int FRAGMENT_LOGBOOK = 1;
    public static final int FRAGMENT_DEVICE_SETTINGS = 2;
    public static final int FRAGMENT_DEVICE_INFO = 3;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int STATE_OFF = 10;

    /**
     * mConnectionState is only ever assigned the CONNECTED or DISCONNECTED value, and isConnected
     * compares it against CONNECTED.
     */
    private static final int UART_PROFILE_READY = 10;
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;

    /**
     * Kept from onCreateOptionsMenu so that updateMenuItems can toggle item visibility later.
     */
    private Menu mMenuView;

    /**
     * Same object as this, used as the Context inside anonymous listeners and worker threads.
     */
    private DeviceControlActivity mController = null;
    private BluetoothService mBluetoothService = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice mBluetoothDevice = null;

    /**
     * Starts out disconnected and changes only in onConnected and onDisconnected, which the
     * service broadcasts trigger.
     */
    private int mConnectionState = UART_PROFILE_DISCONNECTED;
    /**
     * Filled from the GET_DEVICE_INFO result in onCompletedCommand; most request* methods build
     * their URL from its product id.
     */
    private DeviceInfo mDeviceInfo;
    private int mCurrentFragmentType;

    /**
     * Last address given to connect(String); connect() reuses it, and onReady stores the owner id
     * under it.
     */
    private String mAddress;
    /**
     * Pause after each write in send(), read from preferences in onCreate.
     */
    private long mTransferInterval;
    /**
     * Set from outside; while it is true, onDisconnected leaves the spinner showing.
     */
    private boolean mRebooting;
    /**
     * Cleared on each onConnected and set in onReady; requestProductInfo continues the handshake
     * only while it is false, so a later product info fetch does not repeat the date/time sync.
     */
    private boolean mReady = false;

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public boolean isRebooting() {
        return mRebooting;
    }

    public boolean isConnected() {
        return mConnectionState == UART_PROFILE_CONNECTED;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.mDeviceInfo = deviceInfo;
    }

    public void setRebooting(boolean rebooting) {
        this.mRebooting = rebooting;
    }

    private LogbookFragment mLogbookFragment;
    private DeviceSettingsFragment mDeviceSettingsFragment;
    private DeviceInfoFragment mDeviceInfoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);
        // initialize returns false only when the device has no Bluetooth adapter, and then the
        // activity closes before anything else is set up.
        if (!initialize()) {
            finish();
            return;
        }

        // Command gets this activity before any command can be sent.
        Command.setController(this);

        mController = this;
        mTransferInterval = Prefer.getDeviceTransferInterval(this);
        // Replaces the 10000 default timeout with the stored preference.
        mTimeout = Prefer.getDeviceTimeout(this);

        mLogbookFragment = new LogbookFragment();
        mDeviceInfoFragment = new DeviceInfoFragment();
        mDeviceSettingsFragment = new DeviceSettingsFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The logbook is the first screen, and mCurrentFragmentType below must match it because
        // getCurrentFragment maps by type.
        fragmentTransaction.add(R.id.container, mLogbookFragment);
        fragmentTransaction.commit();
        mCurrentFragmentType = FRAGMENT_LOGBOOK;

        Util.sleep(100);

        Intent intent = getIntent();
        String userId = intent.getStringExtra("userId");
        String password = intent.getStringExtra("password");
        intent.getStringExtra("language");

        // Stores the user id and password from the launching intent, then reports this user's
        // device session to the server.
        Prefer.setUserInfo(this, userId, password, false);
        requestConnectDevice(userId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the user to turn Bluetooth on at every resume while it is off; a refusal is handled
        // in onActivityResult, which closes the activity.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * The current fragment is told about the disconnect while the service is still bound. After
     * that the timer and the receiver are dropped, the service is unbound and then stopped. Without
     * an adapter nothing was bound.
     */
    @Override
    protected void onDestroy() {
        if (isConnected()) {
            getCurrentFragment().onDisconnected();
        }

        super.onDestroy();
        resetTimer();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUARTStatusChangeReceiver);
        } catch (Exception ignore) {
        }
        if (mBluetoothAdapter == null) {
            return;
        }
        unbindService(mServiceConnection);
        if (mBluetoothService != null) {
            mBluetoothService.stopSelf();
        }
        mBluetoothService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_device_control, menu);

        // Menu visibility is applied immediately so that it matches the current connection state
        // and fragment.
        mMenuView = menu;
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item is reported as handled, including unknown ids.
        switch (id) {
            case R.id.menu_item_connect:
                scan();
                break;
            case R.id.menu_item_disconnect:
                confirmDisconnect();
                break;
            case R.id.menu_item_refresh:
                refresh();
                break;
            case R.id.menu_item_logbook:
                changeFragment(FRAGMENT_LOGBOOK);
                break;
            case R.id.menu_item_device_settings:
                changeFragment(FRAGMENT_DEVICE_SETTINGS);
                break;
            case R.id.menu_item_device_info:
                changeFragment(FRAGMENT_DEVICE_INFO);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                if(resultCode == RESULT_OK && data != null) {
                    // The scan screen returns the chosen address as a String extra, and connect
                    // resolves it to a device.
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    connect(deviceAddress);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    Util.showMessage(this, R.string.msg_ble_on);
                } else {
                    Util.showMessage(this, R.string.msg_ble_problem);
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected boolean initialize() {
        // getDefaultAdapter returns null on hardware without Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Util.showMessage(this, R.string.msg_ble_not_available);
            return false;
        }

        Intent gattServiceIntent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE creates the service if needed, but binding is asynchronous:
        // mBluetoothService stays null until onServiceConnected runs.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUARTStatusChangeReceiver, makeUpdateIntentFilter());
        return true;
    }

    protected void scan() {
        Intent newIntent = new Intent(this, DeviceScanActivity.class);
        // The selected device comes back to onActivityResult under REQUEST_SELECT_DEVICE, which
        // connects to its address.
        startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
        } else{
            if (mConnectionState == UART_PROFILE_CONNECTED) {
                Intent scanIntent = new Intent(this, DeviceScanActivity.class);
                startActivityForResult(scanIntent, REQUEST_SELECT_DEVICE);
            } else {
                if (mBluetoothDevice != null) {
                    mBluetoothService.disconnect();
                }
            }
        }
    }

    /**
     * Reconnects to the last used address and does nothing while already connected.
     */
    public void connect() {
        if (isConnected()) {
            return;
        }

        connect(mAddress);
    }

    public void connect(String address) {
        mAddress = address;
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address.
        mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
        mBluetoothService.connect(mAddress);
    }

    public void disconnect() {
        mBluetoothService.disconnect();
    }

    public void send(byte[] message) {
        send(message, mTransferInterval, true);
    }

    public void send(byte[] message, boolean reset) {
        send(message, mTransferInterval, reset);
    }

    /**
     * While disconnected the message is dropped with no error. With reset true a fresh timeout is
     * armed, and setTimer cancels any pending one first; with reset false the pending timeout is
     * cancelled and none is armed. For example, send(msg) uses mTransferInterval and arms the
     * timeout.
     */
    public void send(byte[] message, long interval, boolean reset) {
        if (isConnected() == false) {
            return;
        }

        if (reset) {
            setTimer();
        } else {
            resetTimer();
        }

        mBluetoothService.writeRXCharacteristic(message);
        // Spaces consecutive writes by blocking the calling thread for the interval after each
        // one.
        Util.sleep(interval);
    }

    public void receive(byte[] message) {
        // Any incoming chunk cancels the pending timeout before Command parses it.
        resetTimer();
        Command.receive(message);
    }

    /**
     * These actions must match both what the service broadcasts and what mUARTStatusChangeReceiver
     * compares; ACTION_TIMEOUT is raised by this activity's own timer.
     */
    public IntentFilter makeUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zennoria.devicecontroller.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zennoria.devicecontroller.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zennoria.devicecontroller.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zennoria.devicecontroller.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.zennoria.devicecontroller.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction(ACTION_TIMEOUT);
        return intentFilter;
    }

    protected final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast works only because the service runs in this process and returns its
            // LocalBinder.
            mBluetoothService = ((BluetoothService.LocalBinder) rawBinder).getService();
            // If the service cannot initialize Bluetooth, the activity closes.
            if (!mBluetoothService.initialize()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Android calls this when the service connection is lost unexpectedly, not on
            // unbindService.
            mBluetoothService = null;
        }
    };

    protected BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.zennoria.devicecontroller.nrfUART.ACTION_GATT_CONNECTED")) {
                onConnected();
            } else if (action.equals("com.zennoria.devicecontroller.nrfUART.ACTION_GATT_DISCONNECTED")) {
                onDisconnected();
            } else if (action.equals(ACTION_TIMEOUT)) {
                onTimeout();
            } else if (action.equals("com.zennoria.devicecontroller.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Once services are discovered, enabling TX notifications lets device data arrive
                // as ACTION_DATA_AVAILABLE.
                mBluetoothService.enableTXNotification();
            } else if (action.equals("com.zennoria.devicecontroller.nrfUART.ACTION_DATA_AVAILABLE")) {
                // The received bytes travel in the EXTRA_DATA extra of the broadcast.
                receive(intent.getByteArrayExtra("com.zennoria.devicecontroller.nrfUART.EXTRA_DATA"));
            } else if (action.equals("com.zennoria.devicecontroller.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
                // A device that lacks the UART service is dropped right away.
                mBluetoothService.disconnect();
            }
        }
    };

    /**
     * Delivered through LocalBroadcastManager, so only receivers in this process, such as
     * mUARTStatusChangeReceiver, see it.
     */
    public void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Maps mCurrentFragmentType to its fragment instance; any other value yields null.
     */
    public BaseFragment getCurrentFragment() {
        BaseFragment baseFragment = null;

        switch (mCurrentFragmentType) {
            case FRAGMENT_LOGBOOK:
                baseFragment = mLogbookFragment;
                break;
            case FRAGMENT_DEVICE_SETTINGS:
                baseFragment = mDeviceSettingsFragment;
                break;
            case FRAGMENT_DEVICE_INFO:
                baseFragment = mDeviceInfoFragment;
                break;
        }

        return baseFragment;
    }

    public void refresh() {
        getCurrentFragment().refresh();
    }

    /**
     * Broadcast mTimeout after setTimer unless resetTimer runs first; the receiver turns it into
     * onTimeout.
     */
    public static final String ACTION_TIMEOUT = "com.zennoria.divememory.legacy.DeviceControlActivity.ACTION_TIMEOUT";
    private Timer mTimer;
    private long mTimeout = 10000;
    /**
     * True from setTimer until resetTimer. It stays true after the task has fired, and cancelling
     * an already fired Timer is harmless.
     */
    private boolean mRunningTimer = false;
    /**
     * At most one timeout is pending at a time, because a running timer is cancelled first. A new
     * Timer is built on every call because a cancelled java.util.Timer cannot schedule again. The
     * broadcast is sent from the timer thread, but LocalBroadcastManager delivers it on the main
     * thread, so onTimeout() runs there. Sends come from worker threads and replies reset the timer
     * on the main thread, so both methods hold this activity's lock.
     */
    public synchronized void setTimer() {
        if (mRunningTimer) {
            resetTimer();
        }

        mRunningTimer = true;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                broadcastUpdate(ACTION_TIMEOUT);
            }
        }, mTimeout);
    }

    public synchronized void resetTimer() {
        if (mRunningTimer) {
            mTimer.cancel();
            // After cancel, purge removes the cancelled task from the queue, and the timer thread
            // ends.
            mTimer.purge();
            mRunningTimer = false;
        }
    }

    public void confirmDisconnect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(getResources().getString(R.string.confirm_disconnect_device));
        // Choosing no just dismisses the dialog.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asks the device to end the session; completion triggers disconnect()
                Command.getCommand(Command.DISCONNECT).send();
            }
        });
        builder.show();
    }

    public void onConnected() {
        mConnectionState = UART_PROFILE_CONNECTED;
        // Cleared so that requestProductInfo continues the handshake for this new session.
        mReady = false;
        updateMenuItems();
        Util.showMessage(this, R.string.msg_connected_device);

        // Runs on its own thread because both the wait and the command send block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits the configured connection interval before the device gets its first
                // command.
                Util.sleep(Prefer.getDeviceConnectionInterval(mController));
                // Requests the device info
                Command.getCommand(Command.GET_DEVICE_INFO).send();
            }
        }).start();
    }

    public void onReady() {
        mReady = true;
        // Reports the connected product, then remembers the device's owner id under its address.
        requestConnectedDevice(mDeviceInfo.getProductId());
        Prefer.setDeviceName(this, mAddress, mDeviceInfo.getOwnerId());

        // An unsynced device has its version codes posted to the server; on success
        // requestSyncProduct marks it synced.
        if (mDeviceInfo.isSync() == false) {
            requestSyncProduct();
        }

        // The refresh is delayed on a worker thread so that onReady returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Util.sleep(500);
                refresh();
            }
        }).start();
    }

    public void onDisconnected() {
        // Reported before the state changes, using the product id of the last known device info,
        // or 0 when there is none.
        requestDisconnectedDevice();

        mConnectionState = UART_PROFILE_DISCONNECTED;
        mBluetoothService.close();
        updateMenuItems();
        Util.showMessage(mController, R.string.msg_disconnected_device);
        Util.hideProgress();
        // During a reboot the spinner stays visible.
        if (!isRebooting()) {
            Util.hideSpinner();
        }
        getCurrentFragment().onDisconnected();
    }

    public void onTimeout() {
        getCurrentFragment().onTimeout();
    }

    /**
     * Drives the connect handshake. GET_DEVICE_INFO delivers the device info. A status of
     * DEVICE_STATUS_UPDATE stops the handshake at the update dialog; any other status fetches
     * product info. SYNC_DATETIME finishes it through onReady(), and DISCONNECT ends the session.
     * The current fragment is notified only after this activity has updated mDeviceInfo, so it sees
     * the new info.
     */
    public void onCompletedCommand(Command command) {
        // The spinner is hidden for every completed command, whichever code it has.
        Util.hideSpinner();
        if (command.getCode() == Command.GET_DEVICE_INFO) {
            mDeviceInfo = (DeviceInfo)command.getObject();
            // This status means the device firmware must be updated first
            if (mDeviceInfo.getStatus() == DeviceInfo.DEVICE_STATUS_UPDATE) {
                updateSoftware();
            } else {
                requestProductInfo();
            }
        } else if (command.getCode() == Command.SYNC_DATETIME) {
            onReady();
        } else if (command.getCode() == Command.DISCONNECT) {
            disconnect();
        }

        getCurrentFragment().onCompletedCommand(command);
    }

    public void updateMenuItems() {
        // Connect is visible only while disconnected; disconnect and refresh are visible only
        // while connected.
        if (isConnected()) {
            mMenuView.findItem(R.id.menu_item_connect).setVisible(false);
            mMenuView.findItem(R.id.menu_item_disconnect).setVisible(true);
            mMenuView.findItem(R.id.menu_item_refresh).setVisible(true);
        } else {
            mMenuView.findItem(R.id.menu_item_connect).setVisible(true);
            mMenuView.findItem(R.id.menu_item_disconnect).setVisible(false);
            mMenuView.findItem(R.id.menu_item_refresh).setVisible(false);
        }

        // The item for the fragment on screen is hidden and the other two are shown.
        BaseFragment baseFragment = getCurrentFragment();
        if (baseFragment == mLogbookFragment) {
            mMenuView.findItem(R.id.menu_item_logbook).setVisible(false);
            mMenuView.findItem(R.id.menu_item_device_settings).setVisible(true);
            mMenuView.findItem(R.id.menu_item_device_info).setVisible(true);
        } else if (baseFragment == mDeviceSettingsFragment) {
            mMenuView.findItem(R.id.menu_item_logbook).setVisible(true);
            mMenuView.findItem(R.id.menu_item_device_settings).setVisible(false);
            mMenuView.findItem(R.id.menu_item_device_info).setVisible(true);
        } else if (baseFragment == mDeviceInfoFragment) {
            mMenuView.findItem(R.id.menu_item_logbook).setVisible(true);
            mMenuView.findItem(R.id.menu_item_device_settings).setVisible(true);
            mMenuView.findItem(R.id.menu_item_device_info).setVisible(false);
        }
    }

    public void changeFragment(int position) {
        // Choosing the type already shown starts no transaction.
        if (mCurrentFragmentType == position) {
            return;
        }

        BaseFragment baseFragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (position) {
            case FRAGMENT_LOGBOOK:
                baseFragment = mLogbookFragment;
                break;
            case FRAGMENT_DEVICE_SETTINGS:
                baseFragment = mDeviceSettingsFragment;
                break;
            case FRAGMENT_DEVICE_INFO:
                baseFragment = mDeviceInfoFragment;
                break;
        }

        // Updated before updateMenuItems, which reads it through getCurrentFragment.
        mCurrentFragmentType = position;

        // replace swaps the fragment in the container, but the same three instances are reused, so
        // their fields persist between switches.
        fragmentTransaction.replace(R.id.container, baseFragment).commit();
        updateMenuItems();
    }

    public void updateSoftware() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Literal title and message ask the user whether to update the device software now.
        builder.setTitle("소프트웨어 업데이트");
        builder.setMessage("소프트웨어 업데이트가 필요합니다. 업데이트 하시겠습니까?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = "com.zennoria.devicecontroller";
                // If the controller app is installed, it is launched; otherwise its store listing
                // is opened through the market scheme.
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }

                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(marketIntent);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining closes this activity, since the handshake stopped before fetching
                // product info.
                finish();
            }
        });
        builder.show();
    }

    public void requestConnectDevice(String userId) {
        // Posts the user id and the platform; a false result or a failed request is reported
        // through Error.
        String url = "https://www.divelog.example/api/device/connect";
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("deviceType", "Android");
        getHttp(this).post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                if (getResult(json) == false) {
                    Error("");
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Error(throwable);
            }
        });
    }

    /**
     * Fire-and-forget notification: the empty handler ignores the reply.
     */
    public void requestConnectedDevice(int productId) {
        String url = "https://www.divelog.example/api/device/connected/" + productId;
        getHttp(null).get(url, null, new JsonHttpResponseHandler() {});
    }

    public void requestDisconnectedDevice() {
        String url;
        // Product id 0 is sent when no device info has arrived yet, for example when the link
        // drops before GET_DEVICE_INFO completes.
        if (mDeviceInfo == null) {
            url = "https://www.divelog.example/product/disconnected/" + 0;
        } else {
            url = "https://www.divelog.example/product/disconnected/" + mDeviceInfo.getProductId();
        }

        getHttp(null).get(url, null, new JsonHttpResponseHandler() {});
    }

    public void requestProductInfo() {
        // Requires mDeviceInfo, so it runs only after GET_DEVICE_INFO has completed.
        String url = "https://www.divelog.example/api/device/info/" + mDeviceInfo.getProductId();
        getHttp(this).get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                if (getResult(json)) {
                    // The parsed product item is stored on the current device info whenever the
                    // fetch succeeds, handshake or not.
                    mDeviceInfo.setProductItem(ProductItem.parse(getData(json)));

                    if (mReady == false) {
                        if (Prefer.getDeviceAutoSyncDateTime(mController)) {
                            // Syncs the device date/time; completion triggers onReady()
                            Command.getCommand(Command.SYNC_DATETIME).send();
                        } else {
                            onReady();
                        }
                    }
                } else {
                    Error("");
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Error(throwable);
            }
        });
    }

    public void requestSyncProduct() {
        // A software version code of 0 skips the request entirely.
        if (mDeviceInfo.getSoftwareVersionCode() == 0) {
            return;
        }

        String url = "https://www.divelog.example/api/device/sync/" + mDeviceInfo.getProductId();
        RequestParams params = new RequestParams();
        // Both version codes are sent as decimal strings.
        params.put("softwareVersionCode", Integer.toString(mDeviceInfo.getSoftwareVersionCode()));
        params.put("bootLoaderVersionCode", Integer.toString(mDeviceInfo.getBootLoaderVersionCode()));

        getHttp(null).post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                if (getResult(json)) {
                    // The device is marked synced only on a true result; otherwise it stays
                    // unsynced and the next onReady posts again.
                    mDeviceInfo.sync();
                }
            }
        });
    }

    public void requestChangeOwner() {
        // The server is updated first with the stored user id, and the device is written only once
        // the server accepts.
        String url = "https://www.divelog.example/api/device/change/owner/" + getDeviceInfo().getProductId() + "/" + Prefer.getUserId(mContext);
        getHttp(this).post(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                if (getResult(json)) {
                    mDeviceInfo.setOwnerId(Prefer.getUserId(mContext));
                    // Writes the updated device info (new owner) to the device
                    Command.getCommand(Command.SET_DEVICE_INFO).send(mDeviceInfo);
                } else {
                    Error("");
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Error(throwable);
            }
        });
    }

    public void requestResetLogbook() {
        // Fire-and-forget notifications keyed by the product id of the current device info.
        String url = "https://www.divelog.example/api/device/reset/logbook/" + mDeviceInfo.getProductId();
        getHttp(null).get(url, null, new JsonHttpResponseHandler() {});
    }

    public void requestChangeSettings() {
        String url = "https://www.divelog.example/api/device/change/settings/" + mDeviceInfo.getProductId();
        getHttp(null).get(url, null, new JsonHttpResponseHandler() {});
    }

    public void requestResetSettings() {
        String url = "https://www.divelog.example/api/device/reset/settings/" + mDeviceInfo.getProductId();
        getHttp(null).get(url, null, new JsonHttpResponseHandler() {});
    }

    public void requestLatestVersion() {
        // Looks up the latest version for the device's model; the result is stored on the product
        // item, which a successful requestProductInfo must have set first.
        String url = "https://www.divelog.example/api/device/model/" + mDeviceInfo.getModelId() + "/latest-version";
        getHttp(this).get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                if (getResult(json)) {
                    JSONObject data = getData(json);
                    mDeviceInfo.getProductItem().setVersionInfo(data);
                } else {
                    Error("");
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Error(throwable);
            }
        });
    }

}
