/*
 * Sends single commands to the local TCP port and checks their visible effects. These are the
 * popups for TESTE and for a newer VERSAO, the remote port falling back to 5451, which links reach
 * the browser, and the log file restarting once it reaches its size limit.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.Test;

import main.Principal;
import main.ProgramaEmTeste;

public class MensagemTest extends ProgramaEmTeste {

    @Test
    public void testeMostraPopup() throws Exception {
        envia("TESTE=1#");
        espera(() -> popup("funcionando corretamente") != null, 5000);
    }

    @Test
    public void versaoNovaPedeAtualizacao() throws Exception {
        envia("VERSAO=" + Principal.VERSAO + "#");
        // The empty task lets the event-thread work queued so far run, before the test checks that
        // the current version raised no popup.
        SwingUtilities.invokeAndWait(() -> { });
        assertNull(popup("versão nova"));

        envia("VERSAO=" + (Principal.VERSAO + 1) + "#");
        espera(() -> popup("versão nova") != null, 5000);
    }

    @Test
    public void portaRemotaInvalidaVolta5451() throws Exception {
        // Setting a valid port first shows that the non-numeric value is replaced by 5451, not
        // simply ignored with the old port left in place.
        envia("SOCKETPORT=1234#");
        espera(() -> Principal.remoteSocketPort == 1234, 2000);
        envia("SOCKETPORT=abc#");
        espera(() -> Principal.remoteSocketPort == 5451, 2000);
    }

    @Test
    public void linkAbreSoHttp() throws Exception {
        try (ServerSocket navegador = navegador()) {
            // Only the http link may reach the browser socket; the ftp one is expected to appear
            // in the log as not supported.
            envia("LINK=ftp://127.0.0.1:" + navegador.getLocalPort() + "/arquivo#");
            envia("LINK=http://127.0.0.1:" + navegador.getLocalPort() + "/pagina#");
            assertEquals("GET /pagina HTTP/1.1", linkAberto(navegador));
        }
        assertTrue(texto(arquivoDeLog()).contains("Link não suportado: ftp://"));
    }

    @Test
    public void logRecomecaPassadoOLimite() throws Exception {
        envia("COMANDO=anterior#");
        Path log = arquivoDeLog();
        try (RandomAccessFile arquivo = new RandomAccessFile(log.toFile(), "rw")) {
            // Pads the log to exactly the limit, for example a limit of 5 gives 5 × 1024 × 1024 =
            // 5,242,880 bytes. The next command is then expected in a fresh file under 100000
            // bytes.
            arquivo.setLength(Principal.tamanhoMaximoArquivoLog * 1024L * 1024L);
        }
        envia("COMANDO=registrado#");
        espera(() -> log.toFile().length() < 100000 && texto(log).contains("COMANDO=registrado"), 2000);
    }

    /**
     * Returns the first file in the temporary folder ending in .log; get throws when there is
     * none.
     */
    private static Path arquivoDeLog() throws IOException {
        try (Stream<Path> arquivos = Files.list(pasta)) {
            return arquivos.filter(arquivo -> arquivo.toString().endsWith(".log")).findFirst().get();
        }
    }

    /**
     * Returns an empty string on a read error, so the polling in espera treats it as not yet
     * matched instead of stopping.
     */
    private static String texto(Path arquivo) {
        try {
            return new String(Files.readAllBytes(arquivo), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
