/*
 * Tests the notification monitor end to end, with a ServerSocket opened in the test acting as the
 * notification server. The CPD, SOCKETIP and SOCKETPORT commands point the program at it, and each
 * line written to the accepted socket becomes incoming notifications. The test covers group
 * filtering and dialog text, opening the link with "Abrir", automatic closing, silence while
 * receiving is off, the exit confirmation hiding the dialog, and the tray icon going inactive and
 * active again on reconnect. The helpers find the current dialog and its labels and buttons by
 * walking the component tree.
 */
package runners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.TrayIcon;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import main.Principal;
import main.ProgramaEmTeste;

public class RunnerMonitoraTest extends ProgramaEmTeste {

    @Test
    public void notificacoesDoGrupoMostramODialogo() throws Exception {
        ServerSocket servidor = new ServerSocket(0);
        int porta = servidor.getLocalPort();
        envia("CPD=G1#");
        envia("SOCKETIP=127.0.0.1#");
        envia("SOCKETPORT=" + porta + "#");
        Socket monitor = servidor.accept();
        PrintWriter saida = new PrintWriter(monitor.getOutputStream(), true);
        espera(() -> icone() == RunnerTray.trayAtivo, 5000);
        Thread.sleep(5200);

        try (ServerSocket navegador = navegador()) {
            String link = "http://127.0.0.1:" + navegador.getLocalPort();
            saida.println("ping");
            // Three notifications separated by '#', with '|' between fields. Only the third one,
            // of type CAD and whose group list G0;G1 holds the G1 set above, is expected to reach
            // the dialog checked next.
            saida.println("XYZ|1|Outro tipo|" + link + "/x|CPD|G1#CAD|1|Outro grupo|" + link + "/y|CPD|G0;G9#CAD|1|Curitiba|" + link + "/cad|CPD|G0;G1");
            JDialog dialogo = dialogoAberto();
            assertEquals(Arrays.asList("CAD - CPD", "(1) Curitiba"), textos(dialogo));
            clicaBotao(dialogo, "Abrir");
            // The path /cad of the notification link arrives at the browser socket as the request
            // line.
            assertEquals("GET /cad HTTP/1.1", linkAberto(navegador));

            // The value is set before the next notification, so its dialog should close by itself
            // after one second. With no button pressed, resposta stays false and no link reaches
            // the browser. The value goes back to 5 afterwards.
            Principal.tempoFecha = 1;
            Thread.sleep(5200);
            saida.println("IVD|2|Londrina|" + link + "/ivd|CPD|G1");
            assertEquals("(2) Londrina", textos(dialogoAberto()).get(1));
            espera(() -> Principal.confirmDialog == null, 3000);
            assertFalse(Principal.resposta);
            assertNull(linkAberto(navegador));
            Principal.tempoFecha = 5;
        }

        Thread.sleep(5200);
        // The first click turns receiving off, which shows the trayNRecebe icon, and a
        // notification sent meanwhile must produce no dialog within one second. The second click
        // turns receiving back on.
        clica(RunnerTray.itemRecebe);
        espera(() -> icone() == RunnerTray.trayNRecebe, 2000);
        saida.println("CAD|3|Desligado|http://127.0.0.1/|CPD|G1");
        Thread.sleep(1000);
        assertNull(Principal.confirmDialog);
        clica(RunnerTray.itemRecebe);

        saida.println("CAD|4|Sair|http://127.0.0.1/|CPD|G1");
        JDialog dialogo = dialogoAberto();
        // The exit item must hide the open notification dialog before its confirmation popup
        // appears. Answering "Não" keeps the program running, which the PING check confirms.
        clica(RunnerTray.itemSair_menuRecebe);
        espera(() -> popup("Deseja finalizar o sistema?") != null, 5000);
        assertFalse(dialogo.isVisible());
        clicaBotao(popup("Deseja finalizar o sistema?"), "Não");
        assertEquals("PONG", envia("PING"));

        // Closing both sockets makes the icon go inactive. The test then binds the same port again
        // with SO_REUSEADDR so the program's reconnect is accepted, after which the icon must be
        // active again.
        servidor.close();
        monitor.close();
        espera(() -> icone() == RunnerTray.trayInativo, 5000);
        try (ServerSocket denovo = new ServerSocket()) {
            denovo.setReuseAddress(true);
            denovo.bind(new InetSocketAddress(porta));
            try (Socket reconectado = denovo.accept()) {
                espera(() -> icone() == RunnerTray.trayAtivo, 5000);
            }
        }
        envia("SOCKETIP=#");
    }

    /**
     * Returns null unless exactly one tray icon is installed, so the comparisons keep polling
     * while the icon is being swapped.
     */
    private static TrayIcon icone() {
        return RunnerTray.tray.getTrayIcons().length == 1 ? RunnerTray.tray.getTrayIcons()[0] : null;
    }

    private static JDialog dialogoAberto() throws Exception {
        espera(() -> Principal.confirmDialog != null && Principal.confirmDialog.isVisible(), 3000);
        return Principal.confirmDialog;
    }

    /**
     * Depth-first walk that lists each component before its own children, which is why the labels
     * come out in layout order.
     */
    private static List<Component> componentes(Container container) {
        List<Component> todos = new ArrayList<Component>();
        for (Component componente : container.getComponents()) {
            todos.add(componente);
            if (componente instanceof Container) {
                todos.addAll(componentes((Container) componente));
            }
        }
        return todos;
    }

    private static List<String> textos(Container container) {
        return componentes(container).stream().filter(JLabel.class::isInstance).map(rotulo -> ((JLabel) rotulo).getText()).collect(Collectors.toList());
    }

    /**
     * Clicks every button with that text, each on the event thread, and waits for its handlers to
     * finish.
     */
    private static void clicaBotao(Container container, String texto) throws Exception {
        for (Component componente : componentes(container)) {
            if (componente instanceof JButton && texto.equals(((JButton) componente).getText())) {
                SwingUtilities.invokeAndWait(((JButton) componente)::doClick);
            }
        }
    }
}
