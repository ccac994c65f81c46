package testing;

import gameserver.GameServer;

/** Starts the game-server stand-in once and points the DAPI clients at it. */
public class Servers {
	private static GameServer sGameServer;

	public static synchronized GameServer game() throws Exception {
		if (sGameServer == null) {
			sGameServer = new GameServer(0);
			sGameServer.start();
			System.setProperty("meldelix.dapi.url", sGameServer.url());
		}
		return sGameServer;
	}
}
