/*
 * Stand-in for the image download server that ImageDownloader.FILE_SOURCE names, which cannot be
 * reached here: a small HTTP server on this machine's loopback address (the JDK's own server),
 * written from ImageDownloader's parsing of its answers.
 *
 * GET /list.php?version=N answers, from the files of the folder it is given, the total size in
 * bytes on the first line and then, for each file, its URL on this server and its name, one a
 * line; "ok" when the folder has no files. GET /files/NAME serves that file.
 *
 * Start: java stubs/ImageServer.java FOLDER [PORT]; it prints the FILE_SOURCE to use.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ImageServer {
	private final File folder;
	private final HttpServer server;

	public ImageServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/list.php", this::list);
		server.createContext("/files/", this::file);
		server.start();
	}

	/** The value for ImageDownloader.FILE_SOURCE: the version number is appended to it. */
	public String listUrl() {
		return base() + "/list.php?version=";
	}

	public String url(String name) {
		return base() + "/files/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	private void list(HttpExchange exchange) throws IOException {
		File[] files = folder.listFiles(File::isFile);
		if (files == null || files.length == 0) {
			send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Arrays.sort(files);
		long total = 0;
		StringBuilder lines = new StringBuilder();
		for (File f : files) {
			total += f.length();
			lines.append(url(f.getName())).append('\n').append(f.getName()).append('\n');
		}
		send(exchange, 200, (total + "\n" + lines).getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException {
		String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/files/".length()),
				StandardCharsets.UTF_8);
		File f = new File(folder, name);
		if (name.contains("/") || !f.isFile()) {
			send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, Files.readAllBytes(f.toPath()));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		ImageServer s = new ImageServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("FILE_SOURCE=" + s.listUrl());
	}
}
