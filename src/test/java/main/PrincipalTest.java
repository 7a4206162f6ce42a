/*
 * Checks the running instance started by ProgramaEmTeste: the debug flag, the tray icon and the
 * PONG answer. It also checks that a second JVM running Principal exits with status 1.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import runners.RunnerTray;

public class PrincipalTest extends ProgramaEmTeste {

    @Test
    public void iniciaComAsConfiguracoesEOIconeNaBandeja() throws Exception {
        assertTrue(Principal.debug);
        espera(() -> Arrays.asList(RunnerTray.tray.getTrayIcons()).contains(RunnerTray.trayAtivo), 5000);
        assertEquals("PONG", envia("PING"));
    }

    @Test
    public void segundaCopiaSai() throws Exception {
        // Runs Principal with the test class path and shares this process's console, waiting up to
        // 60 s for it to end.
        Process copia = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                "-cp", classPathDosTestes, "main.Principal").inheritIO().start();
        assertTrue(copia.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, copia.exitValue());
    }
}
