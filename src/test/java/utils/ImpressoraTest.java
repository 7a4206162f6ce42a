package utils;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import main.Principal;
import main.ProgramaEmTeste;

public class ImpressoraTest extends ProgramaEmTeste {
    private static final String ESC_INICIA = "\u001B@";
    private static final String NOVA_LINHA = System.lineSeparator();

    @Test
    public void imprimeNaPortaComOsComandos() throws Exception {
        Path porta = pasta.resolve("porta.prn");
        Principal.impressoraSelecionada = "";
        Principal.portaImpressao = porta.toString();
        envia("IMPRIME=linha 1@linha?2@//CORTE//@//PICOTE//#");
        String esperado = ESC_INICIA + ESC_INICIA + "linha 1" + NOVA_LINHA + ESC_INICIA + "linha 2" + NOVA_LINHA
                + ESC_INICIA + "\u001Bw\u0001" + ESC_INICIA + "\u001Bm\u0001";
        espera(() -> porta.toFile().length() == esperado.length(), 3000);
        assertArrayEquals(esperado.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(porta));

        Principal.portaImpressao = pasta.resolve("sem-pasta/porta.prn").toString();
        envia("IMPRIME=linha#");
        espera(() -> popup("Erro ao imprimir na impressora") != null, 5000);
    }

    /** Needs the CUPS raw queue "recibo" on socket://127.0.0.1:9100 that .ci/run sets up. */
    @Test
    public void imprimeNaImpressoraDoSistema() throws Exception {
        Principal.impressoraSelecionada = "nao-existe";
        envia("IMPRIME=linha#");
        espera(() -> popup("Impressora não encontrada") != null, 5000);

        try (ServerSocket impressora = new ServerSocket(9100)) {
            impressora.setSoTimeout(30000);
            clica(itemImpressoras("recibo"));
            String recibo = "cups 1" + NOVA_LINHA + NOVA_LINHA + "\u001Bw\u0001";
            assertArrayEquals(("\u001D\u00F95\u0000" + ESC_INICIA + recibo).getBytes(StandardCharsets.ISO_8859_1), imprime(impressora));

            clica(itemImpressoras("Suprime comando"));
            assertArrayEquals((ESC_INICIA + recibo).getBytes(StandardCharsets.ISO_8859_1), imprime(impressora));
            clica(itemImpressoras("Suprime comando"));
        }
    }

    private static byte[] imprime(ServerSocket impressora) throws Exception {
        envia("IMPRIME=cups 1@//CORTE//#");
        try (Socket trabalho = impressora.accept()) {
            ByteArrayOutputStream recebido = new ByteArrayOutputStream();
            trabalho.getInputStream().transferTo(recebido);
            return recebido.toByteArray();
        }
    }
}
