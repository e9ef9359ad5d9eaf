/*
 * Renders an activity's or dialog's window view into an ARGB bitmap and writes it as a PNG under
 * target/screens. A view that has not been laid out yet is first measured and laid out at 480 by
 * 800 pixels.
 */
package it.telsaro.junno.testing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes what a screen shows to target/screens/NAME.png. */
public final class Screens {

	private Screens() {}

	public static void save(Activity activity, String name) {
		save(activity.getWindow().getDecorView(), name);
	}

	public static void save(Dialog dialog, String name) {
		save(dialog.getWindow().getDecorView(), name);
	}

	private static void save(View view, String name) {
		// A width or height of 0 would make createBitmap fail, so such a view is measured and laid
		// out first.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// Creates the folder on the first save.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
