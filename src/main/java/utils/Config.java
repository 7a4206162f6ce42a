/*
 * Loads and stores the program settings as key=value lines in BNCMonitor.ini under the application
 * folder, copying each recognised value into static fields of Principal. load reads the file if it
 * exists and otherwise calls save to create it from the current field values. save rewrites the
 * whole file from those same fields.
 */
package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import main.Principal;

public class Config{
    /**
     * This is built once, when the class is first used, so Principal.caminhoAplicacao must already
     * be set by then.
     */
    public static String arquivoConfiguracao = Principal.caminhoAplicacao+"/BNCMonitor.ini";
    
    public static void load() {
        File ficheiro_config = new File(arquivoConfiguracao);
        BufferedReader br = null;
        
        try {
            if (ficheiro_config.exists()){
                br = new BufferedReader(new FileReader(ficheiro_config));
                String st;

                while ((st = br.readLine()) != null) {
                    String[] split = st.split("=");
                    
                    // Lines without '=' split into one part and are skipped. Keys are matched
                    // ignoring case, and unknown keys are ignored.
                    if (split.length > 1 && split[0] != null && split[1] != null){
                        if (split[0].equalsIgnoreCase("debug")){
                            // Boolean.valueOf gives true only for 'true' in any case, and any
                            // other text becomes false.
                            Principal.debug = Boolean.valueOf(split[1]);
                        }
                        else if (split[0].equalsIgnoreCase("ipReferencia")){
                            Principal.ipReferencia = split[1];
                        }
                        else if (split[0].equalsIgnoreCase("origens")){
                            Principal.origens = split[1];
                        }
                        else if (split[0].equalsIgnoreCase("impressora")){
                            Principal.impressoraSelecionada = split[1];
                        }
                        else if (split[0].equalsIgnoreCase("suprimeComando")){
                            Principal.suprimeComando = Boolean.valueOf(split[1]);
                        }
                        else if (split[0].equalsIgnoreCase("porta")){
                            Principal.portaImpressao = split[1];
                        }
                    }
                }
            }
            else{
                save();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            ficheiro_config = null;
            // When the file did not exist, br is still null; the NullPointerException from close
            // is swallowed by the inner catch.
            try {br.close();} catch (Exception ex) {} br = null;
        }
    }
    
    public static void save() {
        FileWriter fileWriter = null; PrintWriter printWriter = null;

        try {
            // The file is opened with append set to false, so it is truncated and fully rewritten
            // on every save.
            fileWriter = new FileWriter(arquivoConfiguracao,false);
            printWriter = new PrintWriter(fileWriter);

            // A printer name and a port are stored as alternatives: only impressora is written
            // when a printer is set, otherwise porta. An empty port falls back to LPT1, both in
            // the file and in Principal.
            if (Principal.impressoraSelecionada.equalsIgnoreCase("")){
                if (Principal.portaImpressao.equalsIgnoreCase("")){
                    Principal.portaImpressao = "LPT1";
                    printWriter.println("porta=LPT1");
                }
                else{
                    printWriter.println("porta="+Principal.portaImpressao);
                }
            }
            else{
                printWriter.println("impressora="+Principal.impressoraSelecionada);
            }
            printWriter.println("suprimeComando="+Principal.suprimeComando);
            printWriter.println("ipReferencia="+Principal.ipReferencia);
            printWriter.println("origens="+Principal.origens);
            
            printWriter.close();
            Log.logToFile("Alterado configurações de impressora");
        } 
        catch (IOException ex) {
            Log.logToFile("Erro ao gravar configurações: "+ex.getMessage());
        }
        finally {
            if (printWriter != null){printWriter.close();} printWriter = null;

            if (fileWriter != null){try {fileWriter.close();    } catch (IOException ex) {}} fileWriter = null;
        }
    }
}
