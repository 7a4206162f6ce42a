package sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import main.Principal;
import main.ProgramaEmTeste;

public class LocalSocketTest extends ProgramaEmTeste {

    @Test
    public void socketTcpResponde() throws Exception {
        assertEquals("PONG", envia("PING"));
        assertEquals("127.0.0.1", envia("MEUIP"));
        // TCP commands end with '#', while the WebSocket one below is sent without it. The group
        // changes asynchronously, so the test polls for up to 2 s.
        envia("CPD=grupoTcp#");
        espera(() -> "grupoTcp".equals(Principal.grupos.get("CPD")), 2000);
    }

    @Test
    public void webSocketResponde() throws Exception {
        BlockingQueue<String> respostas = new LinkedBlockingQueue<String>();
        WebSocket ws = webSocket(HttpClient.newHttpClient().newWebSocketBuilder(), respostas);
        ws.sendText("PING", true).join();
        assertEquals("PONG", respostas.poll(2, TimeUnit.SECONDS));
        ws.sendText("MEUIP", true).join();
        assertEquals("127.0.0.1", respostas.poll(2, TimeUnit.SECONDS));
        ws.sendText("CPD=grupoWs", true).join();
        espera(() -> "grupoWs".equals(Principal.grupos.get("CPD")), 2000);
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    public void webSocketAceitaSoAsOrigensDaConfiguracao() throws Exception {
        BlockingQueue<String> respostas = new LinkedBlockingQueue<String>();
        webSocket(HttpClient.newHttpClient().newWebSocketBuilder().header("Origin", "http://sistema.exemplo"), respostas).sendText("PING", true).join();
        assertEquals("PONG", respostas.poll(2, TimeUnit.SECONDS));
        try {
            webSocket(HttpClient.newHttpClient().newWebSocketBuilder().header("Origin", "http://outro.exemplo"), respostas);
            fail("origem fora da configuração aceita");
        } catch (CompletionException e) {
        }
    }

    /** Connects through this machine's network address, when it has one: both ports listen on this machine only. */
    @Test
    public void portasRecusamOutrasMaquinas() throws Exception {
        // Picks the first IPv4 address that is not loopback, and the assumption skips the test
        // when the machine has none.
        InetAddress rede = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
        Assume.assumeNotNull(rede);
        for (int porta : new int[] { Principal.localSocketPort, Principal.localWebsocketPort }) {
            // Only ConnectException, meaning refused, is accepted; a successful connect fails the
            // test, and any other exception propagates and fails it too.
            try (Socket socket = new Socket(rede, porta)) {
                fail("porta " + porta + " aceita " + rede);
            } catch (ConnectException e) {
            }
        }
    }

    /**
     * Waits for the handshake to finish. Each text frame is queued as a separate entry, even when
     * it is only part of a message. request(1) asks java.net.http.WebSocket for the next frame,
     * since it delivers only on demand. Returning null marks the frame as handled at once.
     */
    private static WebSocket webSocket(WebSocket.Builder construtor, BlockingQueue<String> respostas) {
        return construtor.buildAsync(URI.create("ws://127.0.0.1:" + Principal.localWebsocketPort), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence texto, boolean ultimo) {
                respostas.add(texto.toString());
                webSocket.request(1);
                return null;
            }
        }).join();
    }
}
