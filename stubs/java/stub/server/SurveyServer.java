/*
 * Stand-in for the survey server: no real server can be had here. A small JDK-only HTTP/1.1
 * server on the loopback address that answers every request the apps make (date check, login,
 * project list, synchro start/stop, upload of interview files, project APK, quotas, targets)
 * from its data folder. It is written on a plain ServerSocket because com.sun.net.httpserver sends
 * "Set-cookie", which the apps' getHeaderFields().get("Set-Cookie") misses on a JDK. Data folder:
 *   users/<user>.properties          password=...; every other key becomes a child of <user>
 *   projects/<id>/project.properties title, version, users (comma list of users who may run it),
 *                                    apk (APK path, relative to the working dir; default
 *                                    projects/<id>/<id>.apk in the data folder); every other key
 *                                    is sent as a project attribute
 *   projects/<id>/quota.xml          the QUOTAS document, sent as it is (completed = counts held)
 *   projects/<id>/targets.txt        "addressId;target;completed;<field>;..." then one target a line
 * Uploads are stored under uploads/<project>/<user>/ ("_" when no project is given).
 * Run: javac -d target/stub stubs/java/stub/server/*.java
 *      java -cp target/stub stub.server.SurveyServer 0 stubs/server-data   (0 = a free port)
 * In a test: SurveyServer s = SurveyServer.start(0, dataDir); s.port(); s.stop();
 */
package stub.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SurveyServer {
	private static final String SESSION = "JSESSIONID";
	private final File data;
	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();
	/** session cookie -> user */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** open synchroId -> user */
	private final Map<String, String> synchros = new ConcurrentHashMap<String, String>();

	private SurveyServer(int port, File data) throws IOException {
		this.data = data;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		pool.execute(new Runnable() {
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket s = socket.accept();
						pool.execute(new Runnable() {
							public void run() {
								serve(s);
							}
						});
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		});
	}

	public static SurveyServer start(int port, File dataDir) throws IOException {
		return new SurveyServer(port, dataDir);
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		SurveyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/server-data"));
		System.out.println("port=" + s.port());
	}

	/** One request a connection (Connection: close). */
	private void serve(Socket s) {
		try {
			Call c = new Call(s);
			if (c.path != null) {
				System.out.println(c.method + " " + c.path);
				try {
					handle(c);
				} catch (Exception e) {
					e.printStackTrace();
					c.send(500, null, null);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// nothing
			}
		}
	}

	private void handle(Call c) throws Exception {
		String path = c.path;
		if (path.equals("/mobi/synchro_date.xml")) {
			c.xml("<system><date>" + gmt("yyyy.MM.dd HH:mm", 0) + "</date></system>");
			return;
		}
		if (path.startsWith("/projects/")) {
			apk(c, path.split("/"));
			return;
		}
		String user = auth(c.query.get("_authch"));
		if (path.equals("/_execute/ims.execute.MobiSynchro")) {
			upload(c, user);
			return;
		}
		if (!path.matches("/login\\.xml|/mobi/synchro_(projects|start|stop|quota|target)\\.xml")) {
			c.send(404, null, null);
			return;
		}
		if (user == null) {
			c.error("InvalidUserOrPassword", "Invalid user or password");
			return;
		}
		if (!user.equals(sessions.get(c.cookie()))) {
			String id = hex();
			sessions.put(id, user);
			c.headers.append("Set-Cookie: " + SESSION + "=" + id + "; Path=/\r\n");
		}
		File project = project(c.query.get("projectId"));
		if (path.equals("/login.xml")) {
			c.xml("<system><user>" + esc(user) + "</user><date>" + gmt("yyyy.MM.dd HH:mm", 0) + "</date></system>");
		} else if (path.endsWith("projects.xml")) {
			c.xml(projects(user));
		} else if (path.endsWith("start.xml")) {
			String id = hex();
			synchros.put(id, user);
			c.xml("<synchro><synchroId>" + id + "</synchroId></synchro>");
		} else if (path.endsWith("stop.xml")) {
			String id = c.query.get("synchroId");
			boolean open = id != null && user.equals(synchros.remove(id));
			c.xml("<synchro><status>" + (open ? "OK" : "FAILED") + "</status></synchro>");
		} else if (path.endsWith("quota.xml")) {
			if (project == null || !new File(project, "quota.xml").isFile())
				c.error("NoQuotaDefException", "Quota not defined");
			else
				c.send(200, "text/xml; charset=UTF-8", Files.readAllBytes(new File(project, "quota.xml").toPath()));
		} else if (project == null || !new File(project, "targets.txt").isFile()) {
			c.error("NoTargetDefException", "Targets not defined");
		} else {
			c.xml(targets(new File(project, "targets.txt")));
		}
	}

	/** The project's list for the user. */
	private String projects(String user) throws IOException {
		StringBuilder sb = new StringBuilder("<projects>");
		File[] dirs = new File(data, "projects").listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				Properties p = load(new File(dir, "project.properties"));
				if (p == null || !may(p, user))
					continue;
				sb.append("<project id=\"").append(esc(dir.getName())).append('"');
				for (String k : new TreeSet<String>(p.stringPropertyNames()))
					if (!k.matches("title|users|apk"))
						sb.append(' ').append(k).append("=\"").append(esc(p.getProperty(k))).append('"');
				sb.append("><title>").append(esc(p.getProperty("title", dir.getName()))).append("</title></project>");
			}
		}
		Properties u = load(new File(data, "users/" + user + ".properties"));
		sb.append("<user username=\"").append(esc(user)).append("\">");
		for (String k : new TreeSet<String>(u.stringPropertyNames()))
			if (!k.equals("password"))
				sb.append('<').append(k).append('>').append(esc(u.getProperty(k))).append("</").append(k).append('>');
		return sb.append("</user></projects>").toString();
	}

	/** The targets document from targets.txt. */
	private String targets(File f) throws IOException {
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		String[] head = lines.get(0).split(";");
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (String line : lines.subList(1, lines.size())) {
			if (line.trim().isEmpty())
				continue;
			String[] v = line.split(";", -1);
			n++;
			sb.append("<target addressId=\"").append(esc(v[0])).append("\" target=\"").append(esc(v[1]))
					.append("\" completed=\"").append(esc(v[2])).append("\">");
			for (int c = 3; c < head.length && c < v.length; c++)
				sb.append("<field name=\"").append(esc(head[c])).append("\">").append(esc(v[c])).append("</field>");
			sb.append("</target>");
		}
		return "<targets count=\"" + n + "\">" + sb + "</targets>";
	}

	/** The project's APK, for a logged-in session of a user who may run the project. */
	private void apk(Call c, String[] path) throws IOException {
		String user = sessions.get(c.cookie());
		File project = path.length == 5 && path[3].equals("_android_classes") ? project(path[2]) : null;
		Properties p = project == null ? null : load(new File(project, "project.properties"));
		if (user == null || p == null || !may(p, user)) {
			c.send(403, null, null);
			return;
		}
		String apk = p.getProperty("apk");
		File f = apk == null ? new File(project, path[2] + ".apk") : new File(apk);
		if (!path[4].equals(path[2] + ".apk") || !f.isFile())
			c.send(404, null, null);
		else
			c.send(200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
	}

	/** The multipart upload of one file. The answer ends in OK, or is "<file> <message>". */
	private void upload(Call c, String user) throws IOException {
		byte[] body = c.body;
		String type = c.header.get("content-type");
		byte[] delim = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> form = new HashMap<String, String>();
		String fileName = null;
		byte[] file = null;
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int next = indexOf(body, delim, at + delim.length);
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			if (next < 0 || head < 0)
				break;
			String headers = new String(body, at, head - at, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, head + 4, next - 2);
			if (headers.contains("filename=\"")) {
				fileName = new File(attr(headers, "filename=\"")).getName();
				file = value;
			} else {
				form.put(attr(headers, " name=\""), new String(value, StandardCharsets.UTF_8));
			}
			at = next;
		}
		String answer;
		if (user == null)
			answer = fileName + " Invalid user or password";
		else if (file == null)
			answer = "No file sent";
		else {
			String p = form.get("projectId");
			File dir = new File(data, "uploads/" + (p != null && p.matches("\\w+") ? p : "_") + "/" + user);
			dir.mkdirs();
			Files.write(new File(dir, fileName).toPath(), file);
			answer = fileName + " OK";
		}
		c.send(200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}

	/** The user of _authch (PBEWithMD5AndDES of "user,password", key the GMT date) if the password is right. */
	private String auth(String authch) {
		for (int day = -1; authch != null && day <= 1; day++) {
			try {
				PBEParameterSpec spec = new PBEParameterSpec(new byte[8], 19);
				Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
				c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES")
						.generateSecret(new PBEKeySpec(gmt("yyyyMMdd", day).toCharArray())), spec);
				String s = new String(c.doFinal(Base64.getMimeDecoder().decode(authch)), StandardCharsets.UTF_8);
				String user = s.substring(0, s.indexOf(','));
				String[] users = new File(data, "users").list();
				if (users != null && Arrays.asList(users).contains(user + ".properties")
						&& s.substring(s.indexOf(',') + 1).equals(load(new File(data, "users/" + user + ".properties")).getProperty("password")))
					return user;
			} catch (Exception e) {
				// another day's key, or not an _authch at all
			}
		}
		return null;
	}

	private File project(String id) {
		File dir = id != null && id.matches("\\w+") ? new File(data, "projects/" + id) : null;
		return dir != null && dir.isDirectory() ? dir : null;
	}

	private static boolean may(Properties p, String user) {
		return Arrays.asList(p.getProperty("users", "").trim().split("\\s*,\\s*")).contains(user);
	}

	private static Properties load(File f) throws IOException {
		if (!f.isFile())
			return null;
		Properties p = new Properties();
		InputStream is = new FileInputStream(f);
		try {
			p.load(new InputStreamReader(is, StandardCharsets.UTF_8));
		} finally {
			is.close();
		}
		return p;
	}

	/** 32 lower-case hex digits, new each time. */
	private String hex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return String.format("%032x", new BigInteger(1, b));
	}

	private static String gmt(String format, int days) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	private static String attr(String headers, String key) {
		int i = headers.indexOf(key) + key.length();
		return headers.substring(i, headers.indexOf('"', i));
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One HTTP/1.1 request read from the socket, and its answer. */
	private static class Call {
		final String method;
		final String path;
		final Map<String, String> query = new HashMap<String, String>();
		/** request headers, names in lower case */
		final Map<String, String> header = new HashMap<String, String>();
		final StringBuilder headers = new StringBuilder();
		byte[] body;
		private final InputStream in;
		private final OutputStream out;

		Call(Socket s) throws IOException {
			in = new BufferedInputStream(s.getInputStream());
			out = s.getOutputStream();
			String[] line = line().split(" ");
			method = line[0];
			path = line.length < 3 ? null : line[1].replaceFirst("\\?.*", "");
			for (String kv : line.length < 3 || !line[1].contains("?") ? new String[0] : line[1].substring(line[1].indexOf('?') + 1).split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
			for (String h = line(); h.indexOf(':') > 0; h = line())
				header.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(header.get("expect")))
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if ("chunked".equalsIgnoreCase(header.get("transfer-encoding"))) {
				for (int n; (n = Integer.parseInt(line().replaceFirst(";.*", "").trim(), 16)) > 0; line())
					copy(bos, n);
				while (!line().isEmpty())
					; // trailers
			} else if (header.containsKey("content-length")) {
				copy(bos, Integer.parseInt(header.get("content-length")));
			}
			body = bos.toByteArray();
		}

		private String line() throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
				if (b != '\r')
					bos.write(b);
			return new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);
		}

		private void copy(OutputStream to, int n) throws IOException {
			byte[] buf = new byte[8192];
			for (int r; n > 0; n -= r) {
				if ((r = in.read(buf, 0, Math.min(n, buf.length))) < 0)
					throw new EOFException();
				to.write(buf, 0, r);
			}
		}

		String cookie() {
			for (String c : (header.containsKey("cookie") ? header.get("cookie") : "").split(";"))
				if (c.trim().startsWith(SESSION + "="))
					return c.trim().substring(SESSION.length() + 1);
			return "";
		}

		void error(String code, String message) throws IOException {
			xml("<error><code>" + code + "</code><message>" + esc(message) + "</message></error>");
		}

		void xml(String body) throws IOException {
			send(200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
		}

		void send(int status, String type, byte[] body) throws IOException {
			if (type != null)
				headers.append("Content-Type: " + type + "\r\n");
			String reason = status == 200 ? "OK" : status == 403 ? "Forbidden" : status == 404 ? "Not Found" : "Error";
			out.write(("HTTP/1.1 " + status + " " + reason + "\r\n" + headers + "Content-Length: " + (body == null ? 0 : body.length)
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (body != null)
				out.write(body);
			out.flush();
		}
	}
}
