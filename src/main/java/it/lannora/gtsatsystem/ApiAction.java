/*
 * Callbacks the API client uses to pass server JSON, logout results and UI refresh requests to the
 * screen.
 */
package it.lannora.gtsatsystem;

import org.json.JSONArray;

interface ApiAction {
    void initGetRoutesDetail(JSONArray response);
    void initTabs();
    void refreshUI();
    /**
     * The API client passes true after its logout request ends, and false when the server rejects
     * the login or the session.
     */
    void setLogout(boolean flagMobileLogout);
    void updateRouteDetails(int routeId, JSONArray response);
    void viewRoutesList();
}
