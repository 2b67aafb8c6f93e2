/*
 * Shows a transaction's images as full-screen pages that can be swiped and zoomed, with previous
 * and next buttons to move between them. The images come from the launching intent. A serialized
 * "transaction" supplies its bitmap list directly, and a "transactionDTO" supplies URLs that are
 * each loaded into a bitmap. The pager adapter reads the shared imagesArray field whenever it is
 * asked for pages. currentImageNum is set only from onPageSelected, and updateNavigationButtons
 * derives the enabled state of both buttons from it.
 */
package com.obdetra.androidphone.ObjectTables.TransactionImages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.CustomObjects.ZoomableImageView.GestureImageView;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;

import java.util.ArrayList;
import java.util.List;

public class ImagesViewerActivity extends ModalActivity implements View.OnClickListener,
                                                                   ViewPager.OnPageChangeListener {

    private ButtonWithPressedStateShadow prevImageButton;
    private ButtonWithPressedStateShadow nextImageButton;
    private ViewPager scrollView;

    private List<Bitmap> imagesArray = new ArrayList<Bitmap>();

    private Button btnBack;
    private ContentScrollPagerAdapter adapter;

    private int currentImageNum=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this has to come before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_images_viewer);
        
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        // The Done button is hidden, which leaves Back as the only way to close the viewer.
        findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);
        
        scrollView = (ViewPager) findViewById(R.id.scrollView);
        // Swipes and button clicks both end up in onPageSelected, which keeps currentImageNum and
        // the button states in step with the visible page.
        scrollView.setOnPageChangeListener(this);
        adapter = new ContentScrollPagerAdapter();
        scrollView.setAdapter(adapter);
        
        prevImageButton = (ButtonWithPressedStateShadow) findViewById(R.id.prevImageButton);
        prevImageButton.setOnClickListener(this);
        nextImageButton = (ButtonWithPressedStateShadow) findViewById(R.id.nextImageButton);
        nextImageButton.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            if(extras.containsKey("transaction")) {
                Transaction t =  (Transaction) extras.getSerializable("transaction");

                if(t!=null) {
                    // This replaces the list object outright. The adapter reads the field on every
                    // call, so notifyDataSetChanged is enough to show the new images.
                    imagesArray = t.imagesArray();
                    adapter.notifyDataSetChanged();

                    updateNavigationButtons();
                }
            }

            // Both keys may be present, in which case the DTO's images are appended after the
            // transaction's images.
            if(extras.containsKey("transactionDTO")) {
                TransactionDTO dto =  (TransactionDTO) extras.getSerializable("transactionDTO");

                List<String> imagesURLsArray = dto.getImagesURLsArray();

                Image tmpImage = new Image();

                // One Image instance is reused for every URL. Each bitmap is read with imageData()
                // right after its URL is set, before the next URL replaces it.
                for(int i=0; i<imagesURLsArray.size(); i++) {
                    tmpImage.setImageUrlStr(imagesURLsArray.get(i));
                    imagesArray.add(tmpImage.imageData());
                }

                adapter.notifyDataSetChanged();
                updateNavigationButtons();

            }

        }
    }

    /**
     * With 3 images, index 0 disables prev and enables next, while index 2 enables prev and
     * disables next. With no images, size()-1 is -1, so both buttons stay disabled.
     */
    private void updateNavigationButtons() {
        prevImageButton.setEnabled((currentImageNum > 0));
        nextImageButton.setEnabled((currentImageNum < (imagesArray.size()-1)));
    }

    @Override
    public void onClick(View v) {
        if(v == prevImageButton) {
            // The target index stays in range because the buttons are disabled at the ends. The
            // smooth scroll triggers onPageSelected, which then stores the new index.
            scrollView.setCurrentItem(currentImageNum - 1, true);
        }
        else if(v == nextImageButton) {
            scrollView.setCurrentItem(currentImageNum + 1, true);
        }
        updateNavigationButtons();
    }

    /**
     * Builds one page per bitmap in imagesArray. Each page is its own view, and that view also
     * serves as the key object that the ViewPager tracks.
     */
    private class ContentScrollPagerAdapter extends PagerAdapter {
        
        public ContentScrollPagerAdapter() {
        }

        @Override
        public int getCount() {
            return imagesArray.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            // The image is wrapped in a RelativeLayout so it can fill the page through
            // MATCH_PARENT layout params. It can zoom from 0.1x to 19x and starts fitted to the
            // center.
            RelativeLayout view = new RelativeLayout(ImagesViewerActivity.this);

            GestureImageView img = new GestureImageView(ImagesViewerActivity.this);
            img.setMinScale(0.1f);
            img.setMaxScale(19);

            img.setImageBitmap(imagesArray.get(position));
            img.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            
            view.addView(img);

            ((ViewPager) collection).addView(view, 0);

            return view;
        }
        
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself, so the match is a plain
            // identity check.
            return view == ((View) object);
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation.
            return null;
        }

       
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager discard and rebuild every page after
            // notifyDataSetChanged, so a replaced or extended imagesArray is shown.
            return POSITION_NONE;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int position) {
        currentImageNum = position;
        updateNavigationButtons();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
