package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.garrerel.sbr.ams4506.R;

import services.BleConnectionService;

/**
 * The host's part under Robolectric: what Android, the user and the system's document picker do
 * for the app here. It is no part of the app.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Grants the permissions as a user would, gives the phone Bluetooth LE and switches it on, and creates the real
     * BleConnectionService, whose binder the app's bindService calls get (Robolectric creates no
     * in-app service by itself).
     */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BleConnectionService service = Robolectric.setupService(BleConnectionService.class);
        Intent bind = new Intent(app, BleConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BleConnectionService.class), service.onBind(bind));
    }

    /** Starts the activity that the manifest's launcher intent names, as the launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        settle();
        return activity;
    }

    /**
     * As a user: starts the app, lets the sensor advertise once, taps its row and picks the main
     * menu's item that opens the given screen; returns that screen.
     */
    public static <T extends Activity> T openFromMain(StandInSensor sensor, int menuItem, Class<T> type)
            throws ClassNotFoundException {
        Activity main = launch();
        sensor.advertise(1, 2508, 8, 101325, 87);
        ListView list = main.findViewById(R.id.list_view_with_scanned_devices);
        awaitTrue(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        shadowOf(main).clickMenuItem(menuItem);
        awaitTrue(() -> shadowOf(main).peekNextStartedActivity() != null);
        return follow(main, type);
    }

    /** Starts the screen that this one asked for last, with the intent it was given. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        settle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("no start of " + type.getSimpleName() + " but " + next);
        }
        T activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }

    /**
     * Lets the main looper run what the app's worker threads hand on to it, including its tasks
     * delayed up to 50 ms.
     */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            sleep();
        }
    }

    /** Settles until the condition holds, for five seconds at most. */
    public static void awaitTrue(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            sleep();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The text view of the message (snackbar) shown last under the activity's window, or null. */
    public static TextView shownInfo(Activity activity) {
        return shownInfo(activity.getWindow().getDecorView());
    }

    private static TextView shownInfo(View view) {
        TextView latest = view.getId() == com.google.android.material.R.id.snackbar_text ? (TextView) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView inner = shownInfo(((ViewGroup) view).getChildAt(i));
            latest = inner != null ? inner : latest;
        }
        return latest;
    }

    /** Settles until the message shown last has this text. */
    public static void awaitInfo(Activity activity, String expected) {
        awaitTrue(() -> shownInfo(activity) != null && expected.contentEquals(shownInfo(activity).getText()));
    }

    /**
     * Plays the document picker: answers the activity's pending ACTION_CREATE_DOCUMENT with a new
     * file in the folder, named by the title the app suggested; returns that file.
     */
    public static File createDocument(Activity activity, File folder) {
        ShadowActivity shadow = shadowOf(activity);
        // Robolectric lists every start here; the screens' own starts are passed over.
        awaitTrue(() -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadow.peekNextStartedActivityForResult()) != null
                    && !Intent.ACTION_CREATE_DOCUMENT.equals(next.intent.getAction())) {
                shadow.getNextStartedActivityForResult();
            }
            return next != null;
        });
        Intent request = shadow.getNextStartedActivityForResult().intent;
        File file = new File(folder, request.getStringExtra(Intent.EXTRA_TITLE));
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        return file;
    }
}
