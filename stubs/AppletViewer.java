//  Stand-in for the applet host (the JDK's appletviewer), which JDK 17 no longer has.
//  It does the host's part and no more: reads the page's first <applet> and its <param>s,
//  creates the applet, shows it in a Frame and calls init() and start(); closing the
//  window calls stop() and destroy().
//
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends WindowAdapter implements AppletStub, AppletContext
{
    static final Pattern tagPattern = Pattern.compile( "<(applet|param)\\s([^>]*)>", Pattern.CASE_INSENSITIVE );
    static final Pattern attributePattern = Pattern.compile( "(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))" );

    Hashtable attributes = null;
    Hashtable params = new Hashtable();
    URL urBase;
    Applet applet;
    Frame frame;

  public static void main( String args[] ) throws Exception
  {
    new AppletViewer( new File( args[0] ).getAbsoluteFile());
  }

  AppletViewer( File page ) throws Exception
  {
    String stPage = new String( Files.readAllBytes( page.toPath()));
    urBase = page.getParentFile().toURI().toURL();

    //  the first <applet> tag and the <param> tags after it, up to </applet>
    //
    int end = stPage.toLowerCase().indexOf( "</applet>" );
    Matcher mt = tagPattern.matcher( end < 0 ? stPage : stPage.substring( 0, end ));
    while( mt.find()){
      Hashtable tag = readAttributes( mt.group( 2 ));
      if( mt.group( 1 ).equalsIgnoreCase( "applet" ) && attributes == null )
        attributes = tag;
      else if( attributes != null && tag.get( "name" ) != null && tag.get( "value" ) != null )
        params.put( tag.get( "name" ), tag.get( "value" ));
    }

    String stCode = (String)attributes.get( "code" );
    if( stCode.endsWith( ".class" ))
      stCode = stCode.substring( 0, stCode.length()-6 );
    int width = Integer.parseInt( (String)attributes.get( "width" ));
    int height = Integer.parseInt( (String)attributes.get( "height" ));

    applet = (Applet)Class.forName( stCode ).getDeclaredConstructor().newInstance();
    applet.setStub( this );

    //  size the applet and show the frame before init(), which reads bounds() and getFont();
    //  the applet is shown once init() has run, so that no paint comes before it
    //
    applet.setVisible( false );
    frame = new Frame( applet.getAppletInfo());
    frame.setLayout( null );
    frame.add( applet );
    frame.addNotify();
    Insets insets = frame.getInsets();
    frame.setSize( width+insets.left+insets.right, height+insets.top+insets.bottom );
    applet.setBounds( insets.left, insets.top, width, height );
    frame.addWindowListener( this );
    frame.setVisible( true );

    applet.init();
    applet.setVisible( true );
    applet.start();
  }

  //  attribute names are lowercased, as applet hosts match them case-insensitively
  private final Hashtable readAttributes( String stTag )
  {
    Hashtable tag = new Hashtable();
    Matcher mt = attributePattern.matcher( stTag );

    while( mt.find()){
      String stValue = mt.group( 3 ) != null ? mt.group( 3 ) : mt.group( 4 ) != null ? mt.group( 4 ) : mt.group( 5 );
      String stName = mt.group( 1 ).toLowerCase();
      tag.put( stName, stName.compareTo( "name" ) == 0 ? stValue.toLowerCase() : stValue );
    }

    return tag;
  }

  public void windowClosing( WindowEvent e )
  {
    applet.stop();
    applet.destroy();
    frame.dispose();
  }

  //  AppletStub
  //
  public boolean isActive()
  {
    return frame.isDisplayable();
  }

  public URL getDocumentBase()
  {
    return urBase;
  }

  public URL getCodeBase()
  {
    return urBase;
  }

  public String getParameter( String name )
  {
    return (String)params.get( name.toLowerCase());
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize( int width, int height )
  {
  }

  //  AppletContext
  //
  public Image getImage( URL url )
  {
    return Toolkit.getDefaultToolkit().getImage( url );
  }

  public AudioClip getAudioClip( URL url )
  {
    return null;
  }

  public Applet getApplet( String name )
  {
    return null;
  }

  public Enumeration getApplets()
  {
    return new Vector().elements();
  }

  public void showDocument( URL url )
  {
  }

  public void showDocument( URL url, String target )
  {
  }

  public void showStatus( String status )
  {
  }

  public void setStream( String key, InputStream stream )
  {
  }

  public InputStream getStream( String key )
  {
    return null;
  }

  public Iterator getStreamKeys()
  {
    return new Vector().iterator();
  }
}
