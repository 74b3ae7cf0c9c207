/*
 * Connects to one BLE pressure sensor through a bound service, decodes its notifications into
 * pressure and temperature readings, and shows them as toolbar text and two scrolling line charts.
 * onCreate takes the device from the launching intent, builds the charts and binds the service.
 * The receiver, active between onResume and onPause, then walks through connected, services
 * discovered, notify rate read, notifications enabled and data available. Each sample is converted
 * to the chosen unit, checked against an optional limit that can ring an alarm, and may be
 * appended to a user-chosen CSV file on one writer thread. Boolean flags shared by the receiver
 * and the menu decide which actions are allowed.
 */
package de.garrerel.sbr.ams4506;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import services.BleConnectionService;

import utils.YAxisValueFormatter;

public class ReadSensorDataActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Main-looper handler used only to defer the axis and data setup in makeChartPressure and
     * makeChartTemp by 50 ms.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleConnectionService mBleConnectionService;
    /**
     * Sensor GATT service, taken from the bound service when services are discovered; the
     * notify-rate and sensor-data characteristics are looked up in it, so it must be set before
     * either lookup runs.
     */
    private BluetoothGattService mBleGattSensorService;
    private String mDeviceName;
    private String mDeviceAddress;
    private ConstraintLayout constraintLayout;
    private Toolbar toolbarBLEStatus;
    private XAxis xAxisPressure, xAxisTemp;
    private YAxis yAxisPressure, yAxisTemp;
    private LineChart mChartPre;
    private LineChart mChartTemp;
    private TextView tvSensorData;
    /**
     * Last string picked in the unit dialog; it is not reset between dialogs, so pressing OK
     * without a new pick applies the previous choice again.
     */
    private String unit;
    /**
     * Limit from the limit dialog. It is compared with samples already converted to the selected
     * unit, so it is read in whatever unit is active at comparison time.
     */
    private float alarmManagerValue;

    /**
     * X-axis labels: the entry at x = i is labelled with element i, so each list grows by one per
     * sample and is cleared together with its chart data.
     */
    private final ArrayList<String> xValuesPressure = new ArrayList<>();
    private final ArrayList<String> xValuesTemp = new ArrayList<>();

    /**
     * Descriptor of the log document opened for writing by the picker result; null until a file is
     * chosen and again after stopRecording.
     */
    private ParcelFileDescriptor parcelFileDescriptor;
    /**
     * A single thread, so the header, the rows and the final close run in exactly the order they
     * were queued.
     */
    private final ExecutorService logWriter = Executors.newSingleThreadExecutor();
    private boolean loggingEnabled = false;
    private boolean bleNotificationEnabled = false;
    /**
     * True until the first row of a log file is built; stopRecording sets it back so the next file
     * starts with a header line.
     */
    private boolean writeHeader = true;
    /**
     * The unit dialog sets at most one of psi and hpa; both false means mbar.
     */
    private boolean psi = false;
    private boolean hpa = false;
    /**
     * Set when the sensor service is discovered and cleared on disconnect; most menu actions check
     * it before touching the device.
     */
    private boolean gattServiceDiscovered = false;
    /**
     * isLimitLineSet and alarmManagerRegistered must both be true before a sample schedules or
     * cancels the alarm.
     */
    private boolean isLimitLineSet = false;
    private boolean alarmManagerRegistered = false;
    private boolean fromConfigActivity = false;
    /**
     * Derived from the notify rate read from the device; selects HH:mm:ss.SSS instead of HH:mm:ss
     * for chart labels and log rows.
     */
    private boolean enableMilliseconds = false;

    /**
     * Intent extra keys this screen puts on the intents it sends to the configuration and detail
     * screens.
     */
    public static final String CHECK = "CHECK";
    public static final String ACTIVITY_READ = "ACTIVITY_READ";
    public static final String DEVICE_NAME_READ = "DEVICE_NAME_READ";
    public static final String DEVICE_ADDRESS_READ = "DEVICE_ADDRESS_READ";

    private AlarmManager mAlarmManager;
    private BroadcastReceiver mAlarmManagerReceiver;
    private PendingIntent mPendingIntent;
    private MediaPlayer mMediaPlayer;
    /**
     * Request code of the broadcast PendingIntent built in registerAlarmBroadcast.
     */
    public static final int REQUEST_CODE_ALARM = 1;

    // helper method for intent and penedingIntent
    private void registerAlarmBroadcast() {

        //This is the call back function(BroadcastReceiver) which will be call when your
        //alarm time will reached.
        mAlarmManagerReceiver = new BroadcastReceiver() {

            // Plays the default ringtone once each time the alarm broadcast arrives; the player of
            // the previous firing is released first, so one rings at a time.
            @Override
            public void onReceive(Context context, Intent intent) {
                // The ringtone URI is looked up on each firing, so a changed default ringtone is
                // picked up next time.
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (mMediaPlayer != null) mMediaPlayer.release();
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), notificationSound);
                mMediaPlayer.start();
            }
        };

        //register the alarm broadcast here
        getApplicationContext().registerReceiver(mAlarmManagerReceiver, new IntentFilter("test"));
        //we have to create the PendingIntent now before we can start the alarm manager
        mAlarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // The PendingIntent carries the same "test" action the receiver above listens for, so each
        // time AlarmManager fires it the ringtone plays; FLAG_IMMUTABLE keeps the wrapped intent
        // fixed.
        mPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE_ALARM, new Intent("test"), PendingIntent.FLAG_IMMUTABLE);

        // The data handler checks this flag before calling mAlarmManager, which is only assigned
        // in this method.
        alarmManagerRegistered = true;
    }

    /**
     * Cancels a pending alarm, unregisters the receiver and releases any playing ringtone. It
     * needs registerAlarmBroadcast to have run first, since mAlarmManager and the receiver are set
     * there; the flag alarmManagerRegistered is left for the caller to clear.
     */
    public void unregisterAlarmManager() {
        mAlarmManager.cancel(mPendingIntent);
        getApplicationContext().unregisterReceiver(mAlarmManagerReceiver);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    /**
     * Reads the first four bytes as a big-endian unsigned 32-bit number; masking each byte with
     * 0xFF stops sign extension, so the result lies between 0 and 4294967295. Example: 00 01 86 A0
     * gives 100000. At least four bytes are required and any further bytes are ignored.
     */
    public static long unsignedIntTo32BitLong(byte b[]) {
        long value = b[0] & 0xFF;
        value = (value << 8) | (b[1] & 0xFF);
        value = (value << 8) | (b[2] & 0xFF);
        value = (value << 8) | (b[3] & 0xFF);
        return value;
    }


    // service connection for the ble service
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {

            // The local binder hands over the service instance; mBleConnectionService is first
            // non-null here, so menu actions that call it depend on this bind having completed.
            mBleConnectionService = ((BleConnectionService.LocalBinder) service).getBleService();
            if (mBleConnectionService.isBluetoothUnavailable()) {
                showInfo(getString(R.string.unable_to_initialize_Bluetooth));
            }
            // Coming from the configuration screen the code treats the link as already up: it
            // shows connected at once and only restarts service discovery. Any other launch opens
            // a new connection to mDeviceAddress.
            if (!fromConfigActivity) {
                mBleConnectionService.connect(mDeviceAddress);
            } else {
                updateConnectionState(mDeviceName + ": " + getString(R.string.connected));
                mBleConnectionService.discoverServices();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Called only when the service connection is lost unexpectedly, not after
            // unbindService in onDestroy.
            mBleConnectionService = null;
        }
    };


    // read sensor rate from peripheral device
    private void readBleNotificationRateSensor() {

        // A missing notify-rate characteristic ends the start-up chain here, so sensor
        // notifications are then not enabled automatically and must be turned on from the menu.
        BluetoothGattCharacteristic bleGattCharacteristicNotifyRate = mBleGattSensorService.getCharacteristic(BleConnectionService.AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE);

        if (bleGattCharacteristicNotifyRate == null) {
            return;
        }
        final int charaProp = (bleGattCharacteristicNotifyRate.getProperties() | BluetoothGattCharacteristic.PROPERTY_BROADCAST);
        if (charaProp > 0) {
            // The read result arrives later as ACTION_GATT_READ_BLE_NOTIFY_RATE, whose handler
            // sets enableMilliseconds and then enables notifications.
            mBleConnectionService.readCharacteristicValue(bleGattCharacteristicNotifyRate);
            updateSensorState(getString(R.string.receiving_sensor_data));
        } else {
            updateSensorState(getString(R.string.bluetooth_notification_sensor_disabled));
        }
    }

    // enable ble notification for sensor data
    private void enableNotificationForSensorData() {

        // Without the sensor-data characteristic the method returns and bleNotificationEnabled
        // keeps its old value.
        BluetoothGattCharacteristic bleGattCharacteristicRead = mBleGattSensorService.getCharacteristic(BleConnectionService.AMS4506_BLE_CHAR_UUID_NOTIFY_SENSOR_DATA);

        if (bleGattCharacteristicRead == null) {
            return;
        }
        final int charaProp = (bleGattCharacteristicRead.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY);

        if (charaProp > 0) {
            // Samples then arrive as ACTION_DATA_AVAILABLE, and the handler only processes them
            // while bleNotificationEnabled is true, so setting the flag here opens that gate.
            mBleConnectionService.handleCharacteristicNotification(bleGattCharacteristicRead, true);
            bleNotificationEnabled = true;
            updateSensorState(getString(R.string.receiving_sensor_data));

        } else {
            bleNotificationEnabled = false;
            updateSensorState(getString(R.string.bluetooth_notification_sensor_disabled));
        }
    }

    // disable ble notification for sensor data
    // show info popup and update sensor/connection state on screen
    private void disableNotificationForSensorData() {
        // When notifications are already off only a snackbar is shown; this also happens when
        // disconnect, Back or navigation call it with notifications off.
        if (bleNotificationEnabled) {

            BluetoothGattCharacteristic bleGattCharacteristicRead;
            bleGattCharacteristicRead = mBleGattSensorService.getCharacteristic(BleConnectionService.AMS4506_BLE_CHAR_UUID_NOTIFY_SENSOR_DATA);

            if (bleGattCharacteristicRead == null) {
                return;
            }
            final int charaProp = (bleGattCharacteristicRead.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY);

            if (charaProp > 0) {
                // Turns notifications off, resets the subtitle to the services-discovered text and
                // replaces the last reading with the disabled text.
                mBleConnectionService.handleCharacteristicNotification(bleGattCharacteristicRead, false);
                bleNotificationEnabled = false;
                updateSensorState(getString(R.string.bluetooth_services_discovered));
                final String data = getString(R.string.bluetooth_notification_sensor_disabled);
                tvSensorData.setText(data);
            }
        } else {
            showInfo(getString(R.string.bluetooth_notification_sensor_already_disabled));

        }
    }

    // broadcast receiver for the GattBroadcasts
    private final BroadcastReceiver mGattUpdateReceiverRead = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the six actions of makeGattUpdateIntentFilterRead are delivered here, through
            // LocalBroadcastManager on the main thread.
            final String action = intent.getAction();
            if (BleConnectionService.ACTION_GATT_CONNECTED.equals(action)) {
                updateConnectionState(mDeviceName + ": " + getString(R.string.connected));
            } else if (BleConnectionService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Resetting gattServiceDiscovered makes menu actions report not connected;
                // disableNotificationForSensorData then clears bleNotificationEnabled if it was
                // set.
                updateConnectionState(mDeviceName + ": " + getString(R.string.disconnected));
                updateSensorState(" ");
                gattServiceDiscovered = false;

                disableNotificationForSensorData();

            } else if (BleConnectionService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Keeps the sensor service for later characteristic lookups, then starts the chain
                // by reading the notify rate.
                mBleGattSensorService = mBleConnectionService.getSupportedGattServiceSensor();
                String data = getString(R.string.bluetooth_services_discovered);
                updateSensorState(data);
                gattServiceDiscovered = true;
                readBleNotificationRateSensor();


            } else if (BleConnectionService.ACTION_GATT_READ_BLE_NOTIFY_RATE.equals(action)) {
                byte[] value = intent.getByteArrayExtra(BleConnectionService.EXTRA_SENSOR_DATA_READ_NOTIFY_RATE_BYTES);
                // The length extra tells how many bytes are meaningful; the array itself is
                // checked to be at least that long before it is read.
                int valueLength = intent.getIntExtra(BleConnectionService.EXTRA_SENSOR_ARRAY_LENGTH, 0);
                if (value != null) {
                    int interval;
                    long tempValue;

                    // Example: one byte 0xC8 gives 200; two bytes 0x01 0xF4 give 500, the first
                    // byte being shifted as a signed value; any other length with four or more
                    // bytes uses the first four unsigned. Arrays too short for their case return
                    // without enabling notifications.
                    if (valueLength == 1 && value.length >= 1) {
                        interval = (value[0] & 0xFF);
                        tempValue = interval;
                    } else if (valueLength == 2 && value.length >= 2) {
                        interval = value[0] << 8;
                        interval = interval | (value[1] & 0xFF);
                        tempValue = interval;
                    } else if (value.length >= 4) {
                        tempValue = unsignedIntTo32BitLong(value);
                    } else {
                        return;
                    }

                    // if a sampling of < 1 second is set, milliseconds are enabled for the x-axis & log file
                    enableMilliseconds = tempValue < 1000L;
                    // Notifications are only turned on after the rate is known, so
                    // enableMilliseconds is already set when the first sample is formatted.
                    enableNotificationForSensorData();
                }

            } else if (BleConnectionService.ACTION_DATA_AVAILABLE.equals(action)) {
                if (bleNotificationEnabled) {
                    // Samples that arrive while bleNotificationEnabled is false are ignored
                    // entirely: no text, chart, alarm check or log row.
                    byte[] value = intent.getByteArrayExtra(BleConnectionService.EXTRA_SENSOR_DATA_NOTIFY_BYTES);

                    // Payload layout: bytes 0 and 1 a signed big-endian temperature raw value,
                    // byte 2 the value named battPercent, bytes 3 to 6 an unsigned big-endian
                    // pressure raw value, and an optional byte 7. Payloads under seven bytes are
                    // dropped.
                    if (value != null && value.length >= 7) {

                        // value[0] is sign-extended before the shift, so the pair reads as a
                        // signed 16-bit number: 0x09 0xF6 gives 2550 and 0xFF 0x38 gives -200.
                        int temperature = value[0] << 8 | (value[1] & 0xFF);
                        byte battPercent = value[2];
                        // Example: 00 01 8B CD gives 101325, which AMS4506_CalcPressure turns into
                        // 1013.25.
                        int preValue = (int) unsignedIntTo32BitLong(new byte[]{value[3], value[4], value[5], value[6]});


                        byte ambientTemp;
                        String pressureString;
                        String ambientTempMC;
                        float pressureFloat;
                        float ambientTempFloat;


                        // An eighth byte is shown and logged as its signed decimal value; a
                        // seven-byte payload leaves an empty string in its place.
                        if (value.length == 8) {
                            ambientTemp = value[7];
                            ambientTempMC = String.valueOf(ambientTemp);
                        } else {
                            ambientTempMC = "";
                        }

                        // Example: raw temperature 2550 with a battPercent byte of 50 gives (2550
                        // - 50) / 100 = 25.00; raw pressure 101325 gives 1013.25.
                        ambientTempFloat = AMS4506_CalcTemp(temperature, battPercent);
                        pressureFloat = AMS4506_CalcPressure(preValue);

                        // Locale.GERMANY uses a comma as decimal separator, so 1013.25 becomes
                        // "1013,25", which does not clash with the semicolons of the log file.
                        pressureString = String.format(Locale.GERMANY, "%.2f", pressureFloat);
                        String ambientTempFloatString = String.format(Locale.GERMANY, "%.2f", ambientTempFloat);


                        if (psi) {
                            // Converts the value to psi before it is plotted, compared and logged.
                            // Example: 1000.00 * 0.0145038 gives 14.5038, shown as "14,50".
                            pressureFloat = pressureFloat * 0.0145038f;
                            pressureString = String.format(Locale.GERMANY, "%.2f", pressureFloat);
                            String sensorText = getString(R.string.pre_temp_bat_notify_psi, pressureString, ambientTempFloatString, ambientTempMC);
                            tvSensorData.setText(sensorText);

                        } else if (hpa) {

                            // The hpa and mbar branches show the same number; only the resource
                            // string with its unit differs.
                            String sensorText = getString(R.string.pre_temp_bat_notify_hpa, pressureString, ambientTempFloatString, ambientTempMC);
                            tvSensorData.setText(sensorText);

                        } else {
                            String sensorText = getString(R.string.pre_temp_bat_notify_mbar, pressureString, ambientTempFloatString, ambientTempMC);
                            tvSensorData.setText(sensorText);

                        }
                        // Both charts receive the float in the selected unit; the plotting itself
                        // is posted to the UI thread.
                        addReceivingDataToChart(pressureFloat, ambientTempFloat);

                        // pressureFloat is already in the selected unit here, so the limit entered
                        // in the dialog is compared in that same unit. The sample is logged
                        // whether or not this alarm check is active.
                        if (isLimitLineSet && alarmManagerRegistered) {
                            if (pressureFloat > alarmManagerValue) {
                                // A trigger time of 1000 ms after the epoch is already past, so
                                // AlarmManager delivers the broadcast at once. Every further
                                // sample above the limit sets it again with the same
                                // PendingIntent, and a sample at or below the limit cancels one
                                // not yet delivered.
                                mAlarmManager.set(AlarmManager.RTC_WAKEUP, 1000, mPendingIntent);
                            } else {
                                mAlarmManager.cancel(mPendingIntent);
                            }
                        }
                        // add values to log file once logging is active and its file is chosen
                        if (loggingEnabled && parcelFileDescriptor != null) {
                            // pressureString holds the value in the selected unit here, because
                            // the psi branch reformatted it after conversion.
                            writeToFile(pressureString, ambientTempFloatString, ambientTempMC, parcelFileDescriptor);
                        }


                    }
                }

            } else if (BleConnectionService.ACTION_GATT_ERROR.equals(action)) {
                updateConnectionState(mDeviceName + ": " + getString(R.string.bluetooth_gatt_error));
            } else {
                // Any other action delivered here is shown as disconnected.
                updateConnectionState(mDeviceName + ": " + getString(R.string.disconnected));
            }
        }
    };


    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * activity-result registration requires. The chosen document is opened in "w" mode. A
     * cancelled picker or a result without data leaves parcelFileDescriptor null, so no rows are
     * written even if loggingEnabled is already true.
     */
    private final ActivityResultLauncher<Intent> mRequestLogging = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() != null) {
                Uri currentUri = result.getData().getData();
                try {
                    parcelFileDescriptor = getApplication().getContentResolver()
                            .openFileDescriptor(currentUri, "w");

                } catch (FileNotFoundException e) {
                    // If the document cannot be opened, logging is switched off and the whole
                    // screen is closed.
                    loggingEnabled = false;
                    showInfo(getString(R.string.file_not_found));
                    finish();
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);

        toolbarBLEStatus = findViewById(R.id.toolbar_read_nav);

        final Intent intentRead = getIntent();
        // The launching screen decides which extra keys hold address and name: configuration is
        // checked first, then main, and any other launch reads the detail screen's keys.
        final boolean fromMainActivity = intentRead.getBooleanExtra(MainActivity.ACTIVITY_MAIN, false);
        fromConfigActivity = intentRead.getBooleanExtra(ConfigurationActivity.ACTIVITY_CONFIG, false);
        if (fromConfigActivity) {
            mDeviceAddress = intentRead.getStringExtra(ConfigurationActivity.DEVICE_ADDRESS_CONFIG);
            mDeviceName = intentRead.getStringExtra(ConfigurationActivity.DEVICE_NAME_CONFIG);

        } else {
            if (fromMainActivity) {
                mDeviceAddress = intentRead.getStringExtra(MainActivity.DEVICE_ADDRESS_MAIN);
                mDeviceName = intentRead.getStringExtra(MainActivity.DEVICE_NAME_MAIN);
            } else {
                mDeviceAddress = intentRead.getStringExtra(DetailActivity.DEVICE_ADDRESS_DETAIL);
                mDeviceName = intentRead.getStringExtra(DetailActivity.DEVICE_NAME_DETAIL);
            }

        }
        // The toolbar becomes the action bar before the drawer toggle is attached to it.
        setSupportActionBar(toolbarBLEStatus);

        // Navigation menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout_read);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbarBLEStatus, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        constraintLayout = findViewById(R.id.content_view_read);
        mChartPre = findViewById(R.id.chart_pressure_read_nav);
        mChartTemp = findViewById(R.id.chart_temp_read_nav);

        tvSensorData = findViewById(R.id.tv_toolbar_read);

        NavigationView navigationView = findViewById(R.id.nav_view_read);
        navigationView.setNavigationItemSelectedListener(this);

        // The charts are set up before binding, but their data objects only exist after the 50 ms
        // delay; samples arriving earlier are dropped in addPressureEntries and addTempEntries.
        createCharts();
        final Intent gattServiceIntent = new Intent(this, BleConnectionService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
        // connects or restarts discovery.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is active only while the screen is in front, so broadcasts sent while
        // paused are not seen; the title is then rebuilt from gattServiceDiscovered.
        LocalBroadcastManager.getInstance(ReadSensorDataActivity.this).registerReceiver(mGattUpdateReceiverRead,
                makeGattUpdateIntentFilterRead());

        if (gattServiceDiscovered) {
            updateConnectionState(mDeviceName + ": " + getString(R.string.connected));
        } else {
            updateConnectionState(mDeviceName + ": " + getString(R.string.disconnected));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();


        // Matches the registration in onResume, so a paused screen receives no GATT broadcasts.
        LocalBroadcastManager.getInstance(ReadSensorDataActivity.this).unregisterReceiver(mGattUpdateReceiverRead);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The close task of stopRecording is queued before shutdown, because tasks handed to an
        // executor after shutdown are rejected.
        if (loggingEnabled)
            stopRecording();
        // Work handed to the writer still runs; then its thread ends.
        logWriter.shutdown();
        if (alarmManagerRegistered)
            unregisterAlarmManager();

        // Disconnects before unbinding, since mBleConnectionService is cleared right after.
        if (mBleConnectionService != null)
            mBleConnectionService.disconnect();

        unbindService(mServiceConnection);
        mBleConnectionService = null;

        fromConfigActivity = false;
    }


    private void createCharts() {
        // Chart setup touches views, so it runs on the UI thread; each make method then defers its
        // axis and data setup by 50 ms. Calling it again resets both charts to empty.
        this.runOnUiThread(() -> {
            makeChartPressure();
            makeChartTemp();
        });
    }

    // create and show snackbar with info & error messages
    @SuppressLint("ResourceType")
    private void showInfo(String info) {
        // The snackbar is attached to the content layout, so this works only once onCreate has
        // found constraintLayout.
        Snackbar snackbar = Snackbar.make(constraintLayout, info, Snackbar.LENGTH_LONG);
        final View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(Color.BLACK);
        final TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextSize(15);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    // update connection state on screen
    private void updateConnectionState(String status) {
        // Posted to the UI thread so any thread may call it.
        this.runOnUiThread(() -> toolbarBLEStatus.setTitle(status));
    }

    // update sensor data on screen
    private void updateSensorState(String state) {
        // This is called asynchronously because this is called from a broadcast receiver
        this.runOnUiThread(() -> toolbarBLEStatus.setSubtitle(state));
    }

    // this method builds the log file name and asks the user to create the log file
    private boolean requestLogFile() {

        // Pattern dd.MM.yyyy HH:mm:ss; the colons are then swapped for dashes, so a time of
        // 14:05:09 appears as 14-05-09 in the name.
        final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
        final Date date = new Date();
        // write the current date and time to the string datestring
        String dateString = formatter.format(date);
        // replace : with - because the special character is not allowed
        dateString = dateString.replace(":", "-");

        // Name is device name, underscore, date and time, then a resource suffix; createFile adds
        // ".csv".
        final String logFileName = mDeviceName + "_" + dateString + getString(R.string.bluetooth_notification) ;
        createFile(logFileName);

        // Always reports success; the file itself is chosen later and asynchronously through the
        // picker.
        return true;
    }

    private void createFile(String logFileName) {
        // ACTION_CREATE_DOCUMENT lets the user pick where the file is created; its URI comes back
        // to mRequestLogging, which opens the descriptor.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // CATEGORY_OPENABLE asks for a document that can be opened as a stream, with the given
        // type and suggested .csv title.
        intent.setType("application/csv");
        intent.putExtra(Intent.EXTRA_TITLE, logFileName + ".csv");

        mRequestLogging.launch(intent);
    }


    // This method is called to stop recording and close the file.
    private void stopRecording() {
        // The writer closes the file after the rows handed to it before. A cancelled file picker
        // left no descriptor to close.
        final ParcelFileDescriptor descriptor = parcelFileDescriptor;
        // Clearing the field at once stops the data handler, which checks it for null, from
        // queuing further rows.
        parcelFileDescriptor = null;
        // The close runs on the writer behind any rows already queued, so no earlier row is cut
        // off.
        logWriter.execute(() -> {
            try {
                if (descriptor != null) descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        //to reset the header and start with if writeHeader is true with a new file
        writeHeader = true;
        // Logging flag and header flag are reset so the next start begins a new file with a
        // header.
        loggingEnabled = false;
        showInfo(getString(R.string.logging_stopped));
    }

    // This method adds the received data with the current time to a semicolon-separated logfile.
    private void writeToFile(final String pre, final String temp, final String tempMC, final ParcelFileDescriptor pfd) {
        @SuppressLint("SimpleDateFormat") final SimpleDateFormat formatter;
        // The time column uses milliseconds under the same rule as the chart labels, so rows and
        // labels match.
        if (!enableMilliseconds) {
            formatter = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
        } else {
            formatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.GERMANY);
        }

        final Date date = new Date();
        // write the current date and time to the string datestring
        final String datestring = formatter.format(date);

        var header = new StringBuilder();
        final String unitString;
        // The unit text for the header comes from the flags at the time the first row is built.
        if (psi) {
            unitString=  "psi";
        } else if (hpa) {
            unitString = "hpa";
        } else {
            // default pressure unit
            unitString = "mbar";
        }
        //the var writeHeader is from true and will change from false at the end of this method
        if (writeHeader) {
            // Header columns are time, pressure with unit, temperature in °C and battery percent;
            // the last one lines up with tempMC in each row.
            header.append(getString(R.string.time)).append(";").append(getString(R.string.pressure_unit, unitString)).append(";")
                    .append(getString(R.string.temp_c)).append(";").append(getString(R.string.battery_status_percent)).append("\n");
        }
        final var row = new StringBuilder();
        // Example row: "14:05:09;1013,25; 25,50;22", with a space after the second semicolon from
        // the "; " separator.
        row.append(pre).append("; ");
        row.append(temp).append(";").append(tempMC);

        final String payload;
        // Payload and flag are set on the calling thread before the write is queued, so only the
        // first payload of a file carries the header, however far the writer lags behind.
        if (writeHeader) {
            payload = header + datestring + ";" + row + "\n";
            writeHeader = false;
        } else
            payload = datestring + ";" + row + "\n";

        final var writeRow = new Runnable() {
            @Override
            public void run() {
                try {
                    // Writes at the descriptor's current offset, so rows from successive calls
                    // follow each other in the file; an IOException only prints a stack trace and
                    // that row is lost.
                    FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                    fos.write(payload.getBytes());
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // One writer thread keeps the rows, and the header first, in the order they come.
        logWriter.execute(writeRow);

    }

    private void addPressureEntries(float pre) {
        // getData is null until the delayed setup in makeChartPressure has run; a sample arriving
        // before then is dropped without adding a label.
        final LineData data = mChartPre.getData();
        if (data != null) {
            // The pressure set lives at index 0 and is created on the first sample.
            var set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSetPressure();
                data.addDataSet(set);
            }

            // x is the entry count before adding, so samples get x = 0, 1, 2 and so on, matching
            // label positions in xValuesPressure.
            data.addEntry(new Entry(set.getEntryCount(), pre), 0);

            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatterTime;
            if (!enableMilliseconds) {
                formatterTime = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
            } else {
                formatterTime = new SimpleDateFormat("HH:mm:ss.SSS", Locale.GERMANY);
            }

            Date dateTime = new Date();
            // write the current date and time to the string datestring
            String datetime = formatterTime.format(dateTime);
            // Appended right after the entry, so the label index equals the entry's x.
            xValuesPressure.add(datetime);

            // The same formatter is used for the axis labels and the drawn point values.
            YAxisValueFormatter yAxisValueFormatter = new YAxisValueFormatter();
            yAxisPressure.setValueFormatter(yAxisValueFormatter);
            data.setValueFormatter(yAxisValueFormatter);

            //Date label x Axis
            xAxisPressure.setValueFormatter(new IndexAxisValueFormatter(xValuesPressure));

            // notifyDataChanged recomputes the data bounds, and the chart's notifyDataSetChanged
            // then recomputes its axes before the view scrolls to the newest entry.
            data.notifyDataChanged();

            mChartPre.setData(data);
            mChartPre.notifyDataSetChanged();
            mChartPre.moveViewToX(data.getEntryCount());
        }

    }

    private void addTempEntries(float temp) {
        // Same steps as addPressureEntries for the temperature chart and xValuesTemp; getData is
        // null until makeChartTemp's delayed setup has run.
        final LineData data = mChartTemp.getData();
        if (data != null) {
            var set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSetTemp();
                data.addDataSet(set);
            }

            // x equals the entry count before adding, matching the label index in xValuesTemp.
            data.addEntry(new Entry(set.getEntryCount(), temp), 0);

            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatterTime;
            if (!enableMilliseconds) {
                formatterTime = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
            } else {
                formatterTime = new SimpleDateFormat("HH:mm:ss.SSS", Locale.GERMANY);
            }
            Date dateTime = new Date();
            // write the current date and time to the string datestring
           String datetime = formatterTime.format(dateTime);
            xValuesTemp.add(datetime);

            YAxisValueFormatter yAxisValueFormatter = new YAxisValueFormatter();
            yAxisTemp.setValueFormatter(yAxisValueFormatter);

            data.setValueFormatter(yAxisValueFormatter);

            //Date label x Axis
            xAxisTemp.setValueFormatter(new IndexAxisValueFormatter(xValuesTemp));

            data.notifyDataChanged();

            mChartTemp.setData(data);
            mChartTemp.notifyDataSetChanged();
            mChartTemp.moveViewToX(data.getEntryCount());

        }
    }


    private void addReceivingDataToChart(float pre, float temp) {
        // Both charts are updated in one UI-thread task; the extra thread only posts it, so the
        // receiver returns without touching the charts itself.
        final var addEntry = new Runnable() {
            @Override
            public void run() {
                 addPressureEntries(pre);
                addTempEntries(temp);
            }
        };

        new Thread(() -> runOnUiThread(addEntry)).start();

    }

    private LineDataSet createSetPressure() {
        // Blue pressure line, no point circles, values drawn at each point; created on the first
        // pressure sample.
        LineDataSet lineDataSet = new LineDataSet(null, getString(R.string.pressure));
        lineDataSet.setColor(Color.BLUE);
        lineDataSet.setLineWidth(2);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(true);
        return lineDataSet;
    }

    private LineDataSet createSetTemp() {
        // Red temperature line with the same styling as the pressure set.
        LineDataSet lineDataSet = new LineDataSet(null, getString(R.string.temperature));
        lineDataSet.setColor(Color.RED);
        lineDataSet.setLineWidth(2);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(true);


        return lineDataSet;
    }

    // temp chart x axis and y axis
    private void makeChartTemp() {

        // y-Axis description/details (right above y-axis on the screen)
        final Description description = new Description();

        // Description drawn near the top left, above the y-axis, showing the degree sign and C.
        description.setPosition(55f, 25f);
        description.setTextSize(12f);
        description.setText("\u00B0" + "C");
        mChartTemp.setDescription(description);


        // Runs 50 ms later on the main looper; until then getData keeps its old value, and
        // afterwards a fresh empty LineData replaces any earlier entries.
        handler.postDelayed(() -> {
            mChartTemp.setExtraRightOffset(20f);
            mChartTemp.setDoubleTapToZoomEnabled(false);

            mChartTemp.setNoDataText(getString(R.string.no_temperature_data_received));

            LineData data = new LineData();


            // legend
            Legend lAmbiTemp = mChartTemp.getLegend();
            lAmbiTemp.setForm(Legend.LegendForm.CIRCLE);
            lAmbiTemp.setTextColor(Color.BLACK);
            lAmbiTemp.setEnabled(true);

            // x-axis
            xAxisTemp = mChartTemp.getXAxis();

            // to move the labels under the side of the chart
            xAxisTemp.setPosition(XAxis.XAxisPosition.BOTTOM);

            // the first and last x label entry may be clipped at the chart edges
            xAxisTemp.setAvoidFirstLastClipping(false);
            xAxisTemp.setTextColor(Color.BLACK);

            // draw vertical lines on data points
            xAxisTemp.setDrawGridLines(true);
            xAxisTemp.setAxisLineColor(Color.BLACK);

            // Granularity 0.1 with the index label formatter sets the smallest x step between axis
            // labels.
            xAxisTemp.setGranularity(0.1f);
            xAxisTemp.setGranularityEnabled(true);

            // If rotating, the space for the labels will be forced to be available
            xAxisTemp.setLabelRotationAngle(45);
            xAxisTemp.setEnabled(true);


            // y-axis
            yAxisTemp = mChartTemp.getAxisLeft();
            yAxisTemp.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            yAxisTemp.setDrawTopYLabelEntry(true);
            yAxisTemp.setTextColor(Color.BLACK);

            // draw y-axis line
            yAxisTemp.setDrawAxisLine(true);
            yAxisTemp.setDrawZeroLine(false);

            // draw horizontal lines on data points
            yAxisTemp.setDrawGridLines(true);

            yAxisTemp.setDrawLabels(true);
            yAxisTemp.setEnabled(true);

            // Only the left y-axis is shown.
            YAxis yRightAxis = mChartTemp.getAxisRight();
            yRightAxis.setEnabled(false);

            // Labels and data are reset together so label i keeps naming the entry at x = i.
            xValuesTemp.clear();
            mChartTemp.setData(data);
        }, 50); // TODO find correct delay value for data plotting in the graphs
    }

    private void makeChartPressure() {

        // y-Axis description/details (right above y-axis on the screen)
        final Description description = new Description();

        // The description text follows the unit flags at call time; changing the unit calls
        // createCharts again and so updates it.
        description.setPosition(80f, 25f);
        description.setTextSize(12f);

        if(psi) {
            description.setText("psi");
        } else if(hpa){
            description.setText("hpa");
        } else {
            description.setText("mbar");
        }
        mChartPre.setDescription(description);


        handler.postDelayed(() -> {
            mChartPre.setExtraRightOffset(20f);
            mChartPre.setDoubleTapToZoomEnabled(false);

            mChartPre.setNoDataText(getString(R.string.no_pressure_data_received));

            LineData data = new LineData();

            // legend
            Legend lAmbiPre = mChartPre.getLegend();
            lAmbiPre.setForm(Legend.LegendForm.CIRCLE);
            lAmbiPre.setTextColor(Color.BLACK);
            lAmbiPre.setEnabled(true);

            // x-axis
            xAxisPressure = mChartPre.getXAxis();

            // to move the labels under the side of the chart
            xAxisPressure.setPosition(XAxis.XAxisPosition.BOTTOM);

            // the first and last x label entry may be clipped at the chart edges
            xAxisPressure.setAvoidFirstLastClipping(false);

            xAxisPressure.setTextColor(Color.BLACK);

            // draw vertical lines on data points
            xAxisPressure.setDrawGridLines(true);
            xAxisPressure.setAxisLineColor(Color.BLACK);
            xAxisPressure.setGranularity(0.1f);
            xAxisPressure.setGranularityEnabled(true);

            // If rotating, the space for the labels will be forced to be available
            xAxisPressure.setLabelRotationAngle(45);
            xAxisPressure.setEnabled(true);


            // y-axis
            yAxisPressure = mChartPre.getAxisLeft();
            yAxisPressure.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            yAxisPressure.setDrawTopYLabelEntry(true);
            yAxisPressure.setTextColor(Color.BLACK);

            // draw y-axis line
            yAxisPressure.setDrawAxisLine(true);
            yAxisPressure.setDrawZeroLine(false);

            // draw horizontal lines on data points
            yAxisPressure.setDrawGridLines(true);
            yAxisPressure.setDrawLabels(true);
            yAxisPressure.setEnabled(true);

            YAxis yRightAxis = mChartPre.getAxisRight();
            yRightAxis.setEnabled(false);
            // Labels cleared together with the data set below, keeping label i paired with x = i.
            xValuesPressure.clear();
            mChartPre.setData(data);


        }, 50);  // TODO find correct delay value for data plotting in the graphs
    }


    /**
     * A confirmed choice resets both charts through createCharts, so points plotted in the old
     * unit are dropped.
     */
    private void showDialogUnitChange() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] unitArray = getResources().getStringArray(R.array.pressure_unit_array);

        builder.setTitle(getString(R.string.choose_pressure_unit));
        // -1 preselects no item; each click stores the string at that position in unit.
        builder.setSingleChoiceItems(R.array.pressure_unit_array, -1, (dialogInterface, position) -> unit = unitArray[position]);
        builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            // no unit chosen yet
            if (unit == null) {
                return;
            }
            // Only the exact strings "hpa" and "psi" select those units; any other array entry
            // falls to the default branch and means mbar.
            switch (unit) {
                case "hpa" -> {
                    hpa = true;
                    psi = false;
                    createCharts();
                }
                case "psi" -> {
                    psi = true;
                    hpa = false;
                    createCharts();
                }
                default -> {
                    psi = false;
                    hpa = false;
                    createCharts();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Each action checks the flags first and shows a snackbar when it is not allowed; the drawer
     * closes after any item and true marks it handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        final int id = item.getItemId();
        if (id == (R.id.action_notify_sensor_nav)) {

            // Enables notifications only when connected and not yet enabled; otherwise tells which
            // of the two conditions failed.
            if (gattServiceDiscovered && !bleNotificationEnabled) {
                enableNotificationForSensorData();
            } else if (!gattServiceDiscovered) {
                showInfo(getString(R.string.not_connected_please_connect));
            } else {
                showInfo(getString(R.string.bluetooth_notification_already_enabled));
            }

        } else if (id == R.id.action_stop_sensor_notification_nav) {
            if (gattServiceDiscovered) {
                disableNotificationForSensorData();
            } else {
                showInfo(getString(R.string.not_connected_please_connect));
            }

        } else if (id == R.id.action_enable_logging_for_sensor_data_nav) {
            if (gattServiceDiscovered) {
                // to enable logging, the notification for temperature and pressure must be activated
                if (loggingEnabled) {
                    showInfo(getString(R.string.please_stop_logging_first));
                } else {
                    // requestLogFile only launches the picker, so loggingEnabled becomes true
                    // before a file exists; rows are skipped until mRequestLogging sets
                    // parcelFileDescriptor.
                    var t1 = new Thread(() -> {
                        final boolean logFileRequested = requestLogFile();
                        if (logFileRequested) {
                            // Logging needs sample notifications, so they are turned on here if
                            // they are off.
                            if (!bleNotificationEnabled) {
                                enableNotificationForSensorData();
                            }

                            showInfo(getString(R.string.logging_sensor_data_started));

                            loggingEnabled = true;
                            updateSensorState(getString(R.string.logging_sensor_data_started));

                        } else {
                            showInfo(getString(R.string.logging_failed_please_restart_app_and_try_again));
                        }
                    });
                    t1.start();
                }
            } else {
                showInfo(getString(R.string.not_connected_please_connect));
            }


        } else if (id == R.id.action_logger_stop_sensor_read_nav) {
            if (gattServiceDiscovered) {
                if (loggingEnabled) {

                    // Closes the file through the writer and resets the subtitle to plain
                    // receiving.
                    stopRecording();
                    updateSensorState(getString(R.string.receiving_sensor_data));

                } else {
                    showInfo(getString(R.string.no_logging_data));

                }
            } else {
                showInfo(getString(R.string.not_connected_please_connect));
            }
        } else if (id == R.id.action_change_unit_nav) {
            showDialogUnitChange();
        } else if (id == R.id.action_disconnect_sensor_nav) {
            if (gattServiceDiscovered) {
                // The result comes back as ACTION_GATT_DISCONNECTED, whose handler clears the
                // connection flags.
                mBleConnectionService.disconnect();
            } else {
                showInfo(getString(R.string.already_disconnected));
            }
        } else if (id == R.id.action_connect_sensor_nav) {
            if (!gattServiceDiscovered) {
                // Progress of the new connection is reported through the broadcasts handled in
                // mGattUpdateReceiverRead.
                mBleConnectionService.connect(mDeviceAddress);
            } else {
                showInfo(getString(R.string.already_connected));
            }
        } else if (id == R.id.action_set_limitLine_nav) {
            showDialogLimitLine();
        } else if (id == R.id.action_remove_limitLine_nav) {
            if (isLimitLineSet) {
                // Clearing isLimitLineSet also stops samples from scheduling or cancelling the
                // alarm.
                removeLimitLine();
                isLimitLineSet = false;
            } else {
                showInfo(getString(R.string.no_limit_line_set));
            }
        }else if(id == R.id.action_enable_alarmm_nav_read) {
            // A second registration is refused, so the first receiver is not lost.
            if (isLimitLineSet && !alarmManagerRegistered) {
                // Needs a limit line, because samples only check the alarm while isLimitLineSet is
                // true.
                registerAlarmBroadcast();
                showInfo(getString(R.string.alarm_manager_enabled));
            } else {
                showInfo(getString(R.string.set_first_critical_pressure_for_limit_line));
            }
        } else if(id == R.id.action_disable_alarmm_nav_read) {
            if (alarmManagerRegistered) {
                // The flag is cleared here because unregisterAlarmManager leaves it unchanged.
                unregisterAlarmManager();
                alarmManagerRegistered = false;
                showInfo(getString(R.string.alarm_manager_disabled));
            } else {
                showInfo(getString(R.string.no_alarm_manager_registered));
            }
        } else if (id == R.id.action_go_to_config_nav) {
            if (loggingEnabled) {
                showInfo(getString(R.string.please_stop_logging_first));
            } else {
                // Sample notifications are turned off before leaving; ACTIVITY_READ tells the
                // configuration screen it was opened from here.
                disableNotificationForSensorData();
                final Intent intentToConfig = new Intent(this, ConfigurationActivity.class);
                intentToConfig.putExtra(DEVICE_ADDRESS_READ, mDeviceAddress);
                intentToConfig.putExtra(DEVICE_NAME_READ, mDeviceName);
                intentToConfig.putExtra(ACTIVITY_READ, true);
                startActivity(intentToConfig);
            }

        } else if (id == R.id.action_main_page_nav) {
            if (loggingEnabled) {
                showInfo(getString(R.string.please_stop_logging_first));
            } else {
                disableNotificationForSensorData();
                // The service stays bound until onDestroy unbinds it, so the screen still works
                // when Back returns to it.
                mBleConnectionService.disconnect();
                // Cleared so a later service connection on this screen opens a new link instead of
                // only restarting discovery.
                fromConfigActivity = false;
                final Intent intentToMain = new Intent(this, MainActivity.class);
                startActivity(intentToMain);
            }
        } else if (id == R.id.action_detail_page_nav) {
            if (loggingEnabled) {
                showInfo(getString(R.string.please_stop_logging_first));
            } else {
                disableNotificationForSensorData();
                mBleConnectionService.disconnect();

                final Intent intentToDetail = new Intent(this, DetailActivity.class);
                // CHECK marks for the detail screen that it was opened from here.
                intentToDetail.putExtra(CHECK, true);
                intentToDetail.putExtra(DEVICE_ADDRESS_READ, mDeviceAddress);
                intentToDetail.putExtra(DEVICE_NAME_READ, mDeviceName);
                startActivity(intentToDetail);
            }
        } else if (id == android.R.id.home) {
            onBackPressed();
        }
        // Closes the drawer after whichever item was handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout_read);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_read);
        // With the drawer open Back only closes it; the checks below run in both cases, so Back
        // still stops logging and notifications.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
        // Logging and notifications are stopped only while connected, since both need the
        // discovered sensor service.
        if (loggingEnabled && gattServiceDiscovered) {
            stopRecording();
        }
        if (bleNotificationEnabled && gattServiceDiscovered) {
            disableNotificationForSensorData();
        }
    }

    /**
     * Only a successfully parsed number updates alarmManagerValue and marks the limit as set;
     * empty or bad input shows a message and changes nothing.
     */
    private void showDialogLimitLine() {
        final AlertDialog.Builder alertLimitLine = new AlertDialog.Builder(this);

        alertLimitLine.setMessage(getString(R.string.enter_critical_pressure));
        final EditText input = new EditText(this);
        alertLimitLine.setView(input);
        alertLimitLine.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
            final String limitValue = input.getText().toString();
            if (limitValue.isEmpty()) {
                showInfo(getString(R.string.enter_number_first));
            } else {
                try {
                    // Float.parseFloat wants a dot: "1013.5" parses, while "1013,5" throws and
                    // shows the enter-number message.
                    alarmManagerValue = Float.parseFloat(limitValue);
                } catch (NumberFormatException e) {
                    showInfo(getString(R.string.enter_number_first));
                    return;
                }
                // The limit line is drawn asynchronously; the flag is set at once so the next
                // sample already checks it.
                setLimitLine(alarmManagerValue);
                isLimitLineSet = true;
            }
        });
        alertLimitLine.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> dialog.cancel());

        alertLimitLine.show();

    }

    private void addLimitLine(float limit) {

        final LimitLine criticalPressureLine = new LimitLine(limit);

        // Label shows the limit with the unit from the current flags: 1013.5 in mbar gives
        // "1013,50 mbar" after the critical-area text, with the comma from Locale.GERMAN.
        criticalPressureLine.setLabel(getString(R.string.critical_area) + "   " + String.format(Locale.GERMAN, "%.2f %s", limit, psi ? "psi" : hpa ? "hpa" : "mbar"));
        criticalPressureLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        // Dashes and gaps of length 2 with no phase offset.
        criticalPressureLine.enableDashedLine(2.0f, 2.0f, 0.0f);
        criticalPressureLine.setLineColor(Color.RED);
        criticalPressureLine.setLineWidth(2.0f);
        criticalPressureLine.setTextColor(Color.BLACK);
        criticalPressureLine.setTextSize(4.0f);

        // Removing all lines first keeps exactly one limit line; yAxisPressure exists only after
        // the delayed chart setup.
        yAxisPressure.removeAllLimitLines();
        yAxisPressure.addLimitLine(criticalPressureLine);
        // invalidate makes the chart redraw with the new line.
        mChartPre.invalidate();

    }

    private void setLimitLine(float limit) {

        // The line is added on the UI thread; the extra thread only posts the task, and the 10 ms
        // sleep runs on the UI thread after the line is added.
        final var addLimitLineTask = new Runnable() {
            @Override
            public void run() {
                try {
                    addLimitLine(limit);
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        new Thread(() -> runOnUiThread(addLimitLineTask)).start();
    }

    private void removeLimitLine() {
        // Removes every limit line from the pressure axis and redraws the chart.
        yAxisPressure.removeAllLimitLines();
        mChartPre.invalidate();
    }

    /**
     * Lists the six service actions the receiver handles; it is registered in onResume.
     */
    private static IntentFilter makeGattUpdateIntentFilterRead() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleConnectionService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleConnectionService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleConnectionService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BleConnectionService.ACTION_GATT_READ_BLE_NOTIFY_RATE);
        intentFilter.addAction(BleConnectionService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BleConnectionService.ACTION_GATT_ERROR);

        return intentFilter;
    }

    // helper method for calculating pressure values
    private float AMS4506_CalcPressure(int pre) {
        // Divides the raw value by 100: 101325 gives 1013.25, the number shown as mbar or hpa and
        // multiplied for psi in the receiver.
        return (pre / 100.0f);
    }

    //helper method for calculating temperatures and battery status (in % as byte) values
    private float AMS4506_CalcTemp(int temp, byte batt_percent) {
        // Subtracts the byte from the raw value, then divides by 100: 2550 and 0 give 25.50, 2550
        // and 50 give 25.00.
        return ((temp - batt_percent) / 100.0f);
    }
}
