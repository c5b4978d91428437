import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Stand-in for the browser's applet host, which no current browser or JDK provides. It does the
 * host's part and no more: a Frame with the applet and a one-line status label, the AppletStub
 * and AppletContext that the applet calls, and init, start, stop and destroy in a host's order.
 * The codebase is the folder, or the jar's root, that holds the applet's class.
 */
public class AppletViewer implements AppletStub, AppletContext {
   final Applet applet;
   final Frame frame;
   final Label status = new Label();
   final URL base;
   boolean active;

   /**
    * Sets the applet up and calls init() while it is not yet shown.
    */
   AppletViewer(Applet applet, int width, int height) throws MalformedURLException {
      this.applet = applet;
      String name = applet.getClass().getName();
      base = new URL(applet.getClass().getResource(name + ".class"), ".");
      frame = new Frame(name);
      applet.setStub(this);
      // Before the applet has a peer: AWT may paint it from then on, and paint needs init's Img.
      applet.init();
      applet.setPreferredSize(new Dimension(width, height));
      frame.add(applet, BorderLayout.CENTER);
      frame.add(status, BorderLayout.SOUTH);
      frame.pack();
      // The status text does not widen the applet.
      Insets insets = frame.getInsets();
      frame.setSize(width + insets.left + insets.right, frame.getHeight());
      frame.addWindowListener(new WindowAdapter() {
         public void windowIconified(WindowEvent e) { stopApplet(); }
         public void windowDeiconified(WindowEvent e) { startApplet(); }
         public void windowClosing(WindowEvent e)
         {
            stopApplet();
            AppletViewer.this.applet.destroy();
            System.exit(0);
         }
      });
   }

   public static void main(String[] args) throws MalformedURLException {
      AppletViewer viewer = new AppletViewer(new Coal(), 240, 200);
      viewer.frame.setVisible(true);
      viewer.startApplet();
   }

   /**
    * A host starts or stops an applet once per visit, so a second call does nothing.
    */
   void startApplet() {
      if (!active) { active = true; applet.start(); }
   }

   void stopApplet() {
      if (active) { active = false; applet.stop(); }
   }

   // AppletStub
   public boolean isActive() { return active; }
   /**
    * Unlike a browser, which gives the page's URL, the document base here is the codebase.
    */
   public URL getDocumentBase() { return base; }
   public URL getCodeBase() { return base; }
   /**
    * Every parameter reads as null, as from a page with no param tags.
    */
   public String getParameter(String name) { return null; }
   public AppletContext getAppletContext() { return this; }
   public void appletResize(int width, int height) {}

   // AppletContext
   public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
   public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
   public void showStatus(String text) { status.setText(text); }
   public Applet getApplet(String name) { return null; }
   public Enumeration<Applet> getApplets() { return null; }
   public void showDocument(URL url) {}
   public void showDocument(URL url, String target) {}
   public void setStream(String key, InputStream stream) {}
   public InputStream getStream(String key) { return null; }
   public Iterator<String> getStreamKeys() { return null; }
}
