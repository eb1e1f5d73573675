/*
 * Single-method callback that is handed a Widget.
 */
package unnamed;

public interface ResultListener {
	public abstract void onResult(Widget widget);
}
