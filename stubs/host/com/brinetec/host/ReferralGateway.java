// Host replacement (test and run class path only): the referral gateway, a small HTTP server on
// port 80 of 127.0.0.1 that records the forms POSTed to /gateway.php. The code's host name is
// pointed here by stubs/hosts, given with -Djdk.net.hosts.file.
package com.brinetec.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReferralGateway {
	private final HttpServer server;
	private final List<Map<String, String>> forms = new ArrayList<Map<String, String>>();

	public ReferralGateway() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/gateway.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> form = new LinkedHashMap<String, String>();
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			synchronized (forms) {
				forms.add(form);
			}
			byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public List<Map<String, String>> forms() {
		synchronized (forms) {
			return new ArrayList<Map<String, String>>(forms);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
