/*
 * Lists captured NV21 frames, lets the user drop some, and encodes the rest into a gif. onCreate
 * loads the frame files from the "path" directory into the list that backs the grid adapter, and
 * each cell decodes its file through readFrame. save turns the same files into ARGB pixels for the
 * gif encoder, then deletes them and clears the resume note. A failed save keeps the frames and
 * records "retry". When started with the "retry" extra the screen saves at once, so a successful
 * retry finishes immediately.
 */
package com.garrotra.gifinator;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shows the frames in the "path" directory in capture order; tapping one drops it. Save encodes
 * them into a looping gif in the gifs folder.
 */
public class EditorActivity extends BetterActivity {
	private final String TAG = "EditorActivity";
	private final String GIF_DIRECTORY = Environment
			.getExternalStorageDirectory() + "/gifinator/";
	private final int DELAY = 200; // milliseconds per frame
	/**
	 * Shared with the adapter, so frames dropped through the adapter are also gone from what save
	 * and onPause read.
	 */
	private List<File> frames = new ArrayList<File>();
	private ArrayAdapter<File> adapter;
	/** What leaving with frames records: this screen, or "retry" once a save failed */
	private String last = TAG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		frames.addAll(Arrays.asList(getFrames(new File(getIntent().getStringExtra("path")))));

		adapter = new ArrayAdapter<File>(this, 0, frames) {
			@Override
			public View getView(int position, View contentView, ViewGroup parent) {
				// A fresh ImageView is made and the frame decoded again on every call. A frame
				// that cannot be read leaves its cell empty rather than failing the grid.
				ImageView image = new ImageView(EditorActivity.this);
				int[] size = new int[2];
				try {
					int[] argb = readFrame(getItem(position), size);
					image.setImageBitmap(Bitmap.createBitmap(argb, size[0], size[1],
							Bitmap.Config.ARGB_8888));
				} catch (IOException e) {
					Log.e(TAG, "Could not read a frame: " + e.toString());
				}
				return image;
			}
		};
		GridView grid = (GridView) findViewById(R.id.frames);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				File frame = adapter.getItem(pos);
				// The file is deleted at once, so a dropped frame stays gone even if the editor is
				// left without saving.
				frame.delete();
				adapter.remove(frame);
			}
		});

		if (getIntent().getBooleanExtra("retry", false))
			save(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While frames remain, last (this screen's TAG or "retry") is recorded so the work can be
		// picked up again. After a successful save the list is empty and nothing is written.
		if (!frames.isEmpty())
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("last", last).apply();
	}

	/* Called by the save button */
	public void save(View v) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (frames.isEmpty()) {
			Toast.makeText(this, R.string.no_frames, Toast.LENGTH_SHORT).show();
			return;
		}

		File directory = new File(GIF_DIRECTORY);
		directory.mkdirs();
		// Named by the time, so that newer gifs sort after older ones
		File gif = new File(directory, System.currentTimeMillis() + ".gif");
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(gif));
			GifEncoder encoder = null;
			int[] size = new int[2];
			for (File frame : frames) {
				int[] argb = readFrame(frame, size);
				// The encoder is built on the first frame's size, known only once that frame is
				// read. The empty check above guarantees at least one pass, so encoder is set
				// before finishEncoding.
				if (encoder == null)
					encoder = new GifEncoder(out, size[0], size[1], 0); // 0 loops forever
				encoder.addImage(argb, size[0],
						new ImageOptions().setDelay(DELAY, TimeUnit.MILLISECONDS));
			}
			encoder.finishEncoding();
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Could not save " + gif.getName() + ": " + e.toString());
			gif.delete();
			// The note goes both into the preferences now and into last, so a later onPause keeps
			// writing "retry" rather than this screen's TAG.
			preferences.edit().putString("last", last = "retry").apply();
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			return;
		}

		// Frames are deleted only after the gif is fully written, so a failed save loses none of
		// them.
		for (File frame : frames)
			frame.delete();
		frames.clear();
		preferences.edit().remove("last").apply();
		finish();
	}

	/* The frame files in dir, in capture order */
	static File[] getFrames(File dir) {
		File[] frames = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// Only names of "frame" followed by digits match, so other files in the app's
				// directory are left alone.
				return pathname.getName().matches("frame\\d+");
			}
		});
		// Files compare by path, and the equal-width names make that order the capture order.
		Arrays.sort(frames);
		return frames;
	}

	/* Reads a frame's size into size and returns its NV21 bytes as ARGB pixels */
	private static int[] readFrame(File frame, int[] size) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream(frame)));
		try {
			int width = size[0] = in.readInt();
			int height = size[1] = in.readInt();
			// NV21 holds a full luma plane plus a half-height plane of V/U pairs. An 8x6 frame
			// gives 48 + 24 = 72 bytes.
			byte[] nv21 = new byte[width * height * 3 / 2];
			in.readFully(nv21);
			int[] argb = new int[width * height];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					// The luma plane, then V and U interleaved, one pair per 2x2 pixels
					int luma = nv21[y * width + x] & 0xff;
					// This is the index of the V byte for the pixel. Each chroma row covers two
					// pixel rows, and x & ~1 picks the even column of the pair. At x=3, y=5 in an
					// 8x6 frame it is 48 + 2*8 + 2 = 66, with U at 67.
					int chroma = width * height + y / 2 * width + (x & ~1);
					int v = (nv21[chroma] & 0xff) - 128;
					int u = (nv21[chroma + 1] & 0xff) - 128;
					// Traced with luma 81, U 90, V 240: u=-38 and v=112. That gives red
					// 81+157.0=238, green 81+13.1-80.0=14 and blue 81-67.3=13, an opaque red.
					argb[y * width + x] = 0xff000000 | clamp(luma + 1.402 * v) << 16
							| clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
				}
			return argb;
		} finally {
			in.close();
		}
	}

	/**
	 * Truncates toward zero, then limits the value to 0..255: 13.7 gives 13, 300.2 gives 255, and
	 * -5.2 gives -5 and then 0.
	 */
	private static int clamp(double value) {
		return Math.max(0, Math.min(255, (int) value));
	}
}
