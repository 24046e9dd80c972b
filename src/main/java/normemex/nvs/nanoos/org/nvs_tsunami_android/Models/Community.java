/*
 * Holds a community's label, state and brochure, and a bounding box given as north, south, east
 * and west edges.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.Models;

public class Community {
    public String id;
    public Double lat_n;
    public Double lat_s;
    public Double lon_e;
    public Double lon_w;
    public String label;
    public String state;
    public String brochure;
}
