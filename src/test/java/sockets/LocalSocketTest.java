package sockets;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import main.Principal;
import main.ProgramaEmTeste;

public class LocalSocketTest extends ProgramaEmTeste {

    @Test
    public void socketTcpResponde() throws Exception {
        assertEquals("PONG", envia("PING"));
        assertEquals("127.0.0.1", envia("MEUIP"));
        envia("CPD=grupoTcp#");
        espera(() -> "grupoTcp".equals(Principal.grupos.get("CPD")), 2000);
    }

    @Test
    public void webSocketResponde() throws Exception {
        BlockingQueue<String> respostas = new LinkedBlockingQueue<String>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + Principal.localWebsocketPort),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence texto, boolean ultimo) {
                        respostas.add(texto.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).join();
        ws.sendText("PING", true).join();
        assertEquals("PONG", respostas.poll(2, TimeUnit.SECONDS));
        ws.sendText("MEUIP", true).join();
        assertEquals("127.0.0.1", respostas.poll(2, TimeUnit.SECONDS));
        ws.sendText("CPD=grupoWs", true).join();
        espera(() -> "grupoWs".equals(Principal.grupos.get("CPD")), 2000);
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
