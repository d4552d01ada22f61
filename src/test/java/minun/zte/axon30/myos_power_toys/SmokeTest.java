package minun.zte.axon30.myos_power_toys;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import minun.zte.axon30.myos_power_toys.common_ui.WidgetListActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PowerToysApplication);
        WidgetListActivity a = Robolectric.buildActivity(WidgetListActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.widget_list_activity_empty));
        System.out.println("graphics " + org.robolectric.annotation.GraphicsMode.class);
    }
}
