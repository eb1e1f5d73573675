package unnamed;

/**
 * Layout state: dirty once a line broke, enabled once layout must stop.
 */
public final class ToggleFlags {
    public boolean dirty;
    public boolean enabled;

    /**
     * Clears both, so neither a broken line nor a stop carries into the next use.
     */
    public void reset() {
        dirty = false;
        enabled = false;
    }
}
