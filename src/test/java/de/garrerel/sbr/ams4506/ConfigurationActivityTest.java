package de.garrerel.sbr.ams4506;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.time.Duration;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;
import standin.StandInSensor;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    private static final int ADV = 0, SENSOR = 1, BAT = 2, NOTIFY = 3, TX = 4;
    private static final int[] EDITS = {R.id.edit_text_adv_interval, R.id.edit_text_meas_interval_sensor,
            R.id.edit_text_meas_interval_bat, R.id.edit_text_notification_interval_sensor_data, R.id.edit_text_tx_power_level};
    private static final int[] BUTTONS = {R.id.btn_submit_adv_interval, R.id.btn_submit_meas_interval_sensor,
            R.id.btn_submit_meas_interval_bat, R.id.btn_submit_notification_interval_sensor, R.id.btn_submit_tx_power_level};
    private static final String[] UUIDS = {SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_AD_INTERVAL,
            SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE, SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE_BAT,
            SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE, SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_TX_POWER_LEVEL};

    private StandInSensor sensor;
    private ConfigurationActivity config;

    @Before
    public void setUp() {
        AppHost.prepare();
        sensor = new StandInSensor("C0:FF:EE:00:45:01", "AMS4506-1");
    }

    /** Selects the one sensor on the main screen and opens the Configuration screen from the menu. */
    private void open() throws Exception {
        config = AppHost.openFromMain(sensor, R.id.action_show_config_page, ConfigurationActivity.class);
        awaitSubtitle("Bluetooth services discovered");
        letSnackbarsTimeOut();
    }

    private Toolbar toolbar() {
        return config.findViewById(R.id.toolbar_config);
    }

    private void awaitSubtitle(String subtitle) {
        AppHost.awaitTrue(() -> subtitle.equals(String.valueOf(toolbar().getSubtitle())));
    }

    private void menu(int id) {
        shadowOf(config).clickMenuItem(id);
        AppHost.settle();
    }

    /** Types the value, clicks the setting's submit button and returns what the sensor holds, in hex. */
    private String write(int setting, String value) {
        ((EditText) config.findViewById(EDITS[setting])).setText(value);
        config.findViewById(BUTTONS[setting]).performClick();
        AppHost.settle();
        byte[] held = sensor.value(UUIDS[setting]);
        return held == null ? null : HexFormat.of().withUpperCase().formatHex(held);
    }


    /**
     * Waits for the message, then lets its snackbar time out: the Material SnackbarManager holds a
     * queued snackbar only weakly, so one queued behind a shown one can be collected and never shown.
     */
    private void awaitInfo(int string) {
        AppHost.awaitInfo(config, config.getString(string));
        letSnackbarsTimeOut();
    }

    private static void letSnackbarsTimeOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Clicks an info button, returns the popup's text and closes it with its button. */
    private String popup(int button) {
        config.findViewById(button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String text = ((TextView) popup.getContentView().findViewById(R.id.textView_popup)).getText().toString();
        popup.getContentView().findViewById(R.id.btn_close).performClick();
        assertFalse(popup.isShowing());
        return text;
    }

    /** The SET_ characteristics hold what they held before: nothing, and the notify rate's 1000 ms. */
    private void assertNothingWritten() {
        for (int setting : new int[]{ADV, SENSOR, BAT, TX}) {
            assertNull(sensor.value(UUIDS[setting]));
        }
        assertArrayEquals(new byte[]{0x03, (byte) 0xE8}, sensor.value(UUIDS[NOTIFY]));
    }

    // Job 14: connected and discovered on opening, module type read; disconnect and connect from the menu.
    @Test
    public void connectsReadsModuleTypeAndDisconnectsFromMenu() throws Exception {
        sensor.setValue(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_GET_BLE_MODULE_TYPE, new byte[]{1});
        open();
        assertEquals("AMS4506-1: connected", toolbar().getTitle().toString());
        config.onWindowFocusChanged(true);
        assertTrue(popup(R.id.ibtn_show_popup_tx_power_level).contains(" ISP1907 "));
        menu(R.id.menu_disconnect);
        assertEquals("AMS4506-1: disconnected", toolbar().getTitle().toString());
        menu(R.id.menu_connect);
        awaitSubtitle("Bluetooth services discovered");
        assertEquals("AMS4506-1: connected", toolbar().getTitle().toString());
        // the new connect closed the GATT client of the first
        var gatts = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(sensor.address)).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertFalse(shadowOf(gatts.get(1)).isClosed());
    }

    // Job 15: the five settings are written big-endian; each write callback shows "writing completed".
    @Test
    public void writesTheFiveSettings() throws Exception {
        open();
        String[][] writes = {{"1000", "03E8"}, {"100000", "000186A0"}, {"300", "012C"}, {"500", "01F4"}, {"-20", "EC"}};
        for (int setting = ADV; setting <= TX; setting++) {
            assertEquals(writes[setting][1], write(setting, writes[setting][0]));
            awaitInfo(R.string.writing_completed);
        }
        assertEquals("64", write(ADV, "100"));
    }

    // Rule: 1-, 2- and 4-byte encodings at their boundaries for every setting.
    @Test
    public void encodesBoundaryValuesInOneTwoOrFourBytes() throws Exception {
        open();
        String[][] cases = {{"20", "14"}, {"127", "7F"}, {"128", "0080"}, {"10000", "2710"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], write(ADV, c[0]));
        }
        cases = new String[][]{{"1", "01"}, {"127", "7F"}, {"128", "0080"}, {"500", "01F4"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], write(BAT, c[0]));
        }
        cases = new String[][]{{"100", "64"}, {"127", "7F"}, {"128", "0080"}, {"32767", "7FFF"}, {"32768", "00008000"},
                {"500000", "0007A120"}};
        for (int setting : new int[]{SENSOR, NOTIFY}) {
            for (String[] c : cases) {
                assertEquals(setting + ": " + c[0], c[1], write(setting, c[0]));
            }
        }
        // TX power in dBm: one signed byte
        assertEquals("D8", write(TX, "-40"));
        assertEquals("04", write(TX, "4"));
    }

    // Rule: out-of-range and empty entries are refused with their message and nothing is written.
    @Test
    public void refusesOutOfRangeAndEmptyEntries() throws Exception {
        open();
        int[] ranges = {R.string.please_enter_number_between_20_and_10000, R.string.enter_number_between_100_and_500000,
                R.string.enter_number_between_1_and_500, R.string.enter_number_between_100_and_500000,
                R.string.enter_number_between_minus_40_and_4};
        String[][] refused = {{"19", "10001"}, {"99", "500001"}, {"0", "501"}, {"99", "500001"}, {"-41", "5"}};
        for (int setting = ADV; setting <= TX; setting++) {
            for (String value : refused[setting]) {
                write(setting, value);
                awaitInfo(ranges[setting]);
            }
            write(setting, "");
            awaitInfo(R.string.please_enter_a_number_gt_0);
        }
        write(TX, "-");
        awaitInfo(R.string.please_enter_a_number_gt_0);
        assertNothingWritten();
    }

    // Rule: after a disconnect every write is refused as not discovered.
    @Test
    public void refusesWritesWhileDisconnected() throws Exception {
        open();
        menu(R.id.menu_disconnect);
        for (int setting = ADV; setting <= TX; setting++) {
            write(setting, "200");
            awaitInfo(R.string.gatt_services_not_discovered);
        }
        assertNothingWritten();
    }

    // Job 16: each info button shows its popup text (the TX one names the module type); its button closes it.
    @Test
    public void infoButtonsShowTheirPopups() throws Exception {
        open();
        config.onWindowFocusChanged(true);
        assertEquals(config.getString(R.string.info_adv), popup(R.id.ibtn_show_popup_adv_interval));
        assertEquals(config.getString(R.string.info_sensor_timeout), popup(R.id.ibtn_show_popup_sensor_timeout));
        assertEquals(config.getString(R.string.info_bat_timeout), popup(R.id.ibtn_show_popup_bat_timeout));
        assertEquals(config.getString(R.string.info_notify), popup(R.id.ibtn_show_popup_notification_interval));
        assertEquals("Change the transmitting power of the BLE module ISP1507 (values in dBm as the module allows)",
                popup(R.id.ibtn_show_popup_tx_power_level));
    }

    // Rule: a write the GATT callback reports as failed (ACTION_GATT_ERROR) shows the GATT error in the title.
    @Test
    public void failedWriteShowsGattError() throws Exception {
        open();
        var device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(sensor.address);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        var characteristic = gatt.getService(UUID.fromString(SampleGattAttributes.AMS4506_SENSOR_SERVICE_UUID))
                .getCharacteristic(UUID.fromString(UUIDS[ADV]));
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
        AppHost.awaitTrue(() -> "AMS4506-1: GATT error".equals(toolbar().getTitle().toString()));
    }
}
