package host;

import android.net.LocalServerSocket;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Part of the device stand-in (the host): Robolectric has no local (abstract-namespace) sockets, so a
 * LocalServerSocket binds its name in this process-wide table; a second bind of a held name fails as on a device.
 */
@Implements(LocalServerSocket.class)
public class LocalSocketShadow {
	private static final Set<String> bound = ConcurrentHashMap.newKeySet();
	private String name;

	@Implementation
	protected void __constructor__(String name) throws IOException {
		if (!bound.add(name))
			throw new IOException("Address already in use: " + name);
		this.name = name;
	}

	@Implementation
	protected void close() {
		if (name != null)
			bound.remove(name);
	}

	@Resetter
	public static void reset() {
		bound.clear();
	}
}
