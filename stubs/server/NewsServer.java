/*
 * Stand-in for the product's news server, which can't be had. It serves the MIDlet the protocol
 * described in stubs/README.md, building every answer from the files of a data folder (see
 * stubs/data); nothing is canned in this code.
 *
 *   java stubs/server/NewsServer.java <port> <dataDir>          (Java 11+ single-file launch)
 *   javac -d /tmp/ns stubs/server/NewsServer.java && java -cp /tmp/ns NewsServer <port> <dataDir>
 *
 * It listens on 127.0.0.1:<port> and answers three kinds of request lines alike:
 *   GET /cr.action?client=j2me&res=..&act=page&np=eng&ct=top&n=1 HTTP/1.1      (direct)
 *   GET http://api.portal.example/cr.action?...&act=... HTTP/1.1               (used as HTTP proxy)
 *   GET http://api.portal.example/cr.action?...&act=... HTTP/1.0               (Network.fetchSocket)
 * Dispatch is on the query parameter act (the last value of a repeated name wins); a request
 * without act (the connection probe http://api.portal.example/connect.jsp) is answered 200.
 *
 * It is a small HTTP/1.x server on a plain ServerSocket, Java 8 JDK only, rather than
 * com.sun.net.httpserver: that server rewrites response header names ("Content-type",
 * "Packing-mask"), and Network.fetchSocket matches "Content-Type", "Content-Encoding" and
 * "Packing-Mask" case-sensitively.
 *
 * Every usage report, form submission and ad-link hit it receives is printed to stdout and kept
 * in memory; tests read them back with act=reports, act=forms, act=hits and act=log (one entry a
 * line, text/plain UTF-8) and clear them with act=reset.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class NewsServer {

	static final String UTF8 = "UTF-8";

	final File data;
	final PrintStream out;
	final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	final List<String> forms = Collections.synchronizedList(new ArrayList<String>());
	final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	final Set<String> popupsSent = Collections.synchronizedSet(new HashSet<String>());
	int clientCount;

	NewsServer(File data, PrintStream out) {
		this.data = data;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java NewsServer <port> <dataDir>");
			System.exit(2);
		}
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF8);
		File dir = new File(args[1]);
		if (!new File(dir, "family.properties").isFile()) {
			System.err.println("no family.properties in " + dir);
			System.exit(2);
		}
		final NewsServer server = new NewsServer(dir, out);
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		out.println("NewsServer listening on 127.0.0.1:" + ss.getLocalPort() + " data " + dir.getAbsolutePath());
		while (true) {
			final Socket s = ss.accept();
			Thread t = new Thread(new Runnable() {
				public void run() {
					server.serve(s);
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	// ---------------------------------------------------------------- HTTP

	static final class Request {
		String method, target, version, path = "/", rawQuery = "", host;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		byte[] body = new byte[0];

		String p(String name) {
			List<String> v = params.get(name);
			return v == null ? "" : v.get(v.size() - 1);
		}

		List<String> all(String name) {
			List<String> v = params.get(name);
			return v == null ? new ArrayList<String>() : v;
		}

		String header(String name) {
			return headers.get(name.toLowerCase());
		}

		String bodyText() {
			try {
				return new String(body, UTF8);
			} catch (IOException e) {
				return "";
			}
		}
	}

	static final class Response {
		int status = 200;
		String reason = "OK";
		String type = "text/plain; charset=utf-8";
		byte[] body = new byte[0];
		final List<String[]> headers = new ArrayList<String[]>();

		Response header(String name, String value) {
			headers.add(new String[] {name, value});
			return this;
		}
	}

	void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream os = s.getOutputStream();
			Request r = readRequest(in, os);
			if (r != null) {
				Response resp;
				try {
					resp = dispatch(r);
				} catch (Exception e) {
					e.printStackTrace(out);
					resp = text(500, "Server Error", "error: " + e);
				}
				writeResponse(os, resp);
			}
			// Close gently: the client may still send bytes (Network.fetchSocket ends a GET with an
			// extra CRLF), and closing a socket with unread input resets the connection.
			s.shutdownOutput();
			s.setSoTimeout(2000);
			byte[] sink = new byte[512];
			while (in.read(sink) != -1) {
			}
		} catch (Exception e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static Request readRequest(InputStream in, OutputStream os) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c, nl = 0;
		while ((c = in.read()) != -1) {
			if (head.size() == 0 && (c == '\r' || c == '\n'))
				continue;
			head.write(c);
			if (c == '\n') {
				if (++nl == 2)
					break;
			} else if (c != '\r') {
				nl = 0;
			}
			if (head.size() > 65536)
				throw new IOException("header too long");
		}
		if (head.size() == 0)
			return null;
		String[] lines = new String(head.toByteArray(), "ISO-8859-1").split("\r?\n");
		// METHOD target [HTTP/x.y]; the target may hold raw spaces (form data is not url-encoded)
		String rl = lines[0].trim();
		int sp1 = rl.indexOf(' ');
		if (sp1 < 0)
			return null;
		Request r = new Request();
		r.method = rl.substring(0, sp1);
		int sp2 = rl.lastIndexOf(' ');
		boolean hasVersion = sp2 > sp1 && rl.substring(sp2 + 1).startsWith("HTTP/");
		r.target = (hasVersion ? rl.substring(sp1 + 1, sp2) : rl.substring(sp1 + 1)).trim();
		r.version = hasVersion ? rl.substring(sp2 + 1) : "HTTP/1.0";
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
		}
		String t = r.target;
		r.host = r.header("Host");
		int scheme = t.indexOf("://");
		if (scheme > 0 && scheme < 8) {
			int slash = t.indexOf('/', scheme + 3);
			int q = t.indexOf('?', scheme + 3);
			int end = slash < 0 ? (q < 0 ? t.length() : q) : (q >= 0 && q < slash ? q : slash);
			r.host = t.substring(scheme + 3, end);
			t = t.substring(end);
			if (!t.startsWith("/"))
				t = "/" + t;
		}
		int q = t.indexOf('?');
		r.path = q < 0 ? t : t.substring(0, q);
		r.rawQuery = q < 0 ? "" : t.substring(q + 1);
		parseParams(r.rawQuery, r.params);
		if ("100-continue".equalsIgnoreCase(r.header("Expect"))) {
			os.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
			os.flush();
		}
		String te = r.header("Transfer-Encoding");
		String cl = r.header("Content-Length");
		if (te != null && te.toLowerCase().indexOf("chunked") >= 0) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			while (true) {
				String size = readLine(in).trim();
				int semi = size.indexOf(';');
				int n = Integer.parseInt(semi < 0 ? size : size.substring(0, semi), 16);
				if (n == 0)
					break;
				b.write(readN(in, n));
				readLine(in);
			}
			while (readLine(in).length() > 0) {
			}
			r.body = b.toByteArray();
		} else if (cl != null) {
			r.body = readN(in, Integer.parseInt(cl.trim()));
		}
		return r;
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}

	static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			int k = in.read(b, off, n - off);
			if (k < 0)
				throw new IOException("short body");
			off += k;
		}
		return b;
	}

	static void parseParams(String query, Map<String, List<String>> params) {
		if (query.length() == 0)
			return;
		for (String part : query.split("&")) {
			if (part.length() == 0)
				continue;
			int eq = part.indexOf('=');
			String k = decode(eq < 0 ? part : part.substring(0, eq));
			String v = eq < 0 ? "" : decode(part.substring(eq + 1));
			List<String> l = params.get(k);
			if (l == null)
				params.put(k, l = new ArrayList<String>());
			l.add(v);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF8);
		} catch (Exception e) {
			return s;
		}
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, UTF8).replace("+", "%20");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void writeResponse(OutputStream os, Response resp) throws IOException {
		// Header names are written exactly as given here (the client matches them case-sensitively).
		StringBuilder h = new StringBuilder();
		h.append("HTTP/1.1 ").append(resp.status).append(' ').append(resp.reason).append("\r\n");
		h.append("Content-Type: ").append(resp.type).append("\r\n");
		for (String[] kv : resp.headers)
			h.append(kv[0]).append(": ").append(kv[1]).append("\r\n");
		h.append("Content-Length: ").append(resp.body.length).append("\r\n");
		h.append("Connection: close\r\n\r\n");
		os.write(h.toString().getBytes("ISO-8859-1"));
		os.write(resp.body);
		os.flush();
	}

	static Response text(int status, String reason, String body) {
		Response r = new Response();
		r.status = status;
		r.reason = reason;
		try {
			r.body = body.getBytes(UTF8);
		} catch (IOException e) {
		}
		return r;
	}

	static Response notFound(String what) {
		return text(404, "Not Found", "not found: " + what + "\n");
	}

	// ---------------------------------------------------------------- dispatch

	Response dispatch(Request r) throws Exception {
		String act = r.p("act");
		if (act.equals("reports"))
			return dump(reports);
		if (act.equals("forms"))
			return dump(forms);
		if (act.equals("hits"))
			return dump(hits);
		if (act.equals("log"))
			return dump(log);
		if (act.equals("reset")) {
			reports.clear();
			forms.clear();
			hits.clear();
			log.clear();
			popupsSent.clear();
			return text(200, "OK", "reset\n");
		}
		String line = r.method + " " + r.target + (r.body.length > 0 ? " body=" + r.bodyText() : "");
		log.add(line);
		out.println("REQ " + line);
		if (act.length() == 0) {
			// the connection probe (connect.jsp) and any other request without act
			return text(200, "OK", "OK\n");
		}
		if (act.equals("upgradeCheck"))
			return upgradeCheck(r);
		if (act.equals("page"))
			return page(r);
		if (act.equals("article"))
			return article(r);
		if (act.equals("more"))
			return more(r);
		if (act.equals("img"))
			return image(r);
		if (act.equals("showAds"))
			return showAds(r);
		if (act.equals("adlink"))
			return adLink(r);
		if (act.equals("form"))
			return form(r);
		if (act.equals("support"))
			return text(200, "OK", props(new File(data, "family.properties")).getProperty("supportText", "") + "\n");
		return notFound("act=" + act);
	}

	Response dump(List<String> list) {
		StringBuilder sb = new StringBuilder();
		synchronized (list) {
			for (String s : list)
				sb.append(s.replace("\r", "").replace("\n", "\\n")).append('\n');
		}
		return text(200, "OK", sb.toString());
	}

	void record(List<String> list, String prefix, String entry) {
		list.add(entry);
		out.println(prefix + " " + entry);
	}

	// ---------------------------------------------------------------- data access

	static Properties props(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile()) {
			Reader rd = new InputStreamReader(new FileInputStream(f), UTF8);
			try {
				p.load(rd);
			} finally {
				rd.close();
			}
		}
		return p;
	}

	static String get(Properties p, String key) {
		return p.getProperty(key, "").trim();
	}

	static List<String> list(Properties p, String key) {
		List<String> l = new ArrayList<String>();
		for (String s : get(p, key).split(","))
			if (s.trim().length() > 0)
				l.add(s.trim());
		return l;
	}

	/** a file or folder name taken from a request; null when it could leave the data folder */
	static String safe(String name) {
		return name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*") ? name : null;
	}

	File paperDir(String np) {
		return safe(np) == null ? null : new File(data, np);
	}

	Properties paper(String np) throws IOException {
		File d = paperDir(np);
		if (d == null || !new File(d, "paper.properties").isFile())
			return null;
		return props(new File(d, "paper.properties"));
	}

	Properties category(String np, String ct) throws IOException {
		File d = paperDir(np);
		if (d == null || safe(ct) == null || !new File(new File(d, ct), "category.properties").isFile())
			return null;
		return props(new File(new File(d, ct), "category.properties"));
	}

	static final class Article {
		String id;
		final Properties head = new Properties();
		String body = "", more = "";

		String h(String k) {
			return head.getProperty(k, "").trim();
		}
	}

	/** article file: "name: value" lines, a blank line, the text; a line "--more--" starts the more text */
	Article article(String np, String ct, String id) throws IOException {
		if (paperDir(np) == null || safe(ct) == null || safe(id) == null)
			return null;
		File f = new File(new File(paperDir(np), ct), id + ".txt");
		if (!f.isFile())
			return null;
		Article a = new Article();
		a.id = id;
		String[] lines = new String(Files.readAllBytes(f.toPath()), UTF8).split("\r?\n", -1);
		int i = 0;
		for (; i < lines.length && lines[i].trim().length() > 0; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				a.head.setProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		StringBuilder body = new StringBuilder(), more = new StringBuilder();
		StringBuilder cur = body;
		for (i++; i < lines.length; i++) {
			if (lines[i].trim().equals("--more--")) {
				cur = more;
				continue;
			}
			cur.append(lines[i]).append('\n');
		}
		a.body = body.toString().trim();
		a.more = more.toString().trim();
		return a;
	}

	List<String> articleIds(String np, String ct, Properties cat) {
		List<String> ids = list(cat, "articles");
		if (ids.isEmpty()) {
			String[] names = new File(paperDir(np), ct).list();
			if (names != null) {
				Arrays.sort(names);
				for (String n : names)
					if (n.endsWith(".txt"))
						ids.add(n.substring(0, n.length() - 4));
			}
		}
		return ids;
	}

	/** width and height from a PNG's IHDR, or null */
	int[] pngSize(String file) {
		try {
			File f = new File(new File(data, "images"), file);
			byte[] b = new byte[24];
			InputStream in = new FileInputStream(f);
			try {
				if (in.read(b) < 24 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G')
					return null;
			} finally {
				in.close();
			}
			return new int[] {((b[16] & 0xff) << 24) | ((b[17] & 0xff) << 16) | ((b[18] & 0xff) << 8) | (b[19] & 0xff),
				((b[20] & 0xff) << 24) | ((b[21] & 0xff) << 16) | ((b[22] & 0xff) << 8) | (b[23] & 0xff)};
		} catch (IOException e) {
			return null;
		}
	}

	/** a form popup file of data/forms, comments and whitespace between tags dropped */
	String fragment(String id) throws IOException {
		if (safe(id) == null)
			return "";
		File f = new File(new File(data, "forms"), id + ".xml");
		if (!f.isFile()) {
			out.println("WARNING missing form " + f);
			return "";
		}
		String s = new String(Files.readAllBytes(f.toPath()), UTF8);
		s = s.replaceAll("(?s)<\\?xml.*?\\?>", "").replaceAll("(?s)<!--.*?-->", "").replaceAll(">\\s+<", "><").trim();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(s.getBytes(UTF8)), new DefaultHandler());
		} catch (Exception e) {
			out.println("WARNING form " + f + " is not well-formed: " + e.getMessage());
		}
		return s;
	}

	// ---------------------------------------------------------------- XML

	static String esc(String s, boolean attr) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append(attr ? "&quot;" : "\""); break;
				default:
					if (c >= 0x20 || c == '\n' || c == '\t' || (c == '\r' && !attr))
						sb.append(c);
					else if (attr && (c == '\n' || c == '\r'))
						sb.append(' ');
			}
		}
		return sb.toString();
	}

	/** <name a="v" ...> ; attrs are name/value pairs, written in this order */
	static StringBuilder open(StringBuilder sb, String name, String... attrs) {
		sb.append('<').append(name);
		for (int i = 0; i + 1 < attrs.length; i += 2)
			sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1], true)).append('"');
		return sb.append('>');
	}

	static StringBuilder elem(StringBuilder sb, String name, String text, String... attrs) {
		open(sb, name, attrs);
		return sb.append(esc(text, false)).append("</").append(name).append('>');
	}

	static StringBuilder empty(StringBuilder sb, String name, String... attrs) {
		open(sb, name, attrs);
		sb.setLength(sb.length() - 1);
		return sb.append("/>");
	}

	/** encodes an XML answer: packed when mask is set, gzipped when asked and the client accepts gzip */
	static Response xml(Request r, String xml, String gzip, String packMask) throws IOException {
		Response resp = new Response();
		if (packMask.length() > 0) {
			resp.body = pack(xml, Integer.parseInt(packMask));
			resp.type = "application/binary";
			resp.header("Packing-Mask", packMask);
		} else {
			resp.body = xml.getBytes(UTF8);
			resp.type = "text/xml; charset=utf-8";
		}
		String ae = r.header("Accept-Encoding");
		if ("Y".equalsIgnoreCase(gzip) && ae != null && ae.toLowerCase().indexOf("gzip") >= 0) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(b);
			gz.write(resp.body);
			gz.close();
			resp.body = b.toByteArray();
			resp.header("Content-Encoding", "gzip");
		}
		return resp;
	}

	/**
	 * The packing StringUtil.decodeCompressed reads: an ASCII char is one byte; a char equal to
	 * (mask | low7) with low7 != 0 is the byte 0x80 | low7; any other char is 0x80 then the char,
	 * big-endian.
	 */
	static byte[] pack(String s, int mask) {
		int base = mask & 0xffff;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				b.write(c);
			} else if ((c & 0x7f) != 0 && (base | (c & 0x7f)) == c) {
				b.write(0x80 | (c & 0x7f));
			} else {
				b.write(0x80);
				b.write(c >> 8);
				b.write(c & 0xff);
			}
		}
		return b.toByteArray();
	}

	static String imgLink(String file) {
		return "act=img&f=" + file;
	}

	/** <response><status status=".."/> (parseStatus reads the 2nd element's status attribute) */
	static StringBuilder head(StringBuilder sb, String status) {
		return empty(open(sb, "response"), "status", "status", status);
	}

	/** <response><status status=".."><reason>..</reason></status> */
	static StringBuilder head(StringBuilder sb, String status, String reason) {
		open(open(sb, "response"), "status", "status", status);
		return elem(sb, "reason", reason).append("</status>");
	}

	// ---------------------------------------------------------------- act=upgradeCheck

	Response upgradeCheck(Request r) throws Exception {
		Properties fam = props(new File(data, "family.properties"));
		String report = r.bodyText();
		if (report.startsWith("report="))
			report = report.substring(7);
		if (report.indexOf('<') < 0 && report.indexOf('%') >= 0)
			report = decode(report);
		if (report.length() > 0)
			record(reports, "REPORT", report);

		String clientId = r.p("clientId");
		if (clientId.length() == 0 || clientId.equals("null")) {
			int a = report.indexOf("<clientId>"), b = report.indexOf("</clientId>");
			clientId = a >= 0 && b > a ? report.substring(a + 10, b) : "";
		}
		if (clientId.length() == 0 || clientId.equals("null")) {
			synchronized (this) {
				clientId = get(fam, "clientIdPrefix") + (++clientCount);
			}
		}
		String npKey = r.p("npKey");
		StringBuilder sb = new StringBuilder();
		if (npKey.length() > 0 && paper(npKey) == null) {
			head(sb, "paperDeleted", get(fam, "paperDeletedReason")).append("<upgrade><settings/></upgrade></response>");
			return xml(r, sb.toString(), get(fam, "gzip"), get(fam, "packMask"));
		}
		head(sb, "Success").append("<upgrade><settings>");
		elem(sb, "clientId", clientId);
		if (get(fam, "baseUrl").length() > 0)
			elem(sb, "baseUrl", get(fam, "baseUrl"));
		if (get(fam, "appUpgrade.url").length() > 0 && !r.p("appVer").equals(get(fam, "appUpgrade.version")))
			elem(sb, "appUpgradeUrl", get(fam, "appUpgrade.url"), "mandatory", get(fam, "appUpgrade.mandatory"));
		if (get(fam, "nfNpListUrl").length() > 0)
			elem(sb, "nfNpListUrl", get(fam, "nfNpListUrl"));
		String splashId = get(fam, "splash.id");
		if (splashId.length() > 0 && !splashId.equals(r.p("splashId")))
			elem(sb, "splashUpgradeUrl", imgLink(get(fam, "splash.image")), "id", splashId);
		elem(sb, "friendSMS", get(fam, "friendSMS"));
		String npListVer = get(fam, "npListVer");
		if (r.p("npListVer").length() == 0 || !r.p("npListVer").equals(npListVer)) {
			open(sb, "family", "key", get(fam, "key"), "nameEng", get(fam, "nameEng"), "npListVer", npListVer,
				"groupByLang", get(fam, "groupByLang").length() > 0 ? get(fam, "groupByLang") : "N",
				"downloadLogo", get(fam, "downloadLogo").length() > 0 ? get(fam, "downloadLogo") : "N");
			for (String np : list(fam, "papers")) {
				Properties p = paper(np);
				if (p != null)
					np(sb, np, p, "Y");
				else
					out.println("WARNING family lists " + np + " but " + np + "/paper.properties is missing");
			}
			sb.append("</family>");
		}
		if (npKey.length() > 0) {
			Properties p = paper(npKey);
			if (!r.p("ctListVer").equals(get(p, "ctListVer")))
				np(sb, npKey, p, list(fam, "papers").contains(npKey) ? "Y" : "N");
		}
		sb.append("</settings></upgrade></response>");
		return xml(r, sb.toString(), get(fam, "gzip"), get(fam, "packMask"));
	}

	void np(StringBuilder sb, String np, Properties p, String inFamilyDefault) throws IOException {
		if (np.length() > 21)
			out.println("WARNING paper key " + np + " is longer than 21 characters (RMS store name limit)");
		String inFamily = get(p, "inFamily").length() > 0 ? get(p, "inFamily") : inFamilyDefault;
		open(sb, "np", "key", np, "nameEng", get(p, "nameEng"), "nameUni", get(p, "nameUni"),
			"language", get(p, "language"), "inFamily", inFamily, "ctListVer", get(p, "ctListVer"),
			"dispLang", get(p, "dispLang"), "isPhoneFont", yn(get(p, "isPhoneFont")),
			"isNaviPhoneFont", yn(get(p, "isNaviPhoneFont")));
		if (get(p, "logo").length() > 0)
			elem(sb, "imgLink", imgLink(get(p, "logo")));
		for (String ct : list(p, "categories")) {
			Properties c = category(np, ct);
			if (c == null) {
				out.println("WARNING " + np + " lists category " + ct + " but " + np + "/" + ct + "/category.properties is missing");
				continue;
			}
			empty(sb, "ct", "key", ct, "nameEng", get(c, "nameEng"), "nameUni", get(c, "nameUni"),
				"link", "act=page&np=" + np + "&ct=" + ct + "&n=1", "optional", yn(get(c, "optional")));
		}
		sb.append("</np>");
	}

	static String yn(String v) {
		return v.length() > 0 ? v : "N";
	}

	// ---------------------------------------------------------------- pages

	Response page(Request r) throws Exception {
		String np = r.p("np"), ct = r.p("ct");
		Properties fam = props(new File(data, "family.properties"));
		Properties p = paper(np);
		Properties cat = category(np, ct);
		if (p == null || cat == null)
			return notFound("category " + np + "/" + ct);
		int n = 1;
		try {
			n = Math.max(1, Integer.parseInt(r.p("n")));
		} catch (NumberFormatException e) {
		}
		List<String> ids = articleIds(np, ct, cat);
		int size = 5;
		try {
			size = Math.max(1, Integer.parseInt(get(cat, "pageSize")));
		} catch (NumberFormatException e) {
		}
		int from = (n - 1) * size, to = Math.min(ids.size(), from + size);
		boolean pg = "Y".equalsIgnoreCase(get(cat, "pgLinks"));

		StringBuilder sb = new StringBuilder();
		head(sb, "ok");
		List<String> attrs = new ArrayList<String>();
		attrs.addAll(Arrays.asList("title", get(cat, "title"), "showAds", yn(get(cat, "showAds"))));
		if (get(cat, "responseType").length() > 0)
			attrs.addAll(Arrays.asList("responseType", get(cat, "responseType")));
		if (get(cat, "listLayout").length() > 0)
			attrs.addAll(Arrays.asList("listLayout", get(cat, "listLayout")));
		open(sb, "page", attrs.toArray(new String[0]));
		if (get(cat, "pageLogo").length() > 0)
			elem(sb, "imgLink", imgLink(get(cat, "pageLogo")));
		String pageLink = "act=page&np=" + np + "&ct=" + ct + "&n=";
		if (n > 1)
			open(sb, "previous", "title", get(fam, "previousTitle")).append("<link>")
				.append(esc(pageLink + (n - 1), false)).append("</link></previous>");
		for (int i = from; i < to; i++) {
			Article a = article(np, ct, ids.get(i));
			if (a == null) {
				out.println("WARNING " + np + "/" + ct + " lists missing article " + ids.get(i));
				continue;
			}
			item(sb, np, ct, a, cat, fam, true, pg);
		}
		if (to < ids.size())
			open(sb, "next", "title", get(fam, "nextTitle")).append("<link>")
				.append(esc(pageLink + (n + 1), false)).append("</link></next>");
		for (String ad : list(cat, "ads"))
			ad(sb, r, ad);
		if (get(cat, "subscription").length() > 0)
			subscription(sb, get(cat, "subscription"));
		String popup = get(cat, "popup");
		if (popup.length() > 0 && n == 1 && popupsSent.add(r.p("clientId") + "|" + popup))
			sb.append(fragment(popup));
		sb.append("</page></response>");
		return xml(r, sb.toString(), get(p, "gzip"), get(p, "packMask"));
	}

	/** one item; inList: as a headline row (an article with inline: N then has only its link) */
	void item(StringBuilder sb, String np, String ct, Article a, Properties cat, Properties fam, boolean inList, boolean pg)
			throws IOException {
		boolean inline = !inList || !"N".equalsIgnoreCase(a.h("inline"));
		List<String> attrs = new ArrayList<String>();
		if (inline)
			attrs.addAll(Arrays.asList("title", a.h("title")));
		attrs.addAll(Arrays.asList("layout", a.h("layout").length() > 0 ? a.h("layout") : "1",
			"uid", a.h("uid"), "action", a.h("action")));
		if (inList && get(cat, "refreshTime").length() > 0)
			attrs.addAll(Arrays.asList("refreshTime", get(cat, "refreshTime")));
		if (a.h("showAds").length() > 0)
			attrs.addAll(Arrays.asList("showAds", a.h("showAds")));
		open(sb, "item", attrs.toArray(new String[0]));
		if (a.h("image").length() > 0)
			elem(sb, pg ? "pgImgLink" : "imgLink", imgLink(a.h("image")));
		if (a.h("icon").length() > 0) {
			int[] wh = pngSize(a.h("icon"));
			String w = a.h("iconWidth").length() > 0 ? a.h("iconWidth") : wh != null ? "" + wh[0] : "0";
			String h = a.h("iconHeight").length() > 0 ? a.h("iconHeight") : wh != null ? "" + wh[1] : "0";
			elem(sb, pg ? "pgiconLink" : "iconLink", imgLink(a.h("icon")), "width", w, "height", h);
		}
		elem(sb, "link", "act=article&np=" + np + "&ct=" + ct + "&id=" + a.id);
		if (inline) {
			elem(sb, "data", a.body, "zip", "N");
			if (a.more.length() > 0)
				elem(sb, "moreLink", a.h("moreLabel").length() > 0 ? a.h("moreLabel") : get(fam, "moreLabel"),
					"url", "act=more&np=" + np + "&ct=" + ct + "&id=" + a.id);
		}
		sb.append("</item>");
	}

	Response article(Request r) throws Exception {
		String np = r.p("np"), ct = r.p("ct");
		Properties fam = props(new File(data, "family.properties"));
		Properties p = paper(np);
		Properties cat = category(np, ct);
		Article a = article(np, ct, r.p("id"));
		if (p == null || cat == null || a == null)
			return notFound("article " + np + "/" + ct + "/" + r.p("id"));
		StringBuilder sb = new StringBuilder();
		head(sb, "ok");
		open(sb, "page", "title", get(cat, "title"), "responseType", a.h("action"),
			"showAds", a.h("showAds").length() > 0 ? a.h("showAds") : yn(get(cat, "showAds")));
		item(sb, np, ct, a, cat, fam, false, false);
		sb.append("</page></response>");
		return xml(r, sb.toString(), get(p, "gzip"), get(p, "packMask"));
	}

	Response more(Request r) throws Exception {
		String np = r.p("np"), ct = r.p("ct");
		Properties fam = props(new File(data, "family.properties"));
		Properties p = paper(np);
		Article a = article(np, ct, r.p("id"));
		if (p == null || a == null)
			return notFound("article " + np + "/" + ct + "/" + r.p("id"));
		StringBuilder sb = new StringBuilder();
		head(sb, "ok");
		open(sb, "page", "responseType", get(fam, "moreResponseType"));
		open(sb, "item", "uid", a.h("uid"));
		elem(sb, "data", a.more.length() > 0 ? "\n" + a.more : "", "zip", "N");
		sb.append("</item></page></response>");
		return xml(r, sb.toString(), get(p, "gzip"), get(p, "packMask"));
	}

	Response image(Request r) throws IOException {
		String f = safe(r.p("f"));
		File file = f == null ? null : new File(new File(data, "images"), f);
		if (file == null || !file.isFile())
			return notFound("image " + r.p("f"));
		String delay = get(props(new File(data, "family.properties")), "imageDelay");
		if (delay.length() > 0) {
			try {
				Thread.sleep(Long.parseLong(delay));
			} catch (InterruptedException e) {
			}
		}
		Response resp = new Response();
		resp.body = Files.readAllBytes(file.toPath());
		String lower = f.toLowerCase();
		resp.type = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
			: lower.endsWith(".gif") ? "image/gif" : "image/png";
		return resp;
	}

	// ---------------------------------------------------------------- ads, forms, subscriptions

	Response showAds(Request r) throws Exception {
		String np = r.p("npKey"), ct = r.p("ctKey");
		record(hits, "HIT", "showAds npKey=" + np + " ctKey=" + ct + " newsUid=" + r.p("newsUid")
			+ " pos=" + r.all("pos") + " clientId=" + r.p("clientId"));
		Properties p = paper(np);
		if (p == null)
			return notFound("paper " + np);
		List<String> ads;
		if (ct.length() > 0) {
			Properties cat = category(np, ct);
			ads = cat == null ? new ArrayList<String>() : list(cat, "ads");
		} else {
			ads = list(p, "ads");
		}
		StringBuilder sb = new StringBuilder();
		head(sb, "ok").append("<page>");
		for (String ad : ads)
			ad(sb, r, ad);
		sb.append("</page></response>");
		return xml(r, sb.toString(), get(p, "gzip"), get(p, "packMask"));
	}

	void ad(StringBuilder sb, Request r, String id) throws IOException {
		Properties a = safe(id) == null ? null : props(new File(new File(data, "ads"), id + ".properties"));
		if (a == null || a.isEmpty()) {
			out.println("WARNING missing ad " + id);
			return;
		}
		List<String> attrs = new ArrayList<String>(Arrays.asList("position", get(a, "position")));
		if (get(a, "width").length() > 0)
			attrs.addAll(Arrays.asList("width", get(a, "width")));
		if (get(a, "height").length() > 0)
			attrs.addAll(Arrays.asList("height", get(a, "height")));
		open(sb, "ad", attrs.toArray(new String[0]));
		String type = get(a, "type").length() > 0 ? get(a, "type") : "text";
		elem(sb, "type", type);
		elem(sb, "content", type.equals("imgLink") ? imgLink(get(a, "image")) : get(a, "content"));
		if (get(a, "altText").length() > 0)
			elem(sb, "altText", get(a, "altText"));
		for (int i = 1; i <= 3; i++) {
			String dest = get(a, "link." + i + ".dest");
			if (dest.length() == 0)
				continue;
			// oadest is last: LinkScreen reads the phone and SMS text up to the end of the link
			String link = "act=adlink&ad=" + id + "&n=" + i + "&oadest=" + encode(dest);
			if (dest.startsWith("http"))
				// opened whole in the phone's browser, so it has to be absolute
				link = "http://" + (r.host != null ? r.host : "localhost") + r.path + "?" + link;
			elem(sb, "a", get(a, "link." + i + ".label"), "u", link);
		}
		if (get(a, "form").length() > 0)
			sb.append(fragment(get(a, "form")));
		sb.append("</ad>");
	}

	void subscription(StringBuilder sb, String id) throws IOException {
		Properties s = safe(id) == null ? null : props(new File(new File(data, "subscriptions"), id + ".properties"));
		if (s == null || s.isEmpty()) {
			out.println("WARNING missing subscription " + id);
			return;
		}
		open(sb, "subscription", "id", id, "subStatus", get(s, "subStatus"));
		elem(sb, "details", get(s, "details"), "action", get(s, "action"), "amt", get(s, "amt"),
			"valPeriod", get(s, "valPeriod"), "expDate", get(s, "expDate"), "trialperiod", get(s, "trialperiod"));
		if (get(s, "defaultText").length() > 0)
			elem(sb, "defaultText", get(s, "defaultText"));
		if (get(s, "form").length() > 0)
			sb.append(fragment(get(s, "form")));
		sb.append("</subscription>");
	}

	Response adLink(Request r) throws Exception {
		String dest = r.p("oadest");
		String kind = dest.startsWith("sms") ? "sms" : dest.startsWith("wtai") ? "call" : dest.startsWith("http") ? "web" : "other";
		record(hits, "HIT", "adlink kind=" + kind + " ad=" + r.p("ad") + " n=" + r.p("n") + " dest=" + dest
			+ " clientId=" + r.p("clientId"));
		if (kind.equals("web"))
			return text(302, "Found", "").header("Location", dest);
		StringBuilder sb = new StringBuilder();
		head(sb, "ok").append("<page/></response>");
		return xml(r, sb.toString(), "N", "");
	}

	Response form(Request r) throws Exception {
		Properties fam = props(new File(data, "family.properties"));
		String id = r.p("id");
		record(forms, "FORM", "id=" + id + " clientId=" + r.p("clientId") + " method=" + r.method
			+ " query=" + r.rawQuery + " body=" + r.bodyText());
		popupsSent.add(r.p("clientId") + "|" + id);
		StringBuilder sb = new StringBuilder();
		head(sb, "ok", get(fam, "formReply"));
		empty(sb, "page", "title", get(fam, "formReply")).append("</response>");
		return xml(r, sb.toString(), "N", "");
	}
}
