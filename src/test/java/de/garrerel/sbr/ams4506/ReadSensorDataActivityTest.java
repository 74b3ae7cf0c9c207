/*
 * Drives the sensor-reading screen under Robolectric: each test opens ReadSensorDataActivity from
 * the main screen through AppHost with one StandInSensor, feeds it notification packets, and
 * checks toolbar text, chart entries, CSV log files, dialogs, scheduled alarms and ringtone
 * players. Drawer actions go straight to onNavigationItemSelected, and both drawer steps and
 * packets are followed by AppHost.settle so the main looper runs the resulting work before any
 * assertion. The read field is set only by open, so every helper that looks up views must run
 * after it. Snackbar timeouts are idled away after each awaited message so later messages are not
 * lost.
 */
package de.garrerel.sbr.ams4506;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AppHost;
import standin.StandInSensor;

@RunWith(RobolectricTestRunner.class)
public class ReadSensorDataActivityTest {

    /**
     * A fresh directory per test, deleted afterwards; log files are written inside it and read
     * back with Files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Rebuilt before each test, so setValue calls and notifying state never carry over between
     * tests.
     */
    private StandInSensor sensor;
    /**
     * Assigned by open and null until then.
     */
    private ReadSensorDataActivity read;

    @Before
    public void setUp() {
        AppHost.prepare();
        // The name given here is what the toolbar title and the log file name are expected to
        // contain.
        sensor = new StandInSensor("C0:FF:EE:00:45:01", "AMS4506-1");
    }

    /** Selects the one sensor on the main screen and opens the Read screen from the menu, as a user does. */
    private void open() throws Exception {
        read = AppHost.openFromMain(sensor, R.id.action_show_read_page, ReadSensorDataActivity.class);
        // Packets are sent only after this, once the screen has enabled notifications on the
        // sensor.
        AppHost.awaitTrue(sensor::isNotifying);
        // Clears snackbars left from connecting, so a later awaitInfo does not queue its message
        // behind them.
        letSnackbarsTimeOut();
    }

    private void drawer(int id) {
        // Hands the drawer menu's item to the activity's listener instead of opening the drawer
        // and clicking; settle then runs what the handler posted.
        read.onNavigationItemSelected(((NavigationView) read.findViewById(R.id.nav_view_read)).getMenu().findItem(id));
        AppHost.settle();
    }

    private Toolbar toolbar() {
        return read.findViewById(R.id.toolbar_read_nav);
    }

    private String text() {
        return ((TextView) read.findViewById(R.id.tv_toolbar_read)).getText().toString();
    }

    private LineChart chart(int id) {
        return read.findViewById(id);
    }

    private int points() {
        var data = chart(R.id.chart_pressure_read_nav).getData();
        // A chart with no data set yet counts as 0, which is the state
        // unitChangeConvertsNextPacket waits for after a unit change.
        return data.getDataSetByIndex(0) == null ? 0 : data.getDataSetByIndex(0).getEntryCount();
    }

    private void send(byte[] packet) {
        // Fails the test if the sensor refuses the packet, then settles so text and charts show
        // it.
        assertTrue(sensor.notify(packet));
        AppHost.settle();
    }


    /**
     * Waits for the message, then lets its snackbar time out: the Material SnackbarManager holds a
     * queued snackbar only weakly, so one queued behind a shown one can be collected and never shown.
     */
    private void awaitInfo(int string) {
        AppHost.awaitInfo(read, read.getString(string));
        letSnackbarsTimeOut();
    }

    private static void letSnackbarsTimeOut() {
        // Advances the main looper's clock by five seconds without real waiting, running any
        // delayed work due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    // Job 10: bind, connect, discover, read the notify rate, enable notifications; drawer disconnect and connect.
    @Test
    public void connectsEnablesNotificationsAndDisconnectsFromDrawer() throws Exception {
        open();
        assertEquals("AMS4506-1: connected", toolbar().getTitle().toString());
        assertEquals("Receiving sensor data…", toolbar().getSubtitle().toString());
        // Disconnecting must also stop notifications on the sensor, not only change the title.
        drawer(R.id.action_disconnect_sensor_nav);
        assertEquals("AMS4506-1: disconnected", toolbar().getTitle().toString());
        assertFalse(sensor.isNotifying());
        // Reconnecting is proven by notifications coming back, awaited because that happens
        // asynchronously.
        drawer(R.id.action_connect_sensor_nav);
        AppHost.awaitTrue(sensor::isNotifying);
        assertEquals("AMS4506-1: connected", toolbar().getTitle().toString());
    }

    private float y(int chart, int i) {
        // Reads entry i of the chart's first data set.
        return chart(chart).getData().getDataSetByIndex(0).getEntryForIndex(i).getY();
    }

    private String timeLabel() {
        // Formats x value 0 with the pressure chart's axis formatter, so the label's shape shows
        // which time format the activity chose.
        return chart(R.id.chart_pressure_read_nav).getXAxis().getValueFormatter().getFormattedValue(0);
    }

    // Job 11: packets decoded, shown and plotted; stop and enable notifications from the drawer.
    @Test
    public void showsAndPlotsNotificationsAndStopsThemFromDrawer() throws Exception {
        open();
        // Expected strings use a comma as decimal separator and leave "Battery: " empty without a
        // battery value; the four-argument packet below adds 42.
        send(StandInSensor.sensorData(2508, 8, 101325));
        assertEquals("Pressure: 1013,25 mbar\nTemperature: 25,00 °C\nBattery: ", text());
        AppHost.awaitTrue(() -> points() == 1);
        assertEquals(1013.25f, y(R.id.chart_pressure_read_nav, 0), 0.001f);
        assertEquals(25f, y(R.id.chart_temp_read_nav, 0), 0.001f);
        // The label is the failure message, so a mismatch shows it.
        assertTrue(timeLabel(), timeLabel().matches("\\d\\d:\\d\\d:\\d\\d"));
        send(StandInSensor.sensorData(2508, 8, 101325, 42));
        assertEquals("Pressure: 1013,25 mbar\nTemperature: 25,00 °C\nBattery: 42", text());
        drawer(R.id.action_stop_sensor_notification_nav);
        assertFalse(sensor.isNotifying());
        // After stopping, the reading is replaced by a notice rather than kept.
        assertEquals("Sensor notification disabled", text());
        drawer(R.id.action_notify_sensor_nav);
        // Re-enabling is proven by the next packet being shown, here with a negative temperature.
        send(StandInSensor.sensorData(-200, 0, 98000));
        assertEquals("Pressure: 980,00 mbar\nTemperature: -2,00 °C\nBattery: ", text());
    }

    private String[] awaitLines(File csv, int count) {
        // A one-element array lets the lambda hand its last read out, since a lambda captures only
        // effectively final locals.
        String[][] lines = new String[1][];
        AppHost.awaitTrue(() -> {
            try {
                lines[0] = Files.readString(csv.toPath()).split("\n");
            } catch (java.io.IOException e) {
                // A read error fails the test instead of counting as not ready.
                throw new AssertionError(e);
            }
            // An empty file splits into one empty string, which this excludes so an empty file
            // never counts as one line.
            return lines[0].length == count && !lines[0][0].isEmpty();
        });
        return lines[0];
    }

    private boolean documentRequested() {
        // Peeks without consuming, so a later getNextStartedActivityForResult still sees the
        // intent.
        var started = shadowOf(read).peekNextStartedActivityForResult();
        return started != null && Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction());
    }

    private File startLogging(File into) {
        drawer(R.id.action_enable_logging_for_sensor_data_nav);
        File csv = AppHost.createDocument(read, into);
        // Logging counts as started once the toolbar subtitle says so.
        AppHost.awaitTrue(() -> "Logging of sensor data started".equals(toolbar().getSubtitle().toString()));
        return csv;
    }

    // Job 12: drawer start logging writes a header and one line per packet; stop logging ends it.
    @Test
    public void logsOneLinePerNotificationUntilStopped() throws Exception {
        open();
        File csv = startLogging(folder.getRoot());
        // Expects the sensor name, a dotted date, a dash-separated time and a fixed suffix.
        assertTrue(csv.getName(), csv.getName().matches("AMS4506-1_\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d-\\d\\d-\\d\\d_notification\\.csv"));
        send(StandInSensor.sensorData(2508, 8, 101325));
        // Waits for header plus first line before sending the second packet.
        awaitLines(csv, 2);
        send(StandInSensor.sensorData(-200, 0, 98000, 42));
        String[] lines = awaitLines(csv, 3);
        assertEquals("Time;Pressure [mbar];Temperature [°C];Battery status [%]", lines[0]);
        // The temperature field carries a leading space and the battery field stays empty without
        // a battery value.
        assertTrue(lines[1], lines[1].matches("\\d\\d:\\d\\d:\\d\\d;1013,25; 25,00;"));
        assertTrue(lines[2], lines[2].matches("\\d\\d:\\d\\d:\\d\\d;980,00; -2,00;42"));
        drawer(R.id.action_logger_stop_sensor_read_nav);
        // A packet after stopping must add no line: the file keeps its 3 lines.
        send(StandInSensor.sensorData(2508, 8, 101325));
        AppHost.settle();
        assertEquals(3, awaitLines(csv, 3).length);
    }

    // Rule: logging whose file picker was cancelled writes nothing and stops like any other.
    @Test
    public void stopsLoggingWhoseFileWasCancelled() throws Exception {
        open();
        drawer(R.id.action_enable_logging_for_sensor_data_nav);
        AppHost.awaitTrue(this::documentRequested);
        // Answers the document picker with RESULT_CANCELED and no data, as when the user backs
        // out.
        shadowOf(read).receiveResult(shadowOf(read).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The subtitle still reports logging started even though no file was chosen.
        AppHost.awaitTrue(() -> "Logging of sensor data started".equals(toolbar().getSubtitle().toString()));
        send(StandInSensor.sensorData(2508, 8, 101325));
        drawer(R.id.action_logger_stop_sensor_read_nav);
        // Stopping must still report its message despite having no file.
        awaitInfo(R.string.logging_stopped);
    }

    // Rule: the header opens each log file, also the next one after a stop.
    @Test
    public void startsEachNewLogFileWithHeader() throws Exception {
        open();
        // Each log gets its own folder, so the second file cannot be the first one again.
        File first = startLogging(folder.newFolder());
        send(StandInSensor.sensorData(2508, 8, 101325));
        awaitLines(first, 2);
        drawer(R.id.action_logger_stop_sensor_read_nav);
        File second = startLogging(folder.newFolder());
        send(StandInSensor.sensorData(2508, 8, 99000));
        String[] lines = awaitLines(second, 2);
        assertEquals("Time;Pressure [mbar];Temperature [°C];Battery status [%]", lines[0]);
        // Only the pressure changed: 99000 shows as 990,00.
        assertTrue(lines[1], lines[1].endsWith(";990,00; 25,00;"));
    }

    private void dialog(int item, int choice, String entry) {
        drawer(item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A non-null entry is typed into the dialog's EditText; otherwise list item choice is
        // clicked, then OK confirms either way.
        if (entry != null) {
            ((EditText) shadowOf(dialog).getView()).setText(entry);
        } else {
            shadowOf(dialog).clickOnItem(choice);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // Job 9 on this screen: a unit change redraws the charts; the next packet shows and plots in psi.
    @Test
    public void unitChangeConvertsNextPacket() throws Exception {
        // The notify rate is set before open because the screen reads it while connecting.
        sensor.setValue(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE, new byte[]{0x01, (byte) 0xF4});
        open();
        send(StandInSensor.sensorData(2508, 8, 101325));
        AppHost.awaitTrue(() -> points() == 1);
        String firstLabel = timeLabel();
        // Picks the third item of the unit list; the checks that follow expect psi.
        dialog(R.id.action_change_unit_nav, 2, null);
        // The unit change clears the charts, so the entry count drops to 0.
        AppHost.awaitTrue(() -> points() == 0);
        assertEquals("psi", chart(R.id.chart_pressure_read_nav).getDescription().getText());
        send(StandInSensor.sensorData(2508, 8, 101325));
        assertEquals("Pressure: 14,70 psi\nTemperature: 25,00 °C\nBattery: ", text());
        AppHost.awaitTrue(() -> points() == 1);
        // 1013.25 mbar plots as 14.696 psi, shown rounded to 14,70.
        assertEquals(14.696f, y(R.id.chart_pressure_read_nav, 0), 1e-4f);
        assertNotEquals(firstLabel, timeLabel());
    }

    // Job 13: limit line from the dialog (an empty entry is refused); the alarm is set above it,
    // cancelled below it and when disabled; one ringtone plays at a time; samples are logged all along.
    @Test
    public void limitLineAndAlarmFollowPressure() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        // Registers a one-second media entry for the default ringtone so the shadow player can
        // play it; the listener collects every created player in creation order.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open();
        // An empty entry is refused with a message and adds no limit line.
        dialog(R.id.action_set_limitLine_nav, 0, "");
        awaitInfo(R.string.enter_number_first);
        // Enabling the alarm before any limit line exists is refused with a message.
        drawer(R.id.action_enable_alarmm_nav_read);
        awaitInfo(R.string.set_first_critical_pressure_for_limit_line);
        dialog(R.id.action_set_limitLine_nav, 0, "1000");
        var axis = chart(R.id.chart_pressure_read_nav).getAxisLeft();
        AppHost.awaitTrue(() -> axis.getLimitLines().size() == 1);
        assertEquals(1000f, axis.getLimitLines().get(0).getLimit(), 0f);
        drawer(R.id.action_enable_alarmm_nav_read);
        File csv = startLogging(folder.getRoot());
        var alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // 1013.25 mbar is above the 1000 limit, so one alarm is scheduled.
        send(StandInSensor.sensorData(2508, 8, 101325));
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // 990 mbar is below the limit, so the pending alarm is cancelled.
        send(StandInSensor.sensorData(2508, 8, 99000));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        send(StandInSensor.sensorData(2508, 8, 101325));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Firing the second alarm must end the first player before the second starts, so one
        // ringtone plays at a time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.settle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Header plus the three packets sent since logging started.
        assertEquals(4, awaitLines(csv, 4).length);
        drawer(R.id.action_disable_alarmm_nav_read);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        // With the alarm disabled, a pressure above the limit schedules nothing.
        send(StandInSensor.sensorData(2508, 8, 101325));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        drawer(R.id.action_remove_limitLine_nav);
        assertTrue(axis.getLimitLines().isEmpty());
    }

    // Rule: temperature bytes are signed, pressure bytes unsigned; packets under 7 bytes are dropped.
    @Test
    public void decodesSignedTemperatureUnsignedPressureAndDropsShortPackets() throws Exception {
        open();
        // 65535 shows as 655,35, so pressure bytes are read unsigned; -1 shows as -0,01, so
        // temperature is signed.
        send(StandInSensor.sensorData(-1, 0, 65535));
        assertEquals("Pressure: 655,35 mbar\nTemperature: -0,01 °C\nBattery: ", text());
        AppHost.awaitTrue(() -> points() == 1);
        // The same packet cut to 6 bytes must change neither the text nor the chart.
        send(Arrays.copyOf(StandInSensor.sensorData(2508, 8, 101325), 6));
        assertEquals("Pressure: 655,35 mbar\nTemperature: -0,01 °C\nBattery: ", text());
        assertEquals(1, points());
    }

    // Rule: a notify rate below 1000 ms (0x01F4 = 500) gives millisecond time labels.
    @Test
    public void notifyRateBelowOneSecondGivesMillisecondLabels() throws Exception {
        sensor.setValue(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE, new byte[]{0x01, (byte) 0xF4});
        open();
        send(StandInSensor.sensorData(2508, 8, 101325));
        AppHost.awaitTrue(() -> points() == 1);
        // Seconds are followed by a three-digit fraction.
        assertTrue(timeLabel(), timeLabel().matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    // Rule: while disconnected the drawer refuses notifications and logging.
    @Test
    public void refusesNotificationsAndLoggingWhileDisconnected() throws Exception {
        open();
        drawer(R.id.action_disconnect_sensor_nav);
        // Asking for notifications while disconnected gives a message and leaves the sensor
        // silent.
        drawer(R.id.action_notify_sensor_nav);
        awaitInfo(R.string.not_connected_please_connect);
        assertFalse(sensor.isNotifying());
        drawer(R.id.action_enable_logging_for_sensor_data_nav);
        AppHost.settle();
        // Logging must not even open the document picker.
        assertFalse(documentRequested());
    }
}
