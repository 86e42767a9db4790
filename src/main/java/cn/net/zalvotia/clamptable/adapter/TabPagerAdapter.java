package cn.net.zalvotia.clamptable.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The main screen's pages, in the order of the list. The pages get visibility hints, which
 * MyFragment forwards to visible()/inVisible().
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	private final List<Fragment> fragmentList;

	@SuppressWarnings("deprecation")
	public TabPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
		super(fm);
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}
