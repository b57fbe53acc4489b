/*
 * Stand-in for the browser with its Java Plug-in: does what a page's applet tag does, no more.
 * Usage: AppletPage url crr frm trm prs
 */
package navegador;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

import ar.gob.fensadex.MetPrinterService;

public class AppletPage {

	private static final String[] NOMBRES = { "url", "crr", "frm", "trm", "prs" };

	public static void main(final String[] args) {
		MetPrinterService applet = new MetPrinterService();
		applet.setStub(new AppletStub() {
			public String getParameter(String name) {
				for (int i = 0; i < NOMBRES.length && i < args.length; i++)
					if (NOMBRES[i].equals(name))
						return args[i];
				return null;
			}
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
		JFrame frame = new JFrame("MetPrinterService");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(200, 200);
		frame.setVisible(true);
	}
}
