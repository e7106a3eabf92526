/*
 * Shows an image from a URI passed in the launching intent in a zoomable full-screen view and lets
 * the user save it to the device gallery. Picasso loads the image into the view, and only after
 * the load succeeds does initClicks attach the save and share handlers, each holding the loaded
 * bitmap. The save text inserts the bitmap into MediaStore directly on the UI thread. The save
 * button instead writes a JPEG file on a background task and then registers it with the gallery,
 * with a progress dialog shown meanwhile. The isFront flag, kept by the lifecycle methods, decides
 * whether that dialog may appear.
 */
package com.talvezo.vioozersdk.activities.old;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.vioozersdk.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.talvezo.vioozersdk.activities.base.BaseBalconyActivity;
import com.talvezo.vioozersdk.custom_views.ZoomImageView;
import com.talvezo.vioozersdk.util.log.BLog;
import com.talvezo.vioozersdk.util.media.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ImageViewerActivity extends BaseBalconyActivity {


    /**
     * Read from the IMAGE_NAME_FULL_SCREEN extra and used in three ways: as the source Picasso
     * loads, as the gallery title and as the source of the saved file's name.
     */
    private String imageURI;
    private ZoomImageView talvezo_sdk_pic;
    private Button button_save_image, button_share_image;
    private Context mContext;
    private Bitmap bmpImage;

    /**
     * True from onCreate or onResume until onPause.
     */
    private boolean isFront;
    private TextView txt_close, txt_save;
    /**
     * Created on the first save and reused by later saves.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFront = true;
        Log.e("dana", "TalvezoNewFullScreenImage");
        setContentView(R.layout.activity_image_viewer);
        this.mContext = this;
        imageURI = getIntent().getStringExtra("IMAGE_NAME_FULL_SCREEN");
        talvezo_sdk_pic = findViewById(R.id.talvezo_sdk_pic);
        button_save_image = findViewById(R.id.button_save_image);
        button_share_image = findViewById(R.id.button_share_image);
        txt_close = findViewById(R.id.txt_close);
        txt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        txt_save = findViewById(R.id.txt_save);

        // Both buttons start hidden, but initClicks still attaches their listeners once the image
        // loads.
        button_save_image.setVisibility(View.GONE);
        button_share_image.setVisibility(View.GONE);

        Picasso.get()
                .load(imageURI)
                .into(talvezo_sdk_pic, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The bitmap is read back from the drawable Picasso has just set on the
                        // view.
                        Bitmap bitmap = ((BitmapDrawable) talvezo_sdk_pic.getDrawable()).getBitmap();
                        // Listeners are attached only here, so until the load succeeds, or if it
                        // fails, tapping the save text does nothing.
                        initClicks(bitmap, imageURI);
                    }

                    @Override
                    public void onError(final Exception e) {

                    }
                });


    }

    @Override
    protected void onResume() {
        super.onResume();
        isFront = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a save that starts from this point shows no dialog.
        isFront = false;
        super.onPause();
    }

    /**
     * Every handler captures the same bmp, so all of them save or share the image as it was first
     * loaded.
     */
    private void initClicks(final Bitmap bmp, final String imageURI) {

        txt_save.setOnClickListener(view -> {
            // Runs on the UI thread and uses the image URI string as the gallery title. A null
            // result means the gallery took nothing.
            String saved = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, imageURI, "");
            Toast.makeText(this, getString(saved != null ? R.string.image_saved : R.string.talvezo_unknown_error), Toast.LENGTH_LONG).show();
        });
        button_save_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    saveImage(bmp, imageURI);
                } catch (Exception ex) {
                    BLog.e("TALVEZO_TAG", "error saving image" + ex);
                }
            }
        });

        button_share_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Writes the bitmap through ImageUtils at quality 100. Any failure is only
                    // logged.
                    ImageUtils.createCompressedImageFileFromBitmap(ImageViewerActivity.this, bmp, 100);
                } catch (Exception ex) {
                    BLog.e("TALVEZO_TAG", "error save and share image" + ex);
                }
            }
        });
    }


    /**
     * For example, "photos/cat.jpg" becomes "cat.jpg", which is then placed under the path that
     * getSavePath returns.
     */
    public String getFullFilename(String imageName) {
        // Only the last part of the name is used, so a full image URI stays in the save folder.
        return getSavePath().getAbsolutePath() + "/" + new File(imageName).getName();
    }

    /**
     * Writes JPEG at quality 95 and returns false on any exception. This includes a failure to
     * register the file with the gallery after it has been written.
     */
    public boolean saveToFile(Bitmap bitmap, String imageName) {
        try {
            String path = getFullFilename(imageName);
            // The stream is closed whether or not the write succeeds.
            try (FileOutputStream fos = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.flush();
            }
            // Runs only after the stream is closed, so the gallery entry points at a complete
            // file.
            addImageToGallery(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread, so the dialog opens before the write and closes after it.
     */
    private void saveImage(final Bitmap bmp, final String imageURI) {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                displayProgressDialog();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(final Void... params) {
                // saveToFile catches every exception itself and tells whether the file was written.
                return saveToFile(bmp, imageURI);
            }

            @Override
            protected void onPostExecute(final Boolean saved) {
                dismissProgressDialog();

                // saved comes from the boolean that saveToFile returns, boxed, so it is never null
                // here.
                Toast.makeText(ImageViewerActivity.this, saved ? R.string.talvezo_action_succeeded : R.string.talvezo_unknown_error, Toast.LENGTH_SHORT).show();

                super.onPostExecute(saved);
            }
        }.execute();
    }


    /**
     * The gallery entry refers to the file by its path in the DATA column, with the current time
     * in milliseconds as its date taken.
     */
    public void addImageToGallery(final String filePath) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    //check if sd card exists
    public boolean hasSDCard() {
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as available, so storage mounted read-only returns false.
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        } else {
            return true;
        }
    }

    //Get sd card root path
    public static String getSDCardPath() {
        File path = Environment.getExternalStorageDirectory();
        return path.getAbsolutePath();
    }

    /**
     * Without mounted external storage, this returns the data directory itself, not a subfolder of
     * it.
     */
    public File getSavePath() {
        File path = null;
        if (hasSDCard()) {
            path = new File(getSDCardPath() + "/Talvezo_Images/");
            // mkdir returns false when the folder already exists. The result is ignored either
            // way.
            path.mkdir();
        } else {
            path = Environment.getDataDirectory();
        }
        return path;
    }


    protected void displayProgressDialog() {
        try {
            // The dialog is shown only while the activity is in front. It is dismissed when the
            // save ends, in front or not, unless the activity is gone with its window.
            if (isFront) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                }
                progressDialog.show();
            }
        } catch (Exception ex) {
            BLog.e("TALVEZO_TAG", "error display dialog" + ex);
        }
    }

    protected void dismissProgressDialog() {
        // Skips the dismiss when the dialog was never created or is not showing, for example when
        // the save started while the activity was not in front.
        if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
