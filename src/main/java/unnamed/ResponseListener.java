/*
 * Callback for a network message: success, or failure with its exception.
 */
package unnamed;

public interface ResponseListener
{
	void onResponse(NetMessage msg);
	void onError(Exception ex, NetMessage msg);
}
