package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Connection check: probes the connect page through the socket proxy (when one is configured)
 * and directly over HTTP, then tells App which mode works. Mode 1 runs after the terms are
 * accepted and reports every outcome; mode 2 runs at start-up in socket mode and only falls back
 * to HTTP when the proxy no longer answers. Mode 0 is the probe thread itself.
 */
public final class ApnFetcher implements Runnable
{
	/** Operator name sent with the support link. */
	public static String selectedName;

	/**
	 * Absolute URL of the page both probes request.
	 */
	private static String probeUrl;
	private static App listener;
	private static short timeout;
	private static byte retries;
	private static String socketUrl;

	private static final Object lock = new Object();
	// probe result: -1 failed (or no probe yet), 0 running, 1 direct HTTP, 2 socket proxy
	private static int answer = -1;
	private static boolean running;

	private short mode;
	private boolean flag;

	public ApnFetcher(short mode, boolean flag)
	{
		this.mode = mode;
		this.flag = flag;
	}

	/**
	 * Sets what to probe: url (absolute), the listener, the seconds to wait for one probe, the
	 * number of probes, and the proxy as "socket://host:port" or null.
	 */
	public static void configure(String url, App app, short seconds, byte count, String socket)
	{
		probeUrl = url;
		listener = app;
		timeout = seconds;
		retries = count;
		socketUrl = socket;
		selectedName = socket == null ? "" : socket.substring(9);
	}

	/**
	 * Returns the proxy chosen by an earlier check, or null for direct HTTP.
	 */
	public static String loadApn()
	{
		RecordStore rs = null;
		try
		{
			// false: a missing store throws, and the catch turns that into null (direct HTTP).
			rs = RecordStore.openRecordStore("APN", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Only the first record is read; saveApn keeps the store at one record.
			if (re.hasNextElement())
			{
				byte[] data = RmsStore.readRecord(rs, re.nextRecordId());
				if (data != null)
				{
					String apn = new String(data);
					selectedName = apn.substring(9);
					return apn;
				}
			}
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	private static void saveApn(String apn)
	{
		RecordStore rs = null;
		try
		{
			// The old store is deleted first, so the new store holds just this one record.
			RmsStore.deleteStore("APN");
			rs = RecordStore.openRecordStore("APN", true);
			RmsStore.addRecord(rs, apn.getBytes());
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	public final void run()
	{
		if (this.mode == 0)
		{
			int result = probe();
			synchronized (lock)
			{
				answer = result;
				// Wakes the round waiting in run, which then reads answer.
				lock.notifyAll();
			}
			return;
		}
		synchronized (lock)
		{
			// a second Connect while a check runs is ignored
			if (running)
			{
				return;
			}
			running = true;
		}
		// Starts at 0 so the loop is entered. With retries 0 it stays 0 and only the flag branch
		// can report.
		int result = 0;
		// Each round waits up to timeout seconds for the probe. A probe that hangs is not started
		// again; the next round keeps waiting for it.
		for (int i = 0; i < retries && result <= 0; i++)
		{
			synchronized (lock)
			{
				// 0 means a probe thread is still running; a new one starts only after the last
				// has finished.
				if (answer != 0)
				{
					answer = 0;
					new Thread(new ApnFetcher((short) 0, false)).start();
				}
				try
				{
					// timeout is in seconds, so 15 waits 15000 ms. An early wake-up leaves result
					// at 0 and the loop runs another round.
					lock.wait(timeout * 1000L);
				}
				catch (InterruptedException e)
				{
				}
				result = answer;
			}
		}
		synchronized (lock)
		{
			// Cleared before the listener is told, so the next Connect can start a check.
			running = false;
		}
		if (result == 2)
		{
			// mode 2 is already running through this proxy
			if (this.mode != 2)
			{
				saveApn(socketUrl);
				listener.showConnectionError(true, true, socketUrl);
			}
		}
		else if (result == 1)
		{
			// Direct HTTP works, so the stored proxy is dropped and the next start uses HTTP.
			RmsStore.deleteStore("APN");
			listener.showConnectionError(true, false, null);
		}
		else if (this.flag)
		{
			listener.showConnectionError(false, false, null);
		}
	}

	// one probe: the proxy first when configured, then direct HTTP; any answer counts
	private static int probe()
	{
		if (socketUrl != null)
		{
			// Restored in finally, so the proxy under test never stays set once the probe ends.
			String host = Network.proxyHost;
			try
			{
				Network.proxyHost = socketUrl;
				Network.getInstance().fetchSocket(probeUrl,
						new NetMessage(0, probeUrl, "GET", "TestConnectivity", 0, null, false));
				return 2;
			}
			catch (Exception e)
			{
			}
			finally
			{
				Network.proxyHost = host;
			}
		}
		HttpConnection conn = null;
		try
		{
			conn = (HttpConnection) Connector.open(probeUrl, Connector.READ, true);
			conn.setRequestProperty("User-Agent", Network.userAgent);
			// Any response code counts as a working connection; only an exception is a failure.
			conn.getResponseCode();
			Network.connected = true;
			return 1;
		}
		catch (Exception e)
		{
			return -1;
		}
		finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
