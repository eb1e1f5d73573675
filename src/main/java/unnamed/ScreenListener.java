/*
 * Callback for selections on a ScreenSpec, by message or index, and for key codes.
 */
package unnamed;

public interface ScreenListener {
	public abstract void onSelect(ScreenSpec spec, NetMessage message);
	public abstract void onSelect(ScreenSpec spec, int i);
	public abstract void onKey(int keyCode);
}
