/*
 * Home screen that lists saved GIFs from a folder on external storage as a grid of downscaled
 * thumbnails, sorted by file name in descending order. On creation it reads the "last" preference
 * to offer resuming the camera, the editor or a retry through dialogs. Tapping a thumbnail opens
 * `ShareActivity`. Deletion goes through a long-press on older platforms, or modal multi-select
 * where available, behind a confirmation dialog. Every child activity is started with the same
 * request code, and any result reloads the list.
 */
package com.garrotra.gifinator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends BetterActivity {
	private final String TAG = "MainActivity";
	/**
	 * These ids serve both as dialog ids and, for `RESUME_CAPTURE`, as the request code of every
	 * `startActivityForResult` here.
	 */
	private final int RESUME_CAPTURE = 0;
	private final int RESUME_EDIT = 1;
	private final int RETRY = 2;
	private final int DELETE_GIF = 3;
	private final int DELETE_MULTIPLE_GIFS = 4;
	/**
	 * Replaced by a new list on each `getGifs` call; the adapter wraps whichever list existed when
	 * it was built.
	 */
	private List<Preview> previews = new ArrayList<Preview>();
	private PreviewAdapter adapter;
	private View empty;
	private final String GIF_DIRECTORY = Environment
			.getExternalStorageDirectory() + "/gifinator/";
	private Preview selectedPreview;
	/**
	 * Set by reference to `ModeCallBack`'s own set, so clearing it also clears the callback's set.
	 */
	private Set<Preview> selectedPreviews;
	private GridView grid;

	/** Non-null only when the platform supports multiple choice mode */
	private static Method gridSetChoiceMode;
	/**
	 * Both methods are looked up once at class load; if the first lookup succeeds and the second
	 * throws, the first stays non-null, so callers test both.
	 */
	private static Method gridSetMultiChoiceModeListener;

	static {
		initCompatibility();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Appends "+" to the app name when `isPlusVersion` reports true.
		setTitle(getString(R.string.app_name) + (isPlusVersion() ? "+" : ""));

		String last = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("last", null);
		// The stored value picks which resume dialog to show; any other value, or none, shows
		// nothing.
		if (last != null) {
			if (last.equals("EditorActivity"))
				showDialog(RESUME_EDIT);
			else if (last.equals("retry"))
				showDialog(RETRY);
			else if (last.equals("CameraActivity"))
				showDialog(RESUME_CAPTURE);
		}

		empty = findViewById(R.id.empty);
		empty.setVisibility(View.VISIBLE);
		// The counter listener returns false except on its two toggle presses, so the long-click
		// listener below still receives ordinary long-presses.
		empty.setOnTouchListener(new EggedListener());
		empty.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				boolean yoshi = true;

				// Only acts while the shared flag is on; otherwise returns false so the long-press
				// is not consumed.
				if (EggedListener.slide) {
					EggedListener eggedListener = new EggedListener();
					File yoshiGif;

					try {
						// Extracts the entry "slide.gif" from the asset into the app's private
						// files directory, then shares it with `yoshi` set to true.
						yoshiGif = eggedListener.getEgg(MainActivity.this,
								"giflib.so", "slide.gif", getFilesDir()
										.getPath());
						selectedPreview = new Preview(yoshiGif, null);
						startShareActivity(true);
					} catch (IOException e) {
						Log.wtf("Yoshi", "Couldn't find yoshi!");
					}
				} else
					yoshi = false;

				return yoshi;
			}
		});
	}

	private static void initCompatibility() {
		try {
			// `getMethod` throws `NoSuchMethodException` when the platform's `GridView` lacks the
			// method, leaving the field null.
			gridSetChoiceMode = GridView.class.getMethod("setChoiceMode", int.class);
			gridSetMultiChoiceModeListener = GridView.class
					.getMethod("setMultiChoiceModeListener",
							AbsListView.MultiChoiceModeListener.class);
		} catch (NoSuchMethodException e) {
			Log.d("MainActivity", "Could not use multiple choice mode, must be pre-ICS device.");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			// true is sent as the "new" extra, telling the camera screen to start fresh rather
			// than resume.
			startCameraActivity(true);
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void startShareActivity(boolean yoshi) {
		Intent share = new Intent(this, ShareActivity.class);
		// `ShareActivity` receives the absolute path and `review` set to true.
		share.putExtra("file", selectedPreview.file.getAbsolutePath());
		share.putExtra("review", true);
		share.putExtra("yoshi", yoshi);
		startActivityForResult(share, RESUME_CAPTURE);
	}

	/*
	 * On RESULT_OK the selected preview is dropped; the gif list is reloaded
	 * in any case
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK)
			previews.remove(selectedPreview);
		// `getGifs` then builds a new list and adapter, so the notification only affects the old
		// adapter.
		adapter.notifyDataSetChanged();
		getGifs();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * Show saved .gifs
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after `onCreate`, so `empty` is already bound when `getGifs` may touch it.
		getGifs();
	}

	/*
	 * Show saved .gifs
	 */
	private void getGifs() {
		File dir = new File(GIF_DIRECTORY);
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// Accepts only non-empty files ending in ".gif"; `listFiles` returns null when the
				// directory is missing or unreadable.
				return pathname.getName().endsWith(".gif")
						&& pathname.length() > 0;
			}
		});
		previews = new ArrayList<Preview>();

		if (files != null) {
			for (File file : files) {
				Bitmap bmp = null;
				try {
					bmp = decodeFile(file, 320); // Scale preview down to about
													// 320 pixels
				} catch (IOException e) {
					Log.e(TAG, "Could not decode " + file.getName() + ": "
							+ e.toString());
				}

				// A null bitmap means decoding failed, so that file is left out of the grid.
				if (bmp != null)
					previews.add(new Preview(file, bmp));
				else
					Log.e(TAG, "Could not display " + file.getName()
							+ ", gif probably corrupt");
			}

			/* Sort by file name, descending */
			Collections.sort(previews, new Comparator<Preview>() {
				@Override
				public int compare(Preview lhs, Preview rhs) {
					// Negating `File.compareTo` reverses path order, e.g. "b.gif" is listed before
					// "a.gif".
					return -lhs.file.compareTo(rhs.file);
				}
			});

			// A fresh adapter over the fresh list on every reload keeps `adapter` and `previews`
			// pointing at the same list.
			adapter = new PreviewAdapter(this, 0, previews);
			grid = (GridView) findViewById(R.id.grid);

			if (!previews.isEmpty()) {
				grid.setAdapter(adapter);

				/*
				 * Multiple selection only where the platform supports it
				 */
				if (gridSetChoiceMode != null
						&& gridSetMultiChoiceModeListener != null) {
					grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
					grid.setMultiChoiceModeListener(new ModeCallBack());
				} else
					grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View v,
								int pos, long id) {
							selectedPreview = (Preview) parent.getItemAtPosition(pos);
							showDialog(DELETE_GIF);
							return true;
						}
					});

				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int pos, long id) {
						selectedPreview = (Preview) parent.getItemAtPosition(pos);
						startShareActivity(false);
					}
				});

				grid.setVisibility(View.VISIBLE);
				empty.setVisibility(View.GONE);
			} else {
				// No qualifying files: the grid is hidden and the empty view, which carries the
				// touch counter, is shown.
				grid.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
			}

		} else {
			// Even with no directory listing, an adapter is built so `onActivityResult` and
			// `deletePreview` never see a null adapter.
			grid = (GridView) findViewById(R.id.grid);
			grid.setVisibility(View.GONE);
			adapter = new PreviewAdapter(this, 0, previews);
		}
	}

	/* Capture a new .gif */
	private void startCameraActivity(boolean fresh) {
		Intent capture = new Intent(this, CameraActivity.class);
		capture.putExtra("new", fresh);
		startActivityForResult(capture, RESUME_CAPTURE);
	}

	/* Decode a downsampled thumbnail of the file */
	private Bitmap decodeFile(File f, int size) throws IOException {
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		// First pass reads only width and height, without allocating pixels.
		dimensions.inJustDecodeBounds = true;
		InputStream in = new FileInputStream(f);
		BitmapFactory.decodeStream(in, null, dimensions);
		in.close();
		int scale = 1;
		// Picks a power-of-two sample size from the larger side: 640 px with size 320 gives ratio
		// 0.5, log ratio 1, so scale 2; 1000 px gives 1.64, rounded to 2, so scale 4 and a 250 px
		// thumbnail.
		if (dimensions.outHeight > size || dimensions.outWidth > size)
			scale = (int) Math.pow(
					2,
					Math.round(Math.log((double) size
							/ Math.max(dimensions.outHeight,
									dimensions.outWidth))
							/ Math.log(0.5)));
		BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
		scaleOptions.inSampleSize = scale;
		in = new FileInputStream(f);
		try {
			return BitmapFactory.decodeStream(in, null, scaleOptions);
		} finally {
			in.close();
		}
	}

	/* Handles menu dialogs. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The builder starts with the unsaved-changes title, message and an empty "No" button;
		// each case overrides only what differs.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
		alertBuilder.setTitle(R.string.unsaved_changes);
		alertBuilder.setMessage(getString(R.string.unsaved_changes_message));
		alertBuilder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// An id with no case returns a null dialog.
		switch (id) {
		case RESUME_CAPTURE:
			alertBuilder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startCameraActivity(false);
						}
					});
			dialog = alertBuilder.create();
			break;

		case RESUME_EDIT:
			alertBuilder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startEditorActivity(false);
						}
					});
			dialog = alertBuilder.create();
			break;

		case RETRY:
			// Keeps the unsaved-changes title but swaps in the retry message.
			alertBuilder.setMessage(R.string.retry_gif);
			alertBuilder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startEditorActivity(true);
						}
					});
			dialog = alertBuilder.create();
			break;

		case DELETE_GIF:
			alertBuilder.setTitle(getString(R.string.confirm_delete));
			alertBuilder.setMessage(getString(R.string.confirm_delete_message));
			alertBuilder.setPositiveButton(R.string.delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deletePreview(selectedPreview);
						}
					});
			// Replaces the preset "No" button with a "Cancel" button that does nothing.
			alertBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog = alertBuilder.create();
			break;

		case DELETE_MULTIPLE_GIFS:
			alertBuilder.setTitle(getString(R.string.confirm_multiple_delete));
			alertBuilder.setMessage(getString(R.string.confirm_multiple_delete_message));
			alertBuilder.setPositiveButton(R.string.delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							for (Preview preview : selectedPreviews)
								deletePreview(preview);
							// Clears the set shared with `ModeCallBack`.
							selectedPreviews.clear();
							// Setting the choice mode again ends the action mode and unchecks
							// its items.
							grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
						}
					});
			alertBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog = alertBuilder.create();
			break;
		}

		return dialog;
	}

	private void startEditorActivity(boolean retry) {
		Intent edit = new Intent(this, EditorActivity.class);
		// The editor receives the private files directory path and whether this is a retry.
		edit.putExtra("path", getFilesDir().getAbsolutePath());
		edit.putExtra("retry", retry);
		startActivityForResult(edit, RESUME_CAPTURE);
	}

	private void deletePreview(Preview preview) {
		// The entry is removed from the list whether or not the file deletion succeeded.
		preview.file.delete();
		previews.remove(preview);
		// `previews` is the list the adapter wraps, so the grid reflects the removal.
		adapter.notifyDataSetChanged();
		// When the last item goes, the grid swaps back to the empty view.
		if (previews.isEmpty()) {
			grid.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}
	}

	private class ModeCallBack implements GridView.MultiChoiceModeListener {
		/**
		 * Tracks checked previews via `onItemCheckedStateChanged`; it hides the activity's
		 * `previews` field inside this class.
		 */
		Set<Preview> previews = new HashSet<Preview>();

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Respond to clicks on the actions in the CAB
			switch (item.getItemId()) {
			case R.id.delete:
				// Nothing happens when no item is checked; otherwise the set itself is handed to
				// the activity.
				if (previews.size() > 0) {
					selectedPreviews = previews;
					showDialog(DELETE_MULTIPLE_GIFS);
				}
				break;
			default:
				break;
			}

			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate the menu for the CAB
			getMenuInflater().inflate(R.menu.main_multi_select, menu);
			mode.setTitle(R.string.select_items);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Here you can make any necessary updates to the activity when
			// the CAB is removed. By default, selected items are deselected/unchecked.
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Here you can perform updates to the CAB due to
			// an invalidate() request
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// Maps the grid position to its `Preview` through the grid's adapter.
			Preview preview = (Preview) grid.getItemAtPosition(position);
			if (checked)
				previews.add(preview);
			else
				previews.remove(preview);
			setSubtitle(mode);
		}

		private void setSubtitle(ActionMode mode) {
			// The subtitle uses the grid's own checked count, not the size of the tracked set.
			final int checkedCount = grid.getCheckedItemCount();
			switch (checkedCount) {
			case 0:
				mode.setSubtitle(null);
				break;
			case 1:
				mode.setSubtitle(R.string.one_selected);
				break;
			default:
				mode.setSubtitle("" + checkedCount + " "
						+ getString(R.string.items_selected));
				break;
			}
		}
	}

	private class PreviewAdapter extends ArrayAdapter<Preview> {
		/**
		 * The same list object passed to the constructor; `getCount` and `getItem` read it
		 * directly.
		 */
		List<Preview> previews;
		LayoutInflater inflater = getLayoutInflater();

		public PreviewAdapter(Context context, int textViewResourceId,
				List<Preview> previews) {
			super(context, textViewResourceId, previews);
			this.previews = previews;
		}

		@Override
		public int getCount() {
			return previews.size();
		}

		@Override
		public Preview getItem(int position) {
			return previews.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			View gifView = null;

			/* View recycling for scrolling efficiency */
			if (contentView == null) {
				// Inflated against the grid for layout parameters but not attached; the grid
				// attaches the returned view.
				gifView = inflater.inflate(R.layout.gif_preview, grid, false);
				ViewHolder holder = new ViewHolder();
				holder.image = (ImageView) gifView.findViewById(R.id.preview);
				holder.text = (TextView) gifView.findViewById(R.id.description);
				gifView.setTag(holder);
			} else
				gifView = contentView;

			// Works for both fresh and recycled views, since every view carries a `ViewHolder`
			// tag.
			ViewHolder holder = (ViewHolder) gifView.getTag();
			Preview preview = previews.get(position);

			holder.image.setImageBitmap(preview.bitmap);
			gifView.setVisibility(View.VISIBLE);

			// Shows the file's last-modified time as full month name, two-digit day and four-digit
			// year.
			DateFormat df = new SimpleDateFormat("MMMM dd, yyyy");
			String date = df.format(new Date(preview.file.lastModified()));
			holder.text.setText(date);

			return gifView;
		}

		class ViewHolder {
			ImageView image;
			TextView text;
		}
	}

	/**
	 * Pairs a file with its thumbnail; the bitmap is null for the extracted `slide.gif`. Equality
	 * is by identity, so list and set removal need the same instance.
	 */
	private class Preview {
		File file;
		Bitmap bitmap;

		Preview(File file, Bitmap bitmap) {
			this.file = file;
			this.bitmap = bitmap;
		}
	}
}
