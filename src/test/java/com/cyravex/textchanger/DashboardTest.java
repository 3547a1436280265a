/*
 * Robolectric tests for the dashboard screen. Each test opens it for one address and waits for the
 * link's toast, then clicks buttons by their layout position. It reads the bytes written to the
 * socket's output sink and moves the main looper clock forward to time the delayed sends. Toasts
 * and isFinishing show failed connections, lost links and back presses, and socket.isConnected
 * shows whether the link was closed.
 */
package com.cyravex.textchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final String MAC = "00:11:22:33:44:55";
    private BluetoothSocket socket;   // the one socket that the shadows hand to the app
    private ActivityController<dashboard> controller;

    @Before
    public void takeSocket() throws IOException {
        // This is taken afresh before each test, so a test can give its shadow a connect
        // exception, feed it input or read what was written to it.
        socket = ShadowBluetoothDevice.newInstance(MAC).createRfcommSocketToServiceRecord(null);
    }

    private dashboard open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), dashboard.class)
                .putExtra(MainActivity.EXTRA_ADDRESS, MAC);
        // setup() takes the activity through create, start and resume before returning it, so the
        // connection starts here. The controller is kept so a test can destroy the activity later.
        controller = Robolectric.buildActivity(dashboard.class, intent).setup();
        return controller.get();
    }

    // The link reports from its own thread through the main looper
    private void awaitToast(String text) throws InterruptedException {
        // This polls at most 500 times at 10 ms, about five seconds, and runs the posted
        // main-thread tasks each round. The assert after the loop makes a timeout fail and show
        // the last toast.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private dashboard connected() throws InterruptedException {
        dashboard screen = open();
        awaitToast("Connected - " + MAC);
        return screen;
    }

    // Views in layout order: msgbx, txtSpeed, speed button, txtSize, font button, send button
    private void click(dashboard screen, int index) {
        ((ViewGroup) screen.msg.getParent()).getChildAt(index).performClick();
    }

    // Bytes written to the board once the main looper has run for the given time
    private String writtenAfter(long millis) throws IOException {
        // idleFor moves the paused main looper clock forward and runs every task due by then, so a
        // delayed send appears at its exact time. idleFor(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() counts the bytes written so far, and reading them drains the sink, so each
        // call returns only what came since the previous call.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    @Test
    public void fontAndSpeedButtonsSendTheSelectedValues() throws Exception {
        dashboard screen = connected();
        screen.sizeSelect.setSelection(2);
        screen.speedSelect.setSelection(3);
        // Index 4 is the font button. The assertions expect spinner position plus one: size
        // position 2 is sent as F3 and speed position 3 as S4.
        click(screen, 4);
        assertEquals("#F3\r", writtenAfter(0));
        click(screen, 2);
        assertEquals("#S4\r", writtenAfter(0));
    }

    @Test
    public void sendSendsTextThenSpeedThenFontButNoEmptyMessage() throws Exception {
        dashboard screen = connected();
        click(screen, 5);
        assertEquals("Cannot Send Empty Message !", ShadowToast.getTextOfLatestToast());
        // Idling 2000 ms is past the 700 and 800 ms delays checked below, which shows that an
        // empty message schedules nothing at all.
        assertEquals("", writtenAfter(2000));

        screen.speedSelect.setSelection(1);
        screen.sizeSelect.setSelection(4);
        screen.msg.setText("Hello");
        click(screen, 5);
        // The text goes out at once, the speed 700 ms later and the font another 800 ms after
        // that, 1500 ms in all. The 699/1 and 799/1 splits pin each send to the millisecond.
        assertEquals("#THello\r", writtenAfter(0));
        assertEquals("", writtenAfter(699));
        assertEquals("#S2\r", writtenAfter(1));
        assertEquals("", writtenAfter(799));
        assertEquals("#F5\r", writtenAfter(1));
    }

    @Test
    public void messageBoxDropsEmojiOnly() throws Exception {
        dashboard screen = open();
        // The text holds U+1F600 as a surrogate pair and U+2764. Filtering needs no link, so
        // open() is enough without waiting for the toast.
        screen.msg.setText("Hi \uD83D\uDE00there\u2764!");
        assertEquals("Hi there!", screen.msg.getText().toString());
    }

    @Test
    public void failedConnectionToastsAndCloses() throws Exception {
        socket.close();
        // connect() now throws on the worker thread, which posts onDeviceConnectionFailed instead
        // of a connected report.
        shadowOf(socket).setConnectException(new IOException("no board"));
        dashboard screen = open();
        awaitToast("Try again after sometime !");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lostLinkToastsAndCloses() throws Exception {
        dashboard screen = connected();
        shadowOf(socket).getInputStreamFeeder().write("OK".getBytes());   // read and ignored
        // Closing the feeder ends the input stream, so the read loop stops and the link is
        // reported lost.
        shadowOf(socket).getInputStreamFeeder().close();
        awaitToast("Disconnected - " + MAC);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backTwiceDisconnectsAndCloses() throws Exception {
        dashboard screen = connected();
        screen.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The second press must close the link as well as finish the screen.
        assertFalse(socket.isConnected());
    }

    @Test
    public void destroyedScreenClosesTheLink() throws Exception {
        connected();
        controller.destroy();
        assertFalse(socket.isConnected());
    }
}
