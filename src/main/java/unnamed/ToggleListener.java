package unnamed;

/**
 * Callback for boolean state events.
 */
public interface ToggleListener
{
	/**
	 * Receives the new boolean state; the parameter name suggests online status.
	 */
	void onToggle(boolean isOnline);
}
