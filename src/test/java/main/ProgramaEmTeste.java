package main;

import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;

import runners.RunnerTray;
import utils.Config;

/** Base of the tests: starts the program once per test JVM through Principal.main, with its folder in a temporary directory. */
public abstract class ProgramaEmTeste {
    public static Path pasta;
    public static String classPathDosTestes;

    @BeforeClass
    public static synchronized void inicia() throws Exception {
        // JUnit runs @BeforeClass once per test class, and the statics are shared by all classes
        // in the JVM, so only the first class starts the program. synchronized covers classes
        // started at once.
        if (pasta != null) {
            return;
        }
        pasta = Files.createTempDirectory("programa");
        Principal.caminhoAplicacao = pasta.toString();
        Files.write(Paths.get(Config.arquivoConfiguracao), ("porta=" + pasta.resolve("porta.prn") + "\nsuprimeComando=false\nipReferencia=127.0.0.1\norigens=http://sistema.exemplo\ndebug=true\n").getBytes());
        classPathDosTestes = System.getProperty("java.class.path");
        // main sees monitor.jar inside the temporary folder as its class path. The real one is
        // restored afterwards and kept for PrincipalTest's second copy.
        System.setProperty("java.class.path", pasta.resolve("monitor.jar").toString());
        Principal.main(new String[0]);
        System.setProperty("java.class.path", classPathDosTestes);
        // main may return before its servers listen, so wait up to 10 s for a TCP answer and then
        // for the websocket port to accept.
        espera(() -> "PONG".equals(envia("PING")), 10000);
        espera(() -> {
            try (Socket webSocket = new Socket("127.0.0.1", Principal.localWebsocketPort)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    /** Sends text to TCP port 6463 and returns what it answers within half a second ("" for nothing). */
    public static String envia(String texto) {
        // Returns null when the connection fails. A single read of at most 100 bytes means a
        // longer answer comes back cut.
        try (Socket socket = new Socket("127.0.0.1", Principal.localSocketPort)) {
            socket.getOutputStream().write(texto.getBytes(StandardCharsets.UTF_8));
            socket.setSoTimeout(500);
            byte[] resposta = new byte[100];
            int lidos = socket.getInputStream().read(resposta);
            return lidos < 0 ? "" : new String(resposta, 0, lidos, StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            return "";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Polls every 50 ms. The condition is checked once even with 0 ms, and the assertion fails on
     * the first false result after the deadline.
     */
    public static void espera(BooleanSupplier condicao, long milissegundos) throws InterruptedException {
        long fim = System.currentTimeMillis() + milissegundos;
        while (!condicao.getAsBoolean()) {
            assertTrue("condição não atingida", System.currentTimeMillis() < fim);
            Thread.sleep(50);
        }
    }

    /** The visible message popup (dialogs.Popup) whose text holds the given part, or null. */
    public static JDialog popup(String trecho) {
        for (Window janela : Window.getWindows()) {
            // JOptionPane.createDialog puts the option pane first in the content pane.
            // ConfirmDialog has a JPanel there and is skipped, as are hidden windows.
            Component conteudo = janela instanceof JDialog && janela.isVisible() ? ((JDialog) janela).getContentPane().getComponent(0) : null;
            if (conteudo instanceof JOptionPane && String.valueOf(((JOptionPane) conteudo).getMessage()).contains(trecho)) {
                return (JDialog) janela;
            }
        }
        return null;
    }

    /**
     * Exact label match. Returns null when no item in the printers submenu has it.
     */
    public static MenuItem itemImpressoras(String rotulo) {
        for (int i = 0; i < RunnerTray.subMenuImpressoras.getItemCount(); i++) {
            if (RunnerTray.subMenuImpressoras.getItem(i).getLabel().equals(rotulo)) {
                return RunnerTray.subMenuImpressoras.getItem(i);
            }
        }
        return null;
    }

    /** Does on the event thread what a click on a tray menu item does, and waits for it unless it opens a modal dialog. */
    public static void clica(MenuItem item) throws Exception {
        SwingUtilities.invokeLater(() -> {
            if (item instanceof CheckboxMenuItem) {
                CheckboxMenuItem caixa = (CheckboxMenuItem) item;
                // setState raises no event, so the new state is set and the ItemEvent sent by
                // hand, as a user's click would.
                caixa.setState(!caixa.getState());
                item.dispatchEvent(new ItemEvent(caixa, ItemEvent.ITEM_STATE_CHANGED, caixa.getLabel(),
                        caixa.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            } else {
                item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
            }
        });
        // Queued after the click, so it returns once the handler has finished or sits in a modal
        // dialog, whose loop keeps dispatching events.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Plays the browser: the links opened through xdg-open (BROWSER is curl in the tests) reach this socket. */
    public static ServerSocket navegador() throws Exception {
        // Port 0 takes any free port. accept gives up after 5 s, which linkAberto reports as null.
        ServerSocket navegador = new ServerSocket(0);
        navegador.setSoTimeout(5000);
        return navegador;
    }

    /** The request line of the next link opened against the browser, or null when none comes. */
    public static String linkAberto(ServerSocket navegador) throws Exception {
        try (Socket pedido = navegador.accept()) {
            String linha = new BufferedReader(new InputStreamReader(pedido.getInputStream())).readLine();
            OutputStream saida = pedido.getOutputStream();
            // An empty reply lets the client that opened the link finish.
            saida.write("HTTP/1.0 204 No Content\r\n\r\n".getBytes());
            return linha;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }
}
