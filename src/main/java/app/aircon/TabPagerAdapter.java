/*
 * Feeds a ViewPager from an ordered list of TabEntry objects: the page count and each page's
 * fragment come from list positions, and entries are appended through addEntry. makeSwitcherTag
 * rebuilds the "android:switcher:<id>:<index>" tag that FragmentPagerAdapter gives the fragments
 * it adds.
 */
package app.aircon;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * List order is page order; getEntries exposes this live list, and any change to it requires
     * notifyDataSetChanged on the adapter.
     */
    private final List<TabEntry> entries = new ArrayList<>();

    public static class TabEntry {
        private final Fragment fragment;
        private final String title;
        private final int itemId;
        /**
         * getItem goes by list position, not by this stored index.
         */
        private final int pageIndex;

        public TabEntry(Fragment fg, String ttl, int id, int idx) {
            fragment = fg;
            title = ttl;
            itemId = id;
            pageIndex = idx;
        }

        public int getItemId() {
            return itemId;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public int getPageIndex() {
            return pageIndex;
        }
    }

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public static String makeSwitcherTag(int id, int tabIndex) {
        return "android:switcher:" + id + ":" + tabIndex;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return entries.get(position).getFragment();
    }

    public void addEntry(TabEntry entry) {
        entries.add(entry);
    }

    public TabEntry getEntry(int idx) {
        return entries.get(idx);
    }

    public List<TabEntry> getEntries() {
        return entries;
    }
}
