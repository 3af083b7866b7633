/*
 * Not an assertion test: it starts the menu, prints each visible view that has a resource name,
 * along with its text, and saves the drawn window as a PNG. The native graphics mode is what lets
 * the drawn bitmap hold real pixels.
 */
package com.belvolix.falldown;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the launcher activity under Robolectric, the Android host here: prints the visible views
 * and writes target/menu.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		FallDownMenu menu = Robolectric.buildActivity(FallDownMenu.class).setup().get();
		View root = menu.getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/menu.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/menu.png");
	}

	private static void print(View view) {
		// A hidden view cuts off its whole subtree. A visible view with no id, or an id not above
		// 0x7f000000, is not printed, but its children are still walked.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			// Buttons are TextViews too, so their labels print in quotes after the entry name.
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
