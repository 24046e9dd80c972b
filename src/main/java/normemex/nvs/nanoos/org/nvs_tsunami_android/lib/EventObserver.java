/*
 * Declares a generic callback that is handed a value of type T.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.lib;

public interface EventObserver<T> {
    void notify(T t);
}
