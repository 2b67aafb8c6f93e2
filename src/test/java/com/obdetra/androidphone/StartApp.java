package com.obdetra.androidphone;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start command (README): runs the app in Robolectric, from the manifest's Application to the launcher
 * activity through create, start and resume, prints the text of the visible views and saves target/start.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		ActivityController<ObdeTraActivity> controller = Robolectric.buildActivity(ObdeTraActivity.class).setup();
		View root = controller.get().getWindow().getDecorView();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Robolectric draws no frames by itself: run the splash's fade-out to its end and keep its last frame
		View splashView = controller.get().findViewById(R.id.viewSplash);
		Animation splash = splashView.getAnimation();
		if (splash != null) {
			long now = AnimationUtils.currentAnimationTimeMillis();
			Transformation frame = new Transformation();
			splash.getTransformation(now, frame);
			splash.getTransformation(now + 2000, frame);
			splashView.clearAnimation();
			splashView.setAlpha(frame.getAlpha());
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		System.out.println("---- screen ----");
		print(root);
		System.out.println("----------------");
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
