/*
 * Lets a user set five parameters of a connected BLE sensor through a bound BleConnectionService:
 * advertising interval, sensor and battery sampling rates, notification interval and transmit
 * power. Each value is written to its own GATT characteristic as a short byte array. onCreate
 * reads the device address and name from one of three sets of intent extras, wires the buttons and
 * binds the service. onServiceConnected then either connects or, when the screen was opened from
 * the read screen, only starts service discovery. Connection events come back as local broadcasts
 * that set gattServiceDiscovered and mBleGattServiceSensor, and every submit listener and the
 * options menu depend on that flag. Screen positions of the info buttons, captured on window focus
 * changes, place the help popups.
 */
package de.garrerel.sbr.ams4506;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import services.BleConnectionService;

/**
 * Fields are shared by the lifecycle callbacks, the service connection, the broadcast receiver and
 * the click listeners, all of which the platform calls on the main thread.
 */
public class ConfigurationActivity extends AppCompatActivity {

    /**
     * Replaced from the service on each services-discovered broadcast. The submit listeners look
     * up their characteristics in it only once gattServiceDiscovered is true.
     */
    private BluetoothGattService mBleGattServiceSensor;
    private BleConnectionService mBleConnectionService;
    /**
     * True from a services-discovered broadcast until a disconnected broadcast. It gates all five
     * submit listeners and decides whether the menu offers connect or disconnect.
     */
    private boolean gattServiceDiscovered = false;
    /**
     * Taken from the launching intent. When true, onServiceConnected treats the link as already
     * open and only rediscovers services instead of connecting.
     */
    private boolean fromReadActivity = false;

    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Module type text inserted into the transmit-power help popup. It stays null until a
     * services-discovered broadcast or a module-type reply sets it.
     */
    private String bleModuleType;
    /**
     * Screen positions of the five info buttons, null until the first onWindowFocusChanged. While
     * a point is null, its info button click does nothing.
     */
    private Point pointAdv, pointBat, pointNotify, pointSensor, pointTXPowerLevel;

    private EditText mEditTextChangeTXPowerLevel, mEditTextSamplingRateSensor, mEditTextSamplingRateBat, mEditTextAdvInterval, mEditTextNotifyIntervalSensorData;
    private ImageButton infoButtonAdvInterval, infoButtonSamplingRateSensor, infoButtonSamplingRateBat, infoButtonNotifyIntervalSensor, infoButtonTXPowerLevel;
    private Toolbar toolbarBLEStatus;
    private RelativeLayout mRelativeLayout;

    /**
     * Extra keys this screen puts on the intents it starts for the read and detail screens.
     * ACTIVITY_CONFIG tells the read screen it was opened from here.
     */
    public static final String ACTIVITY_CONFIG = "ACTIVITY_CONFIG";
    public static final String DEVICE_NAME_CONFIG = "DEVICE_NAME_CONFIG";
    public static final String DEVICE_ADDRESS_CONFIG = "DEVICE_ADDRESS_CONFIG";
    public static final String CHECK_C = "CHECK_C";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_for_ble_configurtation);
        toolbarBLEStatus = findViewById(R.id.toolbar_config);
        mRelativeLayout = findViewById(R.id.rel_config_enter);
        Intent intent = getIntent();
        // Extras are checked in a fixed order: read screen first, then main screen, and any other
        // launcher falls back to the detail screen's keys. If the chosen keys are absent, address
        // and name stay null.
        boolean fromMainActivity = intent.getBooleanExtra(MainActivity.ACTIVITY_MAIN, false);
        fromReadActivity = intent.getBooleanExtra(ReadSensorDataActivity.ACTIVITY_READ, false);
        if (fromReadActivity) {
            mDeviceAddress = intent.getStringExtra(ReadSensorDataActivity.DEVICE_ADDRESS_READ);
            mDeviceName = intent.getStringExtra(ReadSensorDataActivity.DEVICE_NAME_READ);
        } else if (fromMainActivity) {
            mDeviceAddress = intent.getStringExtra(MainActivity.DEVICE_ADDRESS_MAIN);
            mDeviceName = intent.getStringExtra(MainActivity.DEVICE_NAME_MAIN);
        } else {
            mDeviceAddress = intent.getStringExtra(DetailActivity.DEVICE_ADDRESS_DETAIL);
            mDeviceName = intent.getStringExtra(DetailActivity.DEVICE_NAME_DETAIL);
        }
        setSupportActionBar(toolbarBLEStatus);

        mEditTextSamplingRateSensor = findViewById(R.id.edit_text_meas_interval_sensor);
        mEditTextSamplingRateBat = findViewById(R.id.edit_text_meas_interval_bat);
        mEditTextAdvInterval = findViewById(R.id.edit_text_adv_interval);
        mEditTextNotifyIntervalSensorData = findViewById(R.id.edit_text_notification_interval_sensor_data);
        mEditTextChangeTXPowerLevel = findViewById(R.id.edit_text_tx_power_level);
        Button mButtonChangeSamplingRateSensor = findViewById(R.id.btn_submit_meas_interval_sensor);
        Button mButtonChangeSamplingRateBat = findViewById(R.id.btn_submit_meas_interval_bat);
        Button mButtonChangeAdvertisingInterval = findViewById(R.id.btn_submit_adv_interval);
        Button mButtonChangeNotifyRateSensorData = findViewById(R.id.btn_submit_notification_interval_sensor);
        Button mButtonChangeTXPowerLevel = findViewById(R.id.btn_submit_tx_power_level);

        // The listener fields are final field initializers, so they already exist when onCreate
        // attaches them here.
        mButtonChangeAdvertisingInterval.setOnClickListener(changeAdvertisingIntervalListener);
        mButtonChangeSamplingRateSensor.setOnClickListener(changeSamplingRateSensorListener);
        mButtonChangeSamplingRateBat.setOnClickListener(changeSamplingRateBatteryListener);
        mButtonChangeNotifyRateSensorData.setOnClickListener(changeBleNotifyRateListener);
        mButtonChangeTXPowerLevel.setOnClickListener(changeTXPowerLevelListener);

        infoButtonAdvInterval = findViewById(R.id.ibtn_show_popup_adv_interval);
        infoButtonSamplingRateSensor = findViewById(R.id.ibtn_show_popup_sensor_timeout);
        infoButtonSamplingRateBat = findViewById(R.id.ibtn_show_popup_bat_timeout);
        infoButtonNotifyIntervalSensor = findViewById(R.id.ibtn_show_popup_notification_interval);
        infoButtonTXPowerLevel = findViewById(R.id.ibtn_show_popup_tx_power_level);
        // Info buttons are looked up first because enableInfoButtonListeners dereferences all five
        // fields.
        enableInfoButtonListeners();

        // BIND_AUTO_CREATE creates the service if needed. The binder arrives later in
        // onServiceConnected, so mBleConnectionService is still null when onCreate returns.
        Intent gattServiceIntent = new Intent(this, BleConnectionService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so broadcasts sent while paused are not
        // seen. The title is therefore rebuilt from the last known gattServiceDiscovered value.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (gattServiceDiscovered) {
            updateConnectionState(mDeviceName + ": " + getString(R.string.connected));
        } else {
            updateConnectionState(mDeviceName + ": " + getString(R.string.disconnected));
            updateSensorState(" ");
            gattServiceDiscovered = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is null after onServiceDisconnected, so disconnect is skipped then.
        if (mBleConnectionService != null) {
            mBleConnectionService.disconnect();
        }
        // Unbinding follows the disconnect, and both fields are then reset for this instance.
        unbindService(mServiceConnection);
        mBleConnectionService = null;
        fromReadActivity = false;
    }

    /**
     * Each info button opens its help popup at the button's last recorded screen position. The
     * null checks skip clicks that come before the first focus change has filled the points.
     */
    private void enableInfoButtonListeners() {
        infoButtonAdvInterval.setOnClickListener(view -> {
            if (pointAdv != null) {
                showPopup_adv(this, pointAdv);
            }
        });
        infoButtonSamplingRateBat.setOnClickListener(view -> {
            if (pointBat != null) {
                showPopup_bat_samplingRate(this, pointBat);
            }
        });
        infoButtonSamplingRateSensor.setOnClickListener(view -> {
            if (pointSensor != null) {
                showPopup_sensor_samplingRate(this, pointSensor);
            }
        });
        infoButtonNotifyIntervalSensor.setOnClickListener(view -> {
            if (pointNotify != null) {
                showPopup_samplingRate_notificationSensor(this, pointNotify);
            }
        });
        infoButtonTXPowerLevel.setOnClickListener(view -> {
            if (pointTXPowerLevel != null) {
                showPopup_tx_power_level(this, pointTXPowerLevel);
            }
        });
    }

    /**
     * runOnUiThread runs the update at once on the main thread and posts it from any other thread,
     * so callers of both setters need not care which thread they are on.
     */
    private void updateConnectionState(String connectionState) {
        runOnUiThread(() -> toolbarBLEStatus.setTitle(connectionState));
    }

    private void updateSensorState(String sensorState) {
        runOnUiThread(() -> toolbarBLEStatus.setSubtitle(sensorState));
    }

    /**
     * Shows a short black snackbar with 15sp white text anchored to mRelativeLayout. Every
     * validation error and status message on this screen goes through it.
     */
    private void showInfo(String message) {
        Snackbar snackbar = Snackbar.make(mRelativeLayout, message, Snackbar.LENGTH_SHORT);
        View viewSnackbar = snackbar.getView();
        viewSnackbar.setBackgroundColor(Color.BLACK);
        TextView tv_infoText = viewSnackbar.findViewById(R.id.snackbar_text);
        tv_infoText.setTextSize(15);
        tv_infoText.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Runs on each focus gain and loss, so the stored points follow the layout as of the last
        // focus change. getLocationOnScreen fills index 0 with x and index 1 with y, in screen
        // pixels.
        int[] location_adv = new int[2];
        int[] location_bat = new int[2];
        int[] location_sensor = new int[2];
        int[] location_notify = new int[2];
        int[] location_tx = new int[2];

        infoButtonAdvInterval.getLocationOnScreen(location_adv);
        infoButtonSamplingRateSensor.getLocationOnScreen(location_sensor);
        infoButtonSamplingRateBat.getLocationOnScreen(location_bat);
        infoButtonNotifyIntervalSensor.getLocationOnScreen(location_notify);
        infoButtonTXPowerLevel.getLocationOnScreen(location_tx);

        pointAdv = new Point();
        pointAdv.x = location_adv[0];
        pointAdv.y = location_adv[1];
        pointBat = new Point();
        pointBat.x = location_bat[0];
        pointBat.y = location_bat[1];
        pointSensor = new Point();
        pointSensor.x = location_sensor[0];
        pointSensor.y = location_sensor[1];
        pointNotify = new Point();
        pointNotify.x = location_notify[0];
        pointNotify.y = location_notify[1];
        pointTXPowerLevel = new Point();
        pointTXPowerLevel.x = location_tx[0];
        pointTXPowerLevel.y = location_tx[1];
    }

    /**
     * Inflates the shared popup layout, sets its help text and shows it as a focusable PopupWindow
     * whose close button dismisses it. The four other showPopup methods repeat these steps and
     * differ only in the text.
     */
    private void showPopup_adv(final Activity context, Point p) {
        LinearLayout viewGroup = context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        ((TextView) layout.findViewById(R.id.textView_popup)).setText(R.string.info_adv);

        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        // A focusable popup takes input focus, so the Back key dismisses the popup before it
        // reaches the activity.
        popup.setFocusable(true);
        // With NO_GRAVITY, x and y are absolute screen coordinates. The popup's top-left corner
        // sits on the info button's top-left corner.
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x, p.y);

        Button mButtonDismiss = layout.findViewById(R.id.btn_close);
        mButtonDismiss.setOnClickListener(view -> popup.dismiss());
    }
    /**
     * Same steps as showPopup_adv, with the battery sampling-rate help text.
     */
    private void showPopup_bat_samplingRate(final Activity context, Point p) {
        LinearLayout viewGroup = context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        ((TextView) layout.findViewById(R.id.textView_popup)).setText(R.string.info_bat_timeout);

        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setFocusable(true);
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x, p.y);

        Button mButtonDismiss = layout.findViewById(R.id.btn_close);
        mButtonDismiss.setOnClickListener(view -> popup.dismiss());
    }
    /**
     * Same steps as showPopup_adv, with the sensor sampling-rate help text.
     */
    private void showPopup_sensor_samplingRate(final Activity context, Point p) {
        LinearLayout viewGroup = context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        ((TextView) layout.findViewById(R.id.textView_popup)).setText(R.string.info_sensor_timeout);

        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setFocusable(true);
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x, p.y);

        Button mButtonDismiss = layout.findViewById(R.id.btn_close);
        mButtonDismiss.setOnClickListener(view -> popup.dismiss());
    }
    /**
     * Same steps as showPopup_adv, with the notification-interval help text.
     */
    private void showPopup_samplingRate_notificationSensor(final Activity context, Point p) {
        LinearLayout viewGroup = context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        ((TextView) layout.findViewById(R.id.textView_popup)).setText(R.string.info_notify);

        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setFocusable(true);
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x, p.y);

        Button mButtonDismiss = layout.findViewById(R.id.btn_close);
        mButtonDismiss.setOnClickListener(view -> popup.dismiss());
    }
    /**
     * Same steps as showPopup_adv, but the text is built at click time so it shows the current
     * bleModuleType.
     */
    private void showPopup_tx_power_level(final Activity context, Point p) {
        LinearLayout viewGroup = context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        // The help text is two resource strings with bleModuleType in between. For a plain String
        // argument, %s does no locale-dependent formatting.
        @SuppressLint("InflateParams") View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        ((TextView) layout.findViewById(R.id.textView_popup)).setText(
                String.format(Locale.GERMANY, getString(R.string.info_change_transmitting_power) + " %s " + getString(R.string.info_in_dBm_possible), bleModuleType));

        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setFocusable(true);
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x, p.y);

        Button mButtonDismiss = layout.findViewById(R.id.btn_close);
        mButtonDismiss.setOnClickListener(view -> popup.dismiss());
    }

    /**
     * Advertising interval. The listener checks discovery, finds the characteristic and requires a
     * write property, then validates the range 20 to 10000 and writes. If the characteristic lacks
     * both write properties, the click does nothing and shows no message.
     */
    private final View.OnClickListener changeAdvertisingIntervalListener = view -> {
        if (gattServiceDiscovered) {
            BluetoothGattCharacteristic bluetoothGattCharacteristicSetADInterval = mBleGattServiceSensor.getCharacteristic(BleConnectionService.AMS4506_BLE_CHAR_UUID_SET_AD_INTERVAL);
            if (bluetoothGattCharacteristicSetADInterval == null) {
                showInfo(getString(R.string.ble_characteristic_not_found));
                return;
            }
            final int bluetoothProperty = bluetoothGattCharacteristicSetADInterval.getProperties();
            // WRITE and WRITE_NO_RESPONSE are separate property bits, and either one allows the
            // write.
            if (((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                String string = mEditTextAdvInterval.getText().toString();
                if (string.equals("")) {
                    showInfo(getString(R.string.please_enter_a_number_gt_0));
                    return;
                }
                int value = Integer.parseInt(string);
                if (value < 20 || value > 10000) {
                    showInfo(getString(R.string.please_enter_number_between_20_and_10000));
                    return;
                }

                // big-endian: one byte up to 127, otherwise two bytes
                if (value > 127) {
                    // For example, 1000 = 0x03E8 is sent as {0x03, 0xE8}. Values from 128 to 255
                    // keep a zero high byte, e.g. 200 as {0x00, 0xC8}.
                    byte[] ble_value = new byte[2];
                    ble_value[0] = (byte) ((value >> 8) & 0xFF);
                    ble_value[1] = (byte) (value & 0xFF);
                    mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetADInterval, ble_value);
                } else {
                    byte[] ble_value = new byte[1];
                    // Values from 20 to 127 fit in one byte with the sign bit clear, e.g. 100 as
                    // {0x64}.
                    ble_value[0] = (byte) value;
                    mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetADInterval, ble_value);
                }
            }
        } else {
           showInfo(getString(R.string.gatt_services_not_discovered));
        }
    };

    /**
     * Sensor sampling rate. The flow matches the advertising listener, but the range is 100 to
     * 500000 and a third, four-byte encoding is added.
     */
    private final View.OnClickListener changeSamplingRateSensorListener = view -> {
        if (gattServiceDiscovered) {
            BluetoothGattCharacteristic bluetoothGattCharacteristicSetSamplingRate = mBleGattServiceSensor.getCharacteristic(BleConnectionService.AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE);
            if (bluetoothGattCharacteristicSetSamplingRate == null) {
                showInfo(getString(R.string.ble_characteristic_not_found));
                return;
            }
            final int bluetoothProperty = bluetoothGattCharacteristicSetSamplingRate.getProperties();
            if (((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                String string = mEditTextSamplingRateSensor.getText().toString();
                if (string.equals("")) {
                    showInfo(getString(R.string.please_enter_a_number_gt_0));
                    return;
                }
                int value = Integer.parseInt(string);
                if (value < 100 || value > 500000) {
                    showInfo(getString(R.string.enter_number_between_100_and_500000));
                    return;
                }
                // Length is chosen by size: up to 127 one byte, 128 to 32767 two bytes, above
                // 32767 four bytes, all big-endian. Since the minimum is 100, the one-byte branch
                // covers only 100 to 127. For example, 40000 = 0x9C40 is sent as {0x00, 0x00,
                // 0x9C, 0x40}.
                if (value > 127) {
                    if (value > 32767) {
                        byte[] ble_value = new byte[4];
                        // Byte 0 is always zero because the cap of 500000 is below 2^24. For
                        // example, 500000 = 0x07A120 is sent as {0x00, 0x07, 0xA1, 0x20}.
                        ble_value[0] = 0;
                        ble_value[1] = (byte) ((value >> 16) & 0xFF);
                        ble_value[2] = (byte) ((value >> 8) & 0xFF);
                        ble_value[3] = (byte) (value & 0xFF);
                        mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetSamplingRate, ble_value);
                    } else {
                        byte[] ble_value = new byte[2];
                        ble_value[0] = (byte) ((value >> 8) & 0xFF);
                        ble_value[1] = (byte) (value & 0xFF);
                        mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetSamplingRate, ble_value);
                    }
                } else {
                    byte[] ble_value = new byte[1];
                    ble_value[0] = (byte) value;
                    mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetSamplingRate, ble_value);
                }
            }
        } else {
            showInfo(getString(R.string.gatt_services_not_discovered));
        }
    };

    /**
     * Battery sampling rate, range 1 to 500, so at most two bytes are sent. For example, 500 =
     * 0x01F4 goes as {0x01, 0xF4} and 60 as {0x3C}.
     */
    private final View.OnClickListener changeSamplingRateBatteryListener = view -> {
        if (gattServiceDiscovered) {

            BluetoothGattCharacteristic bluetoothGattCharacteristicSetSamplingRateBat = mBleGattServiceSensor.getCharacteristic(BleConnectionService.AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE_BAT);
            if (bluetoothGattCharacteristicSetSamplingRateBat == null) {
                showInfo(getString(R.string.ble_characteristic_not_found));
                return;
            }
            final int bluetoothProperty = bluetoothGattCharacteristicSetSamplingRateBat.getProperties();
            if (((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                String string = mEditTextSamplingRateBat.getText().toString();
                if (string.equals("")) {
                    showInfo(getString(R.string.please_enter_a_number_gt_0));
                    return;
                }
                int value = Integer.parseInt(string);
                if (value < 1 || value > 500) {
                    showInfo(getString(R.string.enter_number_between_1_and_500));
                    return;
                }
                if (value > 127) {
                    byte[] ble_value = new byte[2];
                    ble_value[0] = (byte) ((value >> 8) & 0xFF);
                    ble_value[1] = (byte) (value & 0xFF);
                    mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetSamplingRateBat, ble_value);
                } else {
                    byte[] ble_value = new byte[1];
                    ble_value[0] = (byte) value;
                    mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetSamplingRateBat, ble_value);
                }
            }
        } else {
            showInfo(getString(R.string.gatt_services_not_discovered));
        }
    };

    /**
     * Notification interval. Range and one-, two- or four-byte encoding match the sensor
     * sampling-rate listener, and only the characteristic and input field differ. For example,
     * 5000 = 0x1388 is sent as {0x13, 0x88}.
     */
    private final View.OnClickListener changeBleNotifyRateListener = view -> {
        if (gattServiceDiscovered) {
            BluetoothGattCharacteristic bluetoothGattCharacteristicSetNotifyRate = mBleGattServiceSensor.getCharacteristic(BleConnectionService.AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE);
            if (bluetoothGattCharacteristicSetNotifyRate == null) {
                showInfo(getString(R.string.ble_characteristic_not_found));
                return;
            }
            final int bluetoothProperty = bluetoothGattCharacteristicSetNotifyRate.getProperties();
            if (((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                String string = mEditTextNotifyIntervalSensorData.getText().toString();
                if (string.equals("")) {
                    showInfo(getString(R.string.please_enter_a_number_gt_0));
                    return;
                }
                int value = Integer.parseInt(string);
                if (value < 100 || value > 500000) {
                    showInfo(getString(R.string.enter_number_between_100_and_500000));
                    return;
                }
                if (value > 127) {
                    if (value > 32767) {
                        byte[] ble_value = new byte[4];
                        ble_value[0] = 0;
                        ble_value[1] = (byte) ((value >> 16) & 0xFF);
                        ble_value[2] = (byte) ((value >> 8) & 0xFF);
                        ble_value[3] = (byte) (value & 0xFF);
                        mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetNotifyRate, ble_value);
                    } else {
                        byte[] ble_value = new byte[2];
                        ble_value[0] = (byte) ((value >> 8) & 0xFF);
                        ble_value[1] = (byte) (value & 0xFF);
                        mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetNotifyRate, ble_value);
                    }
                } else {
                    byte[] ble_value = new byte[1];
                    ble_value[0] = (byte) value;
                    mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetNotifyRate, ble_value);
                }
            }
        } else {
            showInfo(getString(R.string.gatt_services_not_discovered));
        }
    };

    /**
     * Transmit power. A missing characteristic is reported as not supported rather than as not
     * found, unlike the other four listeners.
     */
    private final View.OnClickListener changeTXPowerLevelListener = view -> {
        if (gattServiceDiscovered) {
            BluetoothGattCharacteristic bluetoothGattCharacteristicSetTXPowerLevel = mBleGattServiceSensor.getCharacteristic(BleConnectionService.AMS4506_BLE_CHAR_UUID_SET_TX_POWER_LEVEL);
            if (bluetoothGattCharacteristicSetTXPowerLevel == null) {
                showInfo(getString(R.string.not_supported));
                return;
            }
            final int bluetoothProperty = bluetoothGattCharacteristicSetTXPowerLevel.getProperties();
            if (((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((bluetoothProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                String string = mEditTextChangeTXPowerLevel.getText().toString();
                // The field takes a sign, so a lone "-" is no number either.
                if (string.equals("") || string.equals("-")) {
                    showInfo(getString(R.string.please_enter_a_number_gt_0));
                    return;
                }
                int value = Integer.parseInt(string);
                // The power level is in dBm, from -40 to 4, the range of both module types.
                if (value < -40 || value > 4) {
                    showInfo(getString(R.string.enter_number_between_minus_40_and_4));
                    return;
                }
                // A level in range goes out as one signed byte, e.g. -20 as 0xEC.
                byte[] ble_value = new byte[1];
                ble_value[0] = (byte) value;
                mBleConnectionService.writeToCharacteristic(bluetoothGattCharacteristicSetTXPowerLevel, ble_value);
            }
        } else {
            showInfo(getString(R.string.gatt_services_not_discovered));
        }
    };

    /**
     * Rebuilt on each invalidateOptionsMenu. Disconnect is offered only after service discovery,
     * so between a connected broadcast and discovery the menu still shows connect.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_config, menu);
        if (gattServiceDiscovered) {
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_disconnect).setVisible(true);
        } else {
            menu.findItem(R.id.menu_connect).setVisible(true);
            menu.findItem(R.id.menu_disconnect).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Connect and disconnect only start the operation. The menu flips once the resulting
        // broadcast has updated gattServiceDiscovered and invalidated the menu again.
        if (menuItem.getItemId() == R.id.menu_connect) {
            if (!gattServiceDiscovered) {

                mBleConnectionService.connect(mDeviceAddress);
            } else {
                showInfo(getString(R.string.already_connected));
            }
            invalidateOptionsMenu();
        } else if (menuItem.getItemId() == R.id.menu_disconnect) {
            if (gattServiceDiscovered) {
                mBleConnectionService.disconnect();
                // The subtitle is blanked at once, while the title changes only when the
                // disconnected broadcast arrives.
                updateSensorState(" ");
            } else {
                showInfo(getString(R.string.already_disconnected));
            }
            invalidateOptionsMenu();
        } else if (menuItem.getItemId() == R.id.menu_go_to_read) {
            // The read screen gets the address, name and ACTIVITY_CONFIG set to true. Unlike the
            // main and detail entries, this one leaves the connection up.
            final Intent goToRead = new Intent(this, ReadSensorDataActivity.class);
            goToRead.putExtra(DEVICE_ADDRESS_CONFIG, mDeviceAddress);
            goToRead.putExtra(DEVICE_NAME_CONFIG, mDeviceName);
            goToRead.putExtra(ACTIVITY_CONFIG, true);
            startActivity(goToRead);
        } else if (menuItem.getItemId() == R.id.menu_main_page) {
            // The service is disconnected before leaving; it stays bound until onDestroy unbinds
            // it, so the screen still works when Back returns to it.
            mBleConnectionService.disconnect();
            fromReadActivity = false;
            final Intent goToMain = new Intent(this, MainActivity.class);
            startActivity(goToMain);
        }  else if (menuItem.getItemId() == R.id.menu_detail_page) {
            // As with the main page, the link is dropped before the detail screen opens. The
            // extras use this screen's own keys, with CHECK_C set to true.
            mBleConnectionService.disconnect();
            Intent goToDetail = new Intent(this, DetailActivity.class);
            goToDetail.putExtra(CHECK_C, true);
            goToDetail.putExtra(DEVICE_ADDRESS_CONFIG, mDeviceAddress);
            goToDetail.putExtra(DEVICE_NAME_CONFIG, mDeviceName);
            startActivity(goToDetail);
        } else if (menuItem.getItemId() == android.R.id.home) {
            // The toolbar's Up arrow is handled as Back. That finishes this activity, and its
            // onDestroy then disconnects and unbinds.
            onBackPressed();
            return true;
        }
        // Every branch, including unknown items, reports the selection as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives the binder for the bindService call in onCreate. The menu handlers and submit
     * listeners call mBleConnectionService without null checks, so they rely on this having run.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // isBluetoothUnavailable decides whether the initialization message is shown. The
            // connect or discover step below runs either way.
            mBleConnectionService = ((BleConnectionService.LocalBinder) service).getBleService();
            if (mBleConnectionService.isBluetoothUnavailable()) {
                showInfo(getString(R.string.unable_to_initialize_Bluetooth));
            }

            // From the read screen, the title is set to connected at once without waiting for a
            // broadcast. Discovery then produces the services-discovered broadcast that fills
            // mBleGattServiceSensor and the flag for this screen.
            if (!fromReadActivity) {
                mBleConnectionService.connect(mDeviceAddress);
            } else {
                updateConnectionState(mDeviceName + ": " + getString(R.string.connected));
                mBleConnectionService.discoverServices();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The platform calls this when the service's process ends unexpectedly, not on
            // unbindService.
            mBleConnectionService = null;
        }
    };

    /**
     * Mirrors the service's local broadcasts into the toolbar title and subtitle, the discovery
     * flag, bleModuleType and the menu. It runs only between onResume and onPause.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BleConnectionService.ACTION_GATT_CONNECTED.equals(action)) {
                updateConnectionState(mDeviceName + ": " + getString(R.string.connected));
                // A connected broadcast alone leaves gattServiceDiscovered false, so writes stay
                // refused until services are discovered.
                invalidateOptionsMenu();
            } else if (BleConnectionService.ACTION_GATT_DISCONNECTED.equals(action)) {
                updateConnectionState(mDeviceName + ": " + getString(R.string.disconnected));
                updateSensorState(" ");
                // Clearing the flag makes every submit listener refuse writes until the next
                // discovery.
                gattServiceDiscovered = false;
                invalidateOptionsMenu();
            } else if (BleConnectionService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // The service object is fetched again on each discovery, so a reconnect replaces
                // the one from an earlier link.
                mBleGattServiceSensor = mBleConnectionService.getSupportedGattServiceSensor();
                final String supportedServices = getString(R.string.bluetooth_services_discovered);
                updateSensorState(supportedServices);
                gattServiceDiscovered = true;
                // If the read is not requested, a fixed default is stored. If it is requested,
                // bleModuleType keeps its previous value until the module-type broadcast arrives
                // and sets it.
                if (!readBleModuleType()) {
                    bleModuleType="ISP1507";
                }
                invalidateOptionsMenu();

            } else if (BleConnectionService.ACTION_CHARACTERISTIC_WRITE_COMPLETE.equals(action)) {
                showInfo(getString(R.string.writing_completed));

            } else if (BleConnectionService.ACTION_GATT_READ_BLE_MODULE_TYPE.equals(action)) {
                // Only the first byte is examined: zero selects one type string and any other
                // value selects the other. A null extra leaves bleModuleType unchanged.
                byte[] ble_module = intent.getByteArrayExtra(BleConnectionService.EXTRA_SENSOR_DATA_READ_BLE_MODULE_TYPE_BYTES);
                if (ble_module != null) {
                    if (ble_module[0] == 0)
                        bleModuleType="ISP1507";
                    else bleModuleType="ISP1907";
                }
            } else if (BleConnectionService.ACTION_GATT_ERROR.equals(action)) {
                // A GATT error changes only the title, while gattServiceDiscovered and the menu
                // stay as they are.
                updateConnectionState(mDeviceName + ": " + getString(R.string.bluetooth_gatt_error));
            } else {
                updateConnectionState(mDeviceName + ": " + getString(R.string.disconnected));
            }
        }
    };

    /**
     * Lists the six actions onReceive handles. A new broadcast needs both an entry here and a
     * branch there.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleConnectionService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleConnectionService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleConnectionService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BleConnectionService.ACTION_CHARACTERISTIC_WRITE_COMPLETE);
        intentFilter.addAction(BleConnectionService.ACTION_GATT_READ_BLE_MODULE_TYPE);
        intentFilter.addAction(BleConnectionService.ACTION_GATT_ERROR);
        return intentFilter;
    }

    /**
     * Asks the service to read the module-type characteristic. The value is not returned here: the
     * receiver's module-type branch handles the reply, so true means only that a read was
     * requested.
     */
    private boolean readBleModuleType(){
        boolean read_success = false;
        try {
            // A null mBleGattServiceSensor, or a characteristic the service lacks, makes this line
            // or the next throw NullPointerException. The catch turns that into a false result.
            BluetoothGattCharacteristic bluetoothGattCharacteristicSensor = mBleGattServiceSensor.getCharacteristic(BleConnectionService.AMS4506_BLE_CHAR_UUID_GET_BLE_MODULE_TYPE);
            final int charaProp = bluetoothGattCharacteristicSensor.getProperties();
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
                mBleConnectionService.readCharacteristicValue(bluetoothGattCharacteristicSensor);
                read_success = true;
                }
                else {
                updateSensorState(getString(R.string.bluetooth_notification_sensor_disabled));
            }
        } catch (NullPointerException es) {
            // service or characteristic missing: report as not read
        }
        return read_success;
    }
}
