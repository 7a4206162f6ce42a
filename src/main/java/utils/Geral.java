/*
 * Helpers shared by the socket handlers and message processing: opening a web link in the desktop
 * browser, writing a reply on a TCP socket, and finding this machine's local IP address.
 */
package utils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import main.Principal;

public class Geral{
    //Abre o link
    public static void abreLink(String link){
        try {
            URI uri = new URI(link.trim());
            String esquema = uri.getScheme();
            // Only http and https links are launched. Anything else, including text with no
            // scheme, is logged and dropped.
            if (esquema == null || !(esquema.equalsIgnoreCase("http") || esquema.equalsIgnoreCase("https"))){
                Log.logToFile("Link não suportado: "+link);
                return;
            }
            String endereco = uri.toASCIIString();
            
            if (Principal.isLinux){
                // Arguments are passed as an array, so the address reaches the opener as a single
                // argument without shell parsing.
                Runtime.getRuntime().exec(new String[] {"xdg-open", endereco});
            }
            else{
                Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", endereco});
            }
        } catch (IOException | URISyntaxException ex) {
            Log.logToFile("Erro na abertura do link "+ex.getMessage());
        }
    }
    
    public static void sendAnswer(Socket socket, String answer) {
        try{
            // Blank answers and '-1' are not sent, so a failed getLocalIP (empty string) produces
            // no reply at all. Other text goes out as UTF-8 with no terminator.
            if (answer.trim().equals("") || answer.trim().equals("-1")){
            }
            else{
                socket.getOutputStream().write(answer.getBytes(Charset.forName("UTF-8")));
            }
        }
        catch(IOException exception){
            Log.logToFile("Erro no envio da resposta "+exception.getMessage());
        }
    }
    
    public static String getLocalIP(){
        DatagramSocket socket = null;
        String ip = "";
        
        try{
            socket = new DatagramSocket();
            // Connecting a UDP socket sends nothing; it only makes the system choose the local
            // interface that routes to ipReferencia, whose address is then read. Any failure
            // leaves ip empty.
            socket.connect(InetAddress.getByName(Principal.ipReferencia), 10002);
            ip = socket.getLocalAddress().getHostAddress();
        }catch (Exception e){
        }finally{
            if (socket != null){socket.close();}
        }
        
        return ip;
    }
    
}
