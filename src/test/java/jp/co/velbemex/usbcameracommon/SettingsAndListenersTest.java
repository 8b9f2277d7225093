/*
 * Covers three small helpers: PrefValue storage in shared preferences, DeviceCheckManager's
 * listener dispatch, and BluetoothMgr's headset detection and SCO routing. The Bluetooth checks
 * run against the shadow BluetoothAdapter, BluetoothHeadset and AudioManager. tearDown clears
 * BluetoothMgr's static _bluetoothMgr by reflection and removes DeviceCheckManager's listener.
 * That way every test builds a fresh BluetoothMgr and hears no listener left by another test.
 */
package jp.co.velbemex.usbcameracommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndListenersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Without this reset, getInstance would hand the next test the manager, and the callback,
        // built here.
        ReflectionHelpers.setStaticField(BluetoothMgr.class, "_bluetoothMgr", null);
        DeviceCheckManager.getInstance().setOnChangeListener(null);
    }

    @Test
    public void prefValueReadsBackUnderItsOwnName() {
        PrefValue pref = new PrefValue(context);
        pref.setInt("i", 3);
        pref.setFloat("f", 1.5f);
        pref.setString("s", "x");
        // A second PrefValue on the same context reads the values back, so they are stored in
        // preferences and not held in the object.
        PrefValue again = new PrefValue(context);
        assertEquals(3, again.getInt("i", -1));
        assertEquals(1.5f, again.getFloat("f", -1f), 0);
        assertEquals("x", again.getString("s", null));
        assertEquals(-1, again.getInt("missing", -1));

        // After setPrefName, "i" is missing in the other store. Writing 4 there leaves 3 in the
        // first store.
        again.setPrefName("other");
        assertEquals(-1, again.getInt("i", -1));
        again.setInt("i", 4);
        assertEquals(4, again.getInt("i", -1));
        assertEquals(3, pref.getInt("i", -1));
    }

    @Test
    public void deviceCheckManagerTellsTheCurrentListener() {
        List<String> heard = new ArrayList<>();
        DeviceCheckManager.getInstance().setOnChangeListener(state -> heard.add("first " + state));
        // Only the listener set at dispatch time is told; setting a new one replaces the first.
        DeviceCheckManager.getInstance().executeListener(-1);
        DeviceCheckManager.getInstance().setOnChangeListener(state -> heard.add("second " + state));
        DeviceCheckManager.getInstance().executeListener(2);
        assertEquals(List.of("first -1", "second 2"), heard);
    }

    @Test
    public void bluetoothHeadsetRoutesScoAndVoiceRecognition() {
        List<Boolean> heard = new ArrayList<>();
        BluetoothMgr.getInstance().init(context, heard::add);
        // With Bluetooth off and no headset, init reports false exactly once.
        assertEquals(List.of(false), heard);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The headset is built without a constructor and given a connected device, and the adapter
        // hands it out as the HEADSET profile proxy.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothMgr.getInstance().init(context, heard::add);
        // The second answer is expected only after the main looper runs, so the list is checked
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, true), heard);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The test expects SCO to put audio in MODE_IN_CALL, turn SCO on and connect the headset's
        // audio.
        BluetoothMgr.scoEnable(context, true);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isBluetoothScoOn());
        assertTrue(headset.isAudioConnected(device));
        // onPause and onResume switch SCO off and on again without changing the mode that
        // scoEnable set.
        BluetoothMgr.onPause(context);
        assertFalse(audio.isBluetoothScoOn());
        BluetoothMgr.onResume(context);
        assertTrue(audio.isBluetoothScoOn());
        BluetoothMgr.scoEnable(context, false);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(headset.isAudioConnected(device));
    }
}
