/*
 * A Runnable that downloads a PDF from a given URL and prints every page on the default printer,
 * on A4 in landscape. It also serves as the Printable that the print job calls back for each page.
 * run first loads the whole document into pdfFile and then starts the job, which reads pdfFile
 * through print. Errors are written to standard output rather than shown to the user.
 */
package ar.gob.fensadex;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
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

public class PdfPrinter implements Runnable,Printable {
	
	/**
		Hilo que pide el archivo Pdf al servicio,
		luego se envia la impresion 
	**/

		private String url;
		private PDFFile pdfFile; // Downloaded PDF document to be printed.
		/**
		 * run sets this to 1 when the download fails. Nothing in this class sets any other value,
		 * so it stays 0 after a print attempt.
		 */
		private int finished;
		/**
		 * Set only by the Applet constructor, which leaves url null.
		 */
		private Applet applet; 
		
		public int getFinished() {
			return finished;
		}

		public void setFinished(int finished) {
			this.finished = finished;
		}
		
		
		public PdfPrinter(String url)
		{
		  this.url=url;
		}

		public PdfPrinter(Applet applet)
		{
		  this.applet=applet;
		}
		
		/**
		 * Needs url, which only the String constructor sets.
		 */
		public void run(){
			if(getFile())
				printPdf();
			else
				setFinished(1);
		}
		
		/**
		 * Needs applet, so it works only on an instance built with the Applet constructor.
		 * Failures, including a missing image resource, are printed and otherwise ignored.
		 */
		private void setImage (){
			try{
				ImageIcon img = new ImageIcon(getClass().getResource("/images/495.GIF"));
				javax.swing.JLabel label = new javax.swing.JLabel(img);		
				label.setText("Imprimiendo");
				label.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
				label.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
				
				this.applet.add(label);	
			}catch(Exception ex){
				System.out.println(ex.toString());
			}
		}

		/**
		 * Buffers the full response in memory before parsing. Any exception, such as a null or
		 * malformed url, an I/O error or an unreadable PDF, is printed and turns into false. The
		 * stream is closed in finally.
		 */
		private Boolean getFile(){
			DataInputStream dataIn = null;
			try{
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
				System.out.println(ex.toString());
				return false;
			}finally{
				try{ if(dataIn != null) dataIn.close(); }catch(Exception e){ }
			}
		}	
		
		private void printPdf() {
			PrintService myPrinter = PrintServiceLookup.lookupDefaultPrintService();
			// With no default printer only "ERROR" is printed, and finished is left unchanged.
			if(myPrinter != null) {
				PrinterJob job = PrinterJob.getPrinterJob();
				try{	            	           
					job.setPrintService(myPrinter);
					PageFormat pf = job.defaultPage();
					Paper paper = new Paper();
					// A4 in points, with printing keeping 43 points from every edge.
					// Landscape is applied afterwards, so print() sees the dimensions swapped.
					paper.setSize(595.0, 842.0);
					paper.setImageableArea(43.0, 43.0, 509.0, 756.0);
					pf.setPaper(paper);   
					pf.setOrientation(PageFormat.LANDSCAPE);
					job.setPrintable(this, pf);
					// Blocks until every page has been handed to print. Failures are only printed.
					job.print();
				}catch(PrinterException e){
					System.out.println(e.toString());  
				}catch(Exception pe){
					System.out.println(pe.toString());
				}
			}else{
				System.out.println("ERROR");  
			}
		}
		
		public int print(Graphics g, PageFormat format, int index) throws PrinterException {        
			int pagenum = index + 1;
			// Converts the job's 0-based index to PDFFile's 1-based page number. NO_SUCH_PAGE ends
			// the job after the last page.
			if((pagenum >= 1) && (pagenum <= pdfFile.getNumPages())){
				Graphics2D g2d = (Graphics2D)g;	
				AffineTransform at = g2d.getTransform();				
				PDFPage pdfPage = pdfFile.getPage(pagenum);
				Dimension dim = pdfPage.getUnstretchedSize((int)format.getImageableWidth(), (int)format.getImageableHeight(), pdfPage.getBBox());
				Rectangle bounds = new Rectangle((int)format.getImageableX(), (int)format.getImageableY(), dim.width,dim.height);
				PDFRenderer rend = new PDFRenderer(pdfPage, g2d, bounds, null, null);
				try {
					// Lets the page finish parsing before the renderer draws it onto the printer
					// graphics.
					pdfPage.waitForFinish();
					rend.run();
				}catch (InterruptedException ie) {
					System.out.println(ie.toString());
				}
				// Puts back the transform saved before rendering.
				g2d.setTransform(at);
				return PAGE_EXISTS;
			}else{
				return NO_SUCH_PAGE;
			}
		}
		
}
