/*
 * Lets the user pick a Bluetooth printer, either from the bonded devices or from a discovery
 * search, and connect to it through BluetoothService. A tap on a row starts `mService.connect`,
 * and the connection state comes back as Messages on the Handler built in setValues. When the
 * state is connected, the screen sends a test line, stores the device in the application-wide
 * LocalVariables, stops the service and shows an exit dialog. The `list` field is state shared by
 * the click listener, the broadcast receiver and the adapter's getView and getCount. onCreate must
 * call Init, setValues and setListeners in that order, because each step uses views or fields set
 * by the one before.
 */
package com.cyvevel.kaccmn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;
import com.zj.btsdk.BluetoothService;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothConnection extends BaseActivity {
    /**
     * Grows on every listPairedDevices call because it uses addAll, so it can hold duplicates; the
     * receiver only calls contains on it, so duplicates do no harm.
     */
    private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
    private BluetoothAdapter blueToothAdapter;
    private ListView devicesListView;
    private ArrayAdapter<BluetoothDevice> listAdapter;
    private TextView readBuffer;
    private ImageView back;
    /**
     * The same request code is used by bluetoothOn and onResume, and onActivityResult checks it.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private LogUtil logUtil;
    private UtilMain mainUtil;
    private Handler handler;
    private LocalVariables locals;
    private int paperImageLenth, paperLength;
    BluetoothService mService = null;
    BluetoothDevice con_dev = null;
    /**
     * Holds the rows on screen and is the list that click positions index into; listPairedDevices
     * and the toggle replace it with a new ArrayList.
     */
    private ArrayList<BluetoothDevice> list = new ArrayList<>();
    /**
     * Set only when a search registers the receiver, so onDestroy unregisters it only if it was
     * registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Handles ACTION_FOUND while discovery runs and adds each new device once. If the same device
     * is reported twice, the second report returns at the `list.contains` check, and bonded
     * devices are skipped by the `pairedDevices` check.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mainUtil.showToast(device.getName());
                logUtil.showLogState("broadcastReceiver.onReceive", device.getName());
                if (list != null && pairedDevices != null) {
                    if (pairedDevices.contains(device))
                        return;
                    if (list.contains(device))
                        return;
                    // Adds the device to the adapter's own backing list and also to the `list`
                    // field, so the adapter's items and the row count from getCount both grow by
                    // one, even after the toggle has replaced `list`.
                    listAdapter.add(device);
                    list.add(device);
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    private TextView status, title;
    private TextView talon;
    private SwitchCompat toggle;
    /**
     * If the adapter is off, this only asks the user to turn it on and does not connect. Otherwise
     * it connects to the tapped device, and the outcome arrives later on the Handler rather than
     * as a return value.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> itemList, View v, int pos, long itemId) {
            logUtil.showLogStart("AdapterView.onItemClick");
            try {
                if (!blueToothAdapter.isEnabled()) {
                    bluetoothOn();
                    mainUtil.showToastLong("Bluetooth унтраалттай байна");
                } else {
                    status.setText("Холбогдож байна...");
                    // The device is kept in `con_dev` because the connected branch of the Handler
                    // reads its name and stores it.
                    con_dev = list.get(pos);
                    mService.connect(con_dev);
                }
            } catch (Exception ex) {
                logUtil.showLogError("AdapterView.onItemClick", ex);
            }
            logUtil.showLogEnd("AdapterView.onItemClick");
        }
    };

    /**
     * Each step has its own try/catch that logs and shows an error alert, so a failure there
     * leaves the screen open with only part of it set up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logUtil = new LogUtil("BluetoothConnection");
        logUtil.showLogStart("onCreate");
        mainUtil = new UtilMain(this);
        try {
            setContentView(R.layout.bluetooth_connection);
            Init();
            setValues();
            setListeners();
        } catch (Exception ex) {
            logUtil.showLogError("onCreate", ex);
            mainUtil.showErrorAlert("onCreate", ex);
        }
        logUtil.showLogEnd("onCreate");
    }

    private void Init(){
        logUtil.showLogStart("init");
        try {
            status = findViewById(R.id.status);
            readBuffer = findViewById(R.id.readBuffer);
            title = findViewById(R.id.name);
            toggle = findViewById(R.id.connectedDevices);
            talon = findViewById(R.id.talon);
            back = findViewById(R.id.back);
        } catch (Exception ex){
            logUtil.showLogError("init", ex);
            mainUtil.showErrorAlert("init", ex);
        }
        logUtil.showLogEnd("init");
    }

    /**
     * Each call builds a new adapter over the `list` object current at that moment and replaces
     * the one on devicesListView. It is called from setValues and again from listPairedDevices.
     */
    private void setListAdapter() {
        listAdapter = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1, list) {
            public View getView(int position, View convertView, ViewGroup parent) {
                logUtil.showLogStart("listAdapter.getView");
                // The base class fills text1 from the device's toString; the lines below overwrite
                // it with the name and the address.
                View view = super.getView(position, convertView, parent);
                try {
                    TextView text1 = view.findViewById(android.R.id.text1);
                    TextView text2 = view.findViewById(android.R.id.text2);
                    // Skips the text when the position is past the end of `list`, so the row keeps
                    // only what the base class wrote.
                    if (list.size() > position) {
                        text1.setText("Нэр: " + list.get(position).getName());
                        text2.setText("Мак хаяг: " + list.get(position).getAddress());
                    }
                    text1.setTextColor(getResources().getColor(R.color.baseGreen));
                    text2.setTextColor(getResources().getColor(R.color.colorAccent));
                } catch (Exception ex) {
                    logUtil.showLogError("listAdapter.getView", ex);
                    mainUtil.showErrorAlert("listAdapter.getView", ex);
                }
                logUtil.showLogEnd("listAdapter.getView");
                return view;
            }

            // Reads the field each time, so the row count follows `list` even after the field is
            // replaced.
            public int getCount() {
                if (list == null)
                    return (0);
                return (list.size());
            }
        };
        devicesListView.setAdapter(listAdapter);
    }

    private void setValues() {
        logUtil.showLogStart("setValues");
        try {
            title.setText("Bluetooth хэвлэгчээ холбох");

            blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
            devicesListView = findViewById(R.id.devicesListView);
            devicesListView.setOnItemClickListener(mDeviceClickListener);

            // Maps BluetoothService state codes to status text. Every state other than connected
            // only updates the status line.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1: // connection state changed
                            switch (msg.arg1) {
                                case 3: // connected
                                    readBuffer.setText(con_dev.getName());
                                    status.setText("Холбогдсон");
                                    devicesListView.setVisibility(View.GONE);
                                    toggle.setVisibility(View.GONE);
                                    // The test line is sent before `mService.stop()` because it
                                    // needs the open connection.
                                    PrintText();
                                    // The chosen device goes into the application object, so it
                                    // outlives this screen after the exit dialog.
                                    locals.BTDevice = con_dev;
                                    mService.stop();
                                    mainUtil.showTitleDialogAndExit("Баяр хүргэе", "Хэвлэгч амжилттай холбогдлоо");
                                    logUtil.showLogState("handler.handleMessage", "Төлөв: Холбогдсон");
                                    break;
                                case 2: // connecting
                                    status.setText("Холболт хийгдэж байна.");
                                    logUtil.showLogState("handler.handleMessage", "Төлөв: Холболт хийгдэж байна.");
                                    break;
                                case 1: // listening
                                case 0: // none
                                    status.setText("Холболт амжилтгүй боллоо");
                                    logUtil.showLogState("handler.handleMessage", "Төлөв: Холболт амжилтгүй боллоо");
                                    break;
                            }
                            break;
                        case 5: // connection lost
                            status.setText("Төхөөрөмжийн холболт тасарсан.");
                            logUtil.showLogState("handler.handleMessage", "Төлөв: Төхөөрөмжийн холболт тасарсан.");
                            break;
                        case 6: // unable to connect
                            status.setText("Холбогдох боломжгүй байна.");
                            logUtil.showLogState("handler.handleMessage", "Төлөв: Холбогдох боломжгүй байна.");
                            break;
                    }
                }
            };

            // The cast requires the app's Application class to be LocalVariables.
            locals = (LocalVariables) this.getApplication();
            mService = new BluetoothService(getApplicationContext(), handler);

            // Runs after devicesListView and blueToothAdapter are assigned above, because
            // setListAdapter and listPairedDevices both use them.
            setListAdapter();
            bluetoothOn();
            listPairedDevices();
            if (!mService.isAvailable()) {
                mainUtil.showToast("Bluetooth is not available");
            }
            // Defaults are 32 and 384. When `PrinterSize` equals "80" (case ignored) they become
            // 64 and 550.
            paperLength = 32;
            paperImageLenth = 384;
            if (LocalVariables.PrinterSize.equalsIgnoreCase("80")) {
                paperLength = 64;
                paperImageLenth = 550;
            }
        } catch (Exception ex) {
            logUtil.showLogError("setValues", ex);
            mainUtil.showErrorAlert("setValues", ex);
        }
        logUtil.showLogEnd("setValues");
    }

    private void setListeners(){
        // When checked, the switch lists bonded devices. When unchecked, it starts discovery into
        // an empty list and registers the receiver, but only while Bluetooth is on.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    listPairedDevices();
                    toggle.setTextColor(getResources().getColor(R.color.baseGreen));
                    toggle.setText("Холбоотой төхөөрөмжүүд");
                } else {
                    toggle.setTextColor(getResources().getColor(R.color.colorAccent));
                    toggle.setText("Шинэ төхөөрөмжүүд");
                    if (blueToothAdapter.isEnabled()) {
                        // The existing adapter still wraps the previous list object, so the
                        // receiver adds each found device to that adapter and to this new list.
                        list = new ArrayList();
                        blueToothAdapter.startDiscovery();
                        mainUtil.showToastLong("Төхөөрөмж хайж байна");
                        registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                        receiverRegistered = true;
                    } else {
                        mainUtil.showToastLong("Bluetooth унтраалттай байна");
                    }
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The text goes through FixForRussianFont and is sent with the Cp866 charset name.
     */
    private void PrintText() {
        logUtil.showLogStart("PrintText");
        try {
            mService.sendMessage(mainUtil.FixForRussianFont("Хэвлэхэд бэлэн байна."), "Cp866");
        } catch (Exception ex){
            logUtil.showLogError("PrintText", ex);
            mainUtil.showErrorAlert("PrintText", ex);
        }
        logUtil.showLogEnd("PrintText");
    }

    /**
     * Opens the system dialog asking to turn Bluetooth on; the user's answer arrives later in
     * onActivityResult. The toasts are shown at once, whatever the user then chooses.
     */
    private void bluetoothOn(){
        logUtil.showLogStart("bluetoothOn");
        if (!blueToothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            mainUtil.showToast("Bluetooth нээгдсэн");
            mainUtil.showToast("Bluetooth аслаа");
        } else {
            mainUtil.showToast("Bluetooth аслаа");
        }
        logUtil.showLogEnd("bluetoothOn");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        // Only RESULT_OK is handled, so nothing changes when the user refuses to turn Bluetooth on.
        if (resultCode == RESULT_OK) {
            // An OK result with any other request code sets the inactive text.
            if (requestCode == REQUEST_ENABLE_BT)
                status.setText("Bluetooth идэвхтэй");
            else
                status.setText("Bluetooth идэвхгүй");
        }
    }

    /**
     * Rebuilds `list` from the bonded devices only while Bluetooth is on, then gives it a new
     * adapter and tells the list to redraw. With no bonded devices it sets a status message and
     * does not rebuild the adapter.
     */
    private void listPairedDevices() {
        logUtil.showLogStart("listPairedDevices");
        Set<BluetoothDevice> setOfPairedDevices = blueToothAdapter.getBondedDevices();
        // This runs even when Bluetooth is off, so the receiver's bonded-device check can use the
        // result.
        pairedDevices.addAll(setOfPairedDevices);
        logUtil.showLogState("listPairedDevices", "pairedDevices.size: " + pairedDevices.size());
        if (blueToothAdapter.isEnabled()) {
            list = new ArrayList();
            list.addAll(setOfPairedDevices);
            mainUtil.showToast("Холбогдсон төхөөрөмжийн жагсаалт");
            if (list.size() == 0) {
                status.setText("Status: Bluetooth төхөөрөмж олдсонгүй");
                mainUtil.showToastLong("Bluetooth төхөөрөмж олдсонгүй");
            } else {
                setListAdapter();
                listAdapter.notifyDataSetInvalidated();
            }
        } else {
            mainUtil.showToastLong("Bluetooth унтраалттай байна");
        }
        logUtil.showLogEnd("listPairedDevices");
    }

    /**
     * The back key is ignored; only the back image finishes the screen.
     */
    public void onBackPressed() {}

    /**
     * Asks again to turn Bluetooth on each time the screen resumes while the service reports it
     * off. `mService` is null until setValues has run.
     */
    public void onResume() {
        logUtil.showLogStart("onResume");
        super.onResume();
        if (mService != null && !mService.isBTopen()) {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        logUtil.showLogEnd("onResume");
    }

    public void onDestroy() {
        logUtil.showLogStart("onDestroy");
        super.onDestroy();
        // Stops any connection still held by the service, then drops the reference.
        if (mService != null) {
            mService.stop();
        }
        mService = null;
        // The receiver a search registered goes with the screen.
        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
        }
        logUtil.showLogEnd("onDestroy");
    }
}
