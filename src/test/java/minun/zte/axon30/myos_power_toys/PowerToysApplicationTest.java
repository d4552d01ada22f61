/*
 * Checks that the application schedules ImageWidgetService's job and registers a screen receiver
 * at startup only when an image widget exists, and that logging reaches the log file. Each test
 * starts from a fresh process built by Host.
 */
package minun.zte.axon30.myos_power_toys;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetProvider;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetService;

@RunWith(RobolectricTestRunner.class)
public class PowerToysApplicationTest {
    @Before
    public void setUp() {
        newProcess();
    }

    @Test
    public void startSchedulesUpdatesOnlyWithAnImageWidgetPlacedAndLogsToFile() throws Exception {
        JobScheduler jobScheduler = app().getSystemService(JobScheduler.class);
        assertTrue(app() instanceof PowerToysApplication);
        // Robolectric has already created the app at this point, and with no widget placed it must
        // schedule nothing and listen for no screen broadcasts.
        assertNull(jobScheduler.getPendingJob(ImageWidgetService.JOB_ID));
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));

        int id = placeWidget(ImageWidgetProvider.class, 148, 148);
        String log = new String(Files.readAllBytes(new File(app().getFilesDir(), "power_toys.log").toPath()), "UTF-8");
        // Placing the widget runs its update, which must write a line with level INFO and the
        // widget's id to the log file in the files directory.
        assertTrue(log.contains("INFO Image widget[" + id + "] updated"));

        // The process starts again with the widget on the home screen.
        jobScheduler.cancelAll();
        // Clearing the receivers from the first run means any receiver found afterwards was
        // registered by the onCreate call that follows.
        newProcess();
        shadowOf(app()).clearRegisteredReceivers();
        app().onCreate();
        assertNotNull(jobScheduler.getPendingJob(ImageWidgetService.JOB_ID));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

        // And again while the job is still pending with the system.
        newProcess();
        shadowOf(app()).clearRegisteredReceivers();
        app().onCreate();
        assertNotNull(jobScheduler.getPendingJob(ImageWidgetService.JOB_ID));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
    }
}
