// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a remote server's address.
package net.minecraft.client.multiplayer;

public class ServerData {
	public String ip;

	public ServerData(String ip) {
		this.ip = ip;
	}
}
