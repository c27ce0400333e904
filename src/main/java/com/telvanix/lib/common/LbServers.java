package com.telvanix.lib.common;

/**
 * Load-balancer servers that hand out the push server info. The setting telvanix.lb.host /
 * telvanix.lb.port (system properties) names the machine.
 */
public final class LbServers {
	public static final String[] hosts = { System.getProperty("telvanix.lb.host", "127.0.0.1") };
	/** ports[i] are the ports of hosts[i]. */
	public static final int[][] ports = { { Integer.getInteger("telvanix.lb.port", 15001) } };
	/** LB attempts made without a wait before the connect schedule's next wait applies. */
	public static final int tryLimit = 3;
}
