/*
 * Shows every stored photo in a pager, newest by date taken first, after importing a photo sent to
 * it with ACTION_SEND. The checksum list is read once in onCreate and each page is built from its
 * checksum by the subclass's page fragment.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalvinex.fototiger.R;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A page for each photo, newest first; a shared photo is added and its page shown.
 */
public abstract class BaseImagePager extends FragmentActivity {
	protected abstract Class<? extends BaseImagePageFragment> getImagePageFragmentClass();

	protected abstract Class<? extends BaseFaceTagging> getFaceTaggingClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager);
		String sharedChecksum = null;
		Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		if (Intent.ACTION_SEND.equals(getIntent().getAction()) && stream != null) {
			try {
				sharedChecksum = Image.importImage(this, stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final List<String> checksums = new ArrayList<String>();
		// Queried after the import so a newly shared photo is in the list.
		Cursor cursor = getContentResolver().query(FotobounceContract.Images.getUri(), new String[] {"bitmap_checksum"}, null, null, "date_taken DESC");
		while (cursor.moveToNext()) {
			checksums.add(cursor.getString(0));
		}
		cursor.close();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return checksums.size();
			}

			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putString(BaseImagePageFragment.ARG_BITMAP_CHECKSUM, checksums.get(position));
				return Fragment.instantiate(BaseImagePager.this, getImagePageFragmentClass().getName(), args);
			}
		});
		// indexOf gives -1 for a null or missing checksum, which max turns into page 0.
		pager.setCurrentItem(Math.max(0, checksums.indexOf(sharedChecksum)));
		// The empty view shows only when no photos are stored.
		findViewById(R.id.empty).setVisibility(checksums.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
