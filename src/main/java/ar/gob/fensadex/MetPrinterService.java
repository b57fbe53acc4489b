/*
 * An applet that shows a print button. Clicking it hides the button, shows an "Imprimiendo"
 * animated label, and starts a worker thread. The worker downloads a PDF from a URL built from the
 * applet parameters and prints every page on the default printer, on A4 in landscape. The outcome
 * reaches the hosting page through its JavaScript functions ok() or err(), and download failures
 * also show an error dialog. The downloaded document sits in pdfFile, which getFile fills and the
 * print callback reads, so printing only starts after a successful download.
 */
package ar.gob.fensadex;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;

public class MetPrinterService extends JApplet implements Printable {

	/**
		init Applet que atrapa el evento de click y 
		ejecuta un Hilo, se inicia el proceso de impresion
	**/
	
	
	private static final long serialVersionUID = 1L;
	private JButton btnPrint;
	/**
	 * Written by the worker thread in getFile and read by print during job.print on the same
	 * thread.
	 */
	private PDFFile pdfFile; // Downloaded PDF document to be printed.
	private javax.swing.JLabel label;
	private String banner="This is a simple Banner ";
	
	/**
	 * Any exception thrown during setup is caught and ignored, so a failure can leave the applet
	 * without its button.
	 */
	public void init() {
		try {
	         javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
	         this.setBackground(Color.WHITE);
	         btnPrint = new JButton("Imprimir");
	         btnPrint.addActionListener (
		        	 new ActionListener(){
		        		 
		        		 @Override
		        		public void actionPerformed(ActionEvent e){
		        			 // Runs on the event thread before the worker starts, so label is
		        			 // created before the worker's ocultarImagen uses it.
		        			 cargando();
		        			 try {	 
		        				 // Keeps the blocking download and the print job off the Swing
		        				 // event thread.
		        				 Thread t = new Thread (
		        				 	new Runnable () {
		        				 		@Override
										public void run () {
		        				 			iniciarProceso();
		        				 			// The label is hidden whatever the outcome, since
		        				 			// iniciarProceso reports errors itself and never
		        				 			// throws them here.
		        				 			ocultarImagen();
		        				 		}
		        				 	}
		        				 );
		        				 t.start();		        				 					 
		        			}catch(Exception ex){
								error(ex.toString());
								mostrarErr(); 
							} 
		        		 }
					
		        	 }
		        );
	         this.setLayout(new java.awt.FlowLayout());
	         this.add(btnPrint);
	         this.setSize(200, 200);	         
	      } catch (Exception e) {		}
			    
	}

	public void cargando() {
		btnPrint.setVisible(false);
		mostrarImagen();
	}
	
	private void mostrarImagen(){
		try{
			ImageIcon img = new ImageIcon(getClass().getResource("/images/495.GIF"));
			label = new javax.swing.JLabel(img);		
			label.setText("Imprimiendo");
			label.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
			label.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
			this.add(label);		
		}catch(Exception e){		}
	}
	
	/**
	 * The hosting page must define ok(). Evaluating it calls back into the browser through the
	 * plugin bridge.
	 */
	public void mostrarOk(){
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		win.eval("ok()");
	}
	
	public void mostrarErr(){
		ocultarImagen();
		netscape.javascript.JSObject win = netscape.javascript.JSObject.getWindow(this);
		win.eval("err()");
		
	}
	
	/**
	 * label must already exist, which only mostrarImagen ensures.
	 */
	private void ocultarImagen(){
		label.setVisible(false);
	}
	
	/**
	 * Printing is attempted only when the download and parse succeeded.
	 */
	private void iniciarProceso() {
		if(getFile())
			printPdf();
	}
		
	/**
	 * Reads the whole response into memory in 1024-byte chunks and wraps the bytes for PDFFile. On
	 * any failure it shows a dialog, calls err() on the page and returns false, and the input
	 * stream is closed in every case.
	 */
	private Boolean getFile(){
		DataInputStream dataIn = null;
		try{
			String url = getUrlPdfService();
			URL uri = new URL(url);
			URLConnection con = uri.openConnection();
			dataIn = new DataInputStream(con.getInputStream());
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while((dataIn != null) && ((len = dataIn.read(buf)) != -1)){
			        outputStream.write(buf, 0, len);
			}
			ByteBuffer buff = ByteBuffer.wrap(outputStream.toByteArray());
			pdfFile = new PDFFile(buff);
			outputStream.close();
		   	return true;
		}catch(Exception ex){
			error(ex.toString());
			mostrarErr(); 
			return false;
		}finally{
			try{ if(dataIn != null) dataIn.close(); }catch(Exception e){ }
		}
	}
	
	private String getUrlPdfService(){
		String path = this.getParameter("url");
		String correlativo = this.getParameter("crr");
		String formulario = this.getParameter("frm");
		String tramite = this.getParameter("trm");
		String presentacion= this.getParameter("prs");
		// For url "/svc", crr "5", frm "A", trm "T" and prs "P" this yields
		// "/svc?correlativo=5&formulario=A&tramite=T&presentacion=P". The values go in unencoded,
		// and a missing parameter is written as "null".
		return String.format("%s?correlativo=%s&formulario=%s&tramite=%s&presentacion=%s",path,correlativo,formulario,tramite,presentacion);
	}
	
	private void printPdf() {
		PrintService myPrinter = PrintServiceLookup.lookupDefaultPrintService();
		// With no default printer the page is told err() and nothing is printed.
		if(myPrinter != null) {
			PrinterJob job = PrinterJob.getPrinterJob();
			try{	            	           
				job.setPrintService(myPrinter);
				PageFormat pf = job.defaultPage();
				Paper paper = new Paper();
				// 595 x 842 points is A4 at 72 points per inch. Printing keeps 43 points from every
				// edge.
				paper.setSize(595.0, 842.0);
				paper.setImageableArea(43.0, 43.0, 509.0, 756.0);
				pf.setPaper(paper);   
				// In landscape, print() sees the imageable area as 756 wide by 509 tall. The
				// origin stays at 43,43, because 842 − (43 + 756) = 43.
				pf.setOrientation(PageFormat.LANDSCAPE);
				job.setPrintable(this, pf);
				job.print();
				// Reached only after job.print returns without throwing.
				mostrarOk();
			}catch(PrinterException e){
				mostrarErr(); 
			}catch(Exception pe){
				mostrarErr(); 
			}
		}else{
			mostrarErr(); 
		}
	}
		
	private void error(String message){
		JOptionPane.showMessageDialog(null,message,"Error",JOptionPane.ERROR_MESSAGE);
	}
	
    /**
     * PrinterJob passes 0-based indexes, while PDFFile pages start at 1. Returning NO_SUCH_PAGE
     * past the last page ends the job. The same index may be requested more than once, and each
     * call renders the page again.
     */
    public int print(Graphics g, PageFormat format, int index) throws PrinterException {        
		int pagenum = index + 1;
		if((pagenum >= 1) && (pagenum <= pdfFile.getNumPages())){
			Graphics2D g2d = (Graphics2D)g;	
			AffineTransform at = g2d.getTransform();				
			PDFPage pdfPage = pdfFile.getPage(pagenum);
			// The drawn size comes from the page's bounding box fitted to the imageable width and
			// height, placed at the imageable origin.
			Dimension dim = pdfPage.getUnstretchedSize((int)format.getImageableWidth(), (int)format.getImageableHeight(), pdfPage.getBBox());
			Rectangle bounds = new Rectangle((int)format.getImageableX(), (int)format.getImageableY(), dim.width,dim.height);
			PDFRenderer rend = new PDFRenderer(pdfPage, g2d, bounds, null, null);
			try {
				// Waits until the page is fully parsed, then draws it synchronously onto the
				// printer graphics.
				pdfPage.waitForFinish();
				rend.run();
			}catch (InterruptedException ie) {
				error(ie.toString());
			}
			// Restores the transform captured before rendering, so changes made by the renderer do
			// not carry into later drawing.
			g2d.setTransform(at);
			return PAGE_EXISTS;
		}else{
			return NO_SUCH_PAGE;
		}
	}
	 
}
