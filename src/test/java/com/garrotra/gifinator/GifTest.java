/*
 * Robolectric tests of the capture, edit and save flow, fed with synthetic 8x6 NV21 frames of one
 * colour each. The helpers drive the real activities: capture presses the button and pushes each
 * frame through the shadow camera's preview callback. edit follows done to the intent it started
 * and builds the editor from it. Saved gifs are checked by decoded size and by a byte-marker count
 * per frame, and the "last" notes are checked after each way of leaving a screen.
 */
package com.garrotra.gifinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GifTest {
	static final int WIDTH = 8, HEIGHT = 6;
	final File files = RuntimeEnvironment.getApplication().getFilesDir();
	final SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** An NV21 frame of one colour */
	static byte[] frame(int luma, int u, int v) {
		// Luma plane first, then alternating V and U bytes, the layout readFrame expects: 48 luma
		// bytes and 12 V/U pairs.
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) luma);
		for (int i = WIDTH * HEIGHT; i < nv21.length; i += 2) {
			nv21[i] = (byte) v;
			nv21[i + 1] = (byte) u;
		}
		return nv21;
	}

	/** Opens the camera as the intent says and captures the given frames */
	static ActivityController<CameraActivity> capture(Intent intent, byte[]... frames) {
		ActivityController<CameraActivity> controller = Robolectric
				.buildActivity(CameraActivity.class, intent).setup();
		// The camera field is read by reflection. The preview size set here is what onPreviewFrame
		// writes into each file's header.
		Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(WIDTH, HEIGHT);
		camera.setParameters(parameters);
		for (byte[] frame : frames) {
			// Each frame needs its own click, since one click arms the capture flag for exactly
			// one callback.
			controller.get().findViewById(R.id.capture).performClick();
			shadowOf(camera).invokePreviewCallback(frame);
		}
		return controller;
	}

	/** Captures frames on a new gif and opens the editor on them through done */
	static ActivityController<EditorActivity> edit(byte[]... frames) {
		CameraActivity camera = capture(new Intent().putExtra("new", true), frames).get();
		camera.findViewById(R.id.done).performClick();
		// Robolectric records the intent done started but does not launch it, so the editor is
		// built from that intent by hand.
		return Robolectric.buildActivity(EditorActivity.class,
				MainActivityTest.started(camera, EditorActivity.class)).setup();
	}

	static int frameCount(File gif) throws IOException {
		byte[] bytes = Files.readAllBytes(gif.toPath());
		int count = 0;
		// Counts every run of the bytes 0x21, 0xf9, 4. The tests take this count as the number of
		// images the encoder wrote.
		for (int i = 0; i + 2 < bytes.length; i++)
			if (bytes[i] == 0x21 && bytes[i + 1] == (byte) 0xf9 && bytes[i + 2] == 4)
				count++;
		return count;
	}

	@Test
	public void newGifFromTwoFramesIsListedFirst() throws IOException {
		File older = MainActivityTest.gif("1000.gif");
		// A leftover frame file and an unrelated file: starting a new gif must clear only the
		// first.
		File stale = new File(files, "frame00007"), other = new File(files, "other");
		stale.createNewFile();
		other.createNewFile();
		MainActivity main = MainActivityTest.launch();
		shadowOf(main).clickMenuItem(R.id.add);
		Intent intent = MainActivityTest.started(main, CameraActivity.class);
		assertTrue(intent.getBooleanExtra("new", false));

		ActivityController<CameraActivity> camera = capture(intent, frame(0, 128, 128),
				frame(255, 128, 128));
		assertFalse(stale.exists());
		assertTrue(other.exists());
		camera.get().findViewById(R.id.done).performClick();
		Intent edit = MainActivityTest.started(camera.get(), EditorActivity.class);
		assertTrue((edit.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// Pausing after done must leave no resume note, because done is set before the pause.
		camera.pause();
		assertNull(preferences.getString("last", null));
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
		assertEquals(2, ((GridView) editor.findViewById(R.id.frames)).getAdapter().getCount());
		editor.findViewById(R.id.save).performClick();
		assertTrue(editor.isFinishing());
		assertNull(preferences.getString("last", null));
		assertEquals(0, EditorActivity.getFrames(files).length);

		File[] gifs = MainActivityTest.gifs().listFiles();
		assertEquals(2, gifs.length);
		// The folder's listing order is not relied on; the new gif is whichever file is not the
		// older one.
		File gif = gifs[0].equals(older) ? gifs[1] : gifs[0];
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(gif.getPath(), size);
		assertEquals(WIDTH, size.outWidth);
		assertEquals(HEIGHT, size.outHeight);
		assertEquals(2, frameCount(gif));
		GridView grid = MainActivityTest.launch().findViewById(R.id.grid);
		// The saved gif is named by a later time than 1000, so it must be the first cell on home.
		assertEquals(gif, ReflectionHelpers.getField(grid.getItemAtPosition(0), "file"));
	}

	@Test
	public void editorShowsFramesInColourAndDropsTappedOnes() throws IOException {
		// The first colour traces through readFrame to about 238, 14, 13, so it must decode as
		// red.
		EditorActivity editor = edit(frame(81, 90, 240), frame(145, 54, 34), frame(41, 240, 110))
				.get();
		GridView grid = editor.findViewById(R.id.frames);
		Bitmap red = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(0, null, grid))
				.getDrawable()).getBitmap();
		int pixel = red.getPixel(0, 0);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);

		// Dropping position 1 deletes frame00001 at once and leaves two frames for the gif.
		grid.performItemClick(null, 1, 0);
		assertEquals(2, grid.getAdapter().getCount());
		assertFalse(new File(files, "frame00001").exists());
		editor.findViewById(R.id.save).performClick();
		File[] gifs = MainActivityTest.gifs().listFiles();
		assertEquals(2, frameCount(gifs[0]));

		// An editor opened on no frames refuses to save: it shows a toast, does not finish and
		// adds no file beside the earlier gif.
		EditorActivity empty = edit().get();
		empty.findViewById(R.id.save).performClick();
		assertEquals("No frames to save", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());
		assertEquals(1, MainActivityTest.gifs().listFiles().length);
	}

	@Test
	public void leftCameraAndEditorAreResumed() {
		ActivityController<CameraActivity> camera = capture(new Intent().putExtra("new", true),
				frame(0, 128, 128));
		// Leaving the camera with one frame and without done records CameraActivity.
		camera.pause().stop();
		assertEquals("CameraActivity", preferences.getString("last", null));
		MainActivity main = MainActivityTest.launch();
		MainActivityTest.confirm();
		Intent resume = MainActivityTest.started(main, CameraActivity.class);
		// Resuming must keep the stored frames, so the second capture brings the count to two.
		assertFalse(resume.getBooleanExtra("new", true));
		capture(resume, frame(255, 128, 128));
		assertEquals(2, EditorActivity.getFrames(files).length);

		// An editor paused with a frame records its own name. Resuming it reopens the files
		// directory without retry.
		edit(frame(0, 128, 128)).pause();
		assertEquals("EditorActivity", preferences.getString("last", null));
		main = MainActivityTest.launch();
		MainActivityTest.confirm();
		Intent editor = MainActivityTest.started(main, EditorActivity.class);
		assertFalse(editor.getBooleanExtra("retry", true));
		assertEquals(files.getAbsolutePath(), editor.getStringExtra("path"));
	}

	@Test
	public void failedSaveIsRetriedFromHome() throws IOException {
		File gifs = MainActivityTest.gifs();
		// With a file in the folder's place the gif cannot be created, so save takes its failure
		// branch.
		gifs.createNewFile(); // the gifs folder's path is a file
		ActivityController<EditorActivity> editor = edit(frame(0, 128, 128));
		editor.get().findViewById(R.id.save).performClick();
		assertEquals("retry", preferences.getString("last", null));
		assertFalse(editor.get().isFinishing());
		editor.pause();
		assertEquals("retry", preferences.getString("last", null));

		gifs.delete();
		MainActivity main = MainActivityTest.launch();
		MainActivityTest.confirm();
		Intent retry = MainActivityTest.started(main, EditorActivity.class);
		assertTrue(retry.getBooleanExtra("retry", false));
		// The retried editor saves during onCreate and finishes once the folder can be made.
		assertTrue(Robolectric.buildActivity(EditorActivity.class, retry).setup().get()
				.isFinishing());
		assertEquals(1, gifs.listFiles().length);
		assertNull(preferences.getString("last", null));
	}
}
