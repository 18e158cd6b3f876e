package it.lannora.gtsatsystem;

/**
 * Implemented by MainActivity, so the application can refresh the views it shows.
 */
interface UpdateView {

    void updateMapData();

    /**
     * A negative value refreshes the visible rows, any other value that row (0 is the header).
     */
    void updateDrawerData(int itemChanged);
}
