package it.lannora.gtsatsystem;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

/**
 * The pages under the route map: summary, start/stop info, speed chart and altitude chart. The
 * pages get their route only through updateData.
 */
public class ViewPagerRouteAdapter extends FragmentPagerBase {

    private final Fragment[] pages = new Fragment[4];
    private int routeId;

    public ViewPagerRouteAdapter(FragmentManager fm, int routeId) {
        super(fm);
        this.routeId = routeId;
    }

    private static void updatePage(Fragment page, Route route) {
        if (page instanceof RouteFragmentTotalSummary) {
            ((RouteFragmentTotalSummary) page).updateData(route);
        } else if (page instanceof RouteFragmentInfoLocation) {
            ((RouteFragmentInfoLocation) page).updateData(route);
        } else if (page instanceof RouteFragmentSpeedChart) {
            ((RouteFragmentSpeedChart) page).updateData(route);
        } else if (page instanceof RouteFragmentAltitudeChart) {
            ((RouteFragmentAltitudeChart) page).updateData(route);
        }
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    /**
     * Gives the route to the pages made so far; pages made later get the route of routeId.
     * The second argument is not used.
     */
    public void refreshFragments(Route route, Object unused) {
        for (Fragment page : pages) {
            updatePage(page, route);
        }
    }

    @Override
    protected Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new RouteFragmentTotalSummary();
            case 1:
                return new RouteFragmentInfoLocation();
            case 2:
                return new RouteFragmentSpeedChart();
            default:
                return new RouteFragmentAltitudeChart();
        }
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        pages[position] = page;

        // A page found in the manager may still show an earlier route.
        Route route = ApplicationController.getInstance().getRoute(routeId);
        if (route != null) {
            updatePage(page, route);
        }
        return page;
    }
}
