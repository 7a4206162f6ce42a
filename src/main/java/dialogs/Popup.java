/*
 * Shows each message in a non-modal, always-on-top information dialog built on the event thread,
 * so callers on any thread return at once. Only the latest dialog is kept, because each new call
 * first disposes the previous one.
 */
package dialogs;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

//Mostra a mensagem numa janela pequena, sem bloquear quem chama
public class Popup {
    private JDialog dialog = null;

    public void createPopup(final String mensagem){
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (dialog != null){
                    dialog.dispose();
                }

                dialog = new JOptionPane(mensagem, JOptionPane.INFORMATION_MESSAGE).createDialog("Aviso");
                dialog.setModal(false);
                dialog.setAlwaysOnTop(true);
                dialog.setVisible(true);
            }
        });
    }
}
