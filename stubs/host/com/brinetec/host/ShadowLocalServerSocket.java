// Host replacement (test and run class path only): a Robolectric shadow of android.net.LocalServerSocket,
// which Robolectric can't create ("socket not created"), over Java's Unix-domain sockets with a socket
// file per name in java.io.tmpdir.
package com.brinetec.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
	private ServerSocketChannel channel;
	private Path path;

	static Path socketPath(String name) {
		return Paths.get(System.getProperty("java.io.tmpdir"), name);
	}

	@Implementation
	protected void __constructor__(String name) throws IOException {
		path = socketPath(name);
		// Any socket file already at this path is deleted before binding, so a second server with
		// the same name takes over, where Android throws an IOException for an address in use.
		Files.deleteIfExists(path);
		channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		channel.bind(UnixDomainSocketAddress.of(path));
	}

	@Implementation
	protected LocalSocket accept() throws IOException {
		LocalSocket socket = new LocalSocket();
		((ShadowLocalSocket) Shadow.extract(socket)).attach(channel.accept());
		return socket;
	}

	@Implementation
	protected void close() throws IOException {
		channel.close();
		Files.deleteIfExists(path);
	}
}
