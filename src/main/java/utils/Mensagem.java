/*
 * Interprets one KEY=value command from either socket and acts on it: test and version popups,
 * printing, storing group values, remote socket settings, or opening a link. Unknown keys are
 * ignored, and any exception is logged rather than passed to the caller.
 */
package utils;

import dialogs.Popup;

import main.Principal;

public class Mensagem {
    /**
     * Each popup is created on first use and reused for later messages of the same kind.
     */
    private static Popup testePopup = null;
    private static Popup versaoPopup = null;
    
    public static void processaMensagem(String mensagem){
        try{
            Log.debug(mensagem);
            
            // The key is the text before the first '=', uppercased, and the value is everything
            // after it. A message with no '=' makes substring throw, and the outer catch logs it.
            int ini = mensagem.indexOf("=")+1;
            String chave = mensagem.substring(0,mensagem.indexOf("=")).toUpperCase();
            String valor = mensagem.substring(ini,mensagem.length());
            
            if (chave.equals("TESTE")){
                if (testePopup == null){
                    testePopup = new Popup();
                }
                
                testePopup.createPopup("O BNC Monitor está funcionando corretamente.");
            }
            else if (chave.equals("VERSAO")){
                // A non-numeric value throws here and is logged. The popup appears only when the
                // version sent is higher than Principal.VERSAO.
                if (Principal.VERSAO < Integer.valueOf(valor)){
                    if (versaoPopup == null){
                        versaoPopup = new Popup();
                    }
                    
                    versaoPopup.createPopup("Atenção! Existe uma versão nova do BNC Monitor. Por favor, atualize.");
                }
            }
            else if (chave.equals("IMPRIME")){
                // Lines are separated by '@': 'IMPRIME=Total 10@//CORTE//' prints 'Total 10' and
                // then issues the cut command.
                Impressora.imprime(valor.split("@"));
            }
            else if (chave.equals("BNC") || chave.equals("CPD")){
                Principal.grupos.put(chave, valor);
            }
            else if (chave.equals("SOCKETIP")){
                Principal.remoteSocketIP = valor;
            }
            else if (chave.equals("SOCKETPORT")){
                try{
                    Principal.remoteSocketPort = Integer.valueOf(valor);
                }
                catch(NumberFormatException e){
                    // An invalid port number falls back to 5451.
                    Principal.remoteSocketPort = 5451;
                }
            }
            else if (chave.equals("LINK")){
                Geral.abreLink(valor);
            }
        }
        
        catch(Exception e){
            Log.logToFile("Erro ao traduzir mensagem: "+e.getMessage());
        }
    }
}
