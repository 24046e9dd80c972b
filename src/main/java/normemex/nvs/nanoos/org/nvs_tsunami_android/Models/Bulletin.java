/*
 * Holds one event bulletin as strings, along with the map marker and the banner colour that the
 * bulletin view reads.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.Models;

public class Bulletin {
        /**
         * Seconds since the epoch, as a decimal string; the bulletin view multiplies it by 1000 to
         * build a Date.
         */
        public String event_timestamp;
        public String event_bulletin_num;
        public String lat;
        public String lon;
        public String magnitude;
        public String category;
        public String title;
        public String statement;
        public String description;
        public String depth_miles;
        public String location;
        public String bulletin_id;
        public String wcatwc_event_id;
        public String message;
        public com.google.android.gms.maps.model.Marker marker;
        public String warning;
        public int warning_color;
}
