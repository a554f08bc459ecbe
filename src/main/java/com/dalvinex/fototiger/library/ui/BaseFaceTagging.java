/*
 * Hosts the subclass's face fragment, handing it the intent's extras as arguments so it can read
 * EXTRA_FACE_ID.
 */
package com.dalvinex.fototiger.library.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Tags the face whose id the intent's EXTRA_FACE_ID holds.
 */
public abstract class BaseFaceTagging extends FragmentActivity {
	public static final String EXTRA_FACE_ID = "face_id";

	protected abstract Class<? extends BaseFaceFragment> getFaceFragmentClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this, getFaceFragmentClass().getName(), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
