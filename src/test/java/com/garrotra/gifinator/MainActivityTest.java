/*
 * Robolectric tests of the home screen, MainActivity, plus helpers GifTest also uses to write
 * gifs, launch home, confirm dialogs and read started intents. Each test builds real activities
 * and inspects the results through shadows and reflection. They cover the grid's contents and
 * order, the title given by the plus package, both delete paths, sharing, and a hidden long press.
 * Static state a test changes is put back in After or finally blocks, so later tests start the
 * same way.
 */
package com.garrotra.gifinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static File gifs() {
		// This is the same folder EditorActivity saves into.
		return new File(Environment.getExternalStorageDirectory(), "gifinator");
	}

	/** Writes a small real gif into the gifs folder */
	static File gif(String name) throws IOException {
		gifs().mkdirs();
		File file = new File(gifs(), name);
		FileOutputStream out = new FileOutputStream(file);
		// Writes one 4x4 image of zero pixels, a valid gif that BitmapFactory can decode.
		new GifEncoder(out, 4, 4, 0).addImage(new int[16], 4, new ImageOptions()).finishEncoding();
		out.close();
		return file;
	}

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Presses the positive button of the dialog shown last */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		// Idling the main looper lets work posted by the click finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that activity started last, which must be of the given type */
	static Intent started(Activity activity, Class<?> type) {
		// Each call consumes one recorded intent, so calls must follow the order in which the
		// activity started them.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Before
	public void decodeAsOnADevice() {
		// Makes BitmapFactory return null for undecodable data, which is how the empty file and
		// the text file are kept off the grid.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@After
	public void reset() {
		// This static field outlives a test, so it is cleared after each one.
		EggedListener.slide = false;
	}

	@Test
	public void gridShowsDecodableGifsNewestNameFirst() throws IOException {
		gif("1000.gif");
		gif("2000.gif");
		new File(gifs(), "3000.gif").createNewFile();
		Files.write(new File(gifs(), "4000.gif").toPath(), "no image".getBytes());

		MainActivity main = launch();
		GridView grid = main.findViewById(R.id.grid);
		// Of the four files only the two real gifs count, and 2000.gif comes first as the newer
		// name.
		assertEquals(2, grid.getAdapter().getCount());
		View first = grid.getAdapter().getView(0, null, grid);
		assertNotNull(((ImageView) first.findViewById(R.id.preview)).getDrawable());
		assertTrue(((TextView) first.findViewById(R.id.description)).getText().length() > 0);
		assertEquals(new File(gifs(), "2000.gif"),
				ReflectionHelpers.getField(grid.getItemAtPosition(0), "file"));
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());
		// Loading the list leaves no gif open
		String folder = gifs().getCanonicalPath();
		// Lists every open descriptor of this process; none may point into the gifs folder once
		// the grid is loaded.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().startsWith(folder));
	}

	@Test
	public void launcherStartsHomeTitledByVersion() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.garrotra.gifinator");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		assertEquals("Gifinator", Robolectric.buildActivity(MainActivity.class, launcher)
				.setup().get().getTitle().toString());
		PackageInfo plus = new PackageInfo();
		plus.packageName = "com.garrotra.gifinatorplus";
		// Installing a package with the plus name makes the lookup in isPlusVersion succeed, and
		// the title gains its plus sign.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plus);
		assertEquals("Gifinator+", launch().getTitle().toString());
	}

	@Test
	public void multipleDeleteRemovesTheCheckedGifs() throws IOException {
		File older = gif("1000.gif"), newer = gif("2000.gif");
		MainActivity main = launch();
		GridView grid = main.findViewById(R.id.grid);
		grid.setItemChecked(0, true);
		grid.setItemChecked(1, true);
		// The action mode is read from a hidden field of the list view, since GridView offers no
		// getter for it.
		ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
		assertEquals("Select gifs", mode.getTitle().toString());
		assertEquals("2 selected", mode.getSubtitle().toString());

		mode.getMenu().performIdentifierAction(R.id.delete, 0);
		confirm();
		assertFalse(older.exists() || newer.exists());
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
		// Confirming the delete must also end the action mode and clear every check.
		assertNull(ReflectionHelpers.getField(grid, "mChoiceActionMode"));
		assertEquals(0, grid.getCheckedItemCount());
	}

	@Test
	public void singleDeleteWithoutMultipleChoice() throws IOException {
		// Nulling this static field makes MainActivity take its path without multiple choice. The
		// old value is restored in finally, so other tests keep the normal path.
		Object choiceMode = ReflectionHelpers.getStaticField(MainActivity.class, "gridSetChoiceMode");
		ReflectionHelpers.setStaticField(MainActivity.class, "gridSetChoiceMode", null);
		try {
			File older = gif("1000.gif"), newer = gif("2000.gif");
			GridView grid = launch().findViewById(R.id.grid);
			// Position 0 holds the newer gif, so only 2000.gif is deleted.
			grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
			confirm();
			assertFalse(newer.exists());
			assertTrue(older.exists());
			assertEquals(1, grid.getAdapter().getCount());
		} finally {
			ReflectionHelpers.setStaticField(MainActivity.class, "gridSetChoiceMode", choiceMode);
		}
	}

	@Test
	public void tappingAGifSharesIt() throws IOException {
		File file = gif("1000.gif");
		MainActivity main = launch();
		GridView grid = main.findViewById(R.id.grid);
		grid.performItemClick(null, 0, 0);
		Intent review = started(main, ShareActivity.class);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, review).setup().get();
		share.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/gif", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void hiddenSlideTogglesAtThe72ndAnd144thPress() {
		MainActivity main = launch();
		View empty = main.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// 71 presses leave the long press inert. The 72nd press enables it, and the long press
		// then writes slide.gif and opens it for sharing.
		press(empty, 71);
		assertFalse(empty.performLongClick());
		press(empty, 1);
		assertTrue(empty.performLongClick());

		File slide = new File(main.getFilesDir(), "slide.gif");
		assertNotNull(BitmapFactory.decodeFile(slide.getPath()));
		Intent share = started(main, ShareActivity.class);
		assertEquals(slide.getAbsolutePath(), share.getStringExtra("file"));
		assertTrue(share.getBooleanExtra("yoshi", false));

		// 72 more presses disable it again: the long press is refused and nothing further is
		// started.
		press(empty, 72);
		assertFalse(empty.performLongClick());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	static void press(View view, int times) {
		for (int i = 0; i < times; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}
}
