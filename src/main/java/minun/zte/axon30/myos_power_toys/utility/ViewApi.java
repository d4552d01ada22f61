package minun.zte.axon30.myos_power_toys.utility;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public class ViewApi {
    /**
     * Clips the view to a rounded rectangle whose corner radius is given in dp.
     */
    public static void setCornerRadius(View view, int radius) {
        float density = view.getResources().getDisplayMetrics().density;
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius * density);
            }
        });
        view.setClipToOutline(true);
    }
}
