/*
 * Drawer callbacks to the host: a contract click with its code, exit, and a finished search.
 */
package it.lannora.gtsatsystem;

interface OnDrawerEventsListener {

    void onDrawerListClick(String value);
    void onDrawerExitClick();
    void onDrawerSearchEvent();

}
