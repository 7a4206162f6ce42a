// Stand-in for the remote notification server that runners/RunnerMonitora connects to.
// It knows nothing of the notification format: each line typed on its standard input goes
// to every connected client as it is, and a "ping" line goes every 5 s (the monitor's read
// timeout is 15 s). Start: java stubs/ServidorNotificacoes.java PORT
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServidorNotificacoes {
    private static final List<PrintWriter> clientes = new CopyOnWriteArrayList<PrintWriter>();

    public static void main(String[] args) throws IOException {
        final ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]));

        Thread aceita = new Thread(() -> {
            while (true) {
                try {
                    Socket cliente = servidor.accept();
                    clientes.add(new PrintWriter(new OutputStreamWriter(cliente.getOutputStream(), StandardCharsets.UTF_8), true));
                    System.err.println("Cliente conectado: " + cliente.getRemoteSocketAddress());
                } catch (IOException e) {
                    return;
                }
            }
        });
        aceita.setDaemon(true);
        aceita.start();

        Thread ping = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                envia("ping");
            }
        });
        ping.setDaemon(true);
        ping.start();

        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linha;
        while ((linha = entrada.readLine()) != null) {
            envia(linha);
        }
        servidor.close();
    }

    private static void envia(String linha) {
        for (PrintWriter cliente : clientes) {
            cliente.println(linha);
            if (cliente.checkError()) {
                clientes.remove(cliente);
            }
        }
    }
}
