/*
 * Prints text lines received in messages. It either writes raw bytes straight to the configured
 * port or device path, or goes through a system print service when a printer name is configured.
 * Lines containing //CORTE// or //PICOTE// become cut and partial-cut commands, and every '?'
 * becomes a space. detectaImpressoras fills the list of available printers and picks the selected
 * one, which imprimeCUPS needs. Failures are shown to the user in a popup.
 */
package utils;

import dialogs.Popup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import main.Principal;

public class Impressora {
    /**
     * Set only by detectaImpressoras when a service name matches the configured one; null means
     * the service path cannot print.
     */
    private static PrintService impressora;
    public static void imprime(String[] texto){
        FileOutputStream outputFile = null; PrintStream ps = null;
        try {
            Log.debug("imprime: "+Arrays.toString(texto));

            // An empty printer name selects the direct path, which writes to
            // Principal.portaImpressao as if it were a file, for example LPT1.
            if (Principal.impressoraSelecionada.equalsIgnoreCase("")){
                //Impressão direta na porta configurada
                outputFile = new FileOutputStream (Principal.portaImpressao);
                ps = new PrintStream (outputFile);


                //Inicializa a impressora
                ps.print(getPreComando());

                for (String linha : texto) {
                    // A line containing a marker anywhere is replaced entirely by the command, so
                    // any other text on that line is not printed.
                    if (linha.contains("//CORTE//")){
                        ps.print(getPreComando()+getComandoCorte());
                    }
                    else if (linha.contains("//PICOTE//")){
                        ps.print(getPreComando()+getComandoPicote());
                    }
                    else{
                        // In this path every text line is prefixed with the sequence from
                        // getPreComando.
                        ps.println(getPreComando()+linha.replace("?", " "));
                    }
                }

                ps.close(); outputFile.close();
                // checkError is read after close because PrintStream records write failures
                // instead of throwing them. Turning the error into an IOException routes it to the
                // popup below.
                if (ps.checkError()){ //O PrintStream guarda os erros de escrita em vez de lançá-los
                    throw new IOException();
                }
            }
            else{
                //Impressão pelo serviço de impressão do sistema
                String MODO_IMPRESSAO = new String(new char[] {0x1D, 0xF9, 0x35, 0x00}); //Comando para selecionar modo de impressão
                String commands = "";

                // When suprimeComando is true, the mode-selection sequence is left out.
                if (!Principal.suprimeComando){
                    commands += MODO_IMPRESSAO;
                }

                commands += getPreComando();

                // Unlike the direct path, the whole job is built as one string and the
                // getPreComando sequence is sent only once. Space from getEspacoEntreCortes is
                // also added before each cut or partial cut.
                for (int i=0; i<texto.length; i++) {
                    if (texto[i].contains("//CORTE//")){
                        commands += getEspacoEntreCortes();
                        commands += getComandoCorte();
                    }
                    else if (texto[i].contains("//PICOTE//")){
                        commands += getEspacoEntreCortes();
                        commands += getComandoPicote();
                    }
                    else{
                        commands+= texto[i].replace("?", " ") + System.lineSeparator();
                    }
                }

                imprimeCUPS(commands);
            }
        } catch (IOException e){
            Popup erro = new Popup(); erro.createPopup("Erro ao imprimir na impressora "+Principal.portaImpressao+"." );
        }

        outputFile = null; ps = null;
    }

    public static void detectaImpressoras(){
        Principal.impressorasDisponiveis.clear(); PrintService p; PrintService[] ps;
        try {
            DocFlavor df = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
            // Only services accepting printable content are listed, in the order returned. If
            // several match the selected name ignoring case, the last one is kept.
            ps = PrintServiceLookup.lookupPrintServices(df, null);
            for (int i = 0; i < ps.length; i++) {
                p = ps[i];
                if (p.getName() != null) {
                    Principal.impressorasDisponiveis.add(p.getName());
                    if (p.getName().equalsIgnoreCase(Principal.impressoraSelecionada)) {
                        impressora = p;
                    }
                }
            }
        }catch(Exception e){}
    }

    public static void imprimeCUPS(String texto){
        if (impressora == null) {
            Popup erro = new Popup(); erro.createPopup("Impressora não encontrada! Selecione uma impressora \r\n e reinicie o programa.");
        } else {
            DocPrintJob dpj = null; DocFlavor flavor = null; Doc doc = null;
            try {
                dpj = impressora.createPrintJob();
                flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
                // ISO-8859-1 maps each char from 0 to 255 to the same single byte, so the control
                // characters in the commands reach the printer unchanged. AUTOSENSE leaves the
                // format to the print service.
                doc = new SimpleDoc(texto.getBytes(Charset.forName("ISO-8859-1")), flavor, null);
                dpj.print(doc, null);
            } catch (PrintException e) {
                Popup erro = new Popup(); erro.createPopup("Erro ao imprimir.");
                e.printStackTrace();
            }

            dpj = null; flavor = null; doc = null;
        }
    }
    
    /**
     * Returns one line break, or five when the configured printer name contains the marker string
     * also checked in getComandoCorte.
     */
    private static String getEspacoEntreCortes() {
        // Adiciona algum espaço antes do corte para impressoras elgin
        String espacamento = System.lineSeparator();
        
        if (Principal.impressoraSelecionada.toLowerCase().contains("elgin")){
            espacamento += System.lineSeparator();
            espacamento += System.lineSeparator();
            espacamento += System.lineSeparator();
            espacamento += System.lineSeparator();
        }
        
        return espacamento;
    }

    private static String getPreComando(){
        return new String(new char[] {0x1B,0x40});
    }

    /**
     * Printers whose name contains that same marker get a different cut sequence; all others get
     * the default one.
     */
    private static String getComandoCorte(){
        if (Principal.impressoraSelecionada.toLowerCase().contains("elgin")){
            return new String(new char[] {0x1D,0x56,0x00});
        }

        return new String(new char[] {0x1B,0x77,0x01});
    }

    private static String getComandoPicote(){
        return new String(new char[] {0x1B,0x6D,0x01});
    }
}
