package normemex.nvs.nanoos.org.nvs_tsunami_android.Models;

/**
 * lat and lon are boxed and may be null; check them before building a LatLng.
 */
public class Place {
    public Double lat;
    public Double lon;
    public String place_id;
    public String type;
    public String label;
    public String address;
    public String icon;
    public String description;
    public String evac_zone_string;  // the whole tag string - includes legend
    public String evac_zone_type; // just the type number
    public String icon_img_url; // url of icon file

}
