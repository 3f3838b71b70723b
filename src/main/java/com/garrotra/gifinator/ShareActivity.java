/*
 * Displays one gif file and offers it to other apps through a chooser wrapping an ACTION_SEND with
 * the file as a file: stream.
 */
package com.garrotra.gifinator;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the gif named by the "file" extra and hands it to the system's chooser.
 */
public class ShareActivity extends BetterActivity {
	private File file;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		// The same file backs both the still preview and the shared stream, so share sends the
		// file that is shown.
		file = new File(getIntent().getStringExtra("file"));
		((ImageView) findViewById(R.id.gif)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}

	/* Called by the share button */
	public void share(View v) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/gif");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startActivity(Intent.createChooser(send, getString(R.string.share)));
	}
}
