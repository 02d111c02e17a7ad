/*
 * Lets the user capture or pick one image, turn it in quarter turns, crop it to 3:2 and hand it
 * back to the caller. onCreate reads the source and target path from the intent and launches the
 * camera (request 1004) or the gallery picker (request 1003). onActivityResult lands the picture
 * in imageFile, fixes its EXIF rotation, snapshots it into originalFile and shows a downscaled
 * bitmap. imageFile is the working copy that rotate re-decodes, crop edits and save overwrites,
 * while rotatedBitmap is the single displayed bitmap, recycled before each replacement. Save
 * writes the shown bitmap to imageFile and returns the source under "result".
 */
package com.mm.views.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.mm.views.R;
import com.mm.views.util.UiApplication;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.core.AppConfig;
import app.core.AppLog;

import app.helper.ProgressDialogHelper;

public class RotateAndCropImage extends BaseActivity implements
        View.OnClickListener {

    /**
     * Created at the end of onCreate; the crop progress dialog is tied to it, onPause dismisses
     * the dialog through it and onDestroy drops its pending messages.
     */
    private Handler handler;
    private ImageView cropButton;
    /**
     * Value of the "Camera_Or_Gallary" extra. Retake reacts only to exactly "Camera" or "Gallery",
     * while onCreate treats anything other than "Camera" as the gallery.
     */
    private String source;
    /**
     * Set when a retake is launched and not cleared anywhere in this class, so after the first
     * retake a cancelled camera or gallery no longer closes the screen.
     */
    private boolean retakeStarted;
    /**
     * True from launching CropImage until a crop cancel or enableCropButton clears it. It blocks a
     * second crop launch and is one of the conditions checked before a cancelled result finishes
     * the activity.
     */
    private boolean cropInProgress;
    /**
     * Target longest side in pixels for decodeScaledBitmap; the power-of-two sampling only
     * approximates it, so a decoded image can still be larger.
     */
    private final int maxDimension = 1024;
    /**
     * Number of quarter turns applied to a fresh decode of imageFile on the next rotate press. It
     * is reset to 1 whenever a new image is shown, so the first press always gives 90 degrees.
     */
    private int rotationSteps = 1;
    private File imageFile = null;
    /**
     * Copy of the image as it stood after EXIF correction, kept in the app's external files
     * directory so the original button can restore it after rotates and crops.
     */
    private File originalFile = null;
    /**
     * Bitmap currently shown. Every replacement recycles the previous one first, and onDestroy
     * recycles the last one.
     */
    private Bitmap rotatedBitmap;
    private ImageView imageHolder;

    private String logTag = "RotateAndCropImage";

    /**
     * Used after a successful crop so the cropped image cannot be cropped again; cropInProgress is
     * left as it is until the original button or a new capture re-enables the button.
     */
    void disableCropButton() {
        cropButton.setClickable(false);
    }

    /**
     * Also clears cropInProgress, so both the clickable state and the crop guard open again
     * together.
     */
    void enableCropButton() {
        cropInProgress = false;
        cropButton.setClickable(true);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode,
                                 Intent cropImageIntent) {
        super.onActivityResult(requestCode, resultCode, cropImageIntent);

        // The camera has already written into imageFile through EXTRA_OUTPUT, so only rotation
        // correction, the snapshot and display remain. Correction runs before copyFile so that
        // originalFile holds the upright image.
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            rotationSteps = 1;
            enableCropButton();
            correctExifRotation();
            copyFile(imageFile.getPath(), originalFile.getPath());
            recycleBitmap(rotatedBitmap);
            rotatedBitmap = decodeScaledBitmap(imageFile);
            imageHolder
                    .setImageBitmap(rotatedBitmap);

        } else if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            rotationSteps = 1;
            enableCropButton();
            // The picker returns a content URI. It is streamed into imageFile first because every
            // later step works on that file path.
            Uri imageUri = cropImageIntent.getData();
            if (imageUri != null) {
                try {
                    copyStreamToFile(getContentResolver().openInputStream(imageUri), imageFile.getPath());
                    correctExifRotation();
                    copyFile(imageFile.getPath(), originalFile.getPath());
                    recycleBitmap(rotatedBitmap);
                    rotatedBitmap = decodeScaledBitmap(imageFile);
                    imageHolder
                            .setImageBitmap(rotatedBitmap);
                } catch (FileNotFoundException e) {
                    AppLog.error(logTag,
                            "Exception in GET_PHOTO_FROM_GALLERY");
                }

            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                rotationSteps = 1;
                recycleBitmap(rotatedBitmap);
                rotatedBitmap = decodeScaledBitmap(imageFile);
                imageHolder
                        .setImageBitmap(rotatedBitmap);
                disableCropButton();

            } else {
                cropInProgress = false;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && !retakeStarted && !cropInProgress) {
            finish();
        }
    }

    /**
     * Reads the EXIF orientation attribute of the image
     */
    class ExifOrientation {

        private String orientation;

        public ExifOrientation(String path) {
            try {
                ExifInterface exif = new ExifInterface(path);
                orientation = exif
                        .getAttribute(ExifInterface.TAG_ORIENTATION);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public String getOrientation() {
            return orientation;
        }
    }

    @Override
    public void onClick(View v) {

        /*
         * On click on retake: opens the camera again so that the user can
         * take a new photo
         */
        if (v.getId() == R.id.retake && source.equals("Camera")) {
            retakeStarted = true;
            Intent startCamera = new Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(UiApplication.instance, "com.mm.views.provider",
                        imageFile));
            } else {
                startCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }
            startActivityForResult(startCamera, 1004);

        } else if (v.getId() == R.id.retake && source.equals("Gallery")) {
            retakeStarted = true;
            Intent startGallery = new Intent(Intent.ACTION_PICK);
            startGallery.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "vnd.android.cursor.dir/image");
            startActivityForResult(startGallery, 1003);
        } else if (v.getId() == R.id.rotate && rotatedBitmap != null) {
            // Rotation is applied to a fresh decode of imageFile, not to the shown bitmap, so the
            // angle is absolute. Successive presses give 90, 180 and 270, then 0 when the counter
            // wraps from 4 to 0, and the cycle repeats.
            if (rotationSteps == 4) {
                rotationSteps = 0;
            }
            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(rotationSteps * 90);
            Bitmap croppedImage = decodeScaledBitmap(imageFile);
            recycleBitmap(rotatedBitmap);
            rotatedBitmap = Bitmap.createBitmap(croppedImage, 0, 0,
                    croppedImage.getWidth(), croppedImage.getHeight(),
                    rotationMatrix, true);
            // createBitmap can return its source unchanged for the identity matrix of the 0-degree
            // step. The source is therefore only recycled when a new bitmap was made, so the shown
            // bitmap is not freed.
            if (rotatedBitmap != croppedImage) {
                recycleBitmap(croppedImage);
            }
            imageHolder
                    .setImageBitmap(rotatedBitmap);
            rotationSteps++;
        } else if (v.getId() == R.id.crop) {
            if (rotatedBitmap != null && !cropInProgress) {

                // The dialog is dismissed in onPause, which runs once CropImage covers this
                // screen.
                ProgressDialogHelper
                        .showCancelableProgressRes(R.string.progress_bar_message_please_wait,
                                false, handler,
                                this);

                // CropImage is given only the file path, so the current rotation is written to
                // imageFile first; otherwise the crop would start from the unrotated file.
                saveBitmap(rotatedBitmap, imageFile.getPath());

                // calling CropImage activity
                Intent crop = new Intent(this, CropImage.class);
                crop.putExtra("image-path", imageFile.getPath());
                crop.putExtra("scale", true);
                // Fixes the crop frame to a 3:2 width-to-height ratio, and scale asks the cropper
                // to scale its output.
                crop.putExtra("aspectX", 3);
                crop.putExtra("aspectY", 2);

                startActivityForResult(crop, 1);
                cropInProgress = true;
            }

        } else if (v.getId() == R.id.original && originalFile != null) {
            // Restores the EXIF-corrected snapshot and writes it over imageFile, so later rotates
            // and crops start from it again and the crop button unlocks.
            rotationSteps = 1;
            recycleBitmap(rotatedBitmap);
            rotatedBitmap = decodeScaledBitmap(originalFile);
            imageHolder
                    .setImageBitmap(rotatedBitmap);
            saveBitmap(rotatedBitmap, imageFile.getPath());
            enableCropButton();
        } else if (v.getId() == R.id.save) {
            // The shown bitmap, including any rotation that was not cropped, becomes the final
            // content of imageFile at JPEG quality 100.
            saveBitmap(rotatedBitmap, imageFile.getPath());
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result", source);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // force portrait orientation
        if (AppConfig.PORTRAIT_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_rotate_crop_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.retake).setOnClickListener(this);
        findViewById(R.id.rotate).setOnClickListener(this);
        findViewById(R.id.original).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        cropButton = ((ImageView) findViewById(R.id.crop));
        cropButton.setOnClickListener(this);

        imageHolder = (ImageView) findViewById(R.id.image_holder);

        /*
         * Intent which is passed by previous activity
         */
        Intent intent = getIntent();
        // A missing extra would make the equals call below throw, so the caller has to supply it
        // together with "Image_Path".
        source = intent.getStringExtra("Camera_Or_Gallary");
        originalFile = new File(getExternalFilesDir(null),
                "OriginalImage.tmp");
        String filePath = intent.getStringExtra("Image_Path");
        imageFile = new File(filePath);

        // The picker is launched straight from onCreate, so the holder stays empty until the first
        // result arrives.
        if (source.equals("Camera")) {
            // open camera
            Intent cameraIntent = new Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(UiApplication.instance, "com.mm.views.provider",
                        imageFile));
            } else {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }

            startActivityForResult(cameraIntent, 1004);
        } else {
            // Open Gallery
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "vnd.android.cursor.dir/image");
            startActivityForResult(galleryIntent, 1003);
        }

        handler = new Handler();

    }

    /*
     * Corrects the orientation of the image
     */
    private void correctExifRotation() {

        // Stays "ignore" unless the EXIF orientation is exactly "6" (stored turned 90 degrees
        // clockwise for display); all other orientation values are left untouched. A missing tag
        // makes getOrientation return null, and the exception from equals is caught below, leaving
        // "ignore".
        String orientation = "ignore";

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), options);

        try {
            ExifOrientation exif = new ExifOrientation(imageFile.getPath());

            if (exif.getOrientation().equals("6")) {
                orientation = "portrait";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The scaled decode, not the full-size file, is rotated and written back, so a portrait
        // image is saved at the reduced size with JPEG quality 90.
        Bitmap croppedImage = decodeScaledBitmap(imageFile);

        if (orientation.equals("portrait") && croppedImage != null) {
            /*
             * If image orientation is portrait then croppedImage is rotated by
             * 90 degrees and is saved back to the image file
             */
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // The rotated result stays in rotatedBitmap, and the callers recycle it and decode the
            // rewritten file right after this returns.
            recycleBitmap(rotatedBitmap);
            rotatedBitmap = Bitmap.createBitmap(croppedImage, 0, 0,
                    croppedImage.getWidth(), croppedImage.getHeight(),
                    matrix, false);
            if (rotatedBitmap != croppedImage) {
                recycleBitmap(croppedImage);
            }
            FileOutputStream fos = null;
            try {
                imageFile.delete();
                fos = new FileOutputStream(imageFile.getPath());
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing all pending callbacks and messages keeps handler work from running after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        recycleBitmap(rotatedBitmap);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog opened by the crop button when another screen, such as
        // CropImage, comes to the front.
        ProgressDialogHelper.dismissProgressOnHandler(handler);
        super.onPause();
    }

    /**
     * Decodes in two passes over the same URI: bounds only, then the pixels with a power-of-two
     * inSampleSize. The stream is reopened because the first pass consumes it. On N and later the
     * same FileProvider authority is used as for the camera.
     */
    private Bitmap decodeScaledBitmap(File imageFile) {

        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(UiApplication.instance, "com.mm.views.provider",
                    imageFile);
        } else {
            uri = Uri.fromFile(imageFile);
        }

        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);

            // Decode only the bounds to get the original size.
            BitmapFactory.Options dbo = new BitmapFactory.Options();
            dbo.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, dbo);

            is.close();

            // Calculate scale to reach maximum dimension.
            int scale = 1;
            // Rounds log2(longest side / 1024) to the nearest integer. For example, 4000 px gives
            // 1.97, rounded to 2, so scale 4 and 1000 px. A 1400 px image gives 0.45, rounded to
            // 0, so scale 1 and the image stays above maxDimension.
            if (dbo.outHeight > maxDimension || dbo.outWidth > maxDimension) {

                scale = (int) Math.pow(
                        2,
                        (int) Math.round(Math.log(maxDimension
                                / (double) Math.max(dbo.outHeight,
                                dbo.outWidth)) / Math.log(0.5)));

            }

            // Decode the file to a Bitmap for use in the ImageView.
            BitmapFactory.Options o = new BitmapFactory.Options();

            o.inSampleSize = scale;
            is = getContentResolver().openInputStream(uri);

            return BitmapFactory.decodeStream(is, null, o);

        } catch (IOException e) {
            // Returns null when the file cannot be opened or read. The finally block's catch-all
            // also absorbs is being null when openInputStream itself failed.
            AppLog.error(logTag, "decodeFile() : " + e.getMessage());
            return null;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                // ignored
            }
        }

    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Copies in 1 KB chunks until read reports no more data, then closes both streams. An I/O
     * error is only logged, and whatever was already written stays in the file.
     */
    private void copyStreamToFile(InputStream in, String file) {

        try {

            File outputFile = new File(file);

            OutputStream out = new FileOutputStream(outputFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];

            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();

        } catch (IOException e) {
            AppLog.error(logTag, "copyfile() : " + e.getMessage());
        }
    }

    /**
     * Same chunked copy as copyStreamToFile but from a file path. It is used to snapshot imageFile
     * into originalFile after each new capture or pick.
     */
    private void copyFile(String source, String destination) {

        try {

            File sourceFile = new File(source);
            File destinationFile = new File(destination);

            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(destinationFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];

            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();

        } catch (IOException e) {
            AppLog.error(logTag, "copyfile() : " + e.getMessage());
        }
    }

    /**
     * Overwrites filePath with the bitmap as JPEG quality 100. Any failure, including a null
     * bitmap, is printed and otherwise ignored.
     */
    private void saveBitmap(Bitmap bitmap, String filePath) {
        File savedImageFile = new File(filePath);
        FileOutputStream fos = null;
        /*
         * Saves the bitmap as JPEG to the given path
         */
        savedImageFile.delete();
        try {
            fos = new FileOutputStream(savedImageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                    fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
