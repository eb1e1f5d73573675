package unnamed;

/**
 * Receives the command a screen produced.
 */
public interface ScreenListener {

    void onResult(final Command2 cmd);
}
