/*
 * Sets up a three-page picture pager whose layout, pager view and drawables are all found by name
 * at runtime with getIdentifier in the running app's package, so the ids come from whichever app
 * hosts the screen. onCreate resolves every id once into an array, and the anonymous adapter
 * builds each page's view from that array only when the pager asks for it.
 */
package com.talnelix.AndroidSceneGraph;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * Pages through the how-to pictures erinfopage1 to erinfopage3, looked up by name in the host
 * package like the other SDK screens.
 */
public class HowToUseActivity extends Activity {
	private static final int PAGES = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is why it precedes the layout lookup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String packageName = getPackageName();
		Resources res = getResources();
		setContentView(res.getIdentifier("erhowtoview", "layout", packageName));

		final int[] pages = new int[PAGES];
		for (int i = 0; i < PAGES; ++i) {
			// Names are 1-based: index 0 looks up erinfopage1 and index 2 erinfopage3.
			pages[i] = res.getIdentifier("erinfopage" + (i + 1), "drawable", packageName);
		}

		ViewPager pager = (ViewPager) findViewById(res.getIdentifier("erHowToViewPager", "id", packageName));
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView page = new ImageView(HowToUseActivity.this);
				page.setImageResource(pages[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so identity is the
				// match.
				return view == object;
			}
		});
	}
}
