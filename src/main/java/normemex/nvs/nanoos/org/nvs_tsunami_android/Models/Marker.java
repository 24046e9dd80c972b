/*
 * Holds one labelled map point with its position and elevation; its icon URL stays null unless
 * assigned.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.Models;

public class Marker {
    public String marker_id;
    public Double lat;
    public Double lon;
    public String label;
    public String description;
    public Double elevation;
    public String type;
    public String icon_img_url = null;
}
