/*
 * Keeps a connection to the remote notification server and turns its messages into confirmation
 * dialogs. run loops forever: with no server IP it only sleeps; otherwise abreSocketRemoto
 * connects and canLoop reads one line at a time. Each non-ping line is split into records by '#'
 * and into columns by '|'. A CAD or IVD record whose group list holds the group configured for its
 * company opens the dialog, at most once per 5 seconds. A read failure, end of stream or cleared
 * IP returns to the outer loop, which reconnects.
 */
package runners;

import dialogs.ConfirmDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Calendar;

import main.Principal;

import utils.Core;
import utils.Geral;
import utils.Log;

public class RunnerMonitora implements Runnable {

	/**
	 * Static, so all instances share it; it marks the connection time or the end of the last
	 * dialog, and canShowDialog measures the 5-second wait from it.
	 */
	private static final Calendar tempoFim = Calendar.getInstance();
	private static final int COLUNA_TIPO = 0;
	private static final int COLUNA_FILIAL = 1;
	private static final int COLUNA_CIDADE = 2;
	private static final int COLUNA_LINK = 3;
	private static final int COLUNA_EMPRESA = 4;
	private static final int COLUNA_GRUPO = 5;


	private String linhas[];
	private String colunas[];
	private String grupos[];
	private BufferedReader bufferedReader;
	private String respostaServer;


	@Override
	public void run() {

		while (true) {
			if (Principal.remoteSocketIP.equals("")) {
				fechaSocketRemoto();
				Core.sleep(Principal.TEMPO_SLEEP);
			} else {
				try {
					RunnerTray.alternaIcone();

					if (abreSocketRemoto()) {

						// This second icon update reflects conexaoOK, which abreSocketRemoto has
						// just set to true.
						RunnerTray.alternaIcone();

						bufferedReader = new BufferedReader(new InputStreamReader(Principal.socketRemoto.getInputStream()));
						tempoFim.setTimeInMillis(System.currentTimeMillis());

						while (this.canLoop()) {
							Log.logToFile("RespostaServer: " + respostaServer);
							if (!respostaServer.equals("ping") && Principal.recebeNotificacoes) {
								linhas = respostaServer.split("#");

								for (String linha : linhas) {
									colunas = linha.split("\\|");
									// Example: "CAD|12|X|L|E|G1;G2" has 6 columns, so column 5
									// exists; if grupos maps E to G2, the second group matches. A
									// company missing from grupos makes get return null, and the
									// NullPointerException is swallowed, skipping the record.
									if ((this.isInputTypeSupported()) && !Principal.grupos.isEmpty() && (colunas.length > COLUNA_GRUPO)) {
										grupos = colunas[COLUNA_GRUPO].split(";");
										try {
											for (String grupo : grupos) {
												if (Principal.grupos.get(colunas[COLUNA_EMPRESA]).equals(grupo)) {
													// Several matching groups in one record still give
													// one dialog, because showConfirmDialog resets
													// tempoFim and the next check falls under 5 seconds.
													if (this.canShowDialog()) {
														Log.logToFile("Chamou exibeTela");
														this.showConfirmDialog();
													}
												}
											}
										} catch (Exception e) {
										}
									}
								}
							}

						}

					} else {
						// Reached, for example, after a clean end of stream: socketRemoto was left
						// open, so abreSocketRemoto returned false, and it is closed here before
						// the next attempt.
						fechaSocketRemoto();
					}
				} catch (Exception ex) {
					Log.logToFile(ex.getMessage());
					fechaSocketRemoto();
				}

			}
		}
	}

	/**
	 * Always sleeps and refreshes the tray icon, even with no socket open, which also makes it the
	 * pause between failed connection attempts.
	 */
	public void fechaSocketRemoto() {
		if (Principal.socketRemoto != null) {
			try {
				Principal.socketRemoto.close();
				if (bufferedReader != null) {
					bufferedReader = null;
				}
				Principal.socketRemoto = null;
				Principal.conexaoOK = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Core.sleep(Principal.TEMPO_SLEEP);
		RunnerTray.alternaIcone();
	}

	/**
	 * Retries until a connection succeeds or the IP is cleared, pausing through fechaSocketRemoto
	 * after each failure. Returns true only when this call created the socket; an already open
	 * socket gives false.
	 */
	public boolean abreSocketRemoto() {

		boolean retorno = false;

		if (!Principal.remoteSocketIP.equals("")) {
			while (Principal.socketRemoto == null) {
				retorno = false;
				if (!Principal.remoteSocketIP.equals("")) {

					try {

						Principal.socketRemoto = new Socket(Principal.remoteSocketIP, Principal.remoteSocketPort);
						Principal.socketRemoto.setKeepAlive(true);
						// A server silent for 15000 ms makes readLine throw, which ends canLoop
						// and forces a reconnect; any line, ping included, resets the wait.
						Principal.socketRemoto.setSoTimeout(15000);
						Principal.conexaoOK = true;
						retorno = true;

					} catch (IOException e) {
						Log.logToFile("Erro ao abrir socket remoto: " + e.getMessage());
						fechaSocketRemoto();
					}
				} else {
					fechaSocketRemoto();
					return retorno;
				}
			}
		} else {
			fechaSocketRemoto();
		}

		return retorno;
	}

	/**
	 * Stores the line read in respostaServer as a side effect; returns false on end of stream, on
	 * a read error or when the IP was cleared.
	 */
	private boolean canLoop() {
		boolean retorno = false;
		if (!Principal.remoteSocketIP.equals("")) {
			try {
				retorno = (respostaServer = bufferedReader.readLine()) != null;
			} catch (IOException e) {
				fechaSocketRemoto();
				Log.logToFile("Erro canLoop: " + e.getMessage());
			}
		} else {
			fechaSocketRemoto();
		}
		return retorno;
	}

	private boolean canShowDialog() {

		boolean retorno = false;

		try {
			retorno = (Calendar.getInstance().getTimeInMillis() - tempoFim.getTimeInMillis()) > 5000;
		} catch (Exception e) {
			Log.logToFile("canShowDialog " + e.getMessage());
		}

		return retorno;
	}

	public boolean isInputTypeSupported() {
		boolean retorno = false;

		try {
			retorno = (colunas[COLUNA_TIPO].equals("CAD") || colunas[COLUNA_TIPO].equals("IVD"));
		} catch (Exception e) {
			Log.logToFile("canShowDialog " + e.getMessage());
		}

		return retorno;
	}

	/**
	 * Skipped while a dialog is already open. resposta is checked once setVisible returns;
	 * tempoFim is reset even when showing fails, which starts a new 5-second wait.
	 */
	public void showConfirmDialog() {
		if (Principal.confirmDialog == null) {
			try {
				Log.logToFile("Exibiu a tela");
				Principal.confirmDialog = new ConfirmDialog(null, true, Principal.tempoFecha);

				Principal.confirmDialog.updateDialog(colunas[COLUNA_TIPO], colunas[COLUNA_EMPRESA]);
				Principal.confirmDialog.setMensagem("(" + colunas[COLUNA_FILIAL] + ") " + colunas[COLUNA_CIDADE]);
				Principal.confirmDialog.setVisible(true);
				Principal.confirmDialog = null;

				if (Principal.resposta) {
					Geral.abreLink(colunas[COLUNA_LINK]);
					Principal.resposta = false;
				}
			} catch (Exception e) {
				Log.logToFile("Não exibiu a tela");
			}
			tempoFim.setTimeInMillis(System.currentTimeMillis());
		}
	}


}
