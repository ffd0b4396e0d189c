/*
 * Stand-in server for the nine cloud disks the app talks to, which can't be reached from here.
 * It is not any real service: it answers the requests that the app's disk APIs, upload tasks and
 * downloaders send, in the shapes the app's parsers read, doing the real work on a local folder
 * (one subfolder per disk). The app reaches it through the JVM's proxy settings
 * (http.proxyHost/http.proxyPort, https.proxyHost/https.proxyPort): plain requests arrive with
 * absolute URLs, https ones as CONNECT, answered with TLS from a keytool-made keystore.
 *
 * Run: java -cp target/test-classes standin.DiskStandIn <folder> <port> [keystore.p12]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class DiskStandIn {
	public static final String STOREPASS = "changeit";
	/** Hosts served over https only; the keystore's certificate names each of them. */
	public static final String[] TLS_HOSTS = { "api.yunpan.taobao.com", "pan.baidu.com", "wappass.baidu.com", "c.pcs.baidu.com" };

	private final Map<String, Disk> disks = new LinkedHashMap<String, Disk>();
	private final ServerSocket server;
	private final SSLContext tls;

	public DiskStandIn(File root, int port, File keystore) throws Exception {
		add(new KuaipanDisk(new File(root, "kuaipan")), "www.kuaipan.cn", "upload.kuaipan.cn");
		add(new Pan115Disk(new File(root, "115")), "115.com", "web.api.115.com", "passport.115.com", "uplb.115.com");
		add(new TaobaoDisk(new File(root, "taoyp")), "api.yunpan.taobao.com", "yunpan.taobao.com");
		add(new HuaweiDisk(new File(root, "huawei")), "login.dbank.com", "api.dbank.com", "upload.dbank.com");
		add(new BaiduDisk(new File(root, "baidu")), "pan.baidu.com", "wappass.baidu.com", "c.pcs.baidu.com");
		add(new Yunpan360Disk(new File(root, "360")), "login.360.cn", "c26.yunpan.360.cn", "up43.yunpan.360.cn");
		add(new SinaDisk(new File(root, "sina")), "vdisk.weibo.com");
		add(new QQDisk(new File(root, "qq")), "www.weiyun.com", "disk.cgi.weiyun.com", "web.cgi.weiyun.com", "pre.cgi.weiyun.com",
				"download.cgi.weiyun.com", "sh.yunup.ftn.qq.com");
		add(new KupanDisk(new File(root, "kupan")), "www.kanbox.com", "mercury-up.kanbox.com", "mercury-dl.kanbox.com");
		tls = keystore == null ? null : tlsContext(keystore);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	void add(Disk disk, String... hosts) {
		for (String host : hosts)
			disks.put(host, disk);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		Thread accept = new Thread("standin-accept") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread("standin-conn") {
							@Override
							public void run() {
								serve(socket);
							}
						}.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String line = HttpRequest.readLine(in);
			if (line != null && line.startsWith("CONNECT ")) {
				String hostPort = line.split(" ")[1];
				while (HttpRequest.readLine(in).length() > 0) {
				}
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
				out.flush();
				String host = hostPort.substring(0, hostPort.lastIndexOf(':'));
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
				ssl.setUseClientMode(false);
				in = ssl.getInputStream();
				out = ssl.getOutputStream();
				line = HttpRequest.readLine(in);
				answer(HttpRequest.read(line, in, "https"), out);
			} else if (line != null && line.length() > 0) {
				answer(HttpRequest.read(line, in, "http"), out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void answer(HttpRequest request, OutputStream out) throws IOException {
		HttpResponse response;
		Disk disk = disks.get(request.host);
		try {
			if (Arrays.asList(TLS_HOSTS).contains(request.host) && !request.scheme.equals("https"))
				response = HttpResponse.text(403, "https only: " + request.host);
			else
				response = disk == null ? HttpResponse.text(404, "no such host: " + request.host) : disk.handle(request);
			if (response == null)
				response = HttpResponse.text(404, "not found: " + request.path);
		} catch (Exception e) {
			e.printStackTrace();
			response = HttpResponse.text(500, e.toString());
		}
		response.write(out);
	}

	private static SSLContext tlsContext(File keystore) throws Exception {
		if (!keystore.exists())
			makeKeystore(keystore);
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore);
		store.load(in, STOREPASS.toCharArray());
		in.close();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STOREPASS.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	/** A self-signed certificate for the https hosts, made with the JDK's keytool. */
	public static void makeKeystore(File keystore) throws Exception {
		String san = "SAN=";
		for (String host : TLS_HOSTS)
			san += (san.length() > 4 ? "," : "") + "dns:" + host;
		keystore.getAbsoluteFile().getParentFile().mkdirs();
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "36500", "-dname", "CN=standin", "-ext", san, "-keystore", keystore.getPath(), "-storetype",
				"PKCS12", "-storepass", STOREPASS).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
	}

	public static void main(String[] args) throws Exception {
		File keystore = new File(args.length > 2 ? args[2] : "target/standin-tls.p12");
		DiskStandIn standIn = new DiskStandIn(new File(args[0]), Integer.parseInt(args[1]), keystore);
		standIn.start();
		System.out.println("stand-in disks on 127.0.0.1:" + standIn.getPort() + ", folder " + args[0] + ", keystore " + keystore);
		Thread.currentThread().join();
	}
}
