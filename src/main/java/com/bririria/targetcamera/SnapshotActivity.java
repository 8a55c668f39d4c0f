/*
 * Shows a SnapshotFragment for the file named in the launching intent, and deletes that file from
 * app-private storage when the user backs out.
 */
package com.bririria.targetcamera;

import android.support.v4.app.Fragment;

public class SnapshotActivity extends SingleFragmentActivity {

	private static final String TAG = "SnapshotFragment";

	@Override
	protected Fragment createFragment() {
		
		String filename = getIntent().getStringExtra(SnapshotFragment.SNAPSHOT_FILENAME);
		String filepath = getIntent().getStringExtra(SnapshotFragment.SNAPSHOT_FILEPATH);
		
		return SnapshotFragment.newInstance(filename,filepath);
	}
	
	
	@Override
	public void onBackPressed() {

		// Delete file
		String filename = getIntent().getStringExtra(SnapshotFragment.SNAPSHOT_FILENAME);
		// deleteFile removes the file by name from the app's private files directory, before the
		// activity finishes.
		deleteFile(filename);

		super.onBackPressed();
	}

}
