/*
 * Runs queued NetMessage requests on a background worker thread and fetches each one either with
 * HttpConnection or by writing a raw HTTP/1.0 request over a socket to proxyHost. enqueue inserts
 * requests by size into a shared static queue and starts a worker; run takes each unhandled
 * request through nextPending, downloads it, hands it to the callback and removes it. download
 * follows redirect codes with a new request, and fetchWithRetry builds the full URL, unpacks
 * binary bodies and retries once for wml content. Both fetch paths read the whole body with
 * readFully and gunzip it when Content-Encoding is gzip.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class Network implements Runnable {

    /**
     * Guards the queue and the worker-count checks in enqueue and run.
     */
    public static final Object queueLock = new Object();

    private static Vector queue = new Vector(1, 1);

    private static Network instance;

    /**
     * When set, request bodies are not written on either path.
     */
    public CacheListener proxy;

    /**
     * Prefix joined to each request name to form the URL.
     */
    public static String baseUrl;

    /**
     * Connector address that the socket path opens in place of the target host.
     */
    public static String proxyHost;

    public static String userAgent;

    /**
     * Number of workers counted as running; enqueue starts a new thread only when this is below 1.
     */
    private int activeThreads;

    /**
     * Selects fetchSocket instead of fetchHttp.
     */
    public static boolean useSocket;

    /**
     * Set true once a response has been accepted on either path.
     */
    public static boolean connected;

    public static boolean active;

    public static boolean permissionAlertShown;

    static {
        // Built once from the MIDP profile, configuration and platform properties plus
        // KeyCodes.platform, and sent as the User-Agent on both paths.
        Network.userAgent = new StringBuffer(System.getProperty("microedition.profiles")).append(" ").append(System.getProperty("microedition.configuration")).append(" ").append(KeyCodes.platform).append(":").append(System.getProperty("microedition.platform")).toString();
    }

    /**
     * Lazily creates the shared instance on its first call.
     */
    public static Network getInstance() {
        if (Network.instance == null) {
            Network.instance = new Network();
        }
        return Network.instance;
    }

    private byte[] fetch(final String url, final NetMessage request) throws Exception {
        if (!Network.useSocket) {
            return this.fetchHttp(url, request);
        }
        return this.fetchSocket(url, request);
    }

    /**
     * request.method is "GET" or "POST" and request.key holds the query or form body, so a
     * non-GET with an empty key is rewritten to GET.
     */
    private byte[] fetchHttp(final String url, final NetMessage request) throws Exception {
        HttpConnection httpConn = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] result;
        try {
            // A null key is treated as empty so the length checks below hold.
            if (request.key == null) {
                request.key = "";
            }
            // GET appends a non-empty key to the URL as its query. A non-GET with a key opens the
            // bare URL and sets POST, since the key becomes the body.
            if (request.key.length() > 0 || request.method.equals("GET")) {
                if (request.method.equals("GET")) {
                    if (request.key.length() > 0) {
                        httpConn = (HttpConnection) Connector.open(new StringBuffer().append(url).append(request.key).toString());
                    } else {
                        httpConn = (HttpConnection) Connector.open(url);
                    }
                } else {
                    httpConn = (HttpConnection) Connector.open(url);
                    httpConn.setRequestMethod("POST");
                }
                // The form content type is sent only when there is a query or body.
                if (request.key.length() > 0) {
                    httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
            } else {
                request.method = "GET";
                if (request.key.length() > 0) {
                    httpConn = (HttpConnection) Connector.open(new StringBuffer().append(url).append(request.key).toString());
                } else {
                    httpConn = (HttpConnection) Connector.open(url);
                }
            }
            httpConn.setRequestProperty("User-Agent", Network.userAgent);
            // complete is set by fetchWithRetry for every request whose type is not 0.
            if (request.complete) {
                httpConn.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (!request.method.equals("GET")) {
                // The body bytes are written one at a time, and only when no proxy is set.
                outputStream = ((OutputConnection) httpConn).openOutputStream();
                if (this.proxy == null) {
                    final byte[] tmpBytes = request.key.getBytes();
                    for (int tmpIdx = 0; tmpIdx < tmpBytes.length; ++tmpIdx) {
                        outputStream.write(tmpBytes[tmpIdx]);
                    }
                }
            }
            // getResponseCode sends the request. The headers are copied into request before the
            // status check, so they are already filled in when a non-200 status throws.
            request.statusCode = httpConn.getResponseCode();
            request.contentType = httpConn.getHeaderField("Content-Type");
            request.contentEncoding = httpConn.getHeaderField("Content-Encoding");
            request.location = httpConn.getHeaderField("Location");
            request.packingMask = httpConn.getHeaderField("Packing-Mask");
            ((ContentConnection) httpConn).getLength();
            if (request.statusCode != 200) {
                throw new IOException(new StringBuffer().append("HTTP Invalid Response Code: ").append(request.statusCode).toString());
            }
            // Reached only with status 200.
            inputStream = ((InputConnection) httpConn).openInputStream();
            Network.connected = true;
            byte[] data = readFully(inputStream);
            if ("gzip".equals(request.contentEncoding)) {
                data = GzipUtil.decompress(data);
            }
            result = data;
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success and failure alike, so the connection and both streams are closed
            // either way.
            closeQuietly((Connection) httpConn, inputStream, outputStream);
        }
        return result;
    }

    /**
     * Opens a socket to proxyHost and writes the request line with the absolute url, then the
     * headers and, for POST, the body. It reads the status and headers and, on success, the
     * gunzipped body.
     */
    public final byte[] fetchSocket(final String url, final NetMessage request) throws Exception {
        SocketConnection socketConn = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] result;
        try {
            int idx = url.indexOf(":");
            StringBuffer header = new StringBuffer();
            String host = url.substring(idx + 3, url.indexOf("/", idx + 3));
            // Mode 3 is Connector.READ_WRITE.
            socketConn = (SocketConnection) Connector.open(Network.proxyHost, 3);
            // In SocketConnection, option 0 is DELAY and option 2 is KEEPALIVE, and both are set
            // to 0 here.
            socketConn.setSocketOption((byte) 0, 0);
            socketConn.setSocketOption((byte) 2, 0);
            outputStream = ((OutputConnection) socketConn).openOutputStream();
            inputStream = ((InputConnection) socketConn).openInputStream();
            header.append(new StringBuffer().append("Host: ").append(host).append("\r\n").append("Accept: */*\r\n").append("Content-Type: application/x-www-form-urlencoded\r\n").append("User-Agent: ").append(Network.userAgent).append("\r\n").toString());
            if (request.complete) {
                header.append("Accept-Encoding: gzip\r\n");
            }
            header.append("Connection: close\r\n");
            // The request line carries the full url because the connection goes to proxyHost, not
            // to the host itself.
            String get = new StringBuffer().append(request.method).append(" ").append(url).append(" ").append("HTTP/1.0").append("\r\n").append(header.toString()).toString();
            if (request.method.equals("POST")) {
                // With a proxy set, the body is not written, as on the HTTP path; the request line
                // and headers are sent either way.
                byte[] body = this.proxy == null ? request.key.getBytes() : new byte[0];
                // Content-Length and the blank line end the headers, which are flushed before the
                // body is written.
                outputStream.write(new StringBuffer().append(get).append("Content-Length: ").append(body.length).append("\r\n").append("\r\n").toString().getBytes());
                outputStream.flush();
                outputStream.write(body);
            } else {
                outputStream.write(get.getBytes());
                // Ends the header block that closes with the Connection line.
                outputStream.write("\r\n\r\n".getBytes());
            }
            outputStream.flush();
            Hashtable headers = new Hashtable();
            request.statusCode = readStatusCode(inputStream);
            // A request whose key is "TestConnectivity" is accepted whatever its status.
            if (request.statusCode == 200 || "TestConnectivity".equals(request.key)) {
                Network.connected = true;
                readHeaders(inputStream, headers);
                request.contentType = (String) headers.get("Content-Type");
                request.contentEncoding = (String) headers.get("Content-Encoding");
                request.location = (String) headers.get("Location");
                request.packingMask = (String) headers.get("Packing-Mask");
                byte[] data = readFully(inputStream);
                if ("gzip".equals(request.contentEncoding)) {
                    data = GzipUtil.decompress(data);
                }
                result = data;
            } else {
                // Reads past the headers before throwing, so the status is kept in
                // request.statusCode.
                readHeaders(inputStream, headers);
                throw new IOException("Socket - Invalid Status");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            closeQuietly((Connection) socketConn, inputStream, outputStream);
        }
        return result;
    }

    /**
     * Reads one byte at a time, keeping the last 2 characters to spot a line end and the last 4 to
     * spot the blank line. At each CRLF it splits the line at its first colon and trims the name
     * and the value, dropping the CRLF. It returns at "\r\n\r\n" with the stream at the start of
     * the body. A repeated name keeps its last value, and a line with no colon throws inside the
     * try.
     */
    private static InputStream readHeaders(final InputStream in, final Hashtable headers) throws Exception {
        byte[] b = new byte[1];
        StringBuffer lineBuffer = new StringBuffer();
        StringBuffer crlf = new StringBuffer();
        StringBuffer result = new StringBuffer();
        try {
            StringBuffer oncebuf = new StringBuffer();
            while (in.read(b) != -1) {
                result.append((char) b[0]);
                lineBuffer.append((char) b[0]);
                if (crlf.length() < 2) {
                    crlf.append((char) b[0]);
                } else {
                    crlf.deleteCharAt(0);
                    crlf.append((char) b[0]);
                }
                if (oncebuf.length() < 4) {
                    oncebuf.append((char) b[0]);
                } else {
                    oncebuf.deleteCharAt(0);
                    oncebuf.append((char) b[0]);
                }
                if (oncebuf.toString().equals("\r\n\r\n")) {
                    return in;
                }
                if (crlf.toString().equals("\r\n")) {
                    final String header = lineBuffer.toString();
                    headers.put(header.substring(0, header.indexOf(":")).trim(), header.substring(header.indexOf(":") + 1, header.length() - 2).trim());
                    lineBuffer = new StringBuffer();
                }
            }
        } catch (Exception e) {
        }
        // Reached end of stream or a malformed line before the blank line ending the headers
        throw new IOException("Socket - Parse Error");
    }

    /**
     * Reads lines until one containing "HTTP" and returns the first of 200, 300, 301, 302, 303 or
     * 307 found in it by substring search. An HTTP line with any other code, such as "HTTP/1.0 404
     * Not Found", is skipped and reading goes on. The end of the stream or any exception gives
     * 410.
     */
    private static int readStatusCode(final InputStream in) {
        byte[] b = new byte[1];
        StringBuffer statusLine = new StringBuffer();
        StringBuffer crlf = new StringBuffer();
        try {
            while (in.read(b) != -1) {
                statusLine.append((char) b[0]);
                if (crlf.length() < 2) {
                    crlf.append((char) b[0]);
                } else {
                    crlf.deleteCharAt(0);
                    crlf.append((char) b[0]);
                }
                if (!crlf.toString().equals("\r\n")) {
                    continue;
                }
                if (statusLine.toString().indexOf("HTTP") == -1) {
                    continue;
                }
                if (statusLine.toString().indexOf("200") != -1) {
                    return 200;
                }
                if (statusLine.toString().indexOf("300") != -1) {
                    return 300;
                }
                if (statusLine.toString().indexOf("301") != -1) {
                    return 301;
                }
                if (statusLine.toString().indexOf("302") != -1) {
                    return 302;
                }
                if (statusLine.toString().indexOf("303") != -1) {
                    return 303;
                }
                if (statusLine.toString().indexOf("307") != -1) {
                    return 307;
                }
                continue;
            }
            return 410;
        } catch (Exception e) {
            return 410;
        }
    }

    /**
     * Calls ensureMemory with 153600 first, then reads in 1024-byte chunks into a 10240-byte
     * array. When a chunk does not fit, the array grows to exactly the needed size; for example,
     * 10240 bytes plus a chunk of 1024 give 11264. The result is trimmed to the bytes read, and
     * the static synchronized lock makes concurrent callers take turns.
     */
    private static synchronized byte[] readFully(final InputStream in) throws Exception {
        BaseScreen.ensureMemory(153600);
        byte[] result = new byte[10240];
        int osOfs = 0;
        int byteCount = 0;
        byte[] buf2 = new byte[1024];
        byte[] tmp = null;
        try {
            do {
                if ((byteCount = in.read(buf2, 0, 1024)) != -1) {
                    if (osOfs + byteCount > result.length) {
                        tmp = result;
                        result = new byte[osOfs + byteCount];
                        System.arraycopy(tmp, 0, result, 0, tmp.length);
                    }
                    System.arraycopy(buf2, 0, result, osOfs, byteCount);
                    osOfs += byteCount;
                }
            } while (byteCount != -1);
        } catch (Exception e) {
            throw e;
        }
        tmp = new byte[osOfs];
        System.arraycopy(result, 0, tmp, 0, tmp.length);
        result = tmp;
        return result;
    }

    /**
     * Closes the connection, then the input, then the output. One try block covers all three, so
     * an exception skips the closes that remain and is dropped.
     */
    private static void closeQuietly(final Connection httpConn, final InputStream inputStream, final OutputStream outputStream) {
        try {
            if (httpConn != null) {
                httpConn.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ex) {
        }
    }

    public final void enqueue(final NetMessage entry) {
        synchronized (Network.queueLock) {
            // A request with the same name is not added again; the queued copy takes its pageName.
            if (isQueued(entry)) {
                return;
            }
            int insIndex = 0;
            for (int npos = 0; npos < Network.queue.size(); ++npos) {
                final NetMessage e = (NetMessage) Network.queue.elementAt(npos);
                // Inserts after the last unstarted request whose size is at most this one, else at
                // position 1; handled marks a request already taken by the worker.
                if (entry.size >= e.size && !e.handled) {
                    insIndex = npos;
                }
            }
            // For example, with sizes [5 handled, 3, 8] and a new size of 6, the last match is
            // index 1, so the request goes in at 2, before 8. With no match it goes in at 1, and
            // an empty queue clamps this to 0.
            ++insIndex;
            if (insIndex > Network.queue.size() - 1) {
                insIndex = Network.queue.size();
            }
            if (insIndex < 0) {
                insIndex = 0;
            }
            Network.queue.insertElementAt(entry, insIndex);
            // Starts a worker only if none is running; a new worker counts itself only once it
            // runs, so two workers can overlap.
            if (this.activeThreads < 1) {
                (new Thread(this)).start();
            }
        }
    }

    /**
     * Matches by name and copies the new pageName onto the queued request. Callers hold queueLock.
     */
    private static boolean isQueued(final NetMessage entry) {
        for (int count = 0; count < Network.queue.size(); ++count) {
            final NetMessage e = (NetMessage) Network.queue.elementAt(count);
            if (entry.name.equals(e.name)) {
                e.pageName = entry.pageName;
                return true;
            }
        }
        return false;
    }

    private static void removeRequest(final NetMessage entry) {
        synchronized (Network.queueLock) {
            Network.queue.removeElement(entry);
        }
    }

    /**
     * Removes unstarted requests whose type is not 0. Decrementing count offsets the shift after
     * each removal, so no element is skipped.
     */
    public static void cancelIncomplete() {
        synchronized (Network.queueLock) {
            for (int count = 0; count < Network.queue.size(); ++count) {
                final NetMessage entry = (NetMessage) Network.queue.elementAt(count);
                if (!entry.handled && entry.type != 0) {
                    Network.queue.removeElement(entry);
                    --count;
                }
            }
        }
    }

    /**
     * Blanks pageName on every queued request, started ones included.
     */
    public static void clearPending() {
        synchronized (Network.queueLock) {
            for (int count = 0; count < Network.queue.size(); ++count) {
                final NetMessage entry = (NetMessage) Network.queue.elementAt(count);
                entry.pageName = "";
            }
        }
    }

    /**
     * Returns the first unhandled request and marks it handled, so that enqueue ordering,
     * cancelIncomplete and later calls pass it over. Returns null when every request is handled.
     */
    private static NetMessage nextPending() {
        synchronized (Network.queueLock) {
            int entIndex = -1;
            for (int npos = 0; npos < Network.queue.size(); ++npos) {
                final NetMessage tentry = (NetMessage) Network.queue.elementAt(npos);
                if (!tentry.handled) {
                    entIndex = npos;
                    break;
                }
            }
            if (entIndex >= 0) {
                final NetMessage entry = (NetMessage) Network.queue.elementAt(entIndex);
                entry.handled = true;
                Network.queue.setElementAt(entry, entIndex);
                return entry;
            }
            return null;
        }
    }

    public final void run() {
        // Counted outside the lock, on the worker thread itself.
        ++this.activeThreads;
        NetMessage next = null;
        while (true) {
            // The empty check and the decrement share enqueue's lock, so a request queued after
            // the last check still finds no worker counted and starts one.
            synchronized (Network.queueLock) {
                if ((next = nextPending()) == null) {
                    --this.activeThreads;
                    return;
                }
            }
            // A request whose download or callback throws stays in the queue marked handled, so
            // nextPending skips it from then on.
            try {
                next.payload = this.download(next);
                next.callback.onResponse(next);
                removeRequest(next);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * On platform 3, fetches lock on the shared instance so only one runs at a time. After a fetch
     * with a redirect status, it downloads request.location as a new GET-style message and returns
     * that data.
     */
    public final byte[] download(final NetMessage request) throws Exception {
        byte[] data = null;
        try {
            if (KeyCodes.platform == 3) {
                synchronized (Network.instance) {
                    data = this.fetchWithRetry(request);
                }
            } else {
                data = this.fetchWithRetry(request);
            }
            if (request.statusCode == 300 || request.statusCode == 301 || request.statusCode == 302 || request.statusCode == 303 || request.statusCode == 307) {
                data = this.download(new NetMessage(request.type, request.location, request.method, null, 0, null, false));
            }
        } catch (Exception e) {
            throw e;
        }
        return data;
    }

    /**
     * Builds the URL, fetches it and unpacks binary content. Failures go to
     * request.callback.onError and null is returned, or are rethrown when there is no callback.
     */
    private byte[] fetchWithRetry(final NetMessage request) throws Exception {
        byte[] data = null;
        if (request == null) {
            return null;
        }
        try {
            String tmpName = new StringBuffer().append(Network.baseUrl).append(request.name).toString();
            // Names starting with this fixed prefix are used as they are, with colons escaped, and
            // not joined to baseUrl.
            if (request.name.startsWith("http://203.0.113.201.")) {
                tmpName = escapeColons(request.name);
            }
            tmpName.getBytes();
            int retryCount = 0;
            while (true) {
                if (request.type != 0) {
                    request.complete = true;
                }
                try {
                    data = this.fetch(tmpName, request);
                    // Binary bodies are decoded with packingMask parsed as an int; a missing or
                    // non-numeric mask throws and falls to the retry check.
                    if ("application/binary".equals(request.contentType)) {
                        synchronized (Network.queue) {
                            data = StringUtil.decodeCompressed(Integer.parseInt(request.packingMask), data, 0, data.length);
                        }
                    }
                    request.cached = true;
                    break;
                } catch (Exception e) {
                    // A failure is retried only when the response content type contains "wml", and
                    // only once; the second failure is rethrown.
                    if (request.contentType == null || request.contentType.indexOf("wml") == -1 || ++retryCount > 1) {
                        throw e;
                    }
                    if (retryCount <= 1) {
                        continue;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            if (request.callback != null) {
                request.callback.onError(e, request);
            } else {
                throw e;
            }
        }
        return data;
    }

    private static String escapeColons(final String header) {
        try {
            String xurl = header;
            int pos = xurl.indexOf("http://203.0.113.201.");
            pos = xurl.indexOf("/", pos + 8);
            int idx = 0;
            while (idx < xurl.length() && (idx = xurl.indexOf(58, idx)) >= 0) {
                if (idx >= pos) {
                    xurl = new StringBuffer().append(xurl.substring(0, idx)).append("%3A").append(xurl.substring(idx + 1)).toString();
                    ++idx;
                } else {
                    ++idx;
                }
            }
            return xurl;
        } catch (Exception ex) {
            return header;
        }
    }
}
