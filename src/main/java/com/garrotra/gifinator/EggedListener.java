/*
 * Counts touch-down presses on a view and switches the shared static `slide` flag on at press 72
 * and off at press 144; every other press is logged and left unconsumed. Separately, `getEgg`
 * opens a bundled asset through `TranslateInputStream`, which XORs bytes with a fixed key before
 * `ZipInputStream` parses them. It then copies the entry with the requested name into a directory
 * and returns that file, or null if no entry matches. `MainActivity` reads `slide` to decide
 * whether a long-press uses `getEgg`.
 */
package com.garrotra.gifinator;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EggedListener implements View.OnTouchListener {
	/**
	 * Static, so it is shared by every listener instance and readable without one.
	 */
	static boolean slide = false;
	
	private final String TAG = "Slide";
	/**
	 * Per-instance press counter that is never reset; after press 144 neither equality test
	 * matches again, so press 145 and later only log.
	 */
	private int eggs;
	private final int MAGIC_NUMBER = 72;
	private final int BUFFER = 2048;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		
		// Only `ACTION_DOWN` counts, so one tap adds one; moves and ups fall through and return
		// false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			eggs++;
			
			if (eggs == MAGIC_NUMBER)
				activateSlide();
			else if (eggs == 2 * MAGIC_NUMBER)
				deactivateSlide();
			else {
				Log.e(TAG, "" + eggs);
				// Returning false leaves the event unconsumed, so the view's own handling,
				// including long-click detection, still runs for ordinary presses.
				return consumed;
			}
			
			consumed = true;
		}
		
		return consumed;
	}
	
	private void activateSlide() {
		slide = true;
		Log.e(TAG, "Party Mode Activated.");
	}
	
	private void deactivateSlide() {
		slide = false;
		Log.e(TAG, "Party Mode Deactivated.");
	}
	
	/**
	 * `source` is the asset name, `name` the zip entry to extract, and `directory` is created if
	 * absent; returns null when no entry has that name.
	 */
	public File getEgg(Context context, String source, String name, String directory) throws IOException {
		File zipContents = null;
		ZipEntry entry;
		InputStream in;
		BufferedOutputStream bos;
		BufferedInputStream bis;
		ZipInputStream zin;
		
		in = context.getAssets().open(source);
		// Wrapping order matters: asset, then XOR translation, then buffering, then zip parsing,
		// so the zip reader only ever sees translated bytes.
		TranslateInputStream translated = new TranslateInputStream(in);
		bis = new BufferedInputStream(translated);
		zin = new ZipInputStream(bis);
		
		while ((entry = zin.getNextEntry()) != null) {
			if (entry.getName().equals(name)) {
				zipContents = new File(directory);
				if (!zipContents.exists())
					zipContents.mkdirs();
				
				// The output file takes the entry's name; `FileOutputStream` overwrites any
				// existing file of that name.
				zipContents = new File(zipContents, name);
				bos = new BufferedOutputStream(new FileOutputStream(zipContents));
				
				byte[] buffer = new byte[BUFFER];
				int size;
				// Copies up to 2048 bytes per read until the current entry reports -1.
				while ((size = zin.read(buffer, 0, buffer.length)) != -1)
					bos.write(buffer, 0, size);
				
				bos.flush();
				bos.close();
				// Closing the zip stream closes every stream it wraps, down to the asset stream.
				zin.close();
				
				return zipContents;
			}
		}
		
		zin.close();
		
		return null;
	}
	
	/**
	 * XORs each element of the whole array with 0x48, regardless of how many bytes the read
	 * filled.
	 */
	private void translateBuffer(byte[] buffer) {
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (byte)(buffer[i] ^ (byte)(0x48));
	}
	
	/**
	 * Non-static inner class, so it can call the enclosing instance's `translateBuffer`.
	 */
	private class TranslateInputStream extends FilterInputStream {

		public TranslateInputStream(InputStream in) {
			super(in);
		}
		
		@Override
		public int read() throws IOException {
			int result = super.read();
			result ^= 0x48;
			System.out.println("read");
			return result;
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int result = super.read(buffer, offset, length);
			translateBuffer(buffer);
			
			return result;
		}
	}
}
