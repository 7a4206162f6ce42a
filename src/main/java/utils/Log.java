/*
 * Writes timestamped lines to BNCMonitor.log in the application folder. debug writes only when
 * Principal.debug is on, while logToFile always writes. Errors while logging are ignored.
 */
package utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import main.Principal;

public class Log {
    public static void debug(String mensagem){
        if (Principal.debug){
            logToFile(mensagem);
        }
    }
    
    public static void logToFile(String mensagem) {
        File file = null; FileWriter fileWriter = null; PrintWriter printWriter = null; 
        boolean appendFile = true;
        String filename = Principal.caminhoAplicacao+"/BNCMonitor.log";
        
        try {
            file = new File(filename);
            
            if (file.exists()){
                // Integer division rounds down to whole megabytes, so a 5,500,000-byte file counts
                // as 5. Once this reaches tamanhoMaximoArquivoLog, the file is overwritten instead
                // of appended and then holds only the new line.
                long filesizeinmb = (file.length() / 1024) / 1024;
                
                if (filesizeinmb >= Principal.tamanhoMaximoArquivoLog){
                    appendFile = false;
                }
            }
            
            fileWriter = new FileWriter(filename,appendFile);
            printWriter = new PrintWriter(fileWriter);

            printWriter.println(new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss:SSS").format(new Date()) + " " +  mensagem);
            printWriter.close();
        }
        catch (IOException ex) {}
        finally {
            if (printWriter != null){printWriter.close();} printWriter = null;
            if (fileWriter != null){try {fileWriter.close();}catch (IOException ex) {}} fileWriter = null;
            file = null;
        }
    }
}
