/*
 * Callback contract that lets a fragment ask its host to show a route by id.
 */
package it.lannora.gtsatsystem;

interface RoutesActivityAction {
    void setShowRoutes(int routeId);
}
