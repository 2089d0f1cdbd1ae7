/*
 * Stand-in for the two outside servers the back end calls, for trying it on this machine:
 * - the recordings web server: serves the files of a folder at /, honouring Range (206 with
 *   Content-Range), 404 for a missing file;
 * - the vendor's error server: at /licence/notify-error/ it prints what ErrorTrackerThread sends.
 *
 * Run with the JDK alone:  java stubs/StandInServer.java [port, 8090] [folder, recordings]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		Path folder = Paths.get(args.length > 1 ? args[1] : "recordings");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> serveFile(ex, folder.resolve(ex.getRequestURI().getPath().substring(1))));
		server.createContext("/licence/notify-error/", StandInServer::printError);
		server.start();
		System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving " + folder.toAbsolutePath());
	}

	static void serveFile(HttpExchange ex, Path file) throws IOException {
		if ( !Files.isRegularFile(file) ) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] data = Files.readAllBytes(file);
		long from = 0, to = data.length - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String type = Files.probeContentType(file);
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		if ( range != null && range.startsWith("bytes=") ) {
			String[] ends = range.substring(6).split("-", -1);
			if ( ends[0].isEmpty() ) {
				from = Math.max(0, data.length - Long.parseLong(ends[1]));
			} else {
				from = Long.parseLong(ends[0]);
				if ( !ends[1].isEmpty() ) to = Math.min(to, Long.parseLong(ends[1]));
			}
			if ( from > to ) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				ex.sendResponseHeaders(416, -1);
				ex.close();
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		ex.sendResponseHeaders(status, to - from + 1);
		ex.getResponseBody().write(data, (int) from, (int) (to - from + 1));
		ex.close();
	}

	static void printError(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("Error report received:");
		for ( String pair: body.split("&") ) {
			String[] nv = pair.split("=", 2);
			System.out.println("  " + nv[0] + " = " + URLDecoder.decode(nv.length > 1 ? nv[1] : "", StandardCharsets.UTF_8));
		}
		ex.sendResponseHeaders(200, -1);
		ex.close();
	}
}
