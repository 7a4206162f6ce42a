/*
 * Runs a WebSocket server bound to the loopback address, so only programs on this machine can
 * connect. Each text message is routed as in the TCP handler: PING and MEUIP are answered directly
 * and everything else goes to Mensagem.processaMensagem. Browser pages are filtered during the
 * handshake by their Origin header, and the other callbacks only write debug log lines.
 * startLocalWSSocket builds the instance kept in localWebSocket and starts it.
 */
package sockets;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import main.Principal;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import utils.Geral;
import utils.Log;
import utils.Mensagem;

public class LocalWSSocket extends WebSocketServer {
    public static int portNumber;
    public static String socketAddress;
    public static String webAddress;
    public static int intervaloBusca = 0;
    
    /**
     * Holds the server created by startLocalWSSocket and is null until then.
     */
    public static LocalWSSocket localWebSocket = null;

    public LocalWSSocket( int port ) throws UnknownHostException {
        super( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ) ); //Só programas desta máquina
    }
    
    public LocalWSSocket(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen( WebSocket conn, ClientHandshake handshake ) {
        Log.debug("onOpen");
	}

	@Override
	public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
		Log.debug("onClose");
	}

	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer( WebSocket conn, Draft draft, ClientHandshake request ) throws InvalidDataException {
            //Páginas web (que mandam Origin) só das origens da configuração
            if (request.hasFieldValue("Origin") && !Arrays.asList(Principal.origens.split(",")).contains(request.getFieldValue("Origin"))){
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Origem não permitida");
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
	}

	@Override
	public void onMessage( WebSocket conn, String mensagem ) {
            // Matching here is exact and case-sensitive, and messages carry no '#' terminator, so
            // the whole text is passed on as it is.
            if (mensagem.equals("MEUIP")){
                // Unlike the TCP path, this also sends an empty string when the local address
                // cannot be found.
                conn.send(Geral.getLocalIP() );
            }
            else if (mensagem.equals("PING")){
                conn.send("PONG");
            }
            else{
                Mensagem.processaMensagem(mensagem);
            }
	}

	public void onFragment( WebSocket conn, Framedata fragment ) {
            Log.debug("onFragment");
	}

	@Override
	public void onError( WebSocket conn, Exception exception ) {
            Log.debug("onError: " + exception.getMessage());
	}
        
        public static void startLocalWSSocket(){
            try {
                localWebSocket = new LocalWSSocket( Principal.localWebsocketPort );
                // Address reuse is set before start so the port can be bound again while an
                // earlier socket on it is still closing. Any failure to create or start the server
                // ends the process.
                localWebSocket.setReuseAddr(true);
                localWebSocket.start();
            } 
            catch (Exception ex) {
                Log.debug(ex.getMessage());
                System.exit(0);
            }
        }

        @Override
	public void onStart() {
            Log.debug("onStart");
		
	}
}
