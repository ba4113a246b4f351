/*
 * Supplies the fragments and titles of a two-tab ViewPager, choosing which pair of fragments from
 * the first title.
 */
package com.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.collections.AllSavedFragment;
import com.collections.MyImagesFragment;
import com.collections.SavedPostsFragment;
import com.collections.SavedVideosFragment;

/**
 * The two tabs of a titled pager. Titles PICTURES / VIDEOS are the saved files (pictures tab,
 * videos tab); any other titles are the saved collections (all collections, all saved posts).
 */
public class TitledPagerAdapter extends FragmentPagerAdapter {

    private final CharSequence[] titles;
    private final int count;

    public TitledPagerAdapter(FragmentManager fm, CharSequence[] titles, int count) {
        super(fm);
        this.titles = titles;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // The choice depends only on titles[0], so titles needs at least one entry. "PICTURES"
        // there gives MyImagesFragment and SavedVideosFragment; anything else gives
        // AllSavedFragment and SavedPostsFragment.
        boolean savedFiles = "PICTURES".equals(titles[0].toString());
        if (position == 0) {
            return savedFiles ? new MyImagesFragment() : new AllSavedFragment();
        }
        // Every position other than 0 gets the second tab's fragment.
        return savedFiles ? new SavedVideosFragment() : new SavedPostsFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles needs at least count entries, one per page.
        return titles[position];
    }

    @Override
    public int getCount() {
        // The count comes from the caller, not from titles.length.
        return count;
    }
}
