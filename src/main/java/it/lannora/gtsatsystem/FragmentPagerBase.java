package it.lannora.gtsatsystem;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of framework fragments for a support ViewPager, kept in a FragmentManager under the tag
 * "android:switcher:" + pager id + ":" + position. Pages out of range are detached, not removed,
 * and attached again when they come back.
 */
abstract class FragmentPagerBase extends PagerAdapter {

    protected final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction;
    private Fragment currentPrimaryItem;

    FragmentPagerBase(FragmentManager fm) {
        fragmentManager = fm;
    }

    static String makeTag(int containerId, int position) {
        return "android:switcher:" + containerId + ":" + position;
    }

    /**
     * Makes the page at the position, called when the FragmentManager holds none under its tag.
     */
    protected abstract Fragment getItem(int position);

    /**
     * @return the page last shown as the primary one, null when that page was destroyed
     */
    public Fragment getCurrentFragment() {
        return currentPrimaryItem;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        String tag = makeTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        // A page whose view sits in another pager with the same id (one left in the activity's
        // manager by an earlier pager) is made again for this one.
        if (fragment != null && fragment.getView() != null && fragment.getView().getParent() != container) {
            curTransaction.remove(fragment);
            fragment = null;
        }

        if (fragment != null) {
            curTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            curTransaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (fragment == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
        // A page already removed from the manager (see removeFragments) has nothing to detach.
        if (fragment.isAdded()) {
            if (curTransaction == null) {
                curTransaction = fragmentManager.beginTransaction();
            }
            curTransaction.detach(fragment);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        currentPrimaryItem = (Fragment) object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
