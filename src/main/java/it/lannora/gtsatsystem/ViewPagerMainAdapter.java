package it.lannora.gtsatsystem;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of MainActivity: the login page when logged out, otherwise map, dashboard, requests,
 * options and history. Each page has a title and an icon glyph (for SlidingTabLayout).
 */
public class ViewPagerMainAdapter extends FragmentPagerBase {

    // Pages in the logged-in set, the larger one: no pager position goes beyond it.
    private static final int MAX_PAGES = 5;

    private final List<Fragment> fragments = new ArrayList<>();
    private int[] titles = {};
    private int[] icons = {};

    public ViewPagerMainAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Replaces the pages with the set for the login state and tells the pager, which otherwise
     * would not show them.
     */
    public void setFragments(boolean loggedIn) {
        fragments.clear();
        if (loggedIn) {
            fragments.add(new MapGoogleFragment());
            fragments.add(new DashBoardFragment());
            fragments.add(new RequestsListFraqment());
            fragments.add(new OptionsFragment());
            fragments.add(new HistoryFragment());
            titles = new int[]{R.string.tab_map, R.string.tab_dashboard, R.string.tab_requests,
                    R.string.tab_options, R.string.tab_history};
            icons = new int[]{R.string.str_ic_tab_map, R.string.str_ic_tab_dashboard,
                    R.string.str_ic_tab_requests, R.string.str_ic_tab_options, R.string.str_ic_tab_history};
        } else {
            fragments.add(new LoginFragment());
            titles = new int[]{R.string.tab_login};
            icons = new int[]{R.string.str_ic_tab_login};
        }
        notifyDataSetChanged();
    }

    /**
     * Removes at once the pages the FragmentManager holds for this pager, also those it restored
     * after a rotation, so that the pages of setFragments are made anew.
     */
    public void removeFragments(ViewPager pager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < MAX_PAGES; i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(makeTag(pager.getId(), i));
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * @return the icon glyph of the page, shown with the icon font
     */
    public String getPageIcon(int position) {
        return ApplicationController.getInstance().getString(icons[position]);
    }

    @Override
    protected Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    // Pages of an earlier set are dropped by the pager.
    @Override
    public int getItemPosition(Object object) {
        int position = fragments.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ApplicationController.getInstance().getString(titles[position]);
    }
}
