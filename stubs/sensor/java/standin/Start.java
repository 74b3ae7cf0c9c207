package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.garrerel.sbr.ams4506.R;

/**
 * The start (README): opens the app from its launcher intent under Robolectric, lets two stand-in
 * sensors advertise, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        Activity main = AppHost.launch();
        new StandInSensor("C0:FF:EE:00:45:01", "AMS4506-1").advertise(1, 2508, 8, 101325, 87);
        new StandInSensor("C0:FF:EE:00:45:02", "AMS4506-2").advertise(1, -200, 0, 98000, 55);
        ListView list = main.findViewById(R.id.list_view_with_scanned_devices);
        AppHost.awaitTrue(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();

        System.out.println("== " + ((Toolbar) main.findViewById(R.id.toolbar_main)).getSubtitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            ViewGroup texts = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(1);
            for (int j = 0; j < texts.getChildCount(); j++) {
                View text = texts.getChildAt(j);
                row.append(j == 0 ? "" : " | ").append(((TextView) text).getText());
            }
            System.out.println(row);
        }
    }
}
