/*
 * Shows live readings from one Bluetooth LE pressure and temperature sensor, found by device
 * address, by decoding its advertising packets. Each new packet is parsed on the UI thread,
 * deduplicated by its sequence number, converted to the chosen pressure unit, written to a text
 * view, appended to two line charts, checked against an optional critical-pressure limit line that
 * can sound the default ringtone through AlarmManager, and optionally appended as a CSV row to a
 * document picked by the user. Scanning follows the activity's resume and pause, and the drawer
 * menu switches scanning, logging, limit line, alarm and unit. Logging state, unit flags and chart
 * axes are fields shared between the scan callback, the menu handlers and the single log-writer
 * thread.
 */
package de.garrerel.sbr.ams4506;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.YAxisValueFormatter;

public class DetailActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static final String DEVICE_NAME_DETAIL = "DEVICE_NAME_DETAIL";
    public static final String DEVICE_ADDRESS_DETAIL = "DEVICE_ADDRESS_DETAIL";
    /**
     * Key under which the advertised service data is looked up in each scan record, to read the
     * time and tick fields.
     */
    public static final ParcelUuid SENSOR_SERVICE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805f9b34fb");

    /**
     * Request code of the broadcast PendingIntent; registerAlarmBroadcast and
     * unregisterAlarmManager must use the same intent and code so that cancel matches the alarm
     * that was set.
     */
    public static final int REQUEST_CODE_ALARM = 1;

    private String mDeviceAddress, mDeviceName, unit;

    private ArrayList<ScanFilter> scanFilterArrayList;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBLEScanner;
    private BroadcastReceiver mAlarmManagerReceiver;
    private Handler mHandler;
    private ScanSettings scanSettings;
    private TextView tvSensorData;
    private Toolbar toolbar;
    private XAxis xAxisPressure;
    private XAxis xAxisTemp;
    private YAxis yAxisPressure;
    private YAxis yAxisTemp;
    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;
    private MediaPlayer mMediaPlayer;

    /**
     * Time labels for the chart x axes, one per plotted entry; index i labels the entry with x
     * value i, so each list must grow and be cleared together with its data set.
     */
    private final ArrayList<String> xValuesPressure = new ArrayList<>();
    private final ArrayList<String> xValuesTemp = new ArrayList<>();

    /**
     * Set once the logger menu item is used and cleared by stopLogging; rows are only written
     * while it is true and a descriptor is open.
     */
    private boolean loggingEnabled = false;
    private boolean mScanning;
    private boolean writeHeader = true;
    /**
     * The two unit flags select psi, hPa or, when both are false, mbar; showDialogUnitChange keeps
     * at most one of them true.
     */
    private boolean psi = false;
    private boolean hpa = false;
    private boolean isLimitLineSet = false;
    private boolean alarmManagerRegistered = false;
    private boolean enableMilliseconds = false;

    /**
     * Last sequence number processed; -1 lies outside the 0..65535 range of an unsigned 16-bit
     * value, so the first packet is always accepted.
     */
    private int sequenceNumberOld = -1;
    /**
     * Critical pressure in the currently selected unit, entered in the limit-line dialog and
     * compared with each converted reading.
     */
    private float alarmManagerValue;

    private ConstraintLayout constraintLayout;
    /**
     * Write descriptor of the CSV document chosen in the picker; null until a document is picked
     * and again after stopLogging.
     */
    private ParcelFileDescriptor parcelFileDescriptor;
    /**
     * One thread runs all file writes and the final close in submission order, so a close queued
     * by stopLogging runs after every row queued before it.
     */
    private final ExecutorService logWriter = Executors.newSingleThreadExecutor();

    private LineChart mChartPressure;
    private LineChart mChartTemp;

    /**
     * Registers an app-context receiver for the "test" action and builds the matching broadcast
     * PendingIntent; the alarm itself is only set later, from the scan callback, while a reading
     * exceeds the limit.
     */
    private void registerAlarmBroadcast() {
        mAlarmManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // One ringtone at a time: the player of the previous firing is released first.
                if (mMediaPlayer != null) mMediaPlayer.release();
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), notification);
                mMediaPlayer.start();
            }
        };
        getApplicationContext().registerReceiver(mAlarmManagerReceiver, new IntentFilter("test"));
        mAlarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        int flags = PendingIntent.FLAG_IMMUTABLE;
        mPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE_ALARM, new Intent("test"),
                flags);
        alarmManagerRegistered = true;
    }

    /**
     * Cancels any pending alarm, unregisters the receiver and releases the ringtone player; it
     * does not clear alarmManagerRegistered, which callers that keep running reset themselves.
     */
    public void unregisterAlarmManager() {
        mAlarmManager.cancel(mPendingIntent);
        getApplicationContext().unregisterReceiver(mAlarmManagerReceiver);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        toolbar = findViewById(R.id.toolbar_detail);

        Intent intent = getIntent();
        boolean fromRead = intent.getBooleanExtra(ReadSensorDataActivity.CHECK, false);
        boolean fromConfiguration = intent.getBooleanExtra(ConfigurationActivity.CHECK_C, false);

        if (fromConfiguration) {
            mDeviceName = intent.getStringExtra(ConfigurationActivity.DEVICE_NAME_CONFIG);
            mDeviceAddress = intent.getStringExtra(ConfigurationActivity.DEVICE_ADDRESS_CONFIG);
        } else if (fromRead) {
            mDeviceName = intent.getStringExtra(ReadSensorDataActivity.DEVICE_NAME_READ);
            mDeviceAddress = intent.getStringExtra(ReadSensorDataActivity.DEVICE_ADDRESS_READ);
        } else {
            mDeviceName = intent.getStringExtra(MainActivity.DEVICE_NAME_MAIN);
            mDeviceAddress = intent.getStringExtra(MainActivity.DEVICE_ADDRESS_MAIN);
        }

        toolbar.setTitle(mDeviceName);
        setSupportActionBar(toolbar);

        // BluetoothManager
        mHandler = new Handler(Looper.getMainLooper());
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        //Navigation Drawer initialisieren
        DrawerLayout drawer = findViewById(R.id.drawer_layout_detail);
        // The toggle ties the drawer to the toolbar's navigation button; syncState shows the icon
        // matching the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        tvSensorData = findViewById(R.id.tv_sensor_data_detail);
        constraintLayout = findViewById(R.id.content_view_detail);

        mChartPressure = findViewById(R.id.chart_pressure_detail);
        mChartTemp = findViewById(R.id.chart_temp_detail);
        // The charts are set up after the axes' views exist; readings that arrive before their
        // delayed setup finishes are dropped because the chart data is still null.
        createCharts();

        NavigationView navigationView = findViewById(R.id.nav_view_detail);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Rebuilds both charts, which also clears their plotted history; used at start and after each
     * unit change.
     */
    private void createCharts() {
        runOnUiThread(() -> {
            makeChartPressure();
            makeChartTemp();
        });
    }

    void showToolbarText(String text) {
        runOnUiThread(() -> {
            toolbar.setSubtitle(text);
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
        startScan();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Scanning stops while the screen is hidden, so no readings are plotted, alarmed or logged
        // then.
        if (mScanning) stopScan();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Logging and the alarm are torn down before the writer is shut down, so the close task is
        // still accepted.
        if (loggingEnabled) stopLogging();
        if (alarmManagerRegistered) unregisterAlarmManager();
        // Work handed to the writer still runs; then its thread ends.
        logWriter.shutdown();
    }

    /**
     * Shows a long Snackbar with white text on black over the content layout.
     */
    private void showInfo(final String info) {
        Snackbar snackbar = Snackbar.make(constraintLayout, info, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.BLACK);
        TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextSize(15);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.action_scan) {
            startScan();
        } else if (item.getItemId() == R.id.action_stop) {
            stopScan();
        } else if (item.getItemId() == R.id.action_logger) {
            if (!loggingEnabled) {
                // requestLogFile only launches the document picker and always returns true.
                // The file descriptor arrives later in mRequestLogging.
                new Thread(() -> {
                    if (requestLogFile()) {
                        if (!mScanning) startScan();
                        showInfo(getString(R.string.logging_started));
                        loggingEnabled = true;
                    } else {
                        showInfo(getString(R.string.logging_failed_please_restart_app_and_try_again));
                    }
                }).start();
            } else {
                showInfo(getString(R.string.please_stop_logging_first));
            }
        } else if (item.getItemId() == R.id.action_stop_logger) {
            if (loggingEnabled) {
                stopLogging();
                showInfo(getString(R.string.logging_stopped));
                if (!mScanning) startScan();
            } else showInfo(getString(R.string.no_logging_data));
        } else if (item.getItemId() == R.id.action_read_sensor) {
            // Leaving this screen is refused while logging, since rows are only written from this
            // activity's scan callback.
            if (loggingEnabled) {
                showInfo(getString(R.string.please_stop_logging_first));
            } else {
                Intent intent = new Intent(this, ReadSensorDataActivity.class);
                intent.putExtra(DEVICE_ADDRESS_DETAIL, mDeviceAddress);
                intent.putExtra(DEVICE_NAME_DETAIL, mDeviceName);
                startActivity(intent);
            }
        } else if (item.getItemId() == R.id.action_sensor_config) {
            if (loggingEnabled) {
                showInfo(getString(R.string.please_stop_logging_first));
            } else {
                Intent intent = new Intent(this, ConfigurationActivity.class);
                intent.putExtra(DEVICE_ADDRESS_DETAIL, mDeviceAddress);
                intent.putExtra(DEVICE_NAME_DETAIL, mDeviceName);
                startActivity(intent);
            }
        } else if (item.getItemId() == R.id.action_main_page) {
            if (loggingEnabled) {
                showInfo(getString(R.string.please_stop_logging_first));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
        } else if (item.getItemId() == R.id.action_set_limitLine) {
            showLimitLineDialog();
        } else if (item.getItemId() == R.id.action_cancel_limitLine) {
            // The flag is kept beside the axis so the alarm entry can require a limit line before
            // it registers.
            if (isLimitLineSet) {
                removeLimitLine();
                isLimitLineSet = false;
            } else showInfo(getString(R.string.no_limit_line_set));
        } else if (item.getItemId() == R.id.action_enable_alarmm_nav_detail) {

            // The alarm can only be enabled once a limit line exists and only once; a second
            // enable while registered shows the set-limit hint instead.
            if (isLimitLineSet && !alarmManagerRegistered) {
                registerAlarmBroadcast();
                showInfo(getString(R.string.alarm_manager_enabled));
            } else showInfo(getString(R.string.set_first_critical_pressure_for_limit_line));
        } else if (item.getItemId() == R.id.action_disable_alarmm_nav_detail) {

            if (alarmManagerRegistered) {
                unregisterAlarmManager();
                alarmManagerRegistered = false;
                showInfo(getString(R.string.alarm_manager_disabled));
            } else showInfo(getString(R.string.no_alarm_manager_registered));
        } else if (item.getItemId() == R.id.action_change_unit_nav_detail) {

            showDialogUnitChange();
        } else if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout_detail);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * A first back press closes an open drawer; only with the drawer closed does the default back
     * behavior run.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout_detail);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the critical pressure as free text; an empty or unparsable entry leaves the previous
     * value and limit line unchanged, for example "1,5" fails Float.parseFloat while "1.5" gives
     * 1.5.
     */
    private void showLimitLineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.enter_critical_pressure));
        EditText editText = new EditText(this);
        builder.setView(editText);

        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            String limitValue = editText.getText().toString();
            if (limitValue.isEmpty()) {
                showInfo(getString(R.string.enter_number_first));
            } else {
                try {
                    alarmManagerValue = Float.parseFloat(limitValue);
                } catch (NumberFormatException e) {
                    showInfo(getString(R.string.enter_number_first));
                    return;
                }
                setLimitLine(alarmManagerValue);
                isLimitLineSet = true;
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Builds a file name from the device name, the current date and time with colons replaced by
     * dashes, and a resource suffix, because colons are not allowed in many file names.
     */
    private boolean requestLogFile() {

        String dateAndTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(new Date()).replace
                (":", "-");
        createFile(mDeviceName + "_" + dateAndTime + getString(R.string.sensor_data));
        return true;
    }

    /**
     * Opens the system create-document picker for a CSV file with the suggested name; the result
     * is handled by mRequestLogging.
     */
    private void createFile(String fileName) {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/csv");
        intent.putExtra(Intent.EXTRA_TITLE, fileName + ".csv");
        mRequestLogging.launch(intent);
    }

    /**
     * Registered as a field so the launcher exists before the activity starts, as the result API
     * requires; on a cancelled picker nothing is opened and parcelFileDescriptor stays null, so no
     * rows are written.
     */
    private final ActivityResultLauncher<Intent> mRequestLogging = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    try {
                        // Mode "w" opens the chosen document for writing; if it cannot be opened
                        // the activity finishes.
                        parcelFileDescriptor = getApplication().getContentResolver().openFileDescriptor(uri, "w");
                    } catch (FileNotFoundException e) {
                        loggingEnabled = false;
                        showInfo(getString(R.string.file_not_found));
                        finish();
                    }
                }
            });

    private void stopLogging() {
        // The writer closes the file after the rows handed to it before. A cancelled document
        // picker left no descriptor to close.
        final ParcelFileDescriptor descriptor = parcelFileDescriptor;
        parcelFileDescriptor = null;
        logWriter.execute(() -> {
            try {
                if (descriptor != null) descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // The next log file gets its own header row.
        writeHeader = true;
        loggingEnabled = false;
    }

    /**
     * Builds one CSV row of time, pressure, temperature and battery with semicolons, since the
     * German locale formats the numbers with decimal commas; example rows after the header:
     * "12:00:01;1013,25; 24,95;87".
     */
    private void writeToFile(String pre, String temp, String bat, ParcelFileDescriptor parcelFileDescriptor) {

        String dateAndTime;
        if (!enableMilliseconds) {
            dateAndTime = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(new Date());
        } else {
            dateAndTime = new SimpleDateFormat("HH:mm:ss.SSS", Locale.GERMANY).format(new Date());
        }

        StringBuilder header = new StringBuilder();
        String pressureUnit;
        // The header names the unit in force when the first row of a file is written; a later unit
        // change does not rewrite it.
        if (psi) pressureUnit = "psi";
        else if (hpa) pressureUnit = "hpa";
        else pressureUnit = "mbar";
        if (writeHeader) {
            header.append(getString(R.string.time)).append(";")
                    .append(getString(R.string.pressure_unit, pressureUnit)).append(";")
                    .append(getString(R.string.temp_c)).append(";")
                    .append(getString(R.string.battery_status_percent)).append("\n");
        }
        StringBuilder row = new StringBuilder();
        row.append(pre).append("; ");
        row.append(temp).append(";").append(bat);

        String writeData;
        if (writeHeader) {
            // The header goes out in the same write as the first row, and the flag is cleared
            // here, before the task runs, so a second row built meanwhile gets no header.
            writeData = header + dateAndTime + ";" + row + "\n";
            writeHeader = false;
        } else {
            writeData = dateAndTime + ";" + row + "\n";
        }
        // Rows are written by one writer thread, in the order they come, so file I/O stays off the
        // UI thread.
        Runnable runnable = () -> {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                fileOutputStream.write(writeData.getBytes());
                fileOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
        logWriter.execute(runnable);
    }

    /**
     * Removes every limit line from the pressure axis and redraws; the alarm flags are handled by
     * the caller.
     */
    private void removeLimitLine() {
        yAxisPressure.removeAllLimitLines();
        mChartPressure.invalidate();
    }

    /**
     * Builds a dashed red line with its label at the top right; removing all lines first keeps at
     * most one limit line on the axis.
     */
    private void addLimitLine(float value) {

        LimitLine ll = new LimitLine(value);
        // The label names the selected unit; the line sits at the entered value on the current
        // pressure axis.
        ll.setLabel(getString(R.string.critical_area) + "   " + String.format(Locale.GERMAN, "%.2f %s",
                value, psi ? "psi" : hpa ? "hpa" : "mbar"));
        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll.enableDashedLine(2, 2, 0f);
        ll.setLineColor(Color.RED);
        ll.setLineWidth(2f);
        ll.setTextColor(Color.BLACK);
        ll.setTextSize(4.0f);

        yAxisPressure.removeAllLimitLines();
        yAxisPressure.addLimitLine(ll);
        mChartPressure.invalidate();
    }

    /**
     * Hands the drawing to the UI thread, since the chart may only be touched there; the dialog
     * button calls this on the UI thread as well.
     */
    private void setLimitLine(float value) {
        Runnable runnable = () -> {
            try {
                addLimitLine(value);
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        };

        new Thread(() -> runOnUiThread(runnable)).start();
    }

    /**
     * Appends one pressure reading: its x value is the data set's current entry count, so entries
     * get x 0, 1, 2, ... and the time label added to xValuesPressure at the same index names it.
     */
    private void addPressureEntries(float pre) {

        LineData data = mChartPressure.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);

            // After makeChartPressure the LineData is empty, so the first reading creates the data
            // set at index 0.
            if (set == null) {
                set = createSetPressure();
                data.addDataSet(set);
            }

            data.addEntry(new Entry(set.getEntryCount(), pre), 0);

            String dateAndTime;
            if (!enableMilliseconds) {
                dateAndTime = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(new Date());
            } else {
                dateAndTime = new SimpleDateFormat("HH:mm:ss.SSS", Locale.GERMANY).format(new Date());
            }

            xValuesPressure.add(dateAndTime);

            YAxisValueFormatter yAxisValueFormatter = new YAxisValueFormatter();
            yAxisPressure.setValueFormatter(yAxisValueFormatter);
            data.setValueFormatter(yAxisValueFormatter);

            // A new index formatter is attached on each entry so the axis reads the labels of the
            // grown list.
            xAxisPressure.setValueFormatter(new IndexAxisValueFormatter(xValuesPressure));

            data.notifyDataChanged();


            mChartPressure.setData(data);
            mChartPressure.notifyDataSetChanged();
            // Scrolls the view to the newest entry so the latest reading stays visible.
            mChartPressure.moveViewToX(data.getEntryCount());
        }
    }

    /**
     * Same steps as addPressureEntries for the temperature chart, with its own label list.
     */
    private void addTempEntries(float temp) {

        LineData data = mChartTemp.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSetTemp();
                data.addDataSet(set);
            }

            data.addEntry(new Entry(set.getEntryCount(), temp), 0);

            String dateAndTime;
            if (!enableMilliseconds) {
                dateAndTime = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(new Date());
            } else {
                dateAndTime = new SimpleDateFormat("HH:mm:ss.SSS", Locale.GERMANY).format(new Date());
            }

            xValuesTemp.add(dateAndTime);

            YAxisValueFormatter yAxisValueFormatter = new YAxisValueFormatter();
            yAxisTemp.setValueFormatter(yAxisValueFormatter);
            data.setValueFormatter(yAxisValueFormatter);

            xAxisTemp.setValueFormatter(new IndexAxisValueFormatter(xValuesTemp));

            data.notifyDataChanged();

            mChartTemp.setData(data);
            mChartTemp.notifyDataSetChanged();
            mChartTemp.moveViewToX(data.getEntryCount());
        }
    }

    /**
     * Plots one decoded pair; both appends run in one UI-thread task, so the two charts always
     * gain an entry together.
     */
    private void addReceivingDataToChart(float pre, float temp) {
        Runnable runnable = () -> {
            addPressureEntries(pre);
            addTempEntries(temp);
        };
        Thread t = new Thread(() -> runOnUiThread(runnable));
        t.start();
    }

    /**
     * Blue pressure line without point circles but with value labels on each point.
     */
    private LineDataSet createSetPressure() {
        LineDataSet set = new LineDataSet(null, getString(R.string.pressure));
        set.setColor(Color.BLUE);
        set.setLineWidth(2f);
        set.setDrawCircles(false);
        set.setDrawValues(true);
        return set;
    }

    /**
     * Red temperature line, styled like the pressure line.
     */
    private LineDataSet createSetTemp() {
        LineDataSet set = new LineDataSet(null, getString(R.string.temperature));
        set.setColor(Color.RED);
        set.setLineWidth(2f);
        set.setDrawCircles(false);
        set.setDrawValues(true);
        return set;
    }

    /**
     * Sets the °C description at once, then after 50 ms configures legend and axes, clears the
     * time labels and installs an empty LineData, which discards the previous history.
     */
    private void makeChartTemp() {

        Description description = new Description();
        description.setPosition(55f, 25f);
        description.setTextSize(12);
        description.setText("°C");
        mChartTemp.setDescription(description);

        // The axis fields are only assigned in this delayed task, so the entry and limit-line
        // methods must not run before it.
        mHandler.postDelayed(() -> {

            mChartTemp.setExtraRightOffset(20f);
            mChartTemp.setDoubleTapToZoomEnabled(false);
            mChartTemp.setNoDataText(getString(R.string.no_temperature_data_received));

            LineData data = new LineData();

            Legend legend = mChartTemp.getLegend();
            legend.setForm(Legend.LegendForm.CIRCLE);
            legend.setTextColor(Color.BLACK);
            legend.setEnabled(true);

            xAxisTemp = mChartTemp.getXAxis();
            xAxisTemp.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxisTemp.setAvoidFirstLastClipping(false);
            xAxisTemp.setTextColor(Color.BLACK);
            xAxisTemp.setDrawGridLines(true);
            xAxisTemp.setAxisLineColor(Color.BLACK);
            xAxisTemp.setGranularity(1);
            xAxisTemp.setGranularityEnabled(true);
            xAxisTemp.setLabelRotationAngle(45);
            xAxisTemp.setEnabled(true);

            yAxisTemp = mChartTemp.getAxisLeft();
            yAxisTemp.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            yAxisTemp.setDrawTopYLabelEntry(true);
            yAxisTemp.setTextColor(Color.BLACK);
            yAxisTemp.setDrawAxisLine(true);
            yAxisTemp.setDrawZeroLine(false);
            yAxisTemp.setDrawGridLines(true);
            yAxisTemp.setEnabled(true);

            YAxis yAxis = mChartTemp.getAxisRight();
            yAxis.setEnabled(false);

            xValuesTemp.clear();
            mChartTemp.setData(data);
        }, 50);
    }

    /**
     * Same setup as makeChartTemp for pressure; the description shows the unit chosen when the
     * chart was built.
     */
    private void makeChartPressure() {

        Description description = new Description();
        description.setPosition(80f, 25f);
        description.setTextSize(12);
        if (psi) description.setText("psi");
        else if (hpa) description.setText("hpa");
        else description.setText("mbar");
        mChartPressure.setDescription(description);

        mHandler.postDelayed(() -> {

            mChartPressure.setExtraRightOffset(20f);
            mChartPressure.setDoubleTapToZoomEnabled(false);
            mChartPressure.setNoDataText(getString(R.string.no_pressure_data_received));

            LineData data = new LineData();

            Legend legend = mChartPressure.getLegend();
            legend.setForm(Legend.LegendForm.CIRCLE);
            legend.setTextColor(Color.BLACK);
            legend.setEnabled(true);

            xAxisPressure = mChartPressure.getXAxis();
            xAxisPressure.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxisPressure.setAvoidFirstLastClipping(false);
            xAxisPressure.setTextColor(Color.BLACK);
            xAxisPressure.setDrawGridLines(true);
            xAxisPressure.setAxisLineColor(Color.BLACK);
            xAxisPressure.setGranularity(1);
            xAxisPressure.setGranularityEnabled(true);
            xAxisPressure.setLabelRotationAngle(45);
            xAxisPressure.setEnabled(true);

            yAxisPressure = mChartPressure.getAxisLeft();
            yAxisPressure.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            yAxisPressure.setDrawTopYLabelEntry(true);
            yAxisPressure.setTextColor(Color.BLACK);
            yAxisPressure.setDrawAxisLine(true);
            yAxisPressure.setDrawZeroLine(false);
            yAxisPressure.setDrawGridLines(true);
            yAxisPressure.setDrawLabels(true);
            yAxisPressure.setEnabled(true);

            YAxis yAxis = mChartPressure.getAxisRight();
            yAxis.setEnabled(false);

            xValuesPressure.clear();
            mChartPressure.setData(data);
        }, 50);
    }

    /**
     * Marks scanning stopped, updates the toolbar, drops any pending stop task and stops the
     * scanner if one was obtained.
     */
    private void stopScan() {

        mScanning = false;
        showToolbarText(getString(R.string.scanning_for_sensor_advertising_data_stopped));
        mHandler.removeCallbacks(mStopScanningTask);
        if (mBLEScanner != null) {
            mBLEScanner.stopScan(scanCallback);
        }
    }

    /**
     * Starts a low-latency scan with report delay 0, so each advertisement is delivered at once,
     * filtered to the one device address.
     */
    private void startScan() {

        mScanning = true;
        showToolbarText(getString(R.string.receiving_advertising_data));
        // The scanner is null while Bluetooth is off, in which case the posted start does nothing
        // apart from the toolbar text.
        mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build();
        // A fresh filter list per call keeps repeated starts from collecting duplicate filters.
        scanFilterArrayList = new ArrayList<>();
        mHandler.post(() -> {
            if (mBLEScanner != null) {

                ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(mDeviceAddress).build();
                scanFilterArrayList.add(scanFilter);
                mBLEScanner.startScan(scanFilterArrayList, scanSettings, scanCallback);
            }
        });
    }

    /**
     * Reads the first four bytes as an unsigned big-endian value; for example 0x00 0x01 0x86 0xA0
     * gives 100000. The array must hold at least four bytes.
     */
    public static long unsignedIntTo32BitLong(byte[] value) {
        long result = 0;
        result = result | (value[0] & 0xFF);
        result <<= 8;
        result = result | (value[1] & 0xFF);
        result <<= 8;
        result = result | (value[2] & 0xFF);
        result <<= 8;
        result = result | (value[3] & 0xFF);
        return result;
    }

    /**
     * Reads the first two bytes as an unsigned big-endian value from 0 to 65535; for example 0x01
     * 0x02 gives 258.
     */
    public static int unsignedShortTo16BitInt(byte[] value) {
        int result = 0;
        result = result | (value[0] & 0xff);
        result <<= 8;
        result = result | (value[1] & 0xff);
        return result;
    }

    /**
     * Scan stop as a Runnable so it can be removed from mHandler by reference in stopScan.
     */
    private final Runnable mStopScanningTask = this::stopScan;

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Runnable runnable = () -> {
                byte[] data = Objects.requireNonNull(result.getScanRecord()).getBytes();
                byte[] serviceData = result.getScanRecord().getServiceData(SENSOR_SERVICE_UUID);
                String rssi = String.valueOf(result.getRssi());

                if ((data != null) && (data.length > 0)) {

                    //Sequenznummer
                    byte[] sequenceNumber = new byte[]{data[7],
                            data[8]};
                    int sequenceNumberNew = unsignedShortTo16BitInt(sequenceNumber); // 2 Bytes

                    if (serviceData != null) {
                        // The high byte keeps its sign, so ticksOfTheSecond lies between -32768
                        // and 32767.
                        int msh = serviceData[8] << 8;
                        int msl = serviceData[9] & 0xff;
                        int ticksOfTheSecond = msh | msl;
                        // The time is serviceData[0..3], most significant byte first.
                        long timeCheck = unsignedIntTo32BitLong(serviceData); // 4 Bytes

                        // Milliseconds are shown on chart labels and log rows only when both the
                        // tick and time fields are below 1000; for example ticks 250 and time 12
                        // enable them, ticks 1500 disables them.
                        enableMilliseconds = !(ticksOfTheSecond >= 1000) && !(timeCheck >= 1000);
                    }

                    // Signed 16-bit raw temperature; for example bytes 0x09 and 0xC4 give 2500.
                    int tH = data[9] << 8;
                    int tL = data[10] & 0xff;
                    int temperature = (tH | tL); // 2 Bytes

                    byte fraction = data[11]; // 1 Byte

                    byte[] unsignPressure = new byte[]{data[12],
                            data[13], data[14],
                            data[15]}; // 4 Bytes
                    // The cast keeps the low 32 bits, so raw values above 2147483647 become
                    // negative; for example 101325 gives 1013.25 after AMS4506_CalcPressure.
                    int rawPressure = (int) unsignedIntTo32BitLong(unsignPressure);

                    byte batteryValue = data[16]; // 1 Byte

                    // Repeated advertisements carry the same sequence number, so only a changed
                    // number is shown, plotted, checked and logged once.
                    if (sequenceNumberOld != sequenceNumberNew) {

                        sequenceNumberOld = sequenceNumberNew;
                        float temp = AMS4506_CalcTemp(temperature, fraction);
                        float pre = AMS4506_CalcPressure(rawPressure);
                        String pressureString = String.format(Locale.GERMANY, "%.2f", pre);
                        String temperatureString = String.format
                                (Locale.GERMANY, "%.2f", temp);
                        // The battery byte is formatted signed, giving values from -128 to 127.
                        String battery = String.format(Locale.GERMANY, "%d", batteryValue);

                        if (psi) {
                            // mbar to psi. Example: 1013.25 × 0.0145038 ≈ 14.70. The converted
                            // value is also what gets plotted and compared against the limit line.
                            // hPa needs no conversion because 1 hPa equals 1 mbar.
                            pre *= 0.0145038f;
                            pressureString = String.format(Locale.GERMANY, "%.2f", pre);
                            String s = getString(R.string.pre_temp_bat_rssi_advice_psi, pressureString, temperatureString,
                                    batteryValue, rssi);
                            tvSensorData.setText(s);
                        } else if (hpa) {
                            String s = getString(R.string.pre_temp_bat_rssi_advice_hpa, pressureString, temperatureString,
                                    batteryValue, rssi);
                            tvSensorData.setText(s);
                        } else {
                            String s = getString(R.string.pre_temp_bat_rssi_advice_mbar, pressureString, temperatureString,
                                    batteryValue, rssi);
                            tvSensorData.setText(s);
                        }

                        // Pressure is plotted in the selected unit, so it lines up with a limit
                        // line entered in that unit.
                        addReceivingDataToChart(pre, temp);

                        // The limit-line alarm is checked first; the row is logged whether or not
                        // the alarm is active.
                        if (isLimitLineSet && alarmManagerRegistered) {
                            if (pre > alarmManagerValue) {
                                // The trigger time of 1000 ms after the epoch lies in the past, so
                                // AlarmManager delivers the broadcast immediately; it is set again
                                // on every new reading above the limit.
                                mAlarmManager.set(AlarmManager.RTC_WAKEUP, 1000, mPendingIntent);
                            } else {
                                // A reading at or below the limit cancels any alarm still pending.
                                mAlarmManager.cancel(mPendingIntent);
                            }
                        }
                        if (loggingEnabled && parcelFileDescriptor != null) {
                            writeToFile(pressureString, temperatureString, battery, parcelFileDescriptor);
                        }
                    }
                }
            };
            Thread t = new Thread(() -> runOnUiThread(runnable));
            t.start();
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Lets the user choose a pressure unit; the choice is kept in unit even across dialog
     * openings, and the list starts with nothing checked.
     */
    private void showDialogUnitChange() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] sensorTypes = getResources().getStringArray(R.array.pressure_unit_array);
        builder.setTitle(getString(R.string.choose_pressure_unit));
        builder.setSingleChoiceItems(R.array.pressure_unit_array, -1, (dialog, which)
                -> unit = sensorTypes[which]);

        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            // no unit chosen yet
            if (unit == null) {
                return;
            }

            // Matches the array entry text; "psi" and "hpa" set their flag, every other entry
            // selects mbar, and each case rebuilds both charts so old readings in another unit are
            // cleared.
            switch (unit) {
                case "psi":
                    psi = true;
                    hpa = false;
                    createCharts();
                    break;
                case "hpa":
                    hpa = true;
                    psi = false;
                    createCharts();
                    break;
                default:
                    psi = false;
                    hpa = false;
                    createCharts();
                    break;
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Scales the raw value by 1/100, for example 101325 to 1013.25 mbar.
     */
    private float AMS4506_CalcPressure(int rawPressure) {

        return (rawPressure / 100.0f);
    }

    /**
     * Subtracts the fraction byte from the raw value before scaling by 1/100; for example raw 2500
     * with fraction 5 gives (2500 - 5) / 100 = 24.95 °C.
     */
    private float AMS4506_CalcTemp(int rawTemp, byte fractionTemp) {

        return (((rawTemp - fractionTemp) / 100.0f));
    }
}
