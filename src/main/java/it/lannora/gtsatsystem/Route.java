package it.lannora.gtsatsystem;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A route is a header plus its points in order. setHeader must be called before any getter that
 * reads the header.
 */
public class Route {
    private static final String DEBUG_TAG = "Route";
    private RouteHeader header;

    private ArrayList<RouteDetail> details;

    public Route() {
        this.header = null;
        this.details = new ArrayList<>();
    }

    public boolean emptyDetail(){return (details.size() == 0);}

    /**
     * Note le altitudini
     * @return le altitudini di ogni punto
     */
    public ArrayList<Integer> getAllAltitude() {
        ArrayList<Integer> notes = new ArrayList<>();
        for (RouteDetail point : details) {
            notes.add(point.getAltitude());
        }
        return notes;
    }

    /**
     * Note le velocità
     * @return le velocità di ogni punto
     */
    public ArrayList<Integer> getAllSpeed() {
        ArrayList<Integer> notes = new ArrayList<>();
        for (RouteDetail point : details) {
            notes.add(point.getSpeed());
        }
        return notes;
    }

    public String getAverageSpeed() {
        // Distance is in metres and duration in seconds, so m/s × 3.6 gives km/h. For example,
        // 1000 m in 100 s gives "36.00 Km/h". The cast makes the division use floats. A route
        // without duration gives 0.
        float lSpeed = header.getDuration() == 0 ? 0 : (float) header.getDistance() / header.getDuration()*3.6f;
        return String.format("%.2f Km/h", lSpeed);
    }

    /**
     * Ritorna la data di inizio itinerario in forma per la visualizzazione
     *
     * @return
     */
    public String getDateOfStart() {
        return Utility.getDateFormatted(getDateStart(),false);
    }

    public String getDateOfStop() {
        return  Utility.getDateFormatted(getDateStop(),false);
    }

    public Date getDateStart() {
        return header.getDateStart();
    }

    public Date getDateStop() {
        return  header.getDateStop();
    }


    public ArrayList<RouteDetail>  getDetails() {
        return details;
    }

    /**
     * @return a arrey di stringhe che contengono il timestamp HH:MM:ss di ogni
     * routedetail
     */
    public ArrayList<String> getDetailsTime() {
        ArrayList<String> lTimes = new ArrayList<>();
        for (RouteDetail point : details) {
            lTimes.add(point.getTime());
        }
        return lTimes;
    }

    public String getDistance() {
        int ldistance = header.getDistance();
        // Metres become kilometres, so 12340 gives "12.34 Km".
        float  sdistance = (ldistance == 0) ? 0: (float) ldistance/1000;
        return String.format("%.2f Km", sdistance);
    }

    public RouteHeader getHeader(){return header;}
    /**
     * Ritorna l'id dell'header dell'itinerario
     *
     * @return
     */
    public int getHeaderId() {
        return header.getId();
    }

    /**
     * restituisce la velocità piu' eveloce
     * @return
     */
    public String getHighestSpeed() {
        // Starting from 0, an empty list or all negative speeds give "00 Km/h".
        int speed =0;
        for (RouteDetail point : details) {
            if(point.getSpeed() > speed)
                speed = point.getSpeed();
        }

        return String.format("%02d Km/h", speed);
    }

    /**
     * Prova a fare il reverse geocode dell'indirizzo
     * @return
     */
    public String getStartAddress(){
        // The address comes from the application's geocoder in the long style.
        return ApplicationController.getInstance().getAddressFromGeocoder(getStartLat(),getStartLong(),ReverseGeocoder.STYLE_LONG);
    }

    public double getStartLat(){
        return header.getLatitudeStart();
    }

    public double getStartLong(){
        return header.getLongitudeStart();
    }
    /**
     * Prova a fare il reverse geocode dell'indirizzo
     * @return
     */
    public String getStopAddress(){
        return ApplicationController.getInstance().getAddressFromGeocoder(getStopLat(),getStopLong(),ReverseGeocoder.STYLE_LONG);
    }

    public double getStopLat(){
        return header.getLatitudeStop();
    }

    public double getStopLong(){
        return header.getLongitudeStop();
    }


    public String getTimeDuration() {
        int lTime = header.getDuration();
        // 3725 s gives "01h 02m 05s". Under one hour the hours are dropped, so 125 s gives "02m
        // 05s".
        int ore = lTime / 3600;
        lTime -= 3600 * ore;
        int minuti = lTime / 60;
        lTime -= 60 * minuti;
        int secondi = lTime;
        return (ore == 0) ?
                String.format("%02dm %02ds", minuti, secondi) :
                String.format("%02dh %02dm %02ds", ore, minuti, secondi);
    }

    /**
     * Dall'ortinario alla aryray
     * @param data
     * @return
     */
    public boolean setDetails(JSONArray data){
        // Any previous points are discarded even when data is empty.
        details = new ArrayList<>();
        boolean result =false;
        if( data.length() != 0) {
            // The result is true whenever data has at least one element, even if every item fails
            // to parse.
            result = true;
            RouteDetail lDetail ;
            for (int i = 0; i< data.length(); i++){
                try {
                    lDetail = new RouteDetail(data.getJSONObject(i));
                    details.add(lDetail);
                } catch (JSONException e) {
                    // An item that fails to parse is logged and skipped, and the rest still load.
                    GtLog.printStackToLog(DEBUG_TAG,"setDetails",e);
                }
            }
        }
        return result;
    }

    public void setHeader(RouteHeader lHeader){
        header = lHeader;
    }

    @Override
    public String toString(){
        return String.format("Route (%d) S: %s  E: %s #Det: %d",getHeaderId(),
                getDateOfStart(),
                getDateOfStop(),
                details.size());
    }
}
