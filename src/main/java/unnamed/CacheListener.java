package unnamed;

/**
 * Type of Network's proxy hook.
 */
public interface CacheListener {
}
