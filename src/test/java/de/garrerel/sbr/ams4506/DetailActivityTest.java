/*
 * Drives DetailActivity under Robolectric with StandInSensor readings and checks the live text
 * block, the pressure and temperature charts, CSV logging, the limit line and its alarm, the unit
 * change, value decoding and the refusals the screen's state imposes. Most tests build the screen
 * directly through open() with the address and name extras; the live-values test reaches it from
 * the main screen instead. The tests follow one pattern: nav() picks a drawer item, advertise() or
 * send() feeds a reading, then await() or awaitLines() waits until the charts or the log file
 * reach the expected size before anything is asserted. Readings are told apart by sequence number,
 * so a repeated number must add neither a point nor a line.
 */
package de.garrerel.sbr.ams4506;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AppHost;
import standin.StandInSensor;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private static final String ADDRESS = "C0:FF:EE:00:45:01";
    private static final String NAME = "AMS4506-1";
    /**
     * X-axis label patterns: HMS for whole-second labels, HMS_MS when the label also carries
     * milliseconds, as the millisecond test tells the two apart.
     */
    private static final String HMS = "\\d{2}:\\d{2}:\\d{2}";
    private static final String HMS_MS = HMS + "\\.\\d{3}";
    /**
     * First line of every log file; the tests compare it exactly, and a second session's file must
     * start with it too.
     */
    private static final String HEADER = "Time;Pressure [mbar];Temperature [°C];Battery status [%]";
    /**
     * Chart ids that set(), points(), y() and label() take to pick the pressure or the temperature
     * chart.
     */
    private static final int P = R.id.chart_pressure_detail;
    private static final int T = R.id.chart_temp_detail;

    /**
     * Fresh directory per test; startLogger() puts its document here, or in a new subfolder, so
     * two sessions get different files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInSensor sensor;
    private DetailActivity detail;

    @Before
    public void setUp() {
        AppHost.prepare();
        sensor = new StandInSensor(ADDRESS, NAME);
    }

    /** Builds the screen with the extras MainActivity passes (the real path is in liveValues...). */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(MainActivity.DEVICE_ADDRESS_MAIN, ADDRESS).putExtra(MainActivity.DEVICE_NAME_MAIN, NAME);
        // setup() takes the activity through create, start and resume, so the screen is live
        // before the first reading is sent.
        detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        AppHost.settle();
    }

    /**
     * Calls the screen's drawer listener directly with the menu item, without opening the drawer,
     * then settles so any dialog or message the item posts is in place before the next step.
     */
    private void nav(int id) {
        NavigationView view = detail.findViewById(R.id.nav_view_detail);
        detail.onNavigationItemSelected(view.getMenu().findItem(id));
        AppHost.settle();
    }

    /**
     * Null while the chart has no data; points() turns that into 0, so a wait can start before the
     * first reading arrives.
     */
    private ILineDataSet set(int chart) {
        LineChart c = detail.findViewById(chart);
        return c.getData() == null ? null : c.getData().getDataSetByIndex(0);
    }

    private int points(int chart) {
        ILineDataSet s = set(chart);
        return s == null ? 0 : s.getEntryCount();
    }

    /** Advertises with whole-second service data and waits until both charts hold n points. */
    private void send(int seq, int temp, int offset, long pressure, int n) {
        // The battery value 87 matches the Battery line that line() expects.
        sensor.advertise(seq, temp, offset, pressure, 87);
        await(n);
    }

    /**
     * Both charts must reach n, or a temperature assertion could run before its point has been
     * added.
     */
    private void await(int n) {
        AppHost.awaitTrue(() -> points(P) == n && points(T) == n);
    }

    private float y(int chart, int i) {
        return set(chart).getEntryForIndex(i).getY();
    }

    /**
     * Runs index i through the chart's own X-axis formatter, which gives the label as the axis
     * shows it.
     */
    private String label(int chart, int i) {
        return ((LineChart) detail.findViewById(chart)).getXAxis().getValueFormatter().getFormattedValue(i);
    }

    private String text() {
        return ((TextView) detail.findViewById(R.id.tv_sensor_data_detail)).getText().toString();
    }

    /**
     * The battery and RSSI parts are fixed: every reading here is sent with battery 87, and the
     * sensor's RSSI is never changed in this class.
     */
    private static String line(String pressure, String unit, String temp) {
        return "Pressure: " + pressure + " " + unit + "\nTemperature: " + temp + " °C\nBattery: 87 %\nRSSI: -60 dBm";
    }

    private void awaitInfo(String expected) {
        AppHost.awaitInfo(detail, expected);
    }

    /**
     * The value is typed as given and confirmed with OK, so refused entries such as "" and
     * "1000,5" pass through the same path.
     */
    private void limitLine(String value) {
        nav(R.id.action_set_limitLine);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private List<LimitLine> limitLines() {
        return ((LineChart) detail.findViewById(P)).getAxisLeft().getLimitLines();
    }

    /**
     * A negative item presses OK without choosing any entry, which the unit test uses to check
     * that nothing changes.
     */
    private void unit(int item) {
        nav(R.id.action_change_unit_nav_detail);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (item >= 0) {
            shadowOf(dialog).clickOnItem(item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private File startLogger(File dir) {
        nav(R.id.action_logger);
        File file = AppHost.createDocument(detail, dir);
        awaitInfo("Logging started");
        return file;
    }

    /**
     * A file the logger has not written yet counts as zero lines, so awaitLines() can start
     * waiting before the header exists.
     */
    private static List<String> lines(File file) {
        try {
            return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> awaitLines(File file, int n) {
        AppHost.awaitTrue(() -> lines(file).size() == n);
        return lines(file);
    }

    // Job 6: live values from the address-filtered scan, text line and both charts.
    @Test
    public void liveValuesShowAndPlotEachNewSequenceNumber() throws Exception {
        // Opened from the main screen with the sensor chosen, so the detail screen runs its own
        // scan for that address.
        detail = AppHost.openFromMain(sensor, R.id.action_show_detail_page, DetailActivity.class);

        // A reading from another address must leave the text empty and the chart without points.
        new StandInSensor("C0:FF:EE:00:45:02", "AMS4506-2").advertise(1, 2508, 8, 101325, 87);
        AppHost.settle();
        assertEquals("", text());
        assertEquals(0, points(P));

        // The asserted values trace the inputs: 2508 with offset 8 shows 25,00 °C and 101325 shows
        // 1013,25 mbar.
        send(1, 2508, 8, 101325, 1);
        assertEquals(line("1013,25", "mbar", "25,00"), text());
        assertEquals(1013.25f, y(P, 0), 0f);
        assertEquals(25.00f, y(T, 0), 1e-4f);
        assertTrue(label(P, 0).matches(HMS));
        assertTrue(label(T, 0).matches(HMS));

        // Same sequence number 1 with new values: no point is added and the text keeps the first
        // reading.
        sensor.advertise(1, 2600, 0, 102000, 87);
        AppHost.settle();
        assertEquals(1, points(P));
        assertEquals(line("1013,25", "mbar", "25,00"), text());

        // The extra arguments 5 and 500 are both below 1000, so this point's label carries
        // milliseconds.
        sensor.advertise(sensor.advertisement(2, 2600, 0, 102000, 87, 5, 500));
        await(2);
        assertEquals(line("1020,00", "mbar", "26,00"), text());
        assertEquals(1020.00f, y(P, 1), 0f);
        assertEquals(26.00f, y(T, 1), 1e-4f);
        assertTrue(label(P, 1).matches(HMS_MS));
        assertTrue(label(T, 1).matches(HMS_MS));
    }

    // Job 7: start logger, document, header and one line per new sequence number, stop.
    @Test
    public void loggerWritesHeaderAndOneLinePerNewSequenceNumberUntilStopped() {
        open();
        File file = startLogger(folder.getRoot());
        // The document name is the sensor name, an underscore, then a part ending in
        // _sensor_data.csv.
        assertTrue(file.getName().startsWith(NAME + "_") && file.getName().endsWith("_sensor_data.csv"));

        send(1, 2508, 8, 101325, 1);
        List<String> lines = awaitLines(file, 2);
        assertEquals(HEADER, lines.get(0));
        // A line is time;pressure;temperature;battery, with a space before the temperature.
        assertTrue(lines.get(1), lines.get(1).matches(HMS + ";1013,25; 25,00;87"));
        // Repeats number 1; the next reading must still give only the third line.
        sensor.advertise(1, 2600, 0, 99000, 87);
        AppHost.settle(); // the repeated number is handled before the next one is sent
        send(2, -200, 0, 99000, 2);
        lines = awaitLines(file, 3);
        assertTrue(lines.get(2), lines.get(2).matches(HMS + ";990,00; -2,00;87"));

        // After stopping, reading 3 still reaches the charts (await for 3 points), but the file
        // keeps its three lines.
        nav(R.id.action_stop_logger);
        awaitInfo("Logging stopped");
        send(3, 2508, 8, 101325, 3);
        AppHost.settle();
        assertEquals(3, lines(file).size());
    }

    // Job 8: limit line set, replaced, removed, empty entry refused; alarm above it rings.
    @Test
    public void limitLineAndAlarmAboveIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the default ringtone as playable media so a MediaPlayer on it can start; the
        // create listener collects each player's shadow in creation order.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        open();

        limitLine("1000");
        assertEquals(1, limitLines().size());
        assertEquals(1000f, limitLines().get(0).getLimit(), 0f);
        // A second value replaces the first: the axis still holds one limit line, now at 1200.
        limitLine("1200");
        assertEquals(1, limitLines().size());
        assertEquals(1200f, limitLines().get(0).getLimit(), 0f);
        nav(R.id.action_cancel_limitLine);
        assertEquals(0, limitLines().size());
        // Without a limit line the alarm is refused with its message.
        nav(R.id.action_enable_alarmm_nav_detail);
        awaitInfo("Please set a critical pressure for the limit line first");
        // An empty entry and a comma decimal are both refused and add no line.
        limitLine("");
        awaitInfo("Please enter a number first");
        assertEquals(0, limitLines().size());
        nav(R.id.action_enable_alarmm_nav_detail);
        awaitInfo("Please set a critical pressure for the limit line first");
        limitLine("1000,5");
        awaitInfo("Please enter a number first");
        assertEquals(0, limitLines().size());

        limitLine("1000");
        nav(R.id.action_enable_alarmm_nav_detail);
        awaitInfo("Alarm enabled");
        File file = startLogger(folder.getRoot());
        send(1, 2508, 8, 101325, 1);
        // The reading of 1013,25 mbar lies above the 1000 limit, so an alarm is scheduled; the
        // test expects trigger time 1000 and fires it by hand, which starts the first player.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1000, alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        AppHost.settle();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // 100001 is 1000,01 mbar, still above the limit: one alarm stays scheduled, and firing it
        // ends the first player and starts a second.
        send(2, 2508, 8, 100001, 2);
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.settle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // 100000 is exactly 1000,00, not above the limit, so no alarm is scheduled; logging keeps
        // going while the alarm is on.
        send(3, 2508, 8, 100000, 3);
        assertEquals(0, alarms.getScheduledAlarms().size());
        // the rows are logged while the alarm is on
        assertEquals(4, awaitLines(file, 4).size());

        // Disabling ends the second player, and an unrelated broadcast afterwards creates no third
        // one.
        nav(R.id.action_disable_alarmm_nav_detail);
        awaitInfo("Alarm disabled");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        app.sendBroadcast(new Intent("test"));
        AppHost.settle();
        assertEquals(2, players.size());
    }

    // Job 9: change the unit to psi, then hPa; the text, the redrawn charts and their labels follow it.
    @Test
    public void unitChangeConvertsNextValue() {
        open();
        sensor.advertise(sensor.advertisement(1, 2508, 8, 101325, 87, 5, 500));
        await(1);
        String firstLabel = label(P, 0);
        unit(-1); // OK with no unit chosen keeps mbar and the plotted point
        assertEquals(1, points(P));

        // Choosing psi clears the plotted points and names the unit in the pressure chart's
        // description; the earlier point is not converted.
        unit(2); // psi
        assertEquals(0, points(P));
        assertEquals("psi", ((LineChart) detail.findViewById(P)).getDescription().getText());
        sensor.advertise(sensor.advertisement(2, 2508, 8, 101325, 87, 5, 500));
        await(1);
        // The new point is plotted at index 0 with its own label, not the first reading's.
        assertNotEquals(firstLabel, label(P, 0));
        assertEquals(line("14,70", "psi", "25,00"), text());
        // 1013,25 mbar is 14.696 psi; the text rounds it to two decimals, 14,70.
        assertEquals(14.696f, y(P, 0), 1e-4f);
        assertEquals(25.00f, y(T, 0), 1e-4f);

        // hPa has the same value as mbar, so 101325 shows 1013,25 again with the unit hPa, and the
        // chart restarts at one point.
        unit(1); // hpa
        send(3, 2508, 8, 101325, 1);
        assertEquals(line("1013,25", "hPa", "25,00"), text());
        assertEquals(1013.25f, y(P, 0), 0f);
    }

    // Rule (decoding): signed 16-bit temperature, unsigned 4-byte pressure.
    @Test
    public void decodesSignedTemperatureAndFourBytePressure() {
        open();
        // 0x01000000 is 16777216, shown as 167772,16 mbar; -200 with offset 0 gives -2,00 °C, so
        // the temperature is read as signed.
        send(1, -200, 0, 0x01000000L, 1);
        assertEquals(line("167772,16", "mbar", "-2,00"), text());
        assertEquals(-2.00f, y(T, 0), 1e-4f);
        assertEquals(167772.16f, y(P, 0), 0f);
    }

    // Rule (job 6): milliseconds only while service data time and ticks are both below 1000.
    @Test
    public void millisecondLabelsOnlyWhenTimeAndTicksBothBelow1000() {
        open();
        // Pairs (999, 999), (1000, 999) and (999, 1000): only the first has both below 1000 and
        // gets a millisecond label.
        sensor.advertise(sensor.advertisement(1, 2508, 8, 101325, 87, 999, 999));
        await(1);
        sensor.advertise(sensor.advertisement(2, 2508, 8, 101325, 87, 1000, 999));
        await(2);
        sensor.advertise(sensor.advertisement(3, 2508, 8, 101325, 87, 999, 1000));
        await(3);
        assertTrue(label(P, 0).matches(HMS_MS));
        assertTrue(label(P, 1).matches(HMS));
        assertTrue(label(P, 2).matches(HMS));
    }

    // Rule (job 7): each logging session's file starts with its own header, once.
    @Test
    public void eachLogFileGetsItsOwnHeaderOnce() throws IOException {
        open();
        File first = startLogger(folder.getRoot());
        send(1, 2508, 8, 101325, 1);
        awaitLines(first, 2);
        nav(R.id.action_stop_logger);
        awaitInfo("Logging stopped");

        // A new folder gives the second session a different file; the first must keep its header
        // and single line.
        File second = startLogger(folder.newFolder());
        send(2, 2508, 8, 101325, 2);
        send(3, 2508, 8, 101325, 3);
        List<String> lines = awaitLines(second, 3);
        assertEquals(HEADER, lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches(HMS + ";1013,25; 25,00;87"));
        assertTrue(lines.get(2), lines.get(2).matches(HMS + ";1013,25; 25,00;87"));
        assertEquals(2, lines(first).size());
    }

    // Rule (job 7): a logger whose document was cancelled writes nothing and stops like any other
    @Test
    public void stopsLoggerWhoseDocumentWasCancelled() {
        open();
        nav(R.id.action_logger);
        // Waits for the document request and answers it as cancelled; logging still reports
        // started, and the reading after it must not keep stopping from working.
        AppHost.awaitTrue(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        awaitInfo("Logging started");
        send(1, 2508, 8, 101325, 1);
        nav(R.id.action_stop_logger);
        awaitInfo("Logging stopped");
    }

    // Rule (jobs 5, 7, 8): refusals: stop logger idle, alarm without limit line, leaving or restarting while logging.
    @Test
    public void refusesWhatTheStateDoesNotAllow() {
        open();
        nav(R.id.action_stop_logger);
        awaitInfo("Logging is not active");
        nav(R.id.action_enable_alarmm_nav_detail);
        awaitInfo("Please set a critical pressure for the limit line first");

        startLogger(folder.getRoot());
        // Cleared so that an activity started by one of the items below would be caught by the two
        // null checks.
        shadowOf(detail).clearNextStartedActivities();
        // While logging, the read page is refused with a message, and the config, main and logger
        // items start no activity at all.
        nav(R.id.action_read_sensor);
        awaitInfo("Please stop logging first");
        nav(R.id.action_sensor_config);
        nav(R.id.action_main_page);
        nav(R.id.action_logger);
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
    }
}
