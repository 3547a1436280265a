package com.cyravex.textchanger;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

/**
 * Connects to the address chosen in MainActivity and sends text, speed and font commands. Each
 * command is "#" plus a letter and a value, ending in "\r".
 */
public class dashboard extends AppCompatActivity {

    BluetoothSPP bt = new BluetoothSPP(this);
    Spinner speedSelect, sizeSelect;
    EditText msg;
    boolean isDevice = false;
    String btAddress = "";
    private long pressedTime;   // if you press back key twice, then close the app

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        speedSelect = findViewById(R.id.txtSpeed);
        sizeSelect = findViewById(R.id.txtSize);
        msg = findViewById(R.id.msgbx);
        msg.setFilters(EmojiFilter.getFilter());   // set filter like no emoji

        // Both spinners share this adapter, so speed and size offer the same values from
        // selectSpeedSize.
        ArrayAdapter<String> myadapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                this.getResources().getStringArray(R.array.selectSpeedSize));
        myadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   // drop down resources

        // Now add these spinners to your spinner objects
        speedSelect.setAdapter(myadapter);
        sizeSelect.setAdapter(myadapter);

        // Get the device address passed from the main activity
        btAddress = getIntent().getStringExtra(MainActivity.EXTRA_ADDRESS);

        bt.setupService();
        bt.startService(false);

        bt.connect(btAddress);
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {
                showToast("Connected", btAddress);
            }

            @Override
            public void onDeviceDisconnected() {
                showToast("Disconnected", btAddress);
                // The screen closes on disconnect, so reconnecting means picking the device again
                // in MainActivity.
                closeAll();
            }

            @Override
            public void onDeviceConnectionFailed() {
                showToast("Try again after sometime !");
                closeAll();
            }
        });

        // Set Data Receive Listener function
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data, String message) {
                // Data from the board is ignored
            }
        });
    }

    // Disconnects, stops the Bluetooth service and closes this screen
    private void closeAll() {
        // Disconnects before the service stops, and stops auto-connect so the closed screen does
        // not reconnect.
        bt.disconnect();
        bt.stopService();
        bt.stopAutoConnect();
        finish();
    }

    // A destroyed screen, also one rotated, leaves no link open
    @Override
    protected void onDestroy() {
        super.onDestroy();
        bt.stopService();
    }

    // Common short toast message for communication with user
    public void showToast(String titleMsg, String supportingMsg) {
        Toast toast = Toast.makeText(getApplicationContext(), titleMsg + " - " + supportingMsg, Toast.LENGTH_SHORT);
        toast.setMargin(50, 50);
        toast.show();
    }

    // Common short toast message for communication with user
    public void showToast(String titleMsg) {
        Toast toast = Toast.makeText(getApplicationContext(), titleMsg, Toast.LENGTH_SHORT);
        toast.setMargin(50, 50);
        toast.show();
    }

    // Set font size according to the selected value. Step 1 -> Select MsgSize -> Click Msg Size.
    public void sendFont(View view) {
        String fontSize = sizeSelect.getSelectedItem().toString();
        // A selection of "3" sends "#F3\r".
        bt.send("#F" + fontSize + "\r", false);
    }

    // Set speed according to the selected value. Step 1 -> Select Speed -> Click Speed.
    public void sendSpeed(View view) {
        String speed = speedSelect.getSelectedItem().toString();
        bt.send("#S" + speed + "\r", false);
    }

    // Send the text to the board, followed by the selected speed and font size after short delays
    public void sendData(View view) {
        String message = msg.getText().toString();
        // The values are read at click time, so changing a spinner before the delayed sends run
        // has no effect on them.
        final String fontSize = sizeSelect.getSelectedItem().toString();
        final String speed = speedSelect.getSelectedItem().toString();

        // An empty message sends nothing, not even speed or font.
        if (!message.isEmpty()) {
            bt.send("#T" + message + "\r", false);
            Handler handler = new Handler();
            // The order is text, then speed at 700 ms, then font at 1500 ms. The gaps of 700 ms
            // and 800 ms keep the three commands apart on the link.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bt.send("#S" + speed + "\r", false);
                }
            }, 700);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bt.send("#F" + fontSize + "\r", false);
                }
            }, 1500);

        } else {
            showToast("Cannot Send Empty Message !");
        }
    }

    // press back key again to exit the app and also closes BT
    @Override
    public void onBackPressed() {
        // A second press within 2000 ms closes the connection and this screen. A single press only
        // shows the toast.
        if (pressedTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            closeAll();
        } else {
            showToast("Press back again to exit");
        }
        pressedTime = System.currentTimeMillis();
    }
}
