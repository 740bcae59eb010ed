/*
 * Shows agent progress through a desktop tray icon. The constructor adds the icon and pops up a
 * startup message. Later events update the tooltip with the latest max ratio, or pop up the name
 * of each status change. If the tray is unsupported, trayIcon stays null and events are ignored.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;

import javax.swing.ImageIcon;

public class TrayNotifier implements ProgressListener {
	private static final Logger log = Logger.getLogger(TrayNotifier.class);
	private TrayIcon trayIcon;

	/**
	 * Only checks that the tray classes can be loaded; the constructor separately asks SystemTray
	 * whether the desktop supports a tray.
	 */
	static public boolean isTraySupported() {
		try {
			Class.forName("java.awt.SystemTray");
			Class.forName("java.awt.TrayIcon");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public TrayNotifier() {
		// Avoid seeing the icon in the dock on osx
		System.setProperty("apple.awt.UIElement", "true");

		if (!SystemTray.isSupported()) {
			log.info("SystemTray is not supported");
			return;
		}

		trayIcon = new TrayIcon(loadImage("bulb.gif", "tray icon"));
		
		final SystemTray tray = SystemTray.getSystemTray();
		try {
			tray.add(trayIcon);
		} catch (AWTException e) {
			log.warn("TrayIcon could not be added.", e);
			return;
		}
		trayIcon.displayMessage("Run!", "Run?", TrayIcon.MessageType.ERROR);
	}

	private Image loadImage(String name, String desc) {
		// Looked up through the system class loader, so the image must be at the root of the
		// classpath.
		URL url = ClassLoader.getSystemResource(name);
		if (url == null) {
			log.warn("Resource not found: " + name);
			return null;
		}

		return (new ImageIcon(url, desc)).getImage();

	}

	@Override
	public void onProgressEvent(ProgressEvent event) {
		if (event instanceof MaxRatioEvent && trayIcon != null) {
			trayIcon.setToolTip("MaxRatio : " + ((MaxRatioEvent) event).ratio);
		}
		// Every status event gets a popup showing the constant's name.
		if (event instanceof EvmevexStatus && trayIcon != null) {
			trayIcon.displayMessage("Event!", ((EvmevexStatus) event).name(),
					TrayIcon.MessageType.INFO);
		}
	}
}
