/*
 * Stand-in for a controller device, which is not rebuilt here: it answers the app's multicast
 * hello requests with hello packets built from its arguments, prints each reboot datagram that
 * reaches it, and serves a small page over HTTP. Run it where the app's multicast stays on this
 * machine (a network namespace of its own, see README.md):
 *
 *   java stubs/Controller.java snr=10023425 product=61 version=120 http=80,1080
 *   java stubs/Controller.java snr=10030025 name=Kitchen
 *
 * snr is the serial number (its last two digits an adapter type: 21, 24, 25 or 26), product the
 * product number, version the software version, name the product name, http the ports to serve,
 * ip the device's own address on lo (127.0.0.1 unless given).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Controller {

	static final int PORT = 4002;
	static final int MAGIC_CONTROLLER = 103;
	static final int CMD_CONTROLLER_HELLO_V8 = 40;
	static final int CMD_CONTROLLER_HELLO_WITH_INFORMATION = 34;
	static final int CMD_CONTROLLER_REBOOT = 49;

	public static void main(String[] args) throws Exception {
		Map<String, String> arg = new HashMap<>();
		for (String a : args) {
			int eq = a.indexOf('=');
			arg.put(a.substring(0, eq), a.substring(eq + 1));
		}
		long snr = Long.parseLong(arg.getOrDefault("snr", "10023425"));
		byte[] hello = hello(snr, Long.parseLong(arg.getOrDefault("product", "0")),
				Long.parseLong(arg.getOrDefault("version", "0")), arg.get("name"));

		String page = "<html><body><h1>Controller " + snr + "</h1></body></html>";
		for (String port : arg.getOrDefault("http", "").split(",")) {
			if (port.isEmpty()) continue;
			HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(port)), 0);
			server.createContext("/", exchange -> {
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}

		MulticastSocket group = new MulticastSocket(PORT);
		group.joinGroup(InetAddress.getByName("224.0.0.100"));
		group.joinGroup(InetAddress.getByName("239.255.84.83"));
		// bound to the device's own address: the source of the replies, and the socket that the
		// reboots sent to that address reach
		DatagramSocket own = new DatagramSocket(null);
		own.setReuseAddress(true);
		own.bind(new InetSocketAddress(arg.getOrDefault("ip", "127.0.0.1"), PORT));
		new Thread(() -> serve(own, own, hello)).start();
		System.out.println("ready");
		serve(group, own, hello);
	}

	static byte[] hello(long snr, long product, long version, String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MAGIC_CONTROLLER);
		out.write(CMD_CONTROLLER_HELLO_V8);
		out.write(0);
		out.write(0);
		uint32(out, snr);
		out.write(3);	// object type
		out.write(0);
		out.write(name == null ? 2 : 3);	// attribute count
		out.write(1);	// product, uint32
		out.write(0);
		uint32(out, product);
		out.write(3);	// software version, uint32
		out.write(0);
		uint32(out, version);
		if (name != null) {
			byte[] text = name.getBytes(StandardCharsets.UTF_8);
			out.write(33);	// product name, string with its length + 1
			out.write(text.length + 1);
			out.writeBytes(text);
			out.write(0);
		}
		return out.toByteArray();
	}

	static void uint32(ByteArrayOutputStream out, long val) {
		for (int shift = 24; shift >= 0; shift -= 8)
			out.write((int) (val >> shift) & 0xff);
	}

	static void serve(DatagramSocket in, DatagramSocket out, byte[] hello) {
		byte[] buf = new byte[1024];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				in.receive(packet);
				if (packet.getLength() < 2 || buf[0] != MAGIC_CONTROLLER) continue;
				if (buf[1] == CMD_CONTROLLER_HELLO_WITH_INFORMATION) {
					out.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("224.0.0.100"), PORT));
				} else if (buf[1] == CMD_CONTROLLER_REBOOT) {
					System.out.println("reboot " + buf[0] + "," + buf[1] + " from " + packet.getAddress().getHostAddress());
				}
			}
		} catch (Exception e) {
			System.out.println("stopped: " + e);
			System.exit(1);
		}
	}
}
