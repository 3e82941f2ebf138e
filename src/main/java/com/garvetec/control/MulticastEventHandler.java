package com.garvetec.control;

/**
 * Callbacks for servers found through multicast.
 */
public interface MulticastEventHandler
{
	void gotNewServerHello(
				String sSNR,
				String sIP,
				String sVersion,
				String sTitle
			);
	/**
	 * Argument order is SNR then IP, as in gotNewServerHello.
	 */
	void gotTimeout(String SNR, String IP);
}
