/*
 * Tests the applet and PdfPrinter end to end. A local HTTP server serves a two-page PDF at
 * /doc.pdf and records each request's query. abrirYClick opens the applet through AppletPage and
 * clicks its button, and results are checked from captured standard output, Swing windows and
 * direct print calls. Output capture is installed before each test and undone after it, when all
 * frames are also disposed. esperar polls for results because the job finishes on other threads.
 */
package ar.gob.fensadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import navegador.AppletPage;

/**
 * Runs both jobs against a PDF served on 127.0.0.1 and the CUPS default printer; the page's
 * ok() / err() and PdfPrinter's errors are read from standard output.
 */
public class ImpresionTest {

	private static HttpServer servidor;
	private static String base;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private static volatile String consulta;
	private PrintStream salidaOriginal;
	private ByteArrayOutputStream salida;

	@BeforeClass
	public static void servir() throws Exception {
		final byte[] bytes = Files.readAllBytes(Paths.get(ImpresionTest.class.getResource("/dos-paginas.pdf").toURI()));
		// Port 0 lets the system pick a free port, so base is built from the port actually bound.
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/doc.pdf", ex -> {
			consulta = ex.getRequestURI().getRawQuery();
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		});
		servidor.start();
		base = "http://127.0.0.1:" + servidor.getAddress().getPort();
	}

	@AfterClass
	public static void parar() {
		servidor.stop(0);
	}

	@Before
	public void capturar() {
		salidaOriginal = System.out;
		salida = new ByteArrayOutputStream();
		// Autoflush makes each println reach salida at once, so polling of salida.toString() sees
		// it.
		System.setOut(new PrintStream(salida, true));
	}

	@After
	public void restaurar() {
		System.setOut(salidaOriginal);
		// Disposing every frame leaves only the new frame showing when the next test's abrirYClick
		// looks for one.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	public void appletImprimeYAvisaOk() throws Exception {
		MetPrinterService applet = abrirYClick(base + "/doc.pdf");
		esperar(() -> salida.toString().contains("ok()"));
		// The query holds the crr, frm, trm and prs arguments 7, F1, T2 and 3 that abrirYClick
		// passes.
		assertEquals("correlativo=7&formulario=F1&tramite=T2&presentacion=3", consulta);
		assertFalse(((JButton) applet.getContentPane().getComponent(0)).isVisible());
		assertFalse(salida.toString().contains("err()"));

		PageFormat formato = new PageFormat();
		for (int i = 0; i < 2; i++) {
			// 612 by 792 is a Letter page at 72 units per inch; a pixel still white at (306, 189)
			// would mean nothing was drawn there.
			BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 612, 792);
			assertEquals(Printable.PAGE_EXISTS, applet.print(g, formato, i));
			assertNotEquals(Color.WHITE.getRGB(), img.getRGB(306, 189));
		}
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		// Index 2 is past the last of the PDF's two pages.
		assertEquals(Printable.NO_SUCH_PAGE, applet.print(img.createGraphics(), formato, 2));
	}

	@Test
	public void appletMuestraErrorYAvisaErr() throws Exception {
		// No context matches /falta.pdf, so the server answers 404, which HttpURLConnection
		// reports as FileNotFoundException.
		String url = base + "/falta.pdf";
		abrirYClick(url);
		// A one-element array lets the polling lambda hand back the dialog it finds.
		JDialog[] dialogo = new JDialog[1];
		esperar(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && "Error".equals(((JDialog) w).getTitle()))
					dialogo[0] = (JDialog) w;
			return dialogo[0] != null;
		});
		JOptionPane panel = (JOptionPane) dialogo[0].getContentPane().getComponent(0);
		assertEquals("java.io.FileNotFoundException: " + url
				+ "?correlativo=7&formulario=F1&tramite=T2&presentacion=3", panel.getMessage());
		// Setting the value on the event thread closes the error dialog, and only then is err()
		// expected.
		SwingUtilities.invokeAndWait(() -> panel.setValue(JOptionPane.OK_OPTION));
		esperar(() -> salida.toString().contains("err()"));
		assertFalse(salida.toString().contains("ok()"));
	}

	@Test
	public void pdfPrinterImprimeOEscribeElError() throws Exception {
		PdfPrinter impresor = new PdfPrinter(base + "/doc.pdf");
		impresor.run();
		// Success prints nothing, and getFinished gives 0 here and 1 after the failed run.
		assertEquals("", salida.toString());
		assertEquals(0, impresor.getFinished());

		impresor = new PdfPrinter(base + "/falta.pdf");
		impresor.run();
		assertTrue(salida.toString().startsWith("java.io.FileNotFoundException: " + base + "/falta.pdf"));
		assertEquals(1, impresor.getFinished());
	}

	private static MetPrinterService abrirYClick(String url) throws Exception {
		// The arguments fill the url, crr, frm, trm and prs parameters in that order.
		AppletPage.main(new String[] { url, "7", "F1", "T2", "3" });
		MetPrinterService applet = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				applet = (MetPrinterService) ((JFrame) f).getContentPane().getComponent(0);
		JButton boton = (JButton) applet.getContentPane().getComponent(0);
		// invokeAndWait returns only after the click handler has run on the event thread.
		SwingUtilities.invokeAndWait(boton::doClick);
		return applet;
	}

	private static void esperar(Callable<Boolean> condicion) throws Exception {
		// Polls up to 600 times at 100 ms, about a minute, and the final assert fails the test on
		// timeout.
		for (int i = 0; i < 600 && !condicion.call(); i++)
			Thread.sleep(100);
		assertTrue(condicion.call());
	}
}
