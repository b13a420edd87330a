package com.norlanor.sixaxiscompatibilitychecker;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for Android's local sockets, which Robolectric cannot create: a shadow of LocalSocket
 * over a Unix domain socket, the socket name standing for a socket file in /tmp, where the driver
 * stand-in (stubs/assets) looks for it.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	SocketChannel mChannel;

	static Path path(String name) {
		return Paths.get("/tmp", name);
	}

	@Implementation
	protected void __constructor__() {
	}

	@Implementation
	protected void connect(LocalSocketAddress address) throws IOException {
		mChannel = SocketChannel.open(UnixDomainSocketAddress.of(path(address.getName())));
	}

	@Implementation
	protected InputStream getInputStream() {
		return Channels.newInputStream(mChannel);
	}

	@Implementation
	protected void shutdownInput() throws IOException {
		mChannel.shutdownInput();
	}

	@Implementation
	protected void shutdownOutput() throws IOException {
		mChannel.shutdownOutput();
	}

	@Implementation
	protected void close() throws IOException {
		mChannel.close();
	}
}
