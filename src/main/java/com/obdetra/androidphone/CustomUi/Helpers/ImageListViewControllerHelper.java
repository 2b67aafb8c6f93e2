/*
 * Keeps a temporary, ordered list of attached image files for a screen. It covers picking from
 * camera or gallery, saving each bitmap to a temp file, cropping it, showing the list in a viewer,
 * and reading the files back as bitmaps. The owning activity must pass the results of the camera,
 * picker and crop requests to imagePickerControllerRetrievedPhoto, and the viewer's result to
 * imagePickerControllerDeletedPhotos. imageNamesArray is the state every method shares.
 * pickedImagePath first carries the camera output URI, then the last saved temp name, between
 * those calls.
 */
package com.obdetra.androidphone.CustomUi.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.Helpers.CropImageHelper.CropImage;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageListViewControllerHelper implements ActionSheetLikeViewButtons.OnActionSheetListener {

    /**
     * These request codes let the activity route results back here; ImagesListViewerActivity
     * reuses the crop code.
     */
    public static final int ACTIVITY_RESULT_SELECT_IMAGE = 1010;
    public static final int ACTIVITY_RESULT_TAKE_PHOTO = 1011;
    public static final int ACTIVITY_RESULT_DISPLAY_IMAGES = 1012;
    public static final int ACTIVITY_RESULT_CROP_IMAGE = 1013;

    private Context parentContext;
    private Activity parentActivity;

    private ArrayList<String> imageNamesArray = new ArrayList<String>();
    private AlertDialog dialog;

    private String pickedImagePath = "";

    /**
     * The context must be an Activity, because the cast is used to start activities for results;
     * any other Context throws ClassCastException here.
     */
    public ImageListViewControllerHelper(Context context) {
        this.parentContext = context;
        this.parentActivity = (Activity) context;
    }

    public void pickImageFromOptions() {

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(parentContext);
        actionSheet.setButtonTitles(new int[]{
                R.string.LBL_CAMERA_TYPE,
                R.string.LBL_CAMERA_LIBRARY
        });
        actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setTag("CUSTOM");

        // The dialog is kept so that both action-sheet callbacks can dismiss it.
        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(parentContext)
                .setTitle(R.string.BTN_SELECT_FILE)
                .setView(actionSheet)
                .show();

    }

    public void removeAllImages() {

        clearEverything();
    }

    public void addImagesFromArray(List<Bitmap> imagesArray) {

        for (Bitmap imageObject : imagesArray) {
            addImage(imageObject, false);
        }
    }

    /**
     * Bitmaps are rebuilt from the temp names in list order. Names whose file decodes to null are
     * skipped, so the result can be shorter than the name list.
     */
    public List<Bitmap> getImageObjectsArray() {

        List<Bitmap> imageObjectsArray = new ArrayList<Bitmap>();

        for (String s : imageNamesArray) {

            Bitmap cachedImage = Image.imageDataFromFile(s);
            if (cachedImage != null)
                imageObjectsArray.add(cachedImage);
        }

        return imageObjectsArray;

    }

    public void imagePickerControllerRetrievedPhoto(int fromActionRequest, int withActionResult, Intent data) {

        // Request codes other than the three handled here pass through with no effect.
        Bitmap selectedImage = null;

        if (fromActionRequest == ACTIVITY_RESULT_TAKE_PHOTO) {

            if (withActionResult == Activity.RESULT_OK) {
                pickedImagePath = pickedImagePath.replace("file://", "");
                selectedImage = Image.decodeLargeBitmap(pickedImagePath);
            }

        } else if (fromActionRequest == ACTIVITY_RESULT_SELECT_IMAGE) {

            if (withActionResult == Activity.RESULT_OK) {

                Uri selectedImageUri = data.getData();
                // Only filePathColumn[0], the media store DATA column holding the file path, is
                // read from the cursor.
                String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.LONGITUDE, MediaStore.MediaColumns.TITLE};
                Cursor cursor = parentActivity.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();

                // When the provider gives no file path, the bitmap is decoded straight from the
                // content stream. A missing stream is only logged and leaves selectedImage null,
                // so nothing is added.
                if (filePath == null) {
                    InputStream inputStream = null;
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        inputStream = parentContext.getContentResolver().openInputStream(data.getData());
                        selectedImage = BitmapFactory.decodeStream(inputStream, null, options);
                    } catch (FileNotFoundException e) {
                        Log.e("ImageListViewControllerHelper", "FileNotFoundException: " + e, e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                Log.e("ImageListViewControllerHelper", "IOException: " + e, e);
                            }
                        }
                    }
                } else {
                    selectedImage = Image.decodeLargeBitmap(filePath);
                }

            }

        }

        if (fromActionRequest == ACTIVITY_RESULT_TAKE_PHOTO || fromActionRequest == ACTIVITY_RESULT_SELECT_IMAGE) {
            if (selectedImage != null) {

                // Both sides are halved before saving, e.g. 4000×3000 becomes 2000×1500; the
                // height is passed before the width.
                int height = selectedImage.getHeight() / 2;
                int width = selectedImage.getWidth() / 2;

                selectedImage = GraphicsHelper.getResizedBitmap(selectedImage, height, width);

                this.addImage(selectedImage, true);
                // addImage has just appended the new temp name, so the last element is the file
                // the crop screen should open and later rewrite.
                pickedImagePath = imageNamesArray.get(imageNamesArray.size() - 1);

                Intent intent = new Intent(parentContext, CropImage.class);
                intent.putExtra("image-path", pickedImagePath);
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 0);
                intent.putExtra("aspectY", 0);

                parentActivity.startActivityForResult(intent, ACTIVITY_RESULT_CROP_IMAGE);
            }
        } else if (fromActionRequest == ACTIVITY_RESULT_CROP_IMAGE) {

            // A cancelled crop removes the last name, undoing the addImage from the pick step; the
            // temp file itself stays on disk. This assumes no other image was added between the
            // pick and the crop result.
            if (withActionResult == Activity.RESULT_CANCELED) {
                imageNamesArray.remove(imageNamesArray.size() - 1);
            }

        }

    }

    public void imagePickerControllerDeletedPhotos(int fromActionRequest, int withActionResult, Intent data) {

        // The whole name list is replaced with the viewer's "deletedImagesArray" extra, which
        // holds the paths the viewer still showed when it closed.
        if (withActionResult == Activity.RESULT_OK) {
            imageNamesArray.clear();
            imageNamesArray.addAll((ArrayList<String>) data.getSerializableExtra("deletedImagesArray"));
        }

    }

    public void addImage(Bitmap imageObject, boolean animated) {

        Bitmap im = null;

        // imageObject is declared as Bitmap, so instanceof is false only for null; a null bitmap
        // adds no name and writes no file.
        if (imageObject instanceof Bitmap)
            im = imageObject;

        if (im != null) {

            String imageNameTemp = Image.generateUniqueImageTempFileName();
            // The name is recorded before the file is written, so list order follows the order of
            // addImage calls.
            imageNamesArray.add(imageNameTemp);

            Image.saveImage(im, imageNameTemp);

        }

    }

    public void displayImages() {

        Intent intent = new Intent(parentActivity, ImagesListViewerActivity.class);
        intent.putExtra("lblTitle", parentContext.getResources().getString(R.string.LBL_PICTURE_GALLERY));
        // The viewer decodes these names itself; its returned list is applied by
        // imagePickerControllerDeletedPhotos.
        intent.putExtra("arrayImages", imageNamesArray);
        parentActivity.startActivityForResult(intent, ACTIVITY_RESULT_DISPLAY_IMAGES);

    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {

        // Index 0 is the camera button and 1 the library button, matching the order given to
        // setButtonTitles.
        if (buttonIndex == 0) {

            File storagePath = Environment.getExternalStorageDirectory();
            storagePath.mkdirs();

            // The file is named from the current milliseconds, so each shot goes to a new MW_ file
            // in the external storage root.
            long timestamp = new Date().getTime();
            File outFile = new File(storagePath, String.format("MW_%d.jpg", timestamp));
            // The camera result is not read for a path; the TAKE_PHOTO branch reads this field
            // instead, so it must stay unchanged until that result arrives.
            pickedImagePath = Uri.fromFile(outFile).toString();

            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));

            parentActivity.startActivityForResult(cameraIntent, ACTIVITY_RESULT_TAKE_PHOTO);

        } else if (buttonIndex == 1) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            parentActivity.startActivityForResult(photoPickerIntent, ACTIVITY_RESULT_SELECT_IMAGE);
        }

        // The dialog is dismissed after any index, including ones that start nothing.
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        dialog.dismiss();
    }

    public void clearEverything() {

        // Every file in the temp images directory is deleted, not only the listed ones, and then
        // the list is emptied. If listFiles returns null, the loop throws, the catch logs it, and
        // the list keeps its names.
        try {

            File file = new File(FSHelper.applicationImagesTempDirectory());
            File[] filesToBeDeleted = file.listFiles();

            for (File fileToRemove : filesToBeDeleted) {
                fileToRemove.delete();
            }

            imageNamesArray.clear();

        } catch (Exception exc) {
            Log.e("ImageListViewControllerHelper", exc.getMessage());
        }

    }

}
