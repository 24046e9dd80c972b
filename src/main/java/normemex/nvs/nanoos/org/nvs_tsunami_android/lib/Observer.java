/*
 * Declares a callback that receives an Observable, rather than a typed value.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.lib;

public interface Observer {
    public void notify(Observable object);
}
