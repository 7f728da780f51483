// Host replacement (test and run class path only): a Robolectric shadow of android.net.LocalSocket
// over Java's Unix-domain sockets; see ShadowLocalServerSocket.
package com.brinetec.host;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private SocketChannel channel;
	private Credentials peer;

	@Implementation
	protected void __constructor__() {
	}

	/** An accepted connection; its peer is this one process, with the uid it has as it accepts. */
	void attach(SocketChannel channel) {
		this.channel = channel;
		peer = new Credentials(Process.myPid(), Process.myUid(), 0);
	}

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		// The endpoint's namespace is ignored and only its name picks the file under
		// java.io.tmpdir, unlike Android, which resolves abstract, reserved and filesystem names
		// differently.
		channel = SocketChannel.open(UnixDomainSocketAddress.of(ShadowLocalServerSocket.socketPath(endpoint.getName())));
	}

	private SocketChannel connected() throws IOException {
		if (channel == null) {
			throw new IOException("not connected");
		}
		return channel;
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		final SocketChannel ch = connected();
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return ch.read(ByteBuffer.wrap(b, off, len));
			}

			@Override
			public void close() throws IOException {
				ch.close();
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		final SocketChannel ch = connected();
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
				while (buffer.hasRemaining()) {
					ch.write(buffer);
				}
			}

			@Override
			public void close() throws IOException {
				ch.close();
			}
		};
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}

	@Implementation
	protected Credentials getPeerCredentials() throws IOException {
		connected();
		// A socket opened by connect also reports this process with gid 0, where Android reads the
		// peer's own pid, uid and gid from the kernel.
		return peer != null ? peer : new Credentials(Process.myPid(), Process.myUid(), 0);
	}
}
