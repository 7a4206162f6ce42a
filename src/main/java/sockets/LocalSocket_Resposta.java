/*
 * Serves one accepted TCP connection on its own thread. It reads characters until the stream ends
 * or the socket closes, answers PING and MEUIP directly, and passes messages ending in '#' to
 * Mensagem.processaMensagem. The reader and the socket are both closed when the loop exits,
 * whatever the cause.
 */
package sockets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;

import utils.Geral;
import utils.Mensagem;

public class LocalSocket_Resposta extends Thread{
    private Socket inputSocket = null;
    
    public LocalSocket_Resposta(Socket s){
        inputSocket=s;
        
        try {
            inputSocket.setKeepAlive(true);
        } catch (SocketException ex) {}
    }
    
    @Override
    public void run(){
        BufferedReader bufferedReader = null;
        int resultado = -1;
        String mensagem="";
        
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputSocket.getInputStream()));
            
            
            mensagem="";
            // The buffer is checked after every character. PING and MEUIP (any case) are answered
            // as soon as their letters arrive, with no terminator, and any other message ends at
            // its first '#'.
            while ((resultado = bufferedReader.read()) != -1 && inputSocket.isConnected() && !inputSocket.isClosed()){
                mensagem+=(char) resultado;
        
                if (mensagem.equalsIgnoreCase("PING")){
                    Geral.sendAnswer(inputSocket, "PONG");
                    mensagem = "";
                }
                else if (mensagem.equalsIgnoreCase("MEUIP")){
                    Geral.sendAnswer(inputSocket, Geral.getLocalIP());
                    mensagem = "";
                }
                else if (mensagem.contains("#")){
                    // Because the check runs per character, '#' is always the last character here,
                    // so 'TESTE=1#' is passed on as 'TESTE=1'.
                    Mensagem.processaMensagem(mensagem.substring(0, mensagem.length()-1));
                
                    mensagem = "";
                }
            }
            
        } catch (IOException ex) {
        } finally{
            try{if (bufferedReader!=null){bufferedReader.close(); bufferedReader=null;}}catch(IOException ex){}
            try{if (inputSocket!=null){inputSocket.close();    inputSocket=null;}}catch(IOException ex){}
        }
    }
}
