/*
 * Robolectric tests for the device-picker screen. They cover launching with Bluetooth unsupported,
 * off or on, and listing bonded devices on refresh. A tapped row opens the dashboard with its
 * address, and two back presses within two seconds finish the screen and exit the process. The
 * adapter's shadow state is set before the activity is built. The refresh button and the list are
 * reached through the list's parent view.
 */
package com.cyravex.textchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch(boolean bluetoothOn) {
        // This is set before setup() so that the check in onCreate sees it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void clickRefresh(MainActivity activity) {
        ((ViewGroup) activity.deviceList.getParent()).getChildAt(0).performClick();
    }

    @Test
    public void launchWithoutBluetoothToastsAndFinishes() {
        // This is set before building because the support check runs during creation.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Incompatible Device - Bluetooth is not supported on this device !", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithBluetoothOffAsksToTurnItOn() {
        ShadowActivity.IntentForResult request = shadowOf(launch(false)).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Request code 1 is the one the activity passes with the enable request.
        assertEquals(1, request.requestCode);
    }

    @Test
    public void refreshListsPairedDevicesAndTapOpensDashboard() {
        MainActivity activity = launch(true);
        clickRefresh(activity);
        // No device is bonded yet, so refresh only shows the toast and lists nothing.
        assertEquals("No Paired Devices ! - Please pair 'JDY XX' device from settings !", ShadowToast.getTextOfLatestToast());

        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String mac : new String[]{"00:11:22:33:44:55", "66:77:88:99:AA:BB"}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
            // Each name uses the set size before adding, giving JDY 0 then JDY 1. LinkedHashSet
            // keeps that order, so the rows can be checked by index.
            shadowOf(device).setName("JDY " + bonded.size());
            bonded.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        clickRefresh(activity);
        ListAdapter rows = activity.deviceList.getAdapter();
        assertEquals(2, rows.getCount());
        // Each row is the name, a newline, then the address.
        assertEquals("JDY 0\n00:11:22:33:44:55", rows.getItem(0));
        assertEquals("JDY 1\n66:77:88:99:AA:BB", rows.getItem(1));

        // Clicking row 1 must start the dashboard with that row's address as the device_address
        // extra.
        activity.deviceList.performItemClick(rows.getView(1, null, activity.deviceList), 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(dashboard.class.getName(), opened.getComponent().getClassName());
        assertEquals("66:77:88:99:AA:BB", opened.getStringExtra("device_address"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        MainActivity activity = launch(true);
        activity.onBackPressed();
        assertEquals("Press back again to exit - !", ShadowToast.getTextOfLatestToast());
        // 2.1 s is past the two-second window, so the next press counts as a first press again.
        Thread.sleep(2100);   // the app reads the wall clock
        activity.onBackPressed();   // too late: asks again
        assertFalse(activity.isFinishing());

        // The second press calls System.exit, which would stop the test JVM, so checkExit throws
        // instead. checkPermission is left empty so that every other check, including setting the
        // manager back to null, is allowed.
        System.setSecurityManager(new SecurityManager() {   // turns System.exit into an exception
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        try {
            activity.onBackPressed();
            fail("second back press did not exit");
        } catch (SecurityException exit) {
            // exited
        } finally {
            System.setSecurityManager(null);
        }
        // This holds only if finish is called before System.exit, since the exception leaves the
        // method at the exit call.
        assertTrue(activity.isFinishing());
    }
}
