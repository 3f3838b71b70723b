/*
 * Records still frames from the camera preview into the app's files directory for the editor. The
 * camera is opened in onResume and released in onPause, while the surface callbacks track whether
 * a display exists. startPreview is called from both sides and only acts once both are ready. The
 * capture button only raises a flag, and the preview callback consumes it, so one press stores one
 * frame. Done starts the editor on the same directory and marks the screen finished, so onPause
 * leaves no resume note.
 */
package com.garrotra.gifinator;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the camera preview. Each press of capture stores the next preview frame in the app's files
 * directory: its width and height, then its NV21 bytes. Done hands the frames to the editor.
 */
public class CameraActivity extends BetterActivity implements Camera.PreviewCallback,
		SurfaceHolder.Callback {
	private final String TAG = "CameraActivity";
	private Camera camera;
	private SurfaceHolder holder;
	private boolean surface;
	/**
	 * Set by the capture button and cleared by the next preview frame, so one press stores exactly
	 * one frame however many frames arrive.
	 */
	private boolean capture;
	/**
	 * Set only by done, before finish, so the onPause that follows does not record this screen as
	 * unsaved work.
	 */
	private boolean done;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		holder = ((SurfaceView) findViewById(R.id.surface)).getHolder();
		holder.addCallback(this);

		// A new gif starts without the frames of the last one
		if (getIntent().getBooleanExtra("new", true))
			for (File frame : EditorActivity.getFrames(getFilesDir()))
				frame.delete();
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		startPreview();
	}

	/*
	 * Releases the camera. Leaving with frames other than through done records this screen as
	 * unsaved work.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The callback is dropped before the camera is released, so onPreviewFrame is no longer
		// handed this camera afterwards.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		// Null makes startPreview, when reached through surfaceCreated, do nothing until the next
		// onResume opens a camera.
		camera = null;
		if (!done && EditorActivity.getFrames(getFilesDir()).length > 0)
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("last", TAG).apply();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surface = false;
	}

	/* The preview needs both the camera and the surface */
	private void startPreview() {
		if (camera != null && surface)
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "Could not show the preview: " + e.toString());
			}
	}

	/* Called by the capture button */
	public void capture(View v) {
		capture = true;
	}

	/* Stores the first frame after a press of capture, named after the last stored frame */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!capture)
			return;
		capture = false;

		Camera.Size size = camera.getParameters().getPreviewSize();
		File[] frames = EditorActivity.getFrames(getFilesDir());
		// Continues the numbering from the highest stored frame, which getFrames sorts last. With
		// frame00000 and frame00003 stored, the next file is frame00004, so a gap left by dropped
		// frames is never refilled.
		int next = frames.length == 0 ? 0 : Integer.parseInt(frames[frames.length - 1]
				.getName().substring("frame".length())) + 1;
		try {
			// The five-digit zero padding keeps name order equal to capture order for the sort in
			// getFrames.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(new File(getFilesDir(), String.format("frame%05d", next)))));
			// Width and height go first as big-endian ints so readFrame can size the NV21 buffer.
			// An 8x6 frame is 8 header bytes plus 72 data bytes.
			out.writeInt(size.width);
			out.writeInt(size.height);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Could not store a frame: " + e.toString());
		}
	}

	/* Called by the done button: the editor answers MainActivity in this screen's place */
	public void done(View v) {
		Intent edit = new Intent(this, EditorActivity.class);
		edit.putExtra("path", getFilesDir().getAbsolutePath());
		edit.putExtra("retry", false);
		edit.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(edit);
		done = true;
		finish();
	}
}
