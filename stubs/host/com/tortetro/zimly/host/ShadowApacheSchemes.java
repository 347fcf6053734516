// Stand-in (host side) for the device's https for Apache's HttpClient: android-all carries its own
// org.apache.http.conn.ssl.SSLSocketFactory, which under Robolectric takes the place of the client's, so the
// client's default https scheme cannot open a connection. The default schemes here are the client's plain http and an
// https socket of the JVM (whose trust store holds the local server's certificate).
package com.tortetro.zimly.host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory", isInAndroidSdk = false)
public class ShadowApacheSchemes {
	@Implementation
	protected static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new Tls()));
		return registry;
	}

	private static final class Tls implements SchemeLayeredSocketFactory {
		@Override
		public Socket createSocket(HttpParams params) throws IOException {
			return javax.net.ssl.SSLSocketFactory.getDefault().createSocket();
		}

		@Override
		public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
				throws IOException {
			Socket sock = socket != null ? socket : createSocket(params);
			if (local != null) {
				sock.bind(local);
			}
			sock.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			SSLSocket ssl = (SSLSocket) sock;
			javax.net.ssl.SSLParameters sslParams = ssl.getSSLParameters();
			sslParams.setServerNames(java.util.List.of(new javax.net.ssl.SNIHostName(remote.getHostName())));
			ssl.setSSLParameters(sslParams);
			ssl.startHandshake();
			return sock;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			return ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).createSocket(socket, target,
					port, true);
		}

		@Override
		public boolean isSecure(Socket sock) {
			// Apache's SSLSocketFactory throws for a null, closed or non-SSL socket, while this
			// answers true for any socket.
			return true;
		}
	}
}
