/*
 * Shows a fixed set of tutorial image pages in a swipeable pager and drives them from the action
 * bar. Previous and Next move one page, and Skip or Done finishes the activity. The pager's
 * current item is the only state the menu reads. Each page change invalidates the options menu, so
 * onCreateOptionsMenu recomputes which buttons show for the new page.
 */
package com.meldetec.ecg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tutorial - pages through the tutorial images. Skip or Done closes it.
 */
public class TutorialActivity extends FragmentActivity {

	private static final int NUM_PAGES = 5;

	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Bundle arguments = new Bundle();
				// Pages are numbered from 1 in the argument, so position 0 asks for
				// "tutorial_page_1" and position 4 for "tutorial_page_5".
				arguments.putString("filename", "tutorial_page_" + (position + 1));
				Fragment fragment = new TutorialImagePageFragment();
				fragment.setArguments(arguments);
				return fragment;
			}

			@Override
			public int getCount() {
				return NUM_PAGES;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Without this the menu would keep the button states of the page it was first
				// built on, even after swiping.
				supportInvalidateOptionsMenu();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_tutorial, menu);

		// With 5 pages the last index is 4. There Skip and Next hide and Done shows. Previous is
		// disabled only on index 0.
		boolean lastPage = pager.getCurrentItem() == NUM_PAGES - 1;
		menu.findItem(R.id.action_previous).setEnabled(pager.getCurrentItem() > 0);
		menu.findItem(R.id.action_skip).setVisible(!lastPage);
		menu.findItem(R.id.action_next).setVisible(!lastPage);
		menu.findItem(R.id.action_done).setVisible(lastPage);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_previous:
			// Previous is disabled on the first page and Next is hidden on the last, so from the
			// menu these steps stay within 0..NUM_PAGES-1.
			pager.setCurrentItem(pager.getCurrentItem() - 1);
			return true;
		case R.id.action_next:
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			return true;
		case R.id.action_skip:
		case R.id.action_done:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
