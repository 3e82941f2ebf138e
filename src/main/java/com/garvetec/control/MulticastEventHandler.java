package com.garvetec.control;

/**
 * Callbacks for servers found through multicast.
 */
public interface MulticastEventHandler
{
	void gotNewServerHello(
				String sIP,
				String sSNR,
				String sTitle,
				String sVersion
			);
	/**
	 * Argument order is SNR then IP, the reverse of gotNewServerHello.
	 */
	void gotTimeout(String SNR, String IP);
}
