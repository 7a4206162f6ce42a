/*
 * Accepts loopback connections on localSocketPort and starts one LocalSocket_Resposta per client,
 * so accepting never waits on a client; failing to bind or accept exits the process with status 1.
 */
package runners;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import main.Principal;

import sockets.LocalSocket_Resposta;

public class RunnerLocalSocket implements Runnable {

	@Override
	public void run() {

		try {
			Principal.localSocket = new ServerSocket(Principal.localSocketPort, 50, InetAddress.getLoopbackAddress()); //Só programas desta máquina

			while (true) {
				new LocalSocket_Resposta(Principal.localSocket.accept()).start();
			}
		} catch (IOException e) {
			System.exit(1);
		}

	}

}
