/*
 * Scans for Bluetooth LE advertisements, decodes sensor readings from matching packets, shows them
 * in a list, and can append them to one CSV file per chosen device. Permission requests pass
 * through requestPermission, which uses pendingPermission and askedPermissions so that only one
 * request waits at a time. A granted scan permission restarts the scan. Each scan result is
 * handled on the UI thread, where it updates the list adapter and, while logging, hands a row to
 * writeToFile, which writes it on its own thread. Tapping rows fills listDeviceAddresses and
 * listDeviceNames, which drive the menu, the address filter and the single-device screens. Logging
 * runs from startLogging, which asks for the files, to stopLogging, which closes them.
 */
package de.garrerel.sbr.ams4506;

import adapter.MyBaseScanAdapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.snackbar.Snackbar;

import device.ExtendedBleDevice;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * * Class: MainActivity
 * * Find all Bluetooth devices around you and show MAC address.
 * * You can take also logging: Will be create a log-file for every single device.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Extra keys that carry the selected device's address and name, and a flag set when the launch
     * comes from this screen, to the detail, read and configuration screens.
     */
    public static final String DEVICE_ADDRESS_MAIN = "DEVICE_ADDRESS_MAIN";
    public static final String DEVICE_NAME_MAIN = "DEVICE_NAME_MAIN";
    public static final String ACTIVITY_MAIN = "ACTIVITY_MAIN";

    /**
     * Backing list of the list adapter; "show only selected" replaces it with the result of
     * getSelectedDevices.
     */
    private ArrayList<ExtendedBleDevice> listViewItems = new ArrayList<>();

    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBLEScanner;
    private ScanSettings scanSettings;
    private ArrayList<ScanFilter> scanFilterArrayList;

    private String language;
    private Toolbar toolbar;

    /**
     * Set by startScan and cleared by stopScan; the menu shows start or stop from it, and other
     * paths check it before restarting.
     */
    private boolean mScanning;
    /**
     * On releases before Android 12, onResume sets this to true. Otherwise only the
     * enable-Bluetooth dialog sets it, when it returns OK with no data. On Android 12 and later it
     * decides whether onResume requests permissions again and whether it restarts the scan.
     */
    private boolean mBluetoothAdapterEnabled = false;
    // The permission whose request waits for the user's answer, and those asked for on this screen.
    private String pendingPermission;
    private final Set<String> askedPermissions = new HashSet<>();
    private LinearLayout mLinearLayout;
    private ListView mDeviceListView;
    private MyBaseScanAdapter mBleDeviceListAdapter;

    /**
     * Names copied from the selection when logging starts. Its size is the number of files, and of
     * distinct devices, that must be present before any row is written.
     */
    private final List<String> loggingList = new LinkedList<>();
    /**
     * Address and name of each tapped device, kept in tap order; the single-device screens read
     * index 0 and run only when exactly one device is selected.
     */
    private final List<String> listDeviceAddresses = new LinkedList<>();
    private final List<String> listDeviceNames = new LinkedList<>();
    /**
     * Address to name of each logged device that has sent a packet since logging began; rows are
     * written only once its size equals loggingList's size.
     */
    private final IndexXYMap<String, String> seenLoggedDevices = new IndexXYMap<>();

    /**
     * Device name to the last sequence number taken while logging; a packet that repeats the
     * stored number is not written again.
     */
    private final IndexXYMap<String, Integer> sequenceNumberMap = new IndexXYMap<>();
    /**
     * File path to the open descriptor. mRequestLogging fills it as each file dialog is confirmed,
     * and stopLogging closes and clears it.
     */
    private final IndexXYMap<String, ParcelFileDescriptor> parcelFileDescriptorMap = new IndexXYMap<>();

    // Paths of the log files whose header is written: each file's first line carries it.
    private final Set<String> filesWithHeader = new HashSet<>();
    /**
     * Seed for each name in sequenceNumberMap. It starts at -1, below the 0 to 65535 range of the
     * decoded number, so in the first session each device's first packet counts as new. After that
     * it holds the last number taken.
     */
    private int sequenceNumberOld = -1;

    private boolean loggingEnabled = false;
    /**
     * When true, startScan filters on the selected addresses instead of matching every device;
     * clearList sets it back to false.
     */
    private boolean showOnlySelectedDevices = false;

    /**
     * Builds unchecked placeholder rows that hold only an address, one per selected address in
     * selection order; later scan results fill them in through the adapter.
     */
    private ArrayList<ExtendedBleDevice> getSelectedDevices() {
        ArrayList<ExtendedBleDevice> list = new ArrayList<>();
        for (String adress : listDeviceAddresses){
            ExtendedBleDevice bleDevice = new ExtendedBleDevice();
            bleDevice.setChecked(false);
            bleDevice.setDeviceAddress(adress);
            list.add(bleDevice);
        }
        return list;
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requests run again on every onResume; here they cover the first start before the list
        // adapter is attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        mLinearLayout = findViewById(R.id.rel_layout_main);
        mDeviceListView = findViewById(R.id.list_view_with_scanned_devices);
        mHandler = new Handler(Looper.getMainLooper());

        //Use this check to determine whether BLE is supported on the device.
        //Then you can either selectively disable BLE-related features or display a dialog
        //that informs the user they can't use the application without the required feature.
        if (isBleSupported()){
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            showInfo(getString(R.string.bluetooth_not_supported));
        }
        //Ensures Bluetooth is enabled on the device.
        //If Bluetooth is not currently enabled, fire an intent to display a dialog asking the user to grant permission to enable it.
        //Request BLE permission for scanning and connect with the smart device.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // On Android 12 and later, connect is asked first. While that dialog waits,
            // requestPermission holds back the scan request, so a later onResume asks for it once
            // the connect answer has cleared pendingPermission.
            if(!mBluetoothAdapterEnabled) {
                requestPermission(mRequestBluetoothConnectPermission, Manifest.permission.BLUETOOTH_CONNECT);
            }
            if(!mBluetoothAdapterEnabled) {
                requestPermission(mRequestBluetoothScanPermission, Manifest.permission.BLUETOOTH_SCAN);
            }
        }else if (isBleDisabled()){
            // On older releases Bluetooth itself is switched on through the system dialog; its
            // result comes back to mRequestBluetoothAdapter.
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mRequestBluetoothAdapter.launch(enableBTIntent);
        }

        mDeviceListView.setOnItemClickListener(listViewItemClickListener);
        // The adapter wraps listViewItems, so onOptionsItemSelected and clearList must replace it
        // whenever that list object changes.
        mBleDeviceListAdapter = new MyBaseScanAdapter(getApplicationContext(), listViewItems);
        mDeviceListView.setAdapter(mBleDeviceListAdapter);
    }

    private final AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every tap stops the scan. It starts again from the menu, a permission callback or
            // onResume.
            stopScan();
            final ExtendedBleDevice listViewItem = mBleDeviceListAdapter.getDevice(position);
            CheckBox cb = view.findViewById(R.id.cb);

            // The tap toggles selection. A checked row whose address is listed is removed from
            // both lists, and an unchecked row whose address is missing is added to both. Names
            // are removed by value, so with two devices of the same name the first such name goes.
            if (listViewItem.isChecked()){
                if (listDeviceAddresses.contains(mBleDeviceListAdapter.getDevice(position).getAddress())){
                    listDeviceAddresses.remove(mBleDeviceListAdapter.getDevice(position).getAddress());
                    listDeviceNames.remove(mBleDeviceListAdapter.getDevice(position).getDeviceName());
                    cb.setChecked(false);
                    listViewItem.setChecked(false);
                }
            }else{
                if (!listDeviceAddresses.contains(mBleDeviceListAdapter.getDevice(position).getAddress())) {
                    listDeviceAddresses.add(mBleDeviceListAdapter.getDevice(position).getAddress());
                    listDeviceNames.add(mBleDeviceListAdapter.getDevice(position).getDeviceName());
                    cb.setChecked(true);
                    listViewItem.setChecked(true);
                }
            }
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        // On Android 12 and later the flag stays false unless the enable dialog reported success,
        // so the restart at the end usually comes from the scan permission callback instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if(!mBluetoothAdapterEnabled) {
                requestPermission(mRequestBluetoothConnectPermission, Manifest.permission.BLUETOOTH_CONNECT);
            }
            if(!mBluetoothAdapterEnabled) {
                requestPermission(mRequestBluetoothScanPermission, Manifest.permission.BLUETOOTH_SCAN);
            }
        }else{
            // A phone without Bluetooth LE has no adapter to enable.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mRequestBluetoothAdapter.launch(enableBTIntent);
            }
            // Before Android 12 the flag is set whether or not the user enabled the adapter, so
            // the scan restarts on every resume.
            mBluetoothAdapterEnabled = true;
        }

        // Asked on every resume. If already granted, the callback runs at once and may open the
        // location settings when GPS is off.
        requestPermission(mRequestFineLocation, Manifest.permission.ACCESS_FINE_LOCATION);

        if (mBluetoothAdapterEnabled){
            // Stopping first unregisters scanCallback, because starting a second scan with a
            // callback already in use fails.
            stopScan();
            startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the descriptors here keeps files from staying open after the screen is gone.
        if (loggingEnabled){
            stopLogging();
        }
        if (mScanning) {
            stopScan();
        }
        listDeviceAddresses.clear();
        listDeviceNames.clear();
    }

    /**
     * Use a subtitle in the Toolbar
     * @param strMsg -> String with the subtitle message
     */
    void showToolbarText(String strMsg){
        // This is posted to the UI thread, so it may be called from any thread.
        runOnUiThread(() -> toolbar.setSubtitle(strMsg));
    }

    /**
     * Check for BLE support
     */
    private boolean isBleSupported(){
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    /**
     * Returns true if Bluetooth is not enabled (or no adapter is available)
     */
    private boolean isBleDisabled(){
        final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // With no adapter the expression yields true, so Bluetooth counts as disabled.
        return !(adapter != null ? adapter.isEnabled() : false);
    }


    /**
     * Opens the system location settings; the result is not observed, so the user returns to this
     * screen by hand.
     */
    void enableGps(){
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    public void checkGpsStatus(){
        LocationManager locationManager = (LocationManager) this.getSystemService (Context.LOCATION_SERVICE );
        // Only the GPS provider is checked; when it is off the settings screen opens.
        boolean deviceGpsIsEnabled = locationManager .isProviderEnabled (LocationManager. GPS_PROVIDER) ;
        if (!deviceGpsIsEnabled) {
            enableGps();
        }
    }

    /**
     * Launches the permission request. A granted permission is answered at once without asking;
     * one not granted is asked only while no other request waits for the user, since Android
     * answers a second open request as denied, and only once here, so a denial is not asked again
     * on every resume.
     */
    private void requestPermission(ActivityResultLauncher<String> request, String permission) {
        // The RequestPermission contract answers an already granted permission at once with true,
        // so the callback runs without a dialog and pendingPermission is left alone.
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            request.launch(permission);
        } else if (pendingPermission == null && askedPermissions.add(permission)) {
            pendingPermission = permission;
            request.launch(permission);
        }
    }

    private final ActivityResultLauncher<String> mRequestFineLocation = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onActivityResultLocation);

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void onActivityResultLocation(Boolean isGranted) {
        // The pending mark is cleared only if this permission was the one waiting, so another
        // request's mark survives.
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(pendingPermission)) pendingPermission = null;
        if (!isGranted) {
            showInfo(getString(R.string.permission_GPS_denied));
        } else {
            checkGpsStatus();
        }

    }

    private final ActivityResultLauncher<String> mRequestBluetoothScanPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onActivityResultBLEScanning);

    @SuppressLint("MissingPermission")
    private void onActivityResultBLEScanning(Boolean isGranted) {
        if (Manifest.permission.BLUETOOTH_SCAN.equals(pendingPermission)) pendingPermission = null;
        if (!isGranted) {
            showInfo(getString(R.string.permission_Bluetooth_scanning_denied));
        } else {
            // When scan permission is granted, the adapter is asked to enable if it is off, and
            // the scan is restarted. A phone without Bluetooth LE has no adapter.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
                // Scan permission does not turn on the adapter, so the enable dialog is launched
                // too; the scan restarts below without waiting for its answer.
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mRequestBluetoothAdapter.launch(enableBTIntent);
            }
            showInfo(getString(R.string.permission_Bluetooth_scanning_allowed));
            stopScan();
            startScan();
        }
    }

    private final ActivityResultLauncher<String> mRequestBluetoothConnectPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onActivityResultBLEConnecting);

    private void onActivityResultBLEConnecting(Boolean isGranted) {
        if (Manifest.permission.BLUETOOTH_CONNECT.equals(pendingPermission)) pendingPermission = null;
        if (!isGranted) {
            showInfo(getString(R.string.permission_Bluetooth_connection_denied));
        }
    }


    private final ActivityResultLauncher<Intent> mRequestBluetoothAdapter = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // The flag is set only for RESULT_OK with no returned data; any other result leaves it as
        // it was.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() == null){
                mBluetoothAdapterEnabled = true;
            }
        }
    });

    /**
     * Show information messages into small black boxes
     * @param info -> Information message
     */
    private void showInfo(String info) {
        // The snackbar is anchored to the root layout and recoloured to white 15 sp text on black.
        final Snackbar snackbar = Snackbar.make(mLinearLayout, info, Snackbar.LENGTH_LONG);
        final View view = snackbar.getView();
        view.setBackgroundColor(Color.BLACK);
        final TextView text = view.findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextSize(15);
        text.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Create menu with options
     * @param menu -> Menu for the toolbar
     * @return -> always true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Visibility depends on how many devices are selected. For example, size 1 shows start log
        // and the detail, read and config pages, while size 2 hides the three pages and keeps
        // start log.
        int size = listDeviceAddresses.size();
        MenuItem scan = menu.findItem(R.id.action_start_scan);
        MenuItem stop_scan = menu.findItem(R.id.action_stop_scan);
        MenuItem start_log = menu.findItem(R.id.action_start_log);
        MenuItem stop_log = menu.findItem(R.id.action_stop_log);
        MenuItem show_checked_devices = menu.findItem(R.id.action_show_only_selected);
        MenuItem checked_devices = menu.findItem(R.id.action_show_checked_devices);
        MenuItem show_logging_devices = menu.findItem(R.id.action_show_logging_devices);
        MenuItem detail_page = menu.findItem(R.id.action_show_detail_page);
        MenuItem read_page = menu.findItem(R.id.action_show_read_page);
        MenuItem config_page = menu.findItem(R.id.action_show_config_page);
        MenuItem setting = menu.findItem(R.id.action_setting);

        // onCreateOptionsMenu only runs again after invalidateOptionsMenu, which is why scan and
        // logging changes call it.
        scan.setVisible(!mScanning);
        stop_scan.setVisible(mScanning);

        start_log.setVisible(!loggingEnabled && size > 0);
        stop_log.setVisible(loggingEnabled);

        show_logging_devices.setVisible(loggingEnabled);

        show_checked_devices.setVisible(size > 0);

        detail_page.setVisible(size == 1);
        read_page.setVisible(size == 1);
        config_page.setVisible(size == 1);

        checked_devices.setVisible(size > 0);

        setting.setVisible(true);

        return true;
    }

    /**
     * What to do when a specific menu item is selected
     * @param item -> Selected Item from Menu
     * @return -> always true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_start_scan){

            startScan();

        } else if (item.getItemId() == R.id.action_stop_scan) {

            stopScan();

        } else if (item.getItemId() == R.id.action_show_only_selected) {

            // Switches to selected-only mode with a new list of placeholders and a new adapter;
            // the scan then filters on those addresses.
            if (listDeviceNames.size() > 0) {
                showOnlySelectedDevices = true;
                listViewItems = getSelectedDevices();
                mBleDeviceListAdapter = new MyBaseScanAdapter(getApplicationContext(), listViewItems);
                mDeviceListView.setAdapter(mBleDeviceListAdapter);
                if (!mScanning) startScan();
            }else{
                showInfo(getString(R.string.please_select_more_sensors));
            }
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.action_show_detail_page) {

            // The single-device pages need exactly one selected device and no active logging; the
            // scan is stopped before leaving.
            if (listDeviceNames.size() == 1) {
                if (!loggingList.isEmpty()){
                    showInfo(getString(R.string.please_stop_logging_first));
                }else {
                    if (mScanning) stopScan();
                    goToDetailPage();
                }
            }else{
                showInfo(getString(R.string.please_select_only_one_sensor));
            }
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.action_show_config_page) {

            if (listDeviceNames.size() == 1) {
                if (!loggingList.isEmpty()){
                    showInfo(getString(R.string.please_stop_logging_first));
                }else {
                    if (mScanning) stopScan();
                    goToConfigPage();
                }
            }else{
                showInfo(getString(R.string.please_select_only_one_sensor));
            }
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.action_show_read_page) {

            if (listDeviceNames.size() == 1) {
                if (!loggingList.isEmpty()){
                    showInfo(getString(R.string.please_stop_logging_first));
                }else {
                    if (mScanning) stopScan();
                    goToReadPage();
                }
            }else{
                showInfo(getString(R.string.please_select_only_one_sensor));
            }
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.action_start_log) {

            // The selection is copied into loggingList before startLogging, which reads that list
            // and then clears the selection lists.
            if (!loggingEnabled){
                // startLogging runs on the UI thread, like the scan callback that reads the same
                // lists and maps.
                loggingList.addAll(listDeviceNames);
                startLogging();
            }else{
                showInfo(getString(R.string.please_stop_logging_first));
            }
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.action_stop_log) {

            if (loggingEnabled){
                // After logging stops, scanning resumes if it had been stopped.
                stopLogging();
                if (!mScanning){
                    startScan();
                }
            }else{
                showInfo(getString(R.string.no_logging_data));
            }

        } else if (item.getItemId() == R.id.action_clear_list) {

            // Clearing needs a non-empty adapter; otherwise the user is told the list is empty.
            if (!mBleDeviceListAdapter.isEmpty()) {
                clearList();
            }else{
                showInfo(getString(R.string.empty_list));
            }
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.action_show_logging_devices) {

            if (loggingEnabled) {
                showInfo(loggingList.toString());
            }else{
                showInfo(getString(R.string.empty_list));
            }
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.action_show_checked_devices) {

            if (listDeviceNames.size() > 0) {
                showInfo(listDeviceNames.toString());
            }else{
                showInfo(getString(R.string.no_sensor_selected));
            }
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.action_setting) {

            showDialogChangeLanguage();

        } else if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }
        return true;
    }

    /**
     * Dialog for changing the language.
     * Possible options EN or DE
     */
    private void showDialogChangeLanguage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String [] language_titles = getResources().getStringArray(R.array.pref_available_languages_titles);

        builder.setTitle(getString(R.string.select_language));
        // No entry is preselected (-1). Each tap stores the title, and OK compares it with the
        // first or second title to pick the language tag; with neither picked, OK changes nothing.
        builder.setSingleChoiceItems(R.array.pref_available_languages_titles, -1, (dialogInterface, i) -> language = language_titles[i]);
        builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            if (language_titles[0].equals(language)){
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(getString(R.string.en)));

            } else if (language_titles[1].equals(language)) {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(getString(R.string.de)));
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.cancel());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clear the list with the scan results
     */
    private void clearList(){
        // Resets the list, the selection and the selected-only mode, then restarts the scan, which
        // now matches every device because showOnlySelectedDevices is false.
        runOnUiThread(() -> {
            mBleDeviceListAdapter.clear();
            listViewItems.clear();
            showOnlySelectedDevices = false;
            listDeviceAddresses.clear();
            listDeviceNames.clear();
            mBleDeviceListAdapter = new MyBaseScanAdapter(getApplicationContext(), listViewItems);
            mDeviceListView.setAdapter(mBleDeviceListAdapter);
            stopScan();
            startScan();
        });
    }

    @SuppressLint("MissingPermission")
    private void goToDetailPage(){
        // The intent is built and started on a worker thread. Index 0 of both lists is the single
        // selected device that the menu check required.
        new Thread(() -> {
            Intent intent = new Intent(MainActivity.this, DetailActivity.class);
            intent.putExtra(DEVICE_ADDRESS_MAIN, listDeviceAddresses.get(0));
            intent.putExtra(DEVICE_NAME_MAIN, listDeviceNames.get(0));
            startActivity(intent);
        }).start();
    }

    @SuppressLint("MissingPermission")
    private void goToConfigPage(){
        new Thread(() -> {
            Intent intent = new Intent(MainActivity.this, ConfigurationActivity.class);
            intent.putExtra(DEVICE_ADDRESS_MAIN, listDeviceAddresses.get(0));
            intent.putExtra(DEVICE_NAME_MAIN, listDeviceNames.get(0));
            intent.putExtra(ACTIVITY_MAIN, true);
            startActivity(intent);
        }).start();
    }

    @SuppressLint("MissingPermission")
    private void goToReadPage(){
        new Thread(() -> {
            Intent intent = new Intent(MainActivity.this, ReadSensorDataActivity.class);
            intent.putExtra(DEVICE_ADDRESS_MAIN, listDeviceAddresses.get(0));
            intent.putExtra(DEVICE_NAME_MAIN, listDeviceNames.get(0));
            intent.putExtra(ACTIVITY_MAIN, true);
            startActivity(intent);
        }).start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Logging
     */
    private void startLogging(){
        // Each logged name is seeded in sequenceNumberMap. requestLogFiles returns as soon as it
        // has launched the file dialogs, so loggingEnabled becomes true before any file exists,
        // and rows wait in the scan callback until every descriptor has arrived.
        if (loggingList.isEmpty()){
            showInfo(getString(R.string.please_first_select_a_sensor));
        }else{
            for (String logging : loggingList) {
                sequenceNumberMap.put(logging, sequenceNumberOld);
            }
            if (requestLogFiles()){
                // The selection is emptied once it is copied, so start log is hidden from the menu
                // until logging stops.
                listDeviceNames.clear();
                listDeviceAddresses.clear();
                showInfo(getString(R.string.logging_started));
                if (!mScanning) {
                    startScan();
                }
                loggingEnabled = true;
            }else{
                showInfo(getString(R.string.logging_failed_please_restart_app_and_try_again));
            }
        }
    }

    private void stopLogging(){
        // Each opened descriptor is closed (a cancelled file dialog opened none), before the maps
        // and list are cleared below.
        for (int i = 0; i < parcelFileDescriptorMap.size(); i++) {
            try {
                parcelFileDescriptorMap.getYByIndex(i).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        parcelFileDescriptorMap.clear();
        seenLoggedDevices.clear();
        sequenceNumberMap.clear();
        loggingList.clear();
        loggingEnabled = false;
        // The next logging session's files get their headers again.
        filesWithHeader.clear();
        showInfo(getString(R.string.logging_stopped));
        invalidateOptionsMenu();
    }

    private boolean requestLogFiles(){
        // Each name in loggingList gets its own file; the list is non-empty when startLogging
        // calls this.
        if (listDeviceNames == null){
            showInfo(getString(R.string.please_first_select_a_sensor));
            return false;
        }else{
            for (String dev_name : loggingList) {
                // Colons become hyphens for the file name, for example 13:45:07 turns into
                // 13-45-07; the rest of the pattern is kept.
                String timestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(new Date()).replace(":", "-");//for unique file name
                String outputFile = dev_name + "_" + timestamp + getString(R.string.sensor_data);
                createFile(outputFile);
            }
            return true;
        }
    }

    private final ActivityResultLauncher<Intent> mRequestLogging = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // A cancelled dialog returns a different result code and opens nothing, so
        // parcelFileDescriptorMap stays smaller than loggingList and no rows are written.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() != null) {
                Uri uri = result.getData().getData();

                try {
                    // The URI path is the key; the scan callback finds a device's file by
                    // searching for the device name inside this path.
                    String path = uri.getPath();
                    if (path != null) {
                        ParcelFileDescriptor parcelFileDescriptor = getApplication().getContentResolver().openFileDescriptor(uri, "w");
                        parcelFileDescriptorMap.put(path, parcelFileDescriptor);
                    } else {
                        showInfo(getString(R.string.logging_failed));
                    }
                } catch (FileNotFoundException e) {
                    // A file that cannot be opened for writing ends logging and closes this
                    // screen.
                    loggingEnabled = false;
                    showInfo(getString(R.string.file_not_found));
                    finish();
                }
            }
        }
    });

    private void createFile(String title) {
        // Opens the system document creator with the suggested title plus ".csv"; the chosen URI
        // arrives in mRequestLogging.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/csv");
        intent.putExtra(Intent.EXTRA_TITLE, title + ".csv");
        mRequestLogging.launch(intent);
    }

    private void writeToFile(final String pressure, final String temp, final String batt, final ParcelFileDescriptor parcelFileDescriptor, final boolean withHeader) {
        final StringBuilder stringBuilder = new StringBuilder();
        final StringBuilder output = new StringBuilder();
        String timestamp = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(new Date());//only show time

        // The header's column titles are resource strings joined by semicolons, matching the row
        // layout below.
        if (withHeader){
            String header = getString(R.string.time) + ";" + getString(R.string.pressure_mbar) + ";" + getString(R.string.temp_c) + ";" + getString(R.string.battery_status_percent) + "\n";
            stringBuilder.append(header);
        }

        // The pressure separator has a trailing space. For example, pressure "1013,25", temp
        // "21,4" and status "3" at 12:30:05 give the row 12:30:05;1013,25; 21,4;3.
        output.append(pressure + "; ");
        output.append(temp + ";");
        output.append(batt);

        // A file's first write prepends the header. Each line reads "HH:mm:ss;pressure;
        // temp;battery", separated by semicolons because the German-formatted numbers use commas.
        final String csvOutput = withHeader ? (stringBuilder.toString() + timestamp + ";" + output.toString() + "\n") :
                (timestamp + ";" + output.toString() + "\n");

        final Runnable runnable = () -> {
              try {
                  // The stream wraps the shared descriptor and is flushed but not closed, because
                  // closing it would also close the descriptor later rows need; stopLogging closes
                  // it instead.
                  FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                  fileOutputStream.write(csvOutput.getBytes());
                  fileOutputStream.flush();
              } catch (IOException e) {
                  e.printStackTrace();
              }
        };

        // Each row is written on a new thread, so the file write does not run on the UI thread.
        Thread addCsvData = new Thread(runnable);
        addCsvData.start();
    }

    @SuppressLint("MissingPermission")
    private void startScan(){
        showToolbarText(getString(R.string.scanning_for_devices));
        // The flag is set before the scan is posted, so the menu and callers see scanning as
        // started even if no scanner exists.
        mScanning = true;
        // The scanner is fetched again on every start (there is none without a Bluetooth LE
        // adapter), and the scan only starts if it is non-null.
        mBLEScanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        // A report delay of 0 delivers each result at once to onScanResult rather than in batches.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
        scanFilterArrayList = new ArrayList<>();

        // Filters are built when the posted task runs, from the addresses selected at that moment.
        // Without selected-only mode a single empty filter matches every device.
        mHandler.post(() -> {
            if (mBLEScanner != null) {
                if (showOnlySelectedDevices) {
                    for (String deviceAdress : listDeviceAddresses) {
                        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(deviceAdress).build();
                        scanFilterArrayList.add(scanFilter);
                    }
                }else{
                    ScanFilter scanFilter = new ScanFilter.Builder().build();
                    scanFilterArrayList.add(scanFilter);
                }
                invalidateOptionsMenu();
                mBLEScanner.startScan(scanFilterArrayList, scanSettings, scanCallback);
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void stopScan(){
        // Clears the flag and stops the current scanner if one was fetched; scanCallback is the
        // key that identifies the running scan.
        mScanning = false;
        showToolbarText(getString(R.string.scanning_for_devices_stopped));
        mHandler.removeCallbacks(mStopScanningTask);
        if (mBLEScanner != null) {
            mBLEScanner.stopScan(scanCallback);
        }
        invalidateOptionsMenu();
    }

    /**
     * A runnable that calls stopScan; stopScan removes any posted copy of it.
     */
    private final Runnable mStopScanningTask = this::stopScan;

    private final ScanCallback scanCallback = new ScanCallback() {

        @RequiresApi(api = Build.VERSION_CODES.S)
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // All decoding and list work runs on the UI thread, where onOptionsItemSelected and
            // startLogging change the same lists and maps.
            final Runnable runnable = () -> {
                final byte[] scanRecord = Objects.requireNonNull(result.getScanRecord()).getBytes();
                // Bytes up to index 18 are read, so shorter records are skipped.
                if (scanRecord == null || scanRecord.length < 19) {
                    return;
                }
                final String address = result.getDevice().getAddress();
                final String device_name = result.getDevice().getName();
                final String rssi = String.valueOf(result.getRssi());

                final byte codeByte0 = scanRecord[17];
                final byte codeByte1 = scanRecord[18];

                // Only named devices whose record has the characters 'e' and 'o' at indices 17 and
                // 18 are decoded and listed; all others are ignored.
                if (device_name != null && codeByte0 == 'e' && codeByte1 == 'o'){
                    // Fields are big-endian: the sequence number at indices 7 and 8, temperature
                    // at 9 and 10 with its offset at 11, pressure at 12 to 15 and the status byte
                    // at 16.
                    final byte[] sequence_number = new byte[] {scanRecord[7], scanRecord[8]};
                    final byte[] temperature = new byte[] {scanRecord[9], scanRecord[10]};
                    final byte[] pressure = new byte[] {scanRecord[12], scanRecord[13], scanRecord[14], scanRecord[15]};

                    final int sequence_number_2_bytes = unsignedShortTo16BitInt(sequence_number);
                    // The high byte is not masked, so it sign-extends. For example, bytes 0xFF
                    // 0x38 give -256 | 56 = -200, which is -2.00 before the offset.
                    final int temperature_2_bytes = ((temperature[0] << 8) | (temperature[1] & 0xFF));
                    final byte temperature_offset_1_byte = scanRecord[11];
                    final int pressure_4_bytes = (int) unsignedIntTo32BitLong(pressure);
                    final byte status_region_1_byte = scanRecord[16];

                    final float pressure_result = AMS4506_CalcPressure(pressure_4_bytes);
                    final float temp_result = AMS4506_CalcTemp(temperature_2_bytes, temperature_offset_1_byte);
                    // German locale formatting uses a decimal comma, for example 1013.25 becomes
                    // "1013,25"; that is why the CSV columns are separated by semicolons.
                    final String displayPressure = String.format(Locale.GERMANY, "%.2f", pressure_result);
                    final String displayTemp = String.format(Locale.GERMANY, "%.1f", temp_result);
                    // The status byte is signed, so 0xFF prints as -1.
                    final String displayStatusRegion = String.format(Locale.GERMANY, "%d", status_region_1_byte);

                    if (loggingEnabled) {

                        // For the entry matching this device's name, a changed sequence number is
                        // stored and the device's file is looked up by index in
                        // parcelFileDescriptorMap.
                        for (int i = 0; i < sequenceNumberMap.size(); i++) {
                            String key_name = sequenceNumberMap.getXByIndex(i);
                            int value_sequence = sequenceNumberMap.getYByIndex(i);

                            if (key_name.equals(device_name)) {
                                if (value_sequence != sequence_number_2_bytes) {
                                    sequenceNumberOld = sequence_number_2_bytes;
                                    sequenceNumberMap.put(device_name, sequenceNumberOld);

                                    for (int j = 0; j < sequenceNumberMap.size(); j++) {

                                        // Until every file dialog has returned a descriptor,
                                        // returning here ends the whole runnable, so this packet
                                        // is neither written nor added to the list.
                                        if (parcelFileDescriptorMap.size() != loggingList.size()){
                                            return;
                                        }
                                        String key = parcelFileDescriptorMap.getXByIndex(j);

                                        // The file whose path contains the device name is this
                                        // device's file, and the device is marked as seen under
                                        // its address.
                                        if (key.contains(device_name)) {

                                            seenLoggedDevices.put(address, device_name);

                                            // No rows are written until every logged device has
                                            // sent at least one packet; until then this return
                                            // also skips the list update.
                                            if (seenLoggedDevices.size() != loggingList.size()){
                                                return;
                                            }
                                            ParcelFileDescriptor parcelFileDescriptor = parcelFileDescriptorMap.getYByIndex(j);
                                            // add returns true only the first time for a path, so
                                            // each file gets its header in its first write.
                                            writeToFile(displayPressure, displayTemp, displayStatusRegion, parcelFileDescriptor, filesWithHeader.add(key));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Every decoded packet adds a row with the formatted pressure, status and
                    // temperature, whether or not logging is on.
                    mBleDeviceListAdapter.addDeviceToList(new ExtendedBleDevice(address, device_name, rssi, displayPressure, displayStatusRegion, displayTemp));
                    mBleDeviceListAdapter.notifyDataSetChanged();
                }
            };

            // The worker thread only posts the runnable to the UI thread.
            new Thread(() -> MainActivity.this.runOnUiThread(runnable)).start();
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
     * Packs four bytes big-endian into a non-negative long. For example, 0x00 0x01 0x8B 0xCD gives
     * 101325.
     */
    public static long unsignedIntTo32BitLong(final byte []b) {
        long l = 0L;
        l |= b[0] & 0xFF;
        l <<= 8;
        l |= b[1] & 0xFF;
        l <<= 8;
        l |= b[2] & 0xFF;
        l <<= 8;
        l |= b[3] & 0xFF;
        return l;
    }

    /**
     * Packs two bytes big-endian into 0 to 65535. For example, 0x12 0x34 gives 4660.
     */
    public static int unsignedShortTo16BitInt(byte []b) {
        int shortToInt = 0;
        shortToInt |= b[0] & 0xFF;
        shortToInt <<= 8;
        shortToInt |= b[1] & 0xFF;
        return shortToInt;
    }

    /**
     * Divides by 100, so 101325 becomes 1013.25.
     */
    private float AMS4506_CalcPressure(final int pressure) {
        return pressure/100.0F;
    }

    /**
     * The signed offset byte is subtracted before dividing by 100. For example, temperature 2500
     * with offset 4 gives 24.96, and with offset byte 0xFE (-2) gives 25.02.
     */
    private float AMS4506_CalcTemp(final int temp, final byte tempOffset){
        return (temp - tempOffset)/100.0F;
    }
}
