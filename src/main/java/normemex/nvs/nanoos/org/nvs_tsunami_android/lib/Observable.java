/*
 * Declares the pair of methods for adding and removing an Observer.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.lib;

public interface Observable {

    public void subscribe(Observer obs);
    public void unsubscribe(Observer obs);


}
