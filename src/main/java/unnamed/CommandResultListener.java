/*
 * Callback for a chosen command Element; implementing screens compare it against their own command
 * Elements to decide what to do.
 */
package unnamed;

public interface CommandResultListener {

    void onResult(final Element cmd);
}
