/*
 * Drives the tray's printer submenu and checks the configuration file that its clicks rewrite, and
 * that "Atualizar" lists a CUPS queue added after startup.
 */
package runners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import main.ProgramaEmTeste;
import utils.Config;

public class RunnerTrayTest extends ProgramaEmTeste {

    @Test
    public void menuDeImpressorasGravaAsConfiguracoes() throws Exception {
        CheckboxMenuItem porta = (CheckboxMenuItem) itemImpressoras("/dev/lp0");
        CheckboxMenuItem suprime = (CheckboxMenuItem) itemImpressoras("Suprime comando");

        // The expected states show the port item and "Suprime comando" unchecking each other in
        // the menu, while the saved file still keeps suprimeComando=true. The rewritten file no
        // longer contains the debug line written at startup.
        clica(suprime);
        clica(porta);
        assertTrue(porta.getState());
        assertFalse(suprime.getState());
        assertEquals("porta=/dev/lp0\nsuprimeComando=true\nipReferencia=127.0.0.1\norigens=http://sistema.exemplo\n", configuracoes());

        // The first click checks suppression and unchecks the port item. The second click unchecks
        // it and saves suprimeComando=false, leaving the saved port unchanged.
        clica(suprime);
        assertFalse(porta.getState());
        clica(suprime);
        assertEquals("porta=/dev/lp0\nsuprimeComando=false\nipReferencia=127.0.0.1\norigens=http://sistema.exemplo\n", configuracoes());
    }

    /** Adds a CUPS queue, as root, after the start. */
    @Test
    public void atualizarListaMostraImpressoraNova() throws Exception {
        assertNull(itemImpressoras("nova"));
        // Creates a raw CUPS queue and requires exit status 0; the finally block removes it so
        // later runs start without it. The earlier assertNull shows the menu only picks the queue
        // up when refreshed.
        assertEquals(0, new ProcessBuilder("lpadmin", "-p", "nova", "-E", "-v", "socket://127.0.0.1:9100", "-m", "raw").start().waitFor());
        try {
            clica(RunnerTray.itemAtualizarImpressoras);
            assertNotNull(itemImpressoras("nova"));
        } finally {
            new ProcessBuilder("lpadmin", "-x", "nova").start().waitFor();
        }
    }

    /**
     * Reads the whole configuration file as UTF-8 text.
     */
    private static String configuracoes() throws Exception {
        return new String(Files.readAllBytes(Paths.get(Config.arquivoConfiguracao)), "UTF-8");
    }
}
