package com.norlanor.sixaxiscompatibilitychecker;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for Android's local server socket, which Robolectric cannot create: a shadow of
 * LocalServerSocket listening on a Unix domain socket file in /tmp (see ShadowLocalSocket).
 * A name that a live socket holds cannot be bound again; a file left by a dead process is replaced.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
	private ServerSocketChannel mChannel;
	private Path mPath;

	@Implementation
	protected void __constructor__(String name) throws IOException {
		mPath = ShadowLocalSocket.path(name);
		if (Files.exists(mPath)) {
			boolean live;
			try (SocketChannel probe = SocketChannel.open(UnixDomainSocketAddress.of(mPath))) {
				live = true;
			} catch (IOException e) {
				live = false;
			}
			if (live) {
				throw new IOException("Address already in use: " + name);
			}
			Files.delete(mPath);
		}
		mChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(mPath));
	}

	@Implementation
	protected LocalSocket accept() throws IOException {
		SocketChannel channel = mChannel.accept();
		LocalSocket socket = new LocalSocket();
		((ShadowLocalSocket) Shadow.extract(socket)).mChannel = channel;
		return socket;
	}

	@Implementation
	protected void close() throws IOException {
		mChannel.close();
		Files.deleteIfExists(mPath);
	}
}
