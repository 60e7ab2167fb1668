package com.milaren.util.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

public class SocketExt {
	
	/** Returned when no port was found in the range */
	public static final int NO_PORT_FOUND = -1;
	
	/**
	 * Get the available port between the <code>startPort</code> 
	 * and the <code>startPort</code> + <code>maxRetries</code>
	 * @param startPort request port
	 * @param maxRetries port range
	 * @return the first available port, or NO_PORT_FOUND
	 */
	public static int getAvailablePort(final int startPort, final int maxRetries) {
		
		// The bound is inclusive, so maxRetries + 1 ports are tried. For example (8000, 5) tries
		// 8000 through 8005.
		final int maxPortNumber = startPort + maxRetries;
		for (int testPort = startPort; testPort <= maxPortNumber; testPort++) {
			if (available(testPort)) {
				return testPort;
			}
		}
		return NO_PORT_FOUND;		
	}

	
	/**
	 * Check if port is available
	 * @param port int
	 * @return boolean
	 */
	public static boolean available(final int port) {
		// A port counts as free only if both TCP and UDP can bind it. Both sockets are closed
		// before returning, so the port may be taken again by the time the caller uses it.
		try (ServerSocket ss = new ServerSocket(port); DatagramSocket ds = new DatagramSocket(port)){
			
			ss.setReuseAddress(false);
			ds.setReuseAddress(false);
			return true;
		} catch (IOException e) {
			return false;
		}
	}	

}
