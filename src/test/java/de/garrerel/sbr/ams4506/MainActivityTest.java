/*
 * Drives MainActivity under Robolectric: two StandInSensor objects advertise readings that the
 * scan turns into list rows, and the tests check listing, selection, filtered scanning, CSV
 * logging of the selected sensors, the language change, passing the chosen sensor to the other
 * three screens, record decoding, and the refusals and permission requests the screen makes. Each
 * test starts from a freshly launched main screen. The tests advertise, then wait with listed() or
 * awaitLine(), then read the list through MyBaseScanAdapter with row(), pos() and checkBox().
 * assertInfo() keeps the last snackbar it matched in seenInfo, so each call needs a newly shown
 * message.
 */
package de.garrerel.sbr.ams4506;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import adapter.MyBaseScanAdapter;
import standin.AppHost;
import standin.StandInSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two sensors used throughout; row(), pos(), go() and the expected file names key on these
     * addresses and names.
     */
    private static final String A = "C0:FF:EE:00:45:01", B = "C0:FF:EE:00:45:02", N1 = "AMS4506-1", N2 = "AMS4506-2";
    private static final String HEADER = "Time;Pressure [mbar];Temperature [°C];Battery status [%]";
    /**
     * Time prefix of each CSV data line; assertCsv() puts it before each expected value.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d;";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;
    private StandInSensor s1, s2;
    /**
     * Last snackbar assertInfo() matched; the same text shown again only passes as a new snackbar.
     */
    private TextView seenInfo;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        main = (MainActivity) AppHost.launch();
        s1 = new StandInSensor(A, N1);
        s2 = new StandInSensor(B, N2);
    }

    // job 1
    @Test
    public void scansAndListsOneRowPerSensor() {
        // Launching starts scanning at once with exactly one scan callback registered.
        assertEquals("Scanning for devices…", subtitle());
        assertEquals(1, scanner().getScanCallbacks().size());
        s1.advertise(1, 2508, 8, 101325, 87);
        listed(1);
        s2.advertise(1, -200, 0, 98000, 55);
        listed(2);
        // List rows show the temperature with one decimal (25,0), where the detail screen's text
        // shows two.
        assertEquals("Name: AMS4506-1|Address: " + A + "|RSSI: -60 dBm|Pressure: 1013,25 mbar|Temperature: 25,0 °C|Battery: 87 %", row(A));
        assertEquals("Name: AMS4506-2|Address: " + B + "|RSSI: -60 dBm|Pressure: 980,00 mbar|Temperature: -2,0 °C|Battery: 55 %", row(B));

        // A new sequence number with a new RSSI updates A's row in place: the count stays 2.
        s1.setRssi(-71);
        s1.advertise(2, 2600, 0, 101000, 80);
        AppHost.awaitTrue(() -> row(A).contains("1010,00"));
        assertEquals("Name: AMS4506-1|Address: " + A + "|RSSI: -71 dBm|Pressure: 1010,00 mbar|Temperature: 26,0 °C|Battery: 80 %", row(A));
        assertEquals(2, list().getAdapter().getCount());

        // Stopping removes the scan callback, and starting again registers exactly one.
        menu(R.id.action_stop_scan);
        assertEquals("Scanning for devices stopped", subtitle());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        menu(R.id.action_start_scan);
        assertEquals("Scanning for devices…", subtitle());
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    // job 2
    @Test
    public void selectsSensorsAndShowsOnlySelected() {
        twoListed();
        // A tap toggles the check box: two taps on B leave it unchecked.
        tap(list(), pos(A));
        assertTrue(checkBox(A).isChecked());
        tap(list(), pos(B));
        tap(list(), pos(B));
        assertFalse(checkBox(B).isChecked());
        menu(R.id.action_show_checked_devices);
        assertInfo("[AMS4506-1]");
        tap(list(), pos(B));
        assertTrue(checkBox(B).isChecked());
        menu(R.id.action_show_checked_devices);
        assertInfo("[AMS4506-1, AMS4506-2]");
        tap(list(), pos(B));

        // Showing only the selected sensors keeps A's row and restarts the scan with one filter on
        // A's address, so B's later reading does not bring its row back.
        menu(R.id.action_show_only_selected);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(0, pos(A));
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner().getActiveScans();
        assertEquals(1, scans.size());
        assertEquals(1, scans.get(0).scanFilters().size());
        assertEquals(A, scans.get(0).scanFilters().get(0).getDeviceAddress());
        s2.advertise(2, 2600, 0, 101000, 80);
        s1.advertise(2, 2700, 0, 102000, 81);
        // A's update shows the filtered scan still delivers; the extra settle lets B's reading be
        // handled before the count is checked.
        AppHost.awaitTrue(() -> row(A).contains("1020,00"));
        AppHost.settle();
        assertEquals(1, list().getAdapter().getCount());

        // Clearing empties the list and leaves the active scan's filter without a device address.
        menu(R.id.action_clear_list);
        assertEquals(0, list().getAdapter().getCount());
        assertNull(scanner().getActiveScans().get(0).scanFilters().get(0).getDeviceAddress());
    }

    // job 3
    @Test
    public void logsSelectedSensorsToCsvFiles() throws Exception {
        // logBoth() returns A's file first and B's second, sorted by name.
        File[] files = logBoth();
        File f1 = files[0], f2 = files[1];
        for (int i = 0; i < 2; i++) {
            String name = files[i].getName();
            // Name is the sensor name, a dotted date with a four-digit year, a dashed time and
            // _sensor_data.csv.
            assertTrue(name, name.matches("AMS4506-" + (i + 1) + "_\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d-\\d\\d-\\d\\d_sensor_data\\.csv"));
        }

        // the first file is written once both sensors have been seen
        s1.advertise(2, 2508, 8, 101325, 87);
        // A's number-2 reading is not among the lines assertCsv() expects in f1; A's first logged
        // line is 1010,00.
        AppHost.settle();
        s2.advertise(2, -200, 0, 98000, 55);
        awaitLine(f2, "980,00; -2,0;55");
        s1.advertise(3, 2600, 0, 101000, 80);
        awaitLine(f1, "1010,00; 26,0;80");
        s2.advertise(3, -150, 0, 98100, 54);
        awaitLine(f2, "981,00; -1,5;54");
        // A repeated number 3 with new values adds no line; number 4 does.
        s1.advertise(3, 2700, 0, 102000, 79);
        AppHost.settle();
        s1.advertise(4, 2800, 0, 103000, 78);
        awaitLine(f1, "1030,00; 28,0;78");
        assertCsv(f1, "1010,00; 26,0;80", "1030,00; 28,0;78");
        assertCsv(f2, "980,00; -2,0;55", "981,00; -1,5;54");

        menu(R.id.action_show_logging_devices);
        assertInfo("[AMS4506-1, AMS4506-2]");
        // After stopping, both rows update to 1040,00, but neither file gains a line.
        menu(R.id.action_stop_log);
        s1.advertise(5, 2900, 0, 104000, 77);
        s2.advertise(5, 2900, 0, 104000, 77);
        AppHost.awaitTrue(() -> row(A).contains("1040,00") && row(B).contains("1040,00"));
        AppHost.settle();
        assertCsv(f1, "1010,00; 26,0;80", "1030,00; 28,0;78");
        assertCsv(f2, "980,00; -2,0;55", "981,00; -1,5;54");
    }

    // job 4
    @Test
    public void changesLanguage() {
        // Item 1 sets the app locales to de; the test switches Robolectric's qualifiers and
        // recreates the screen itself to check the German subtitle.
        chooseLanguage(main, 1);
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        RuntimeEnvironment.setQualifiers("de");
        main.recreate();
        AppHost.settle();
        // recreate() gives a new MainActivity, taken from the resumed stage, which must not be the
        // old instance.
        MainActivity german = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertNotSame(main, german);
        assertEquals("Suche nach Geräten…", String.valueOf(((Toolbar) german.findViewById(R.id.toolbar_main)).getSubtitle()));
        // Item 0 sets the locales back to en.
        chooseLanguage(german, 0);
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    // job 5
    @Test
    public void handsChosenSensorBetweenScreens() {
        s1.advertise(1, 2508, 8, 101325, 87);
        listed(1);
        // Selects the one listed sensor, so the single-sensor screens can be opened.
        tap(list(), 0);
        Class<?>[] screens = {MainActivity.class, DetailActivity.class, ReadSensorDataActivity.class, ConfigurationActivity.class};
        // nav[from][to]: the menu or drawer item of screen 'from' that opens screen 'to'
        int[][] nav = {{0, R.id.action_show_detail_page, R.id.action_show_read_page, R.id.action_show_config_page},
                {R.id.action_main_page, 0, R.id.action_read_sensor, R.id.action_sensor_config},
                {R.id.action_main_page_nav, R.id.action_detail_page_nav, 0, R.id.action_go_to_config_nav},
                {R.id.menu_main_page, R.id.menu_detail_page, R.id.menu_go_to_read, 0}};
        // Nine pairs: each pass opens screen f from Main, then goes from it to screen t; go()
        // checks the address extra and the title on every screen but Main.
        for (int f = 1; f < 4; f++) {
            for (int t = 0; t < 4; t++) {
                if (t != f) {
                    go(go(main, nav[0][f], screens[f]), nav[f][t], screens[t]);
                }
            }
        }
    }

    // job 5: back on the Read or Config screen after it opened Main, it still opens Detail
    @Test
    public void readAndConfigStillNavigateAfterBack() {
        s1.advertise(1, 2508, 8, 101325, 87);
        listed(1);
        tap(list(), 0);
        Activity read = go(main, R.id.action_show_read_page, ReadSensorDataActivity.class);
        go(read, R.id.action_main_page_nav, MainActivity.class);
        // Resumes the Read screen as a return to it would, then checks that its drawer still opens
        // Detail with A's address.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(read);
        go(read, R.id.action_detail_page_nav, DetailActivity.class);
        Activity config = go(main, R.id.action_show_config_page, ConfigurationActivity.class);
        go(config, R.id.menu_main_page, MainActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(config);
        go(config, R.id.menu_detail_page, DetailActivity.class);
    }

    // rules: decoding of advertisements, dropped records
    @Test
    public void decodesAdvertisementsAndDropsForeignRecords() {
        // Three records that must not be listed: E's with byte 17 changed, D's cut to 18 bytes,
        // and one from a device whose name is null.
        StandInSensor d = new StandInSensor("C0:FF:EE:00:45:04", "AMS4506-4");
        StandInSensor e = new StandInSensor("C0:FF:EE:00:45:05", "AMS4506-5");
        byte[] foreign = e.advertisement(1, 2508, 8, 101325, 87, 1000, 1000);
        foreign[17] = 'x';
        e.advertise(foreign);
        d.advertise(Arrays.copyOf(d.advertisement(1, 2508, 8, 101325, 87, 1000, 1000), 18));
        StandInSensor unnamed = new StandInSensor("C0:FF:EE:00:45:06", "AMS4506-6");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(unnamed.address)).setName(null);
        unnamed.advertise(1, 2508, 8, 101325, 87);
        AppHost.settle();
        assertEquals(0, list().getAdapter().getCount());

        // 0xFF38 = -200, offset byte 0xF8 = -8; 0x80000000 turns negative in the int cast; status 0xC8 = -56
        s1.advertise(1, 0xFF38, -8, 0x80000000L, 0xC8);
        listed(1);
        // a 19-byte record (up to 'e','o') is enough; 0xFFFFFFFF becomes -1
        s2.advertise(Arrays.copyOf(s2.advertisement(1, 2508, 8, 0xFFFFFFFFL, 100, 1000, 1000), 19));
        listed(2);
        AppHost.settle();
        // The two valid records give two rows; the three dropped ones add none.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Name: AMS4506-1|Address: " + A + "|RSSI: -60 dBm|Pressure: -21474836,00 mbar|Temperature: -1,9 °C|Battery: -56 %", row(A));
        assertEquals("Name: AMS4506-2|Address: " + B + "|RSSI: -60 dBm|Pressure: -0,01 mbar|Temperature: 25,0 °C|Battery: 100 %", row(B));
    }

    // rules: refusals of the single-sensor pages and of logging
    @Test
    public void refusesPagesWithoutExactlyOneSensorOrWhileLogging() {
        // With no sensor selected, logging is not offered, and each single-sensor page is hidden
        // and refused with the same message.
        twoListed();
        int[] pages = {R.id.action_show_detail_page, R.id.action_show_read_page, R.id.action_show_config_page};
        assertFalse(offered(R.id.action_start_log));
        for (int page : pages) {
            assertFalse(offered(page));
            refused(page, "Please select only one sensor");
        }
        // With two sensors selected, logging is offered, but the pages still are not.
        tap(list(), pos(A));
        tap(list(), pos(B));
        assertTrue(offered(R.id.action_start_log));
        for (int page : pages) {
            assertFalse(offered(page));
            refused(page, "Please select only one sensor");
        }
        // Once logging with A, selecting B again still refuses every page, now because logging is
        // on.
        tap(list(), pos(B));
        menu(R.id.action_start_log);
        AppHost.createDocument(main, tmp.getRoot());
        assertInfo("Logging started");
        tap(list(), pos(B));
        for (int page : pages) {
            refused(page, "Please stop logging first");
        }
    }

    // rules: with one of two file dialogs cancelled, stopping closes the one file opened
    @Test
    public void stopsLoggingAfterOneFileDialogIsCancelled() {
        twoListed();
        tap(list(), pos(A));
        tap(list(), pos(B));
        menu(R.id.action_start_log);
        AppHost.createDocument(main, tmp.getRoot());
        // The second document request is answered as cancelled, so only one file is open.
        Intent second = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(second, Activity.RESULT_CANCELED, null);
        assertInfo("Logging started");
        menu(R.id.action_stop_log);
        assertInfo("Logging stopped");
        // Stop logging is hidden again once stopped.
        assertFalse(offered(R.id.action_stop_log));
    }

    // rules: one permission request waits for the user at a time, and one denied is not asked again on resume
    @Test
    public void asksOnePermissionAtATimeAndNotAgainOnceDenied() throws Exception {
        // With all three permissions denied, a fresh launch asks for BLUETOOTH_CONNECT alone
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity fresh = AppHost.launch();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(fresh).getLastRequestedPermission().requestedPermissions);
        Intent request = shadowOf(fresh).getNextStartedActivityForResult().intent;
        // The result uses the platform's request-permissions extras to report BLUETOOTH_CONNECT as
        // denied.
        shadowOf(fresh).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.BLUETOOTH_CONNECT})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        // Pausing and resuming then asks for the next permission, BLUETOOTH_SCAN, not
        // BLUETOOTH_CONNECT again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(fresh);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(fresh);
        AppHost.settle();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(fresh).getLastRequestedPermission().requestedPermissions);
        // Taking BLUETOOTH_SCAN's request leaves no other pending: one request at a time.
        shadowOf(fresh).getNextStartedActivityForResult();
        assertNull(shadowOf(fresh).getNextStartedActivityForResult());
    }

    // rules: a phone without Bluetooth LE says so and neither its start nor a scan from the menu fails
    @Test
    public void startsAndScansWithoutBluetoothLe() throws Exception {
        // Without the LE feature, neither launching nor starting a scan from the menu may throw,
        // and the list stays empty.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity phone = AppHost.launch();
        shadowOf(phone).clickMenuItem(R.id.action_start_scan);
        AppHost.settle();
        assertEquals(0, ((ListView) phone.findViewById(R.id.list_view_with_scanned_devices)).getAdapter().getCount());
    }

    // rules: the CSV header heads each file once, whatever order the sensors advertise in
    @Test
    public void writesHeaderOncePerFile() throws Exception {
        File[] files = logBoth();
        File f1 = files[0], f2 = files[1];
        // As in the logging test, A's number-2 reading is not expected in f1; here B logs twice
        // before A logs once, and each file still has its header once.
        s1.advertise(2, 2508, 8, 101325, 87);
        AppHost.settle();
        s2.advertise(2, -200, 0, 98000, 55);
        awaitLine(f2, "980,00; -2,0;55");
        s2.advertise(3, -150, 0, 98100, 54);
        awaitLine(f2, "981,00; -1,5;54");
        s1.advertise(3, 2600, 0, 101000, 80);
        awaitLine(f1, "1010,00; 26,0;80");
        assertCsv(f1, "1010,00; 26,0;80");
        assertCsv(f2, "980,00; -2,0;55", "981,00; -1,5;54");

        // a second session with one sensor: its new file gets the header once
        menu(R.id.action_stop_log);
        s1.advertise(10, 2500, 0, 100000, 70);
        AppHost.awaitTrue(() -> row(A).contains("1000,00"));
        tap(list(), pos(A));
        menu(R.id.action_start_log);
        // One document is asked for and answered; A's numbers 11 and 12 give two lines under a
        // fresh header.
        File f3 = AppHost.createDocument(main, tmp.getRoot());
        assertInfo("Logging started");
        s1.advertise(11, 2500, 0, 100100, 70);
        awaitLine(f3, "1001,00; 25,0;70");
        s1.advertise(12, 2500, 0, 100200, 70);
        awaitLine(f3, "1002,00; 25,0;70");
        assertCsv(f3, "1001,00; 25,0;70", "1002,00; 25,0;70");
    }

    /**
     * Opens screen 'to' from 'from' through a drawer item or an options menu item, pauses 'from'
     * and follows the started activity. On every screen but Main it checks that some extra holds
     * A's address and that the title is A's name (Detail) or the name followed by connected or
     * disconnected.
     */
    private Activity go(Activity from, int item, Class<?> to) {
        if (from instanceof NavigationView.OnNavigationItemSelectedListener) {
            // The drawer view id depends on whether 'from' is DetailActivity; any other drawer
            // screen uses nav_view_read.
            NavigationView drawer = from.findViewById(from instanceof DetailActivity ? R.id.nav_view_detail : R.id.nav_view_read);
            ((NavigationView.OnNavigationItemSelectedListener) from).onNavigationItemSelected(drawer.getMenu().findItem(item));
        } else {
            shadowOf(from).clickMenuItem(item);
        }
        // Android pauses the screen it leaves
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        Activity next = AppHost.follow(from, to.asSubclass(Activity.class));
        if (to != MainActivity.class) {
            Bundle extras = next.getIntent().getExtras();
            assertTrue(extras.keySet().stream().anyMatch(k -> A.equals(extras.get(k))));
            String title = String.valueOf(((AppCompatActivity) next).getSupportActionBar().getTitle());
            assertTrue(to.getSimpleName() + ": " + title,
                    to == DetailActivity.class ? title.equals(N1) : title.matches(N1 + ": (dis)?connected"));
        }
        return next;
    }

    /**
     * Opens the settings dialog, taps the language at index item and confirms with OK.
     */
    private void chooseLanguage(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(dialog.getListView(), item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /**
     * Then drains every started intent and requires each to have no component, so no screen was
     * opened by class.
     */
    private void refused(int page, String message) {
        menu(page);
        assertInfo(message);
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    /** Selects both sensors, starts logging and answers the two document requests: A's file, B's file. */
    private File[] logBoth() {
        twoListed();
        tap(list(), pos(A));
        tap(list(), pos(B));
        shadowOf(main).clickMenuItem(R.id.action_start_log);
        // starting runs on the UI thread: the file dialogs are asked for before the tap returns
        assertNotNull(shadowOf(main).peekNextStartedActivityForResult());
        // Which request belongs to which sensor is not assumed; the two files are sorted by their
        // name prefix below.
        File x = AppHost.createDocument(main, tmp.getRoot());
        File y = AppHost.createDocument(main, tmp.getRoot());
        assertInfo("Logging started");
        return x.getName().startsWith(N1) ? new File[]{x, y} : new File[]{y, x};
    }

    /**
     * Settles first, so the visibility read reflects the last action.
     */
    private boolean offered(int item) {
        AppHost.settle();
        return ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(item).isVisible();
    }

    private void twoListed() {
        s1.advertise(1, 2508, 8, 101325, 87);
        listed(1);
        s2.advertise(1, -200, 0, 98000, 55);
        listed(2);
    }

    private void menu(int item) {
        shadowOf(main).clickMenuItem(item);
        AppHost.settle();
    }

    /**
     * populateItems() lays out the rows, so getChildAt(position) is that row's view; the click
     * carries the adapter's id for that position.
     */
    private static void tap(ListView list, int position) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        AppHost.settle();
    }

    private ListView list() {
        return main.findViewById(R.id.list_view_with_scanned_devices);
    }

    private void listed(int count) {
        AppHost.awaitTrue(() -> list().getAdapter().getCount() == count);
    }

    /**
     * Looks up the row through the adapter by address; it returns -1 when the address is absent,
     * and checkBox() then gets null from getChildAt.
     */
    private int pos(String address) {
        MyBaseScanAdapter adapter = (MyBaseScanAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getDevice(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    private CheckBox checkBox(String address) {
        shadowOf(list()).populateItems();
        return list().getChildAt(pos(address)).findViewById(R.id.cb);
    }

    /** The row's texts as the list shows them, joined by '|'. */
    private String row(String address) {
        // Builds a fresh row view from the adapter and reads the texts of its second child group
        // in order, so the current data is seen even if the list has not redrawn.
        ViewGroup texts = (ViewGroup) ((ViewGroup) list().getAdapter().getView(pos(address), null, list())).getChildAt(1);
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < texts.getChildCount(); i++) {
            row.append(i == 0 ? "" : "|").append(((TextView) texts.getChildAt(i)).getText());
        }
        return row.toString();
    }

    private String subtitle() {
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar_main)).getSubtitle());
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
                .getBluetoothLeScanner());
    }

    /** Waits for a new snackbar with this text. */
    private void assertInfo(String expected) {
        // If the wait fails, assertEquals reports the text actually shown; the original error is
        // rethrown if the texts happen to match.
        try {
            AppHost.awaitTrue(() -> AppHost.shownInfo(main) != seenInfo && expected.contentEquals(AppHost.shownInfo(main).getText()));
        } catch (AssertionError e) {
            assertEquals(expected, AppHost.shownInfo(main) == null ? null : String.valueOf(AppHost.shownInfo(main).getText()));
            throw e;
        }
        seenInfo = AppHost.shownInfo(main);
    }


    /**
     * A missing file reads as empty, so awaitLine() can wait before the logger creates it.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void awaitLine(File file, String value) {
        try {
            // The value must sit between ';' and a newline, so a prefix of a longer value does not
            // count.
            AppHost.awaitTrue(() -> read(file).contains(";" + value + "\n"));
        } catch (AssertionError e) {
            throw new AssertionError("no line " + value + " in " + read(file));
        }
    }

    /** The file holds the header, then one "HH:mm:ss;" line per value. */
    private static void assertCsv(File file, String... values) {
        // split with limit -1 keeps the empty string after the final newline; two values therefore
        // give four parts: the header, two lines and that empty string.
        String[] lines = read(file).split("\n", -1);
        assertEquals(HEADER, lines[0]);
        assertEquals(read(file), values.length + 2, lines.length);
        for (int i = 0; i < values.length; i++) {
            assertTrue(lines[i + 1], lines[i + 1].matches(TIME + values[i]));
        }
        assertEquals("", lines[values.length + 1]);
    }
}
