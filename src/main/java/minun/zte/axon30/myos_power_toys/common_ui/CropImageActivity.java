/*
 * Lets the user pick a crop rectangle on an image named by a URI string in the starting intent,
 * and returns that rectangle to the caller. onCreate loads a bitmap and hands it to a
 * CropImageView. It also copies the view's crop edges into four fields, which the view's crop
 * listener keeps current as the user drags. Choosing the save menu action packs the URI and the
 * four edges into a RESULT_OK intent; every other way out leaves the result canceled. onDestroy
 * detaches the drawable from the view and then recycles the bitmap.
 */
package minun.zte.axon30.myos_power_toys.common_ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.FileNotFoundException;

import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.utility.BitmapApi;
import minun.zte.axon30.myos_power_toys.view.CropImageView;

public class CropImageActivity extends Activity {
    /**
     * Extra keys shared by request and result: the caller sends IMAGE_URI, and the result repeats
     * it together with the four CROP_ float extras.
     */
    public static final String IMAGE_URI = "minun.zte.axon30.myos_power_toys.common_ui.image_uri";
    public static final String CROP_LEFT = "minun.zte.axon30.myos_power_toys.common_ui.crop_left";
    public static final String CROP_TOP = "minun.zte.axon30.myos_power_toys.common_ui.crop_top";
    public static final String CROP_RIGHT = "minun.zte.axon30.myos_power_toys.common_ui.crop_right";
    public static final String CROP_BOTTOM = "minun.zte.axon30.myos_power_toys.common_ui.crop_bottom";

    private Uri imageUri;
    private Bitmap bitmap;

    private float cropLeft;
    private float cropTop;
    private float cropRight;
    private float cropBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any early finish below, so a missing URI, an image that cannot be opened and
        // a plain back press all report RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        getActionBar().setElevation(0);
        setContentView(R.layout.crop_image_activity);

        String url = getIntent().getStringExtra(IMAGE_URI);
        if(url == null) {
            finish();
            return;
        }

        imageUri = Uri.parse(url);

        try {
            bitmap = BitmapApi.getLimitedImage(this, imageUri);
        } catch (FileNotFoundException e) {
            // An image that cannot be opened closes the activity before the crop view is ever
            // filled.
            finish();
            return;
        }

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        final CropImageView cropImageView = findViewById(R.id.edit_image_activity_image_view);
        cropImageView.setDrawable(drawable);
        // Taking the view's initial edges means saving without touching the image still returns a
        // complete rectangle.
        cropLeft = cropImageView.getCropLeft();
        cropTop = cropImageView.getCropTop();
        cropRight = cropImageView.getCropRight();
        cropBottom = cropImageView.getCropBottom();

        cropImageView.setOnCropListener((left, top, right, bottom) -> {
            cropLeft = left;
            cropTop = top;
            cropRight = right;
            cropBottom = bottom;
        });
    }

    @Override
    protected void onDestroy() {
        final CropImageView cropImageView = findViewById(R.id.edit_image_activity_image_view);
        // The view is cleared first so it no longer holds the bitmap that is recycled next.
        if(cropImageView != null)
            cropImageView.setDrawable(null);
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_image_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.action_save)
            return super.onOptionsItemSelected(item);

        finishCrop();
        return true;
    }

    private void finishCrop() {
        Intent intent = new Intent();
        // The URI is sent back so the caller can tell which image the edges apply to.
        intent.putExtra(IMAGE_URI, imageUri.toString());
        intent.putExtra(CROP_LEFT, cropLeft);
        intent.putExtra(CROP_TOP, cropTop);
        intent.putExtra(CROP_RIGHT, cropRight);
        intent.putExtra(CROP_BOTTOM, cropBottom);
        setResult(RESULT_OK, intent);
        finish();
    }
}
