package com.cyravex.textchanger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists bonded Bluetooth devices and opens the dashboard with the address of the tapped entry.
 */
public class MainActivity extends AppCompatActivity {

    private BluetoothAdapter btAdapter;  // device's Bluetooth adapter
    ListView deviceList;   // paired devices in a list view
    public static String EXTRA_ADDRESS = "device_address";  // Intent to send macID between activities
    private final static int REQUEST_ENABLE_BLUETOOTH = 1;  // used to turn on BT on device
    String deviceName, macAdd;  // name and address of the last listed paired device
    TextView labelConnect;
    private long pressedTime;   // if you press back key twice, then close the app

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        deviceList = findViewById(R.id.list_devices);
        btAdapter = BluetoothAdapter.getDefaultAdapter();   // BT Adapter initialized

        if (btAdapter == null) {    // Check whether device supports BT or not
            showToast("Incompatible Device", "Bluetooth is not supported on this device !");
            finishAndRemoveTask();
        } else if (!btAdapter.isEnabled()) {    // is Device BT on or off ?
            Intent turnonBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(turnonBT, REQUEST_ENABLE_BLUETOOTH);
        }

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each row reads "name\nMAC". A MAC such as "00:11:22:33:44:55" is always 17
                // characters, so the tail is the address whatever the name's length.
                String info = ((TextView) view).getText().toString();
                // The MAC address is the last 17 characters of the item text
                String address = info.substring(info.length()-17);

                // Now Create an intent between the activities to send address
                Intent intent = new Intent(getApplicationContext(), dashboard.class);
                intent.putExtra(EXTRA_ADDRESS, address);
                startActivity(intent);
            }
        });
    }

    // Refresh Device button -> list the paired devices with their mac addresses
    public void refreshDevice(View view) {
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        ArrayList deviceListnames = new ArrayList();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                deviceName = device.getName(); // get name of each paired device
                macAdd = device.getAddress();    //get macAdd for each device
                // The newline puts the name and address on two lines and keeps the MAC at the end
                // of the text for the click handler.
                deviceListnames.add(deviceName + "\n" + macAdd);

                // Every adapter shares deviceListnames, so the one set last shows all devices.
                ArrayAdapter mAd = new ArrayAdapter(this, android.R.layout.simple_list_item_1, deviceListnames);
                deviceList.setAdapter(mAd);
            }
        } else {
            showToast("No Paired Devices !", "Please pair 'JDY XX' device from settings !");
        }
    }

    // Common short toast message for communication with user
    public void showToast(String titleMsg, String supportingMsg) {
        Toast toast = Toast.makeText(getApplicationContext(), titleMsg + " - " + supportingMsg, Toast.LENGTH_SHORT);
        toast.setMargin(50, 50);
        toast.show();
    }

    // Back on welcome screen closes the whole app
    @Override
    public void onBackPressed() {
        // pressedTime starts at 0, so the first press only shows the toast. Only a second press
        // within 2000 ms exits.
        if (pressedTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finishAndRemoveTask();
            // Ends the process as well as removing the task, so nothing of the app stays alive.
            System.exit(0);
        } else {
            showToast("Press back again to exit", "!");
        }
        // Updated on every press, so presses spaced more than 2 s apart never exit.
        pressedTime = System.currentTimeMillis();
    }
}
