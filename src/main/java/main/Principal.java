/*
 * Starts the desktop client and holds the static state that the runners read and write. main
 * detects the OS, takes the application directory from the class path, loads the configuration and
 * lists the printers. It then starts the local WebSocket and three threads: a loopback server
 * socket, the tray icon and the remote-server monitor. The monitor and the tray work together
 * through these fields.
 */
package main;

import dialogs.ConfirmDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import runners.RunnerLocalSocket;
import runners.RunnerMonitora;
import runners.RunnerTray;

import sockets.LocalWSSocket;

import utils.Config;
import utils.Impressora;

public class Principal {

	public static Runnable runnerTray;
	public static Runnable runnerMonitora;
	public static Runnable runnerSocket;


	public static Socket socketRemoto = null;
	public static ServerSocket localSocket = null;
	/**
	 * Read by the monitor after the notification dialog closes; true makes it open the record's
	 * link, and it then resets this to false.
	 */
	public static boolean resposta = false;

	/**
	 * Empty means no server is configured: the monitor keeps the remote socket closed and the tray
	 * shows the active icon.
	 */
	public static String remoteSocketIP = "";
	public static int remoteSocketPort = 5451;
	public static int localSocketPort = 6463;
	public static int localWebsocketPort = 6464;
	public static int tempoFecha = 5;
	/**
	 * Maps a company code from column 4 of a server record to the group this client follows for
	 * that company.
	 */
	public static Map<String, String> grupos = new HashMap<String, String>();
	public static ConfirmDialog confirmDialog;

	public static int TEMPO_SLEEP = 200;
	public static int VERSAO = 10;
	public static boolean recebeNotificacoes = true;
	/**
	 * Set true when the remote socket connects and false when it closes; the tray picks its icon
	 * and popup menu from it.
	 */
	public static boolean conexaoOK = false;
	public static String caminhoAplicacao = "";
	public static TreeSet<String> impressorasDisponiveis = new TreeSet<String>();
	public static String portaImpressao = "";
	public static String impressoraSelecionada = "";
	public static boolean suprimeComando = false;
	public static boolean isLinux = false;
	public static boolean debug = false;
	public static String ipReferencia = "8.8.8.8";
	public static String origens = "";
	public static int tamanhoMaximoArquivoLog = 35;


	public static void main(String[] args) {

		// An os.name such as "Linux" matches "nux"; any other name takes the Windows paths.
		isLinux = System.getProperty("os.name").toLowerCase().contains("nix") || System.getProperty("os.name").toLowerCase().contains("nux");

		File f = new File(System.getProperty("java.class.path"));
		File dir = f.getAbsoluteFile().getParentFile();
		caminhoAplicacao = dir.toString();
		Config.load();
		System.setProperty("sun.java2d.print.polling", "false"); //Sem cache: "Atualizar lista" vê as impressoras novas
		Impressora.detectaImpressoras();

		try {

			// Where the Windows look and feel is missing, the exception is ignored and Swing's
			// default stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			UIManager.put("swing.boldMetal", Boolean.FALSE);

		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
		}


		LocalWSSocket.startLocalWSSocket();

		Runnable runnerLocalSocket = new RunnerLocalSocket();
		Thread threadLocalSocket = new Thread(runnerLocalSocket);
		threadLocalSocket.setName("Thread LocalSocket");
		threadLocalSocket.start();

		runnerTray = new RunnerTray();
		Thread threadTray = new Thread(runnerTray);
		threadTray.setName("Thread tray");
		threadTray.start();

		runnerMonitora = new RunnerMonitora();
		Thread threadMonitora = new Thread(runnerMonitora);
		threadMonitora.setName("Thread monitora");
		threadMonitora.start();

	}

}
