package com.dalvinex.fototiger.ui;

import com.dalvinex.fototiger.library.ui.BaseFaceTagging;
import com.dalvinex.fototiger.library.ui.BaseImagePageFragment;
import com.dalvinex.fototiger.library.ui.BaseImagePager;

/**
 * The launcher screen: the photos of the library, one page each.
 */
public class ImagePager extends BaseImagePager {
	@Override
	protected Class<? extends BaseImagePageFragment> getImagePageFragmentClass() {
		return ImagePageFragment.class;
	}

	@Override
	protected Class<? extends BaseFaceTagging> getFaceTaggingClass() {
		return FaceTagging.class;
	}
}
