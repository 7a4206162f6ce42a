/*
 * Shows a notification as two stacked text lines with "Abrir" and "Fechar" buttons, and disposes
 * itself once a one-shot timer of tempoFecha seconds fires after the window first opens. "Abrir"
 * sets the static Principal.resposta to true and then disposes. "Fechar" and the timer share one
 * listener that only disposes, so they leave that flag as it was. updateDialog and setMensagem
 * each fill one label and then re-pack and re-center the window so it fits the new text.
 */
package dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import main.Principal;

//Pergunta se abre o link da notificação; fecha sozinho após tempoFecha segundos
public class ConfirmDialog extends JDialog {
    private final JLabel labelTipo = new JLabel();
    private final JLabel labelMensagem = new JLabel();

    public ConfirmDialog(Frame parent, boolean modal, int tempoFecha){
        super(parent, "Notificação", modal);
        setAlwaysOnTop(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ActionListener fecha = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        // The delay is in milliseconds, so tempoFecha 5 gives 5000 ms; setRepeats(false) makes the
        // timer fire only once.
        final Timer timerFecha = new Timer(tempoFecha * 1000, fecha);
        timerFecha.setRepeats(false);

        // Starting the timer here, not in the constructor, makes the countdown run from when the
        // dialog first appears rather than from when it is built.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                timerFecha.start();
            }
        });

        JButton botaoAbrir = new JButton("Abrir");
        botaoAbrir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Principal.resposta = true;
                dispose();
            }
        });

        JButton botaoFechar = new JButton("Fechar");
        botaoFechar.addActionListener(fecha);

        // Zero rows and one column stack the two labels vertically, one per row.
        JPanel textos = new JPanel(new GridLayout(0, 1));
        textos.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        textos.add(labelTipo);
        textos.add(labelMensagem);

        JPanel botoes = new JPanel();
        botoes.add(botaoAbrir);
        botoes.add(botaoFechar);

        add(textos, BorderLayout.CENTER);
        add(botoes, BorderLayout.SOUTH);
    }

    public void updateDialog(String tipo, String empresa){
        labelTipo.setText(tipo + " - " + empresa);
        ajustaTamanho();
    }

    public void setMensagem(String mensagem){
        labelMensagem.setText(mensagem);
        ajustaTamanho();
    }

    /**
     * pack sizes the window to the labels' current text, and a null reference centers it on the
     * screen.
     */
    private void ajustaTamanho(){
        pack();
        setLocationRelativeTo(null);
    }
}
