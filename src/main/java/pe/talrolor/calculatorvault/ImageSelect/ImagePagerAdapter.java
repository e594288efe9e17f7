/*
 * Feeds a pager from the shared MediaScanner.selectedImages list, one page per entry. Each page is
 * an image view that Glide fills from the entry's file path. Page count and content follow
 * whatever that list holds when pages are created.
 */
package pe.talrolor.calculatorvault.ImageSelect;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.io.File;

import pe.talrolor.calculatorvault.R;

public class ImagePagerAdapter extends PagerAdapter {

	Context context;

	public ImagePagerAdapter(Context c) {
		context = c;
	}

	@Override
	public int getCount() {
		return MediaScanner.selectedImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		//return a PagerImageView as a Page
		return createPage(container, position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Remove the page from the view container
		container.removeView((View)object);
	}

	public View createPage(ViewGroup container, int position) {
		PagerImageView view = new PagerImageView(container.getContext());
		// The path is wrapped in a file URI and handed to Glide as a string. The placeholder
		// drawable shows until the image is ready.
		Uri uri = Uri.fromFile(new File("" + MediaScanner.selectedImages.get(position).path));
		Glide.with(context)
				.load(uri.toString())
				.placeholder(R.drawable.image_placeholder)
				.into(view);
		// -1, -1 are MATCH_PARENT width and height, so the image fills the whole page.
		container.addView(view, -1, -1);
		return view;
	}
}
