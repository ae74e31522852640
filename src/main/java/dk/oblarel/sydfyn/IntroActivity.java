/*
 * Runs a paged introduction. onCreate loads intro elements from the content provider, sorts them
 * by sort index and gives a pager adapter one IntroFragment per element, marking the final one so
 * it can show a start button. A counter shows the current page number out of the total and is
 * refreshed on every page change. The next button moves forward a page or closes the screen.
 */
package dk.oblarel.sydfyn;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import dk.zalvevan.db.NatureContentProviderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import models.IntroElement;

public class IntroActivity extends FragmentActivity {

	private TextView mCountTextView;
	private ArrayList<IntroElement> mIntroElements;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mCountTextView = (TextView) findViewById(R.id.introCountTextView);

		// Keeps up to ten pages on each side alive, so a short intro builds its fragments once
		// instead of rebuilding them while the user swipes.
		mViewPager.setOffscreenPageLimit(10);
		NatureContentProviderHelper helper = new NatureContentProviderHelper(
				this);
		Uri uri = helper.INTROELEMENTS;
		ContentResolver resolver = getContentResolver();
		Cursor c = resolver.query(uri, helper.INTROELEMENTS_PROJECTION, null,
				null, "SortIndex");
		mIntroElements = new ArrayList<IntroElement>();
		while (c.moveToNext()) {
			mIntroElements.add(IntroElement.fromDb(c));
		}
		c.close();

		// With no elements there is nothing to page through, so the activity asks to close.
		if (mIntroElements.size() == 0) {
			finish();
		}

		// Sorts again in memory by getSortIndex, on top of the order the query asked for.
		Collections.sort(mIntroElements, new IntroElementsComparator());
		updateCount();

		mViewPager.setAdapter(new FragmentPagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public int getCount() {

				return mIntroElements.size();
			}

			@Override
			public Fragment getItem(int index) {
				IntroElement introElement = mIntroElements.get(index);
				boolean isLastItem = false;
				// Only index count-1 is marked as last; with three elements that is index 2.
				if (index + 1 == this.getCount()) {
					isLastItem = true;
				}
				return IntroFragment.newInstance(introElement, isLastItem);
			}
		});

		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						updateCount();
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
	}

	ViewPager mViewPager;

	private void updateCount() {
		// The pager index starts at zero, so one is added: the second of five pages reads "2", the
		// separator, then "5".
		mCountTextView.setText((mViewPager.getCurrentItem() + 1) + " "
				+ getString(R.string.introCountSeperator) + " "
				+ mIntroElements.size());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	public void nextButtonClicked(View v) {

		// Moves forward while a later page exists, and otherwise finishes. With four pages at
		// index 3, 3+1 < 4 is false, so the activity finishes; a single page always finishes.
		if (mViewPager.getAdapter().getCount() > 1
				&& mViewPager.getCurrentItem() + 1 < mViewPager.getAdapter().getCount()) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
		} else {
			finish();
		}

	}

	private class IntroElementsComparator implements Comparator<IntroElement> {

		@Override
		public int compare(IntroElement obj1, IntroElement obj2) {
			// Gives ascending sort-index order: the result is negative when obj1 has the smaller
			// index.
			return obj1.getSortIndex() - obj2.getSortIndex();
		}

	}
}
