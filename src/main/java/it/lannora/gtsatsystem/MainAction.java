/*
 * Declares two operations: requesting a routes list from three ids, and sending a command.
 */
package it.lannora.gtsatsystem;

interface MainAction {
    void getRoutesList(String SiteDeviceSpeId, String ServerId, String UserSpeId);
    void sendOptionsCommand(Command command);
}
