package se.zenmelix.shared;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class Pages extends FragmentPagerAdapter implements
		ViewPager.OnPageChangeListener {

	List<Page> _pages = new ArrayList<Page>();
	int _currentPage = 0;
	
	
	public Pages(FragmentManager fm) {
		super(fm);		
	}
	/**
	 * add one page
	 * @param page
	 * @return page
	 */
	public Page addPage(Page page) {
		_pages.add(page.get_index(), page);
		return page;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions outside 0..getCount()-1 return null instead of throwing.
		Fragment f = null;
		if (position >= 0 && position < getCount())
			f = _pages.get(position);
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence title = null;
		// position 0 .. x, top tab
		if (position >= 0 && position < getCount())
			title = _pages.get(position).get_title();
		else
			title = super.getPageTitle(position);
		return title;
	}

	@Override
	public int getCount() {
		// return one for each page in our list
		return _pages.size();
	}

	/**
	 * The following functions is used by the pager move selector
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int newPage) {
		// update UI for new page, send enter/leave messages to page
		if (newPage >= 0 && newPage < getCount() && getCount() > 0) {
			if (newPage != _currentPage) {
				_pages.get(_currentPage).onLeave();
				_currentPage = newPage;
				_pages.get(_currentPage).onEnter();
			}
		}

	}

}
