package com.bririria.targetcamera;

import android.support.v4.app.Fragment;

public class SnapshotActivity extends SingleFragmentActivity {

	private static final String TAG = "SnapshotFragment";

	@Override
	protected Fragment createFragment() {
		
		String filename = getIntent().getStringExtra("com.bririria.targetcamera.snapshotfragment.filename");
		String filepath = getIntent().getStringExtra("com.bririria.targetcamera.snapshotfragment.filepath");
		
		return SnapshotFragment.newInstance(filename,filepath);
	}
	
	
	@Override
	public void onBackPressed() {

		// Delete file
		String filename = getIntent().getStringExtra("com.bririria.targetcamera.snapshotfragment.filename");
		deleteFile(filename);

		super.onBackPressed();
	}

}
