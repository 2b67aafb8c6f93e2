package com.obdetra.androidphone.CustomUi.Helpers.CropImageHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Crops the image file given in "image-path" in place. The user moves the crop rectangle or drags
 * one of its corners; "aspectX"/"aspectY" greater than 0 keep that ratio. Save writes the cropped
 * image over the file (PNG for a .png path, JPEG otherwise) and returns RESULT_OK; discard or back
 * returns RESULT_CANCELED and leaves the file as it was.
 */
public class CropImage extends Activity implements View.OnClickListener {

	private String imagePath;
	private Bitmap bitmap;
	private CropView cropView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Bundle extras = getIntent().getExtras();
		imagePath = extras.getString("image-path");
		// Large photos are decoded down to at most 2048 px on the longer side.
		bitmap = Image.decodeLargeBitmap(imagePath);
		if (bitmap == null) {
			Log.e("CropImage", "cannot decode " + imagePath);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		cropView = new CropView(this, bitmap, extras.getInt("aspectX", 0), extras.getInt("aspectY", 0));
		((ViewGroup) findViewById(R.id.image)).addView(cropView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			setResult(saveCroppedImage() ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("image-path", imagePath));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private boolean saveCroppedImage() {
		Rect r = cropView.getCropRectInBitmap();
		Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
		boolean isPng = imagePath.toLowerCase(Locale.US).endsWith(".png");
		try {
			FileOutputStream out = new FileOutputStream(imagePath);
			try {
				return cropped.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("CropImage", "cannot write " + imagePath);
			return false;
		}
	}

	/**
	 * Shows the bitmap fitted to the view with the crop rectangle over it; outside the rectangle
	 * the image is shaded.
	 */
	private static class CropView extends View {

		private final Bitmap bitmap;
		private final int aspectX;
		private final int aspectY;
		private final RectF imageRect = new RectF();
		private final RectF cropRect = new RectF();
		private final Paint shadePaint = new Paint();
		private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float handleRadius;
		// -1 nothing, 0..3 the corner dragged (top-left, top-right, bottom-right, bottom-left), 4 moving
		private int dragMode = -1;
		private float lastX;
		private float lastY;

		CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
			super(context);
			this.bitmap = bitmap;
			this.aspectX = aspectX;
			this.aspectY = aspectY;
			handleRadius = 16 * context.getResources().getDisplayMetrics().density;
			shadePaint.setColor(Color.argb(136, 0, 0, 0));
			framePaint.setColor(Color.WHITE);
			framePaint.setStrokeWidth(handleRadius / 6);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			float iw = bitmap.getWidth() * scale;
			float ih = bitmap.getHeight() * scale;
			imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);

			// Starts at 80% of the image, centred, narrowed to the ratio when one is set.
			float cw = iw * 0.8f;
			float ch = ih * 0.8f;
			if (aspectX > 0 && aspectY > 0) {
				if (cw * aspectY / aspectX <= ch)
					ch = cw * aspectY / aspectX;
				else
					cw = ch * aspectX / aspectY;
			}
			cropRect.set(imageRect.centerX() - cw / 2, imageRect.centerY() - ch / 2, imageRect.centerX() + cw / 2, imageRect.centerY() + ch / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, null, imageRect, null);
			canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
			canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
			canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
			canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);

			framePaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(cropRect, framePaint);
			framePaint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < 4; i++) {
				canvas.drawCircle(cornerX(i), cornerY(i), handleRadius / 2, framePaint);
			}
		}

		private float cornerX(int corner) {
			return (corner == 0 || corner == 3) ? cropRect.left : cropRect.right;
		}

		private float cornerY(int corner) {
			return (corner == 0 || corner == 1) ? cropRect.top : cropRect.bottom;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragMode = -1;
					for (int i = 0; i < 4; i++) {
						if (Math.abs(x - cornerX(i)) <= handleRadius && Math.abs(y - cornerY(i)) <= handleRadius) {
							dragMode = i;
							break;
						}
					}
					if (dragMode == -1 && cropRect.contains(x, y))
						dragMode = 4;
					break;
				case MotionEvent.ACTION_MOVE:
					if (dragMode == 4)
						moveBy(x - lastX, y - lastY);
					else if (dragMode >= 0)
						dragCornerBy(dragMode, x - lastX, y - lastY);
					invalidate();
					break;
				default:
					dragMode = -1;
					break;
			}
			lastX = x;
			lastY = y;
			return true;
		}

		private void moveBy(float dx, float dy) {
			// The rectangle keeps its size and stops at the image edges.
			dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
			dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
			cropRect.offset(dx, dy);
		}

		private void dragCornerBy(int corner, float dx, float dy) {
			RectF old = new RectF(cropRect);
			if (corner == 0 || corner == 3)
				cropRect.left = Math.max(imageRect.left, cropRect.left + dx);
			else
				cropRect.right = Math.min(imageRect.right, cropRect.right + dx);
			if (corner == 0 || corner == 1)
				cropRect.top = Math.max(imageRect.top, cropRect.top + dy);
			else
				cropRect.bottom = Math.min(imageRect.bottom, cropRect.bottom + dy);

			if (aspectX > 0 && aspectY > 0) {
				// The height follows the width; the corner opposite the dragged one stays put.
				float h = cropRect.width() * aspectY / aspectX;
				if (corner == 0 || corner == 1)
					cropRect.top = cropRect.bottom - h;
				else
					cropRect.bottom = cropRect.top + h;
			}

			// A change that leaves the image or shrinks below two handles is dropped.
			float minSize = 2 * handleRadius;
			if (cropRect.width() < minSize || cropRect.height() < minSize || !imageRect.contains(cropRect))
				cropRect.set(old);
		}

		/**
		 * The crop rectangle in bitmap pixels, kept inside the bitmap and at least 1 px wide and
		 * high; the whole bitmap before the view is laid out.
		 */
		Rect getCropRectInBitmap() {
			if (imageRect.isEmpty())
				return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			float scale = bitmap.getWidth() / imageRect.width();
			int left = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
			int top = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
			int right = Math.min(bitmap.getWidth(), Math.round((cropRect.right - imageRect.left) * scale));
			int bottom = Math.min(bitmap.getHeight(), Math.round((cropRect.bottom - imageRect.top) * scale));
			return new Rect(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
		}
	}
}
