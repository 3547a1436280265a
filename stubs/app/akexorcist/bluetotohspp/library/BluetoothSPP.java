/*
 * Stand-in for the BluetoothSPP library, which no registry reached here serves: a small serial-port
 * link over android.bluetooth, written from dashboard's calls, with only the members it uses.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothSPP {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private UUID uuid;
    private volatile BluetoothSocket socket;   // the open link, null when there is none
    private BluetoothConnectionListener connectionListener;
    private OnDataReceivedListener dataListener;

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);
        void onDeviceDisconnected();
        void onDeviceConnectionFailed();
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public BluetoothSPP(Context context) {
    }

    public void setupService() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    // Serves only other devices (isAndroid false), with the serial-port profile
    public void startService(boolean isAndroid) {
        // Only the UUID is chosen here. The library's startService also starts listening for
        // incoming connections, but this stub never accepts one.
        uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    // Connects off the main thread; the result is reported on the main thread
    public void connect(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        new Thread(() -> {
            BluetoothSocket link;
            try {
                link = device.createRfcommSocketToServiceRecord(uuid);
                link.connect();
            } catch (IOException e) {
                mainHandler.post(() -> connectionListener.onDeviceConnectionFailed());
                return;
            }
            socket = link;
            mainHandler.post(() -> connectionListener.onDeviceConnected(device.getName(), address));
            read(link);
        }).start();
    }

    // Hands what arrives to the data listener until the link ends
    private void read(BluetoothSocket link) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = link.getInputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                byte[] data = Arrays.copyOf(buffer, n);
                mainHandler.post(() -> dataListener.onDataReceived(data, new String(data)));
            }
        } catch (IOException e) {
            // a read error ends the link, as the end of the stream does
        }
        mainHandler.post(() -> {
            if (socket == link) {   // lost, not closed by disconnect()
                disconnect();
                connectionListener.onDeviceDisconnected();
            }
        });
    }

    public void send(String data, boolean CRLF) {
        BluetoothSocket link = socket;
        try {
            if (link != null) link.getOutputStream().write((CRLF ? data + "\r\n" : data).getBytes());
        } catch (IOException e) {
            // the reading side sees the lost link and reports it
        }
    }

    public void disconnect() {
        BluetoothSocket link = socket;
        socket = null;
        try {
            if (link != null) link.close();
        } catch (IOException e) {
            // closed already
        }
    }

    public void stopService() {
        disconnect();
    }

    // This stand-in never reconnects by itself, so there is nothing more to stop
    public void stopAutoConnect() {
    }
}
