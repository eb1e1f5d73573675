package unnamed;

/**
 * Receives the command a screen produced.
 */
public interface ResultListener2 {

    void onResult(final Element cmd);
}
