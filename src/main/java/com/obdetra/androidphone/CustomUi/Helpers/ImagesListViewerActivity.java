/*
 * A modal gallery that shows image files three per row and lets the user delete or crop them. In
 * read-only mode, tapping an image's delete control picks that image instead. onCreate decodes
 * every path from the "arrayImages" extra into a BitmapWithTag holding a display bitmap, its
 * position in the extra as tag, and its path. setupImages rebuilds the grid from that list after
 * each change, and buttons reach onClick through their Integer view tags. Leaving through back
 * returns the remaining paths as "deletedImagesArray".
 */
package com.obdetra.androidphone.CustomUi.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomUi.Helpers.CropImageHelper.CropImage;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagesListViewerActivity extends ModalActivity implements View.OnClickListener {

    private ScrollView scrollView;
    private LinearLayout scrollViewContent;

    private Button btnBack;

    /**
     * When true, the delete control returns the image's tag as "selectImageNum" instead of
     * deleting it.
     */
    private boolean readOnlyMode;
    /**
     * Holds the images currently shown, in display order. Deletions shrink it, so an item's list
     * index and its tag can differ.
     */
    private ArrayList<BitmapWithTag> arrayOriginalImagesWithTag = new ArrayList<BitmapWithTag>();

    /**
     * The list index of the image sent to crop, or -1 when none is open; onActivityResult uses it
     * to pick the entry to reload.
     */
    private int indexImageOpenedForEditing = -1;

    /**
     * The tag is the image's position in the original extra and never changes, so it still
     * identifies the image after others are removed.
     */
    private class BitmapWithTag {

        private Bitmap bitmap;
        private int tag;
        private String imagePath;

        public BitmapWithTag(Bitmap bitmap, int tag, String imagePath) {

            setBitmap(bitmap);
            setTag(tag);
            setImagePath(imagePath);

        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public int getTag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_modal_template);

        if (savedInstanceState != null)
            indexImageOpenedForEditing = savedInstanceState.getInt("indexImageOpenedForEditing", -1);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        // readOnlyMode defaults to false when the caller omits it, as
        // ImageListViewControllerHelper.displayImages does.
        readOnlyMode = bundle.getBoolean("readOnlyMode", false);

        List<String> arrayOriginalImagesPaths = (ArrayList<String>) bundle.getSerializable("arrayImages");

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;

        for (int i = 0; i < arrayOriginalImagesPaths.size(); i++) {

            Bitmap bitmapImage = Image.decodeLargeBitmap(arrayOriginalImagesPaths.get(i));
            Bitmap scaledImage = bitmapImage;

            // Only images wider than the screen are shrunk, and then to a third of the screen
            // width: a 1080 screen and a 3000-wide image give 360. Narrower images keep their
            // decoded size.
            if (width < bitmapImage.getWidth())
                scaledImage = GraphicsHelper.getResizedBitmapToWidth(bitmapImage, (width / 3));

            BitmapWithTag imageWithTag = new BitmapWithTag(scaledImage, i, arrayOriginalImagesPaths.get(i));

            arrayOriginalImagesWithTag.add(imageWithTag);
        }

        TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTitle.setText(bundle.getString("lblTitle"));

        // Done is hidden, so leaving goes through back, which always returns a result.
        findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);

        scrollView = new ScrollView(this);
        OnSwipeTouchListener.setSwipeToGoBackGesture(scrollView, this);

        scrollViewContent = new LinearLayout(this);
        scrollViewContent.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollViewContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout viewContent = (RelativeLayout) findViewById(R.id.viewContent);
        viewContent.addView(scrollView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT
        ));

        setupImages();
    }

    private void setupImages() {

        // All cells are removed and recreated on each call, so every button's tag matches the
        // current list.
        this.scrollViewContent.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;

        for (int i = 0; i < arrayOriginalImagesWithTag.size(); i++) {

            // A new row starts when there is none yet or the last row already has 3 cells; 7
            // images give rows of 3, 3 and 1.
            if (this.scrollViewContent.getChildCount() == 0
                    || ((LinearLayout) this.scrollViewContent.getChildAt(this.scrollViewContent.getChildCount() - 1))
                    .getChildCount() == 3) {

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);

                // Each row is the full screen width and a third of it tall, with a 16dp top
                // margin; a 1080 screen gives 1080×360 rows holding 360×360 cells.
                LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(width, width / 3);
                lpRow.setMargins(0, (int) GraphicsHelper.pxFromDp(this, 16), 0, 0);

                row.setLayoutParams(lpRow);

                this.scrollViewContent.addView(row);
            }

            View viewImage = inflater.inflate(R.layout.card_attached_image, null);
            viewImage.setLayoutParams(new LinearLayout.LayoutParams(width / 3, width / 3));

            // the delete button carries the image's own tag so deletion still finds it after earlier removals
            ImageView btnDelete = (ImageView) viewImage.findViewById(R.id.btnDelete);
            btnDelete.setTag(arrayOriginalImagesWithTag.get(i).getTag());
            btnDelete.setOnClickListener(this);

            ImageView btnEdit = (ImageView) viewImage.findViewById(R.id.btnEdit);
            // Edit tags are list index + 1000, so onClick can tell them from delete tags below
            // 1000. This holds only while there are fewer than 1000 images.
            btnEdit.setTag(i + 1000);
            btnEdit.setOnClickListener(this);

            ImageView imageView = (ImageView) viewImage.findViewById(R.id.imageView);
            imageView.setImageBitmap(arrayOriginalImagesWithTag.get(i).getBitmap());

            ((LinearLayout) this.scrollViewContent.getChildAt(this.scrollViewContent.getChildCount() - 1)).addView(viewImage);

        }
    }

    @Override
    public void onClick(View v) {

        // There is no return here; the tag check below still runs and acts only on views whose tag
        // is an Integer.
        if (v == btnBack) {
            closeActivityWithResult();
        }

        if (v.getTag() instanceof Integer) {

            int imageNum = (Integer) v.getTag();

            // Tags below 1000 come from delete buttons and are original positions, not list
            // indexes.
            if (imageNum < 1000) {
                if (readOnlyMode) {

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("selectImageNum", imageNum);
                    setResult(Activity.RESULT_OK, returnIntent);
                    // super.onBackPressed bypasses this class's override, so
                    // closeActivityWithResult does not replace the result just set.
                    super.onBackPressed();

                } else {
                    deleteImage(imageNum);
                }
            } else {

                // Converts the edit tag back to a list index, e.g. tag 1002 → index 2.
                indexImageOpenedForEditing = imageNum - 1000;

                Intent intent = new Intent(this, CropImage.class);
                intent.putExtra("image-path", arrayOriginalImagesWithTag.get(indexImageOpenedForEditing).getImagePath());
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 0);
                intent.putExtra("aspectY", 0);

                startActivityForResult(intent, ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE);

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE) {

            // On a successful crop, the entry is reloaded from the same path the crop screen was
            // given. Its tag and path are kept and only the bitmap is replaced.
            if (resultCode == Activity.RESULT_OK) {

                // Unlike onCreate, this decode is not shrunk to the screen width.
                Bitmap bitmapImage = Image.decodeLargeBitmap(arrayOriginalImagesWithTag.get(indexImageOpenedForEditing).getImagePath());

                BitmapWithTag bwt = new BitmapWithTag(bitmapImage,
                        arrayOriginalImagesWithTag.get(indexImageOpenedForEditing).getTag(),
                        arrayOriginalImagesWithTag.get(indexImageOpenedForEditing).getImagePath());

                arrayOriginalImagesWithTag.set(indexImageOpenedForEditing, bwt);

                setupImages();

            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is rebuilt in full from the extras, so the image's tag is its position there.
        int savedIndex = -1;
        if (indexImageOpenedForEditing >= 0 && indexImageOpenedForEditing < arrayOriginalImagesWithTag.size())
            savedIndex = arrayOriginalImagesWithTag.get(indexImageOpenedForEditing).getTag();
        outState.putInt("indexImageOpenedForEditing", savedIndex);
    }

    private void deleteImage(int imageTag) {

        // Deletion searches by tag rather than index because earlier deletions shift indexes. An
        // unmatched tag removes nothing but still redraws.
        for (int i = 0; i < arrayOriginalImagesWithTag.size(); i++) {

            if (arrayOriginalImagesWithTag.get(i).getTag() == imageTag) {
                arrayOriginalImagesWithTag.remove(i);
                break;
            }
        }

        setupImages();
    }

    private void closeActivityWithResult() {

        ArrayList<String> deletedImages = new ArrayList<String>();

        // Collects the paths of the images still shown, in their current order;
        // ImageListViewControllerHelper replaces its name list with them.
        for (int i = 0; i < arrayOriginalImagesWithTag.size(); i++) {
            deletedImages.add(arrayOriginalImagesWithTag.get(i).getImagePath());
        }

        Intent intent = new Intent();
        intent.putExtra("deletedImagesArray", deletedImages);
        setResult(Activity.RESULT_OK, intent);
        // super.onBackPressed is used because this class's onBackPressed calls this method, and
        // calling it again would recurse.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Every back press returns RESULT_OK with the current list, so the caller gets a result
        // even when nothing changed.
        closeActivityWithResult();
    }

}
