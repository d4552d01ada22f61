package minun.zte.axon30.myos_power_toys.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.utility.WidgetApi;

import org.json.JSONException;

/**
 * Serves the app's stored images and exported widget packages as content URIs.
 */
public class ResourceProvider extends FileProvider {
    public static final String AUTHORITY = "minun.zte.axon30.myos_power_toys.provider.ResourceProvider";

    /**
     * Writes the bitmap as PNG under that name in the files directory and returns its URI.
     */
    public static Uri saveBitmap(Context context, String fileName, Bitmap bitmap) throws FileNotFoundException {
        FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (IOException e) {
            PowerToysLogger.L.error("Failed to save image[" + fileName + "]");
            PowerToysLogger.L.error(e);
        }
        return getUriForFile(context, AUTHORITY, new File(context.getFilesDir(), fileName));
    }

    /**
     * Writes the widget as a package under a fresh UUID into the cache directory and returns its
     * URI, or null when it can't be written.
     */
    public static Uri exportWidget(Context context, WidgetConfiguration configuration) {
        UUID uuid = UUID.randomUUID();
        File file = new File(context.getCacheDir(), "widget_" + uuid + ".zip");
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(file))) {
            WidgetApi.serializeToZipOutputStream(context, uuid, configuration, zipOutputStream);
        } catch (IOException | JSONException e) {
            PowerToysLogger.L.error("Failed to export widget[" + configuration.getId() + "]");
            PowerToysLogger.L.error(e);
            return null;
        }
        return getUriForFile(context, AUTHORITY, file);
    }
}
