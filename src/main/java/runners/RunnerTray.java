/*
 * Builds the system tray icon, its menus and their actions, and keeps the shown icon in step with
 * the connection and notification state. run wires the listeners and menus, calls alternaIcone and
 * returns; the static icons, menus and groups stay in use afterwards. popupSair is used while
 * disconnected (printers, exit) and popupRecebe while connected (printers, notification toggle,
 * exit), each with its own copy of the printer submenu. The monitor thread also calls alternaIcone
 * when the connection opens or closes. Port and printer choices go into Principal and are saved
 * through Config.
 */
package runners;

import java.awt.CheckboxMenuItem;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import main.Principal;

import utils.CheckboxMenuItemGroup;
import utils.Config;
import utils.Impressora;
import utils.Log;

public class RunnerTray extends Thread {

	public static final SystemTray tray = SystemTray.getSystemTray();
	public static final TrayIcon trayAtivo = new TrayIcon(createImage("/imagens/ativo.png", "tray icon"));
	public static final TrayIcon trayInativo = new TrayIcon(createImage("/imagens/inativo.png", "tray icon"));
	public static final TrayIcon trayNRecebe = new TrayIcon(createImage("/imagens/nrecebe.png", "tray icon"));

	public static final PopupMenu popupSair = new PopupMenu();
	public static final PopupMenu popupRecebe = new PopupMenu();

	public static final MenuItem itemEspaco1 = new MenuItem("");
	public static final MenuItem itemEspaco2 = new MenuItem("");
	public static final MenuItem itemSair = new MenuItem("Sair");

	public static final MenuItem itemAtualizarImpressoras = new MenuItem("Atualizar lista");
	/**
	 * A second item is needed because an AWT menu item has one parent menu; adding it to a second
	 * menu would take it out of the first.
	 */
	public static final MenuItem itemAtualizarImpressoras_menuRecebe = new MenuItem("Atualizar lista");

	public static final CheckboxMenuItemGroup checkboxMenuItemGroup = new CheckboxMenuItemGroup();
	public static final PopupMenu popupImpressoras = new PopupMenu();
	public static final Menu subMenuImpressoras = new Menu("Impressoras");

	public static final CheckboxMenuItemGroup checkboxMenuItemGroup_menuRecebe = new CheckboxMenuItemGroup();
	public static final PopupMenu popupImpressoras_menuRecebe = new PopupMenu();
	public static final Menu subMenuImpressoras_menuRecebe = new Menu("Impressoras");

	/**
	 * Starts checked, as recebeNotificacoes starts true; its listener flips the flag on each
	 * change instead of reading the checkbox state.
	 */
	public static final CheckboxMenuItem itemRecebe = new CheckboxMenuItem("Receber notificações", true);
	public static final MenuItem itemSair_menuRecebe = new MenuItem("Sair");

	@Override
	public void run() {

		itemEspaco1.setEnabled(false);
		itemEspaco2.setEnabled(false);

		ActionListener acaoSair = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Switches to Nimbus, when installed, before the question dialog is built; a
				// failure keeps the current look and feel.
				try {
					for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
						if ("Nimbus".equals(info.getName())) {
							UIManager.setLookAndFeel(info.getClassName());
							break;
						}
					}
				} catch (Exception ex) {

				}
				// Removes any open notification dialog and clears the shared reference even if
				// disposing throws, so the monitor's null check allows a new dialog later.
				if (Principal.confirmDialog != null) {
					try {
						Principal.confirmDialog.dispose();
						Principal.confirmDialog.setVisible(false);
					} catch (Exception ex) {
					} finally {
						Principal.confirmDialog = null;
					}
				}

				String[] options = { "Sim", "Não" };
				int opcao = JOptionPane.showOptionDialog(null, "Deseja finalizar o sistema?", "Aviso", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);

				// YES_OPTION equals 0, the index of "Sim"; "Não" gives 1 and closing the window
				// gives CLOSED_OPTION, so both keep the program running.
				if (opcao == JOptionPane.YES_OPTION) {
					Log.logToFile("Sistema finalizado pelo usuário.");
					System.exit(0);
				}
			}
		};

		ActionListener acaoAtualizaListaImpressoras = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Impressora.detectaImpressoras();
				carregaMenusImpressoras();
			}
		};



		itemRecebe.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Principal.recebeNotificacoes = !Principal.recebeNotificacoes;
				alternaIcone();
			}
		});

		itemAtualizarImpressoras.addActionListener(acaoAtualizaListaImpressoras);
		itemAtualizarImpressoras_menuRecebe.addActionListener(acaoAtualizaListaImpressoras);


		// Fills both printer submenus before they are attached to the popups below.
		carregaMenusImpressoras();

		itemSair.addActionListener(acaoSair);
		itemSair_menuRecebe.addActionListener(acaoSair);

		popupRecebe.add(subMenuImpressoras_menuRecebe);
		popupRecebe.add(itemRecebe);
		popupRecebe.addSeparator();
		popupRecebe.add(itemSair_menuRecebe);


		popupSair.add(subMenuImpressoras);
		popupSair.add(itemSair);


		// On Linux each popup ends with a separator and a disabled blank item; elsewhere the
		// version tooltip is set, on the active and inactive icons only.
		if (Principal.isLinux) {
			popupSair.addSeparator();
			popupSair.add(itemEspaco1);

			popupRecebe.addSeparator();
			popupRecebe.add(itemEspaco2);
		} else {
			String tooltip = "BNC Monitor\r\n   Versão " + Principal.VERSAO;
			trayAtivo.setToolTip(tooltip);
			trayInativo.setToolTip(tooltip);
		}

		alternaIcone();
	}

	/**
	 * Fills one submenu with ports (Linux: /dev/lp0; otherwise COM1 to COM10 and LPT1 to LPT3, 13
	 * items), then the detected printers in the TreeSet's sorted order, then the Suprime comando
	 * toggle. A port is pre-checked by a case-insensitive match with portaImpressao, a printer by
	 * an exact match with impressoraSelecionada.
	 */
	private static void carregaMenuImpressoras(CheckboxMenuItemGroup cbmig, Menu subMenu) {
		if (Principal.isLinux) {
			String nomePorta = "/dev/lp0";
			CheckboxMenuItem mi = new CheckboxMenuItem(nomePorta, Principal.portaImpressao.equalsIgnoreCase(nomePorta));
			mi.addItemListener(selecionaPortaImpressao(nomePorta));
			cbmig.add(mi);
			subMenu.add(mi);

		} else {

			for (int i = 1; i <= 10; i++) {
				String nomePorta = "COM" + i;
				CheckboxMenuItem mi = new CheckboxMenuItem(nomePorta, Principal.portaImpressao.equalsIgnoreCase(nomePorta));
				mi.addItemListener(selecionaPortaImpressao(nomePorta));
				cbmig.add(mi);
				subMenu.add(mi);
			}

			for (int i = 1; i <= 3; i++) {
				String nomePorta = "LPT" + i;
				CheckboxMenuItem mi = new CheckboxMenuItem(nomePorta, Principal.portaImpressao.equalsIgnoreCase(nomePorta));
				mi.addItemListener(selecionaPortaImpressao(nomePorta));
				cbmig.add(mi);
				subMenu.add(mi);
			}
		}

		for (String impressora : Principal.impressorasDisponiveis) {
			CheckboxMenuItem mi = new CheckboxMenuItem(impressora, Principal.impressoraSelecionada.equals(impressora));
			mi.addItemListener(selecionaImpressora(impressora));
			cbmig.add(mi);
			subMenu.add(mi);
		}

		subMenu.addSeparator();

		CheckboxMenuItem mi = new CheckboxMenuItem("Suprime comando", Principal.suprimeComando);
		mi.addItemListener(suprimeComando());
		cbmig.add(mi);
		subMenu.add(mi);

	}

	/**
	 * Choosing a port clears the printer name, so after a menu choice one of portaImpressao and
	 * impressoraSelecionada is empty; both are then saved.
	 */
	private static ItemListener selecionaPortaImpressao(String portaImpressao) {
		return new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Principal.portaImpressao = portaImpressao;
				Principal.impressoraSelecionada = "";
				Config.save();
			}
		};
	}

	/**
	 * Mirrors the port listener: clears the port, stores the printer name and detects the printers
	 * again before saving.
	 */
	private static ItemListener selecionaImpressora(String nomeImpressora) {
		return new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Principal.portaImpressao = "";
				Principal.impressoraSelecionada = nomeImpressora;
				Impressora.detectaImpressoras();
				Config.save();
			}
		};
	}

	private static ItemListener suprimeComando() {
		return new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// This listener reads the new state, so unchecking the item turns the option off.
				Principal.suprimeComando = e.getStateChange() == ItemEvent.SELECTED;
				Config.save();
			}
		};
	}


	/**
	 * Looks the path up as a resource through Principal's class; returns null when the resource is
	 * absent.
	 */
	protected static Image createImage(String path, String description) {
		URL imageURL = Principal.class.getResource(path);

		if (imageURL == null) {
			return null;
		} else {
			return new ImageIcon(imageURL, description).getImage();
		}
	}

	/**
	 * No server IP gives trayAtivo. With an IP, connected and receiving gives trayAtivo, connected
	 * but not receiving gives trayNRecebe, and disconnected gives trayInativo. Example: IP set,
	 * conexaoOK true, notifications off gives trayNRecebe.
	 */
	public static void alternaIcone() {
		try {
			TrayIcon selected = trayAtivo;

			if (!Principal.remoteSocketIP.equals("")) {
				if (!Principal.recebeNotificacoes) {
					if (Principal.conexaoOK) {
						selected = trayNRecebe;
					} else {
						selected = trayInativo;
					}

				} else if (Principal.conexaoOK) {
					selected = trayAtivo;
				} else {
					selected = trayInativo;
				}
			}

			// Removes every other icon and detaches its menu, so only the selected icon stays in
			// the tray.
			for (TrayIcon icon : tray.getTrayIcons()) {
				if (!icon.equals(selected)) {
					tray.remove(icon);
					icon.setPopupMenu(null);
				}
			}

			// The popup follows conexaoOK alone, so the notification toggle is offered only while
			// connected.
			if (Principal.conexaoOK) {
				selected.setPopupMenu(popupRecebe);
			} else {
				selected.setPopupMenu(popupSair);
			}

			// Adding an icon that is already in the tray throws IllegalArgumentException, which
			// the empty catch swallows; the icon stays, with the popup just set.
			tray.add(selected);
		} catch (Exception ex) {

		}
	}

	/**
	 * Rebuilds both printer submenus from scratch, each starting with its own refresh item and a
	 * separator, so a refresh after detectaImpressoras shows newly found printers.
	 */
	private static void carregaMenusImpressoras() {
		subMenuImpressoras.removeAll();
		subMenuImpressoras_menuRecebe.removeAll();

		subMenuImpressoras.add(itemAtualizarImpressoras);
		subMenuImpressoras_menuRecebe.add(itemAtualizarImpressoras_menuRecebe);

		subMenuImpressoras.addSeparator();
		subMenuImpressoras_menuRecebe.addSeparator();

		carregaMenuImpressoras(checkboxMenuItemGroup, subMenuImpressoras);
		carregaMenuImpressoras(checkboxMenuItemGroup_menuRecebe, subMenuImpressoras_menuRecebe);
	}

}
