/*
 * Shows a captured image read from the path passed in the arguments, lets the user lay a one-line
 * note over it, then either exports a JPEG copy to the public Pictures directory or discards it.
 * The note arrives from an EditTextFragment dialog through onActivityResult, lives in mNoteText,
 * survives recreation through the saved state, and each change makes updateBitmapForText redraw
 * mEditBitmap from the file at filepath. Saving writes mEditBitmap, when present, into the
 * app-private file named by the filename argument, then decodes filepath again for the public
 * copy. Only a successful save deletes the private file and finishes the activity, while Discard
 * always does both.
 */
package com.bririria.targetcamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SnapshotFragment extends Fragment {
	
	private static final String TAG = "SnapshotFragment";
	
	private static final String DIALOG_TEXT = "text";
	
	private static final int REQUEST_TEXT = 0;
	
	public final static String SNAPSHOT_FILENAME = 
			"com.bririria.targetcamera.snapshotfragment.filename";
	public final static String SNAPSHOT_FILEPATH = 
			"com.bririria.targetcamera.snapshotfragment.filepath";
	
	/** Argument keys for the snapshot filename and path. */
	public final static String EXTRA_FILENAME = "filename";
	public final static String EXTRA_FILEPATH = "path";
	
	/** Saved-state key for the note text. */
	public final static String NOTE_TEXT = "noteText";
	
	/**
	 * Views are looked up in onCreateView, so the click listeners and updateBitmapForText rely on
	 * that having run first.
	 */
	private ImageView 	mImageView = null;
	private Button 		mSaveButton = null;
	private Button		mDiscardButton = null;
	private Button		mAddNoteButton = null;
	
	/**
	 * Stays null until a note is accepted; an empty string still counts as a note and yields a
	 * plain copy with no overlay.
	 */
	private String		mNoteText = null;
	/**
	 * Non-null only after a note has been applied; SaveSnapshot writes it to the private file
	 * before exporting.
	 */
	private Bitmap		mEditBitmap = null;
	
	/**
	 * Both values travel in the arguments Bundle, which outlives fragment recreation, and are read
	 * back in onCreateView, SaveSnapshot and onActivityResult.
	 */
	public static SnapshotFragment newInstance(final String filename, 
			final String filepath) {
		Bundle args = new Bundle();
		args.putString(EXTRA_FILENAME, filename);
		args.putString(EXTRA_FILEPATH, filepath);
		
		SnapshotFragment fragment = new SnapshotFragment();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	Boolean canWriteToExternalStorage() {
		Boolean bAvailable = false;
		Boolean bWriteable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    bAvailable = bWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    bAvailable = true;
		    bWriteable = false;
		} else {
		    bAvailable = bWriteable = false;
		}
		
		if (bAvailable && bWriteable) {
			return true;
		}
		return false;
	}
	
	/** Returns whether the public copy was written. */
	@TargetApi(Build.VERSION_CODES.FROYO)
	boolean SaveSnapshot(String filepath) {
		// Checked first, so a storage failure writes nothing at all, not even the private file.
		if (!canWriteToExternalStorage()) {
			Toast.makeText(getActivity(), "Unable to write to external storage.", 
					Toast.LENGTH_LONG).show();
			return false;
		}
		
		boolean bSuccess = true;
		//first save the edit bitmap to file, replacing the original file.
		if (mEditBitmap != null) {
			String filename = getArguments().getString(EXTRA_FILENAME);
			
			FileOutputStream fos = null;
			try {
				// MODE_PRIVATE replaces any existing private file of this name, and the JPEG is
				// written at quality 100.
				fos = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
				mEditBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				
			} catch (Exception e) {
				bSuccess = false;
			} finally {
				try {
					if(fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					// A failed close also counts as failure, so the public export below is
					// skipped.
					bSuccess = false;
				}
			}
			
			if (bSuccess == false) {
				Toast.makeText(getActivity(), "Error encountered. [Erno=1]", Toast.LENGTH_LONG).show();
				return false;
			}
		}
		
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The Pictures directory is not created here; when it is absent the method reports error 2
		// and returns false.
		if (path.exists()) {
			//String concat the file name stuff.
			Bitmap bitmap = BitmapFactory.decodeFile(filepath);
			Date d = new Date();
			// Fourteen digits from year down to second, so two saves within the same second give
			// the same file name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			String dt = sdf.format(d);
			String fn = String.format("snapshot_%s.jpg", dt);
			
			File of = new File(path, fn);
			
			//save the file to the directory.
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(of.getAbsolutePath());
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				
				// Tell the MediaScanner about the file so it is immediately
				// available to the user.
				getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(of)));
				
				Toast.makeText(getActivity(), "Snapshot Saved.", 
						Toast.LENGTH_LONG).show();
				// The only path that returns true, which lets the Save button delete the private
				// file and close.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "Error encountered. [Erno=3]", Toast.LENGTH_LONG).show();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
				}
			}
		}
		else {
			Toast.makeText(getActivity(), "Error encountered. [Erno=2]", Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the text is saved; onCreateView rebuilds the overlay bitmap from the file and this
		// text.
		savedInstanceState.putString(NOTE_TEXT, mNoteText);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		
		int id = item.getItemId();
		switch(id) {
		// Up only goes back when the manifest declares a parent activity; otherwise the item is
		// still reported as handled.
		case android.R.id.home:
			String parentName = NavUtils.getParentActivityName(getActivity());
			if (parentName != null) {
				getActivity().onBackPressed();
			}
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		
		return returnValue;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_snapshot, parent, false);
		
		// Needed for this fragment's onOptionsItemSelected to receive the Up item.
		setHasOptionsMenu(true);
		
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//my filename
		final String filename = getArguments().getString(EXTRA_FILENAME);
		
		final String filepath = getArguments().getString(EXTRA_FILEPATH);
		
		// getActionBar exists only from Honeycomb on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			String parentName = NavUtils.getParentActivityName(getActivity());
			if (parentName != null) {
				// Turn on the Up button, so that it can be used to navigate back to the parent
				getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		
		//set the captures image.
		Bitmap bitmap = BitmapFactory.decodeFile(filepath);
	
		mImageView = (ImageView)v.findViewById(R.id.snapshotView);
		// The plain image shows first and is replaced when a restored note is redrawn below.
		mImageView.setImageBitmap(bitmap);
		
		//set the note text.
		if (savedInstanceState != null) {
			mNoteText = savedInstanceState.getString(NOTE_TEXT);
			
			updateBitmapForText(filepath, mNoteText);
		}
		
		mAddNoteButton = (Button)v.findViewById(R.id.addNoteButton);
		mAddNoteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				EditTextFragment dialog = EditTextFragment.createInstance(mNoteText);
				// The target and request code route the dialog's result back into onActivityResult
				// as REQUEST_TEXT.
				dialog.setTargetFragment(SnapshotFragment.this, REQUEST_TEXT);
				dialog.show(fm, DIALOG_TEXT);
			}
		});
		
		//save button
		mSaveButton = (Button)v.findViewById(R.id.saveSnapshotButton);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				//save the file; a failed save keeps the snapshot and the screen
				if (SaveSnapshot(filepath)) {
					//delete the temporary file
					getActivity().deleteFile(filename);
					
					getActivity().finish();
				}
			}
		});
		
		//discard button -- delete the snapshot picture from private storage
		mDiscardButton = (Button)v.findViewById(R.id.discardSnapshotButton);
		mDiscardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// delete the file and close the activity
				getActivity().deleteFile(filename);
				getActivity().finish();
			}
		});
		
		return v;
	}
	
	/**
	 * Null text leaves the view as it is. Each call decodes the original again, so a new note
	 * replaces the old one rather than stacking on it.
	 */
	private void updateBitmapForText(final String pathToOriginal, final String text) {
		if (text != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(pathToOriginal);
			if (mEditBitmap != null) {
				// The view is detached from the old edit bitmap before the reference is dropped.
				mImageView.setImageBitmap(null);
				mEditBitmap = null;
			}
			
			// Canvas needs a mutable bitmap, so the decoded image is copied onto a fresh ARGB_8888
			// bitmap of the same size.
			mEditBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mEditBitmap);
			
			//map the source over the new bitmap surface.
			canvas.drawBitmap(bitmap, 0, 0, null);
			
			//draw text on top of bitmap.
			if (text.length() != 0) {
				//create a black paint object.
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTextSize(28.0f);
				
				//create rectangle.
				Paint paint2 = new Paint();
				// White at alpha 0x99, about 60 percent opaque, so the photo stays faintly visible
				// behind the text.
				paint2.setColor(0x99FFFFFF);
				paint2.setStyle(Paint.Style.FILL);
				
				float length = paint.measureText(text);

				// For text measuring 120 pixels the band spans x 0 to 130 and y 0 to 50, and the
				// text baseline sits at x 5, y 40.
				canvas.drawRect(0.0f, 0.0f, 10.0f + length, 50.0f, paint2);
				canvas.drawText(text, 5.0f, 40.0f, paint);
			}
			
			mImageView.setImageBitmap(null);
			mImageView.setImageBitmap(mEditBitmap);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled dialog or another request code leaves the note unchanged; a null extra is
		// ignored too.
		if (requestCode == REQUEST_TEXT && resultCode == Activity.RESULT_OK) {
			String text = intent.getStringExtra(EditTextFragment.EXTRA_TEXT);
			if (text != null) {
				//update the note string and the bitmap.
				mNoteText = text;
				
				String filepath = getArguments().getString(EXTRA_FILEPATH);
				
				updateBitmapForText(filepath, mNoteText);
			}
		}
	}
}
