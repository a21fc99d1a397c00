/*
 * Exercises the curmoon applet in two ways. Whole-applet tests write an HTML page into a temporary
 * folder and open it with AppletViewer.main. They then find the frame it opened and poll the
 * applet's fields until run() has finished a pass. Calculation tests build a bare curmoon and
 * invoke its private methods by reflection through call(). The frame field links start() to the
 * @After close(), so a test that calls start() twice closes the first window itself. Helpers read
 * pixels of the moon image or of text canvases, or run one more pass of run() after shifting the
 * phase dates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.TimeZone;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class curmoon_test
{
    /**
     * Each test gets a fresh directory; the viewer takes the page's parent directory as the
     * document base, so an Image file written into this folder is found by its bare name.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    Frame frame = null;

  //  writes a page, starts it in AppletViewer and waits for the applet's first pass
  curmoon start( int width, int height, String params ) throws Exception
  {
    File page = folder.newFile();
    FileWriter writer = new FileWriter( page );
    writer.write( "<html><body><applet code=\"curmoon.class\" width=" + width + " height=" + height + ">\n" +
                  params + "</applet></body></html>\n" );
    writer.close();

    // AppletViewer.main builds the frame and calls init() and start() before it returns, so the
    // frame already exists for the search below.
    AppletViewer.main( new String[]{ page.getPath() } );
    // Frames disposed by earlier close() calls are no longer displayable, so the frame kept here
    // is a live one.
    for( Frame lframe : Frame.getFrames() )
      if( lframe.isDisplayable() )
        frame = lframe;
    // The viewer adds only the applet to its frame, so it is component 0.
    curmoon applet = (curmoon)frame.getComponent( 0 );

    //  oldAmountIlluminated leaves 2.0 at the end of the first pass, and the first paint draws the border
    for( int ii = 0; ii < 300 && (applet.oldAmountIlluminated == 2.0 || applet.imBorder == null); ii++ )
      Thread.sleep( 100 );
    // The loop gives up after 300 sleeps of 100 ms, about 30 seconds, and this assertion then
    // fails the test.
    assertTrue( "first pass done", applet.oldAmountIlluminated != 2.0 );
    return applet;
  }

  static String param( String name, String value )
  {
    // Names may be written in any case: the viewer lowercases both the name attribute and each
    // lookup, which is why "BorderWidth" still matches.
    return "<param name=\"" + name + "\" value=\"" + value + "\">\n";
  }

  @After
  public void close()
  {
    // close() may already have run during the test; once the frame is disposed it is no longer
    // displayable and a second call does nothing.
    if( frame != null && frame.isDisplayable() )
      frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ));
  }

  static Object call( Object target, String name, Class type, Object arg ) throws Exception
  {
    // The method must be declared in curmoon itself with exactly one parameter of the given type,
    // or getDeclaredMethod throws NoSuchMethodException.
    Method method = curmoon.class.getDeclaredMethod( name, type );
    method.setAccessible( true );
    return method.invoke( target, arg );
  }

  //  a Date whose local fields read the given UTC time, as run() passes them
  static Date utc( int year, int month, int day, int hour, int minute )
  {
    // The deprecated constructor takes the year minus 1900 and a zero-based month, so utc(2024, 4,
    // 12, 0, 0) becomes Date(124, 3, 12, 0, 0), read in the default time zone.
    return new Date( year-1900, month-1, day, hour, minute );
  }

  //  share of white among the white and dark grey pixels of the moon, and their mean column
  static double[] litShare( curmoon applet )
  {
    BufferedImage image = (BufferedImage)applet.moonCanvas.imMoon;
    double lit = 0, dark = 0, litX = 0;
    for( int y = 0; y < image.getHeight(); y++ )
      for( int x = 0; x < image.getWidth(); x++ ){
        int rgb = image.getRGB( x, y );
        if( rgb == Color.white.getRGB() ){ lit++; litX += x; }
        else if( rgb == Color.darkGray.getRGB() ) dark++;
      }
    // The second value is the mean column of lit pixels over the width: a lit mean at x 70 in a
    // 100-wide image gives 0.7, meaning the lit side is on the right.
    return new double[]{ lit/(lit+dark), litX/lit/image.getWidth() };
  }

  //  moves the phase dates so that now lies the given share of the way into the lunation
  static void lunationAt( curmoon applet, double share )
  {
    // getTimezoneOffset() is in minutes, positive west of UTC, so at UTC-5 the offset 300 moves
    // now back by 18,000,000 ms.
    long now = System.currentTimeMillis()-new Date().getTimezoneOffset()*60000L;
    // One quarter is seven days, 604,800,000 ms, so the five dates span 28 days.
    long quarter = 7*24*3600000L;
    // Date ii lies (ii - 4*share) quarters from now; for share 0.125 that is -0.5, 0.5, 1.5, 2.5
    // and 3.5 quarters, putting now one eighth of the way from date 0 to date 4.
    for( int ii = 0; ii <= 4; ii++ )
      applet.lunationDates[ii] = new Date( now+(long)((ii-share*4)*quarter ));
  }

  //  one more pass of run(), ended by an interrupt once it sleeps
  static void pass( curmoon applet ) throws Exception
  {
    applet.stop();
    Thread thread = new Thread( applet );
    applet.kicker = thread;
    thread.start();
    // TIMED_WAITING is taken as the sign that run() has finished its pass and is sleeping; the
    // loop also stops if the thread has already ended.
    while( thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING )
      Thread.sleep( 10 );
    thread.interrupt();
    // join returns only after run() has returned following the interrupt.
    thread.join();
  }

  //  what the canvas paints over a red background
  static BufferedImage shown( curmoon_text_canvas canvas )
  {
    // The red fill shows any pixel the canvas does not paint, so a black pixel proves that the
    // canvas painted it.
    BufferedImage image = new BufferedImage( canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB );
    Graphics graphics = image.getGraphics();
    graphics.setColor( Color.red );
    graphics.fillRect( 0, 0, image.getWidth(), image.getHeight());
    canvas.paint( graphics );
    graphics.dispose();
    return image;
  }

  static int visible( curmoon applet )
  {
    String text = applet.visibleCanvas.szText;
    // Drops the 9 characters of "Visible: " and the trailing '%', so "Visible: 42%" yields 42.
    return Integer.parseInt( text.substring( 9, text.length()-1 ));
  }

  @Test
  public void startShowsTitleAndBorder() throws Exception
  {
    curmoon applet = start( 100, 80, param( "bordercolor", "255,x" ) + param( "BorderWidth", "8" ));
    assertEquals( "curmoon Version 1.7 by Sam Example", frame.getTitle());
    assertEquals( new Dimension( 100, 80 ), applet.getSize());
    BufferedImage border = (BufferedImage)applet.imBorder;
    assertEquals( Color.black.getRGB(), border.getRGB( 0, 0 ));
    assertEquals( Color.red.getRGB(), border.getRGB( 3, 40 ));
    assertEquals( Color.black.getRGB(), border.getRGB( 7, 40 ));
    // An 8-pixel border leaves the moon canvas at 8,8 with size 100-16 by 80-16, that is 84 by 64.
    assertEquals( new Rectangle( 8, 8, 84, 64 ), applet.moonCanvas.getBounds());
    close();

    applet = start( 100, 80, param( "StrongBorder", "0" ));
    //  no black outer line: the raised light grey edge stands at 0,0
    assertEquals( Color.lightGray.brighter().getRGB(), ((BufferedImage)applet.imBorder).getRGB( 0, 0 ));
  }

  @Test
  public void layoutSharesWidthAndHeight() throws Exception
  {
    curmoon applet = start( 200, 150, param( "Column1", "Right;phase;visible,left,top;age" ) +
                            param( "Column2", "text1;text2;phase;text3" ) + param( "text1", "one" ) + param( "text3", "three" ));
    assertEquals( 5, applet.getComponentCount());
    assertNull( applet.moonCanvas );
    // Column 1 rows are 45 high and 94 wide from x 6; the Column 2 canvases start at x 100 with
    // rows 34 high.
    assertEquals( new Rectangle( 6, 6, 94, 45 ), applet.phaseCanvas.getBounds());
    assertEquals( new Rectangle( 6, 51, 94, 45 ), applet.visibleCanvas.getBounds());
    assertEquals( new Rectangle( 6, 96, 94, 45 ), applet.ageCanvas.getBounds());
    // The left and top options on visible give 1+8, while phase and age, which carry no options of
    // their own, both give 4+16.
    assertEquals( 4+16, applet.phaseCanvas.align );
    assertEquals( 1+8, applet.visibleCanvas.align );
    assertEquals( 4+16, applet.ageCanvas.align );
    // text2 has no param and the second phase entry adds no component, so the count is 5 and text3
    // sits directly below text1.
    curmoon_text_canvas text1 = (curmoon_text_canvas)applet.getComponent( 3 );
    curmoon_text_canvas text3 = (curmoon_text_canvas)applet.getComponent( 4 );
    assertEquals( "one", text1.szText );
    assertEquals( new Rectangle( 100, 6, 94, 34 ), text1.getBounds());
    assertEquals( "three", text3.szText );
    assertEquals( new Rectangle( 100, 40, 94, 34 ), text3.getBounds());
  }

  @Test
  public void moonDiscLitShareAndSide() throws Exception
  {
    curmoon applet = start( 160, 180, param( "Column1", "moon;visible;phase" ));
    double lit[] = litShare( applet );
    // The lit share of the disc must match the Visible percentage to within 3 points.
    assertEquals( visible( applet )/100.0, lit[0], 0.03 );
    String phase = applet.phaseCanvas.szText;
    boolean waxing = phase.contains( "Waxing" ) || phase.contains( "First" );
    boolean waning = phase.contains( "Waning" ) || phase.contains( "Last" );
    // At New or Full the name says neither waxing nor waning, so the side check is skipped.
    if( waxing || waning )
      assertEquals( waxing, lit[1] > 0.5 );
    close();

    applet = start( 160, 180, param( "Column1", "moon;visible;phase" ) + param( "InvertMoon", "1" ));
    double inverted[] = litShare( applet );
    // InvertMoon must keep the lit share while moving the lit side to the other half.
    assertEquals( lit[0], inverted[0], 0.03 );
    if( waxing || waning )
      assertEquals( waxing, inverted[1] < 0.5 );
  }

  //  lit and darkened pixels of the 40 by 40 picture, which must be centred on black
  static int[] pictureCounts( curmoon applet )
  {
    BufferedImage image = (BufferedImage)applet.moonCanvas.imMoon;
    int left = (image.getWidth()-40)/2;
    int top = (image.getHeight()-40)/2;
    int counts[] = { 0, 0 };
    for( int y = 0; y < image.getHeight(); y++ )
      for( int x = 0; x < image.getWidth(); x++ ){
        int rgb = image.getRGB( x, y );
        // Every pixel outside the centred 40 by 40 square must stay black.
        if( x < left || x >= left+40 || y < top || y >= top+40 )
          assertEquals( Color.black.getRGB(), rgb );
        else if( rgb == new Color( 200, 180, 150 ).getRGB())
          counts[0]++;
        else if( rgb == new Color( 40, 20, 0 ).getRGB())
          counts[1]++;
      }
    // Every pixel in the square must be either the picture's colour or the darkened colour, 1600
    // in all.
    assertEquals( 1600, counts[0]+counts[1] );
    return counts;
  }

  @Test
  public void moonPictureShadedAndCentred() throws Exception
  {
    BufferedImage picture = new BufferedImage( 40, 40, BufferedImage.TYPE_INT_RGB );
    for( int y = 0; y < 40; y++ )
      for( int x = 0; x < 40; x++ )
        picture.setRGB( x, y, new Color( 200, 180, 150 ).getRGB());
    ImageIO.write( picture, "png", new File( folder.getRoot(), "moon.png" ));

    curmoon applet = start( 112, 100, param( "Image", "moon.png" ) + param( "Column1", "moon;visible" ));
    int counts[] = pictureCounts( applet );
    int visible = visible( applet );
    assertEquals( visible > 0, counts[0] > 0 );
    assertEquals( visible < 100, counts[1] > 0 );

    //  the next minute's pass, on the same thread, shades the picture again for a new share
    String text = applet.visibleCanvas.szText;
    // A moon under half lit is moved to 0.375 of the lunation and a brighter one to 0.125, so the
    // share moves by a clear amount; the loop then waits up to 70 seconds for the applet's own
    // next pass to change the text.
    lunationAt( applet, visible < 50 ? 0.375 : 0.125 );
    for( int ii = 0; ii < 700 && applet.visibleCanvas.szText.equals( text ); ii++ )
      Thread.sleep( 100 );
    int later = pictureCounts( applet )[0];
    // The change must be more than 200 of the 1600 pixels, in the direction chosen above.
    assertTrue( counts[0] + " then " + later, visible < 50 ? later > counts[0]+200 : later < counts[0]-200 );
    close();

    applet = start( 112, 100, param( "Image", "missing.png" ) + param( "Column1", "moon;visible" ));
    assertNull( applet.imMoon );
    // Without the picture the drawn disc still has to match the share, with the looser tolerance
    // of 0.05.
    assertEquals( visible( applet )/100.0, litShare( applet )[0], 0.05 );
  }

  @Test
  public void textRowsFilled() throws Exception
  {
    String names[] = { "phase", "visible", "age", "lunation", "lastnewmoon", "firstquarter", "fullmoon", "lastquarter",
                       "nextnewmoon", "localtime", "utctime", "easter", "hebrew", "islamic", "text7,bottom" };
    String rows[] = { "Phase: (New|Full|(Waxing|Waning) (Crescent|Gibbous)|(First|Last) Quarter)",
                      "Visible: \\d{1,3}%", "Age: \\d+ days? \\d+ hours? \\d+ minutes?", "Lunation: \\d+",
                      "New: \\d+ \\w{3} \\d{4} \\d\\d:\\d\\d UTC", "First: .* UTC", "Full: .* UTC", "Last: .* UTC",
                      "Next New: .* UTC", "Local Time: \\d+ \\w{3} \\d{4} \\d\\d:\\d\\d", "UTC Time: .* UTC",
                      "Easter: \\d+ (Mar|Apr) \\d{4}", "Hebrew Date: [A-Z][\\w' ]+ \\(\\d+\\) \\d{4}",
                      "Islamic Date: [A-Z][\\w' -]+ \\(\\d+\\) \\d{4}", "free text" };
    curmoon applet = start( 300, 400, param( "Column1", String.join( ";", names )) + param( "text7", "free text" ));
    // Each name yields one canvas, in order, so component ii belongs to names[ii].
    assertEquals( rows.length, applet.getComponentCount());
    for( int ii = 0; ii < rows.length; ii++ ){
      String text = ((curmoon_text_canvas)applet.getComponent( ii )).szText;
      assertTrue( names[ii] + ": " + text, text != null && text.matches( rows[ii] ));
    }

    //  the moon waxes out of the New band: the phase row follows
    lunationAt( applet, 0.125 );
    // Resetting the stored share and the phase text gives the row a stale value that the pass has
    // to replace.
    applet.oldAmountIlluminated = 0.0;
    applet.phaseCanvas.setText( "Phase: New" );
    pass( applet );
    assertTrue( applet.phaseCanvas.szText, applet.phaseCanvas.szText.matches( "Phase: Wa(x|n)ing Crescent" ));

    //  bottom alignment: the lowest text pixels sit just above the descent
    curmoon_text_canvas text7 = (curmoon_text_canvas)applet.getComponent( 14 );
    BufferedImage image = shown( text7 );
    int lowest = 0;
    for( int y = 0; y < image.getHeight(); y++ )
      for( int x = 0; x < image.getWidth(); x++ )
        if( image.getRGB( x, y ) == Color.white.getRGB())
          lowest = y;
    // The lowest white row must lie within the descent plus 2 pixels of the bottom edge.
    assertTrue( "lowest row " + lowest, lowest >= image.getHeight()-text7.getFontMetrics( text7.getFont()).getDescent()-2 );

    //  a canvas made larger after its first paint is painted to its new edge
    text7.setSize( text7.getWidth()+40, text7.getHeight()+10 );
    image = shown( text7 );
    // A red corner here would mean the canvas kept painting only its old size.
    assertEquals( Color.black.getRGB(), image.getRGB( image.getWidth()-1, image.getHeight()-1 ));
  }

  @Test
  public void closingStopsTheUpdateThread() throws Exception
  {
    curmoon applet = start( 100, 80, "" );
    // The thread is captured before closing, since the test checks this same thread afterwards.
    Thread kicker = applet.kicker;
    assertTrue( kicker.isAlive());
    close();
    // Waits at most 10 seconds, so a thread that keeps running fails the assertion instead of
    // hanging the test.
    kicker.join( 10000 );
    assertFalse( kicker.isAlive());
    assertFalse( frame.isDisplayable());
  }

  @Test
  public void phaseDatesMatchKnownMoments() throws Exception
  {
    curmoon applet = new curmoon();
    call( applet, "initializeLunationData", Date.class, utc( 2024, 4, 12, 0, 0 ));
    // lunationDates[0] is expected to be the new moon before the given date and [2] the full moon,
    // each within 120,000 ms, two minutes.
    assertEquals( utc( 2024, 4, 8, 18, 21 ).getTime(), applet.lunationDates[0].getTime(), 120000.0 );

    applet = new curmoon();
    call( applet, "initializeLunationData", Date.class, utc( 2025, 3, 10, 0, 0 ));
    assertEquals( utc( 2025, 3, 14, 6, 55 ).getTime(), applet.lunationDates[2].getTime(), 120000.0 );
  }

  @Test
  public void easterInMarchAndApril() throws Exception
  {
    curmoon applet = new curmoon();
    // oldYear counts years since 1900, like the Date fields, and is set to match the year of the
    // date passed.
    applet.oldYear = 124;
    assertEquals( "Easter: 31 Mar 2024", call( applet, "formatEasterDateText", Date.class, utc( 2024, 6, 1, 0, 0 )));
    applet.oldYear = 125;
    assertEquals( "Easter: 20 Apr 2025", call( applet, "formatEasterDateText", Date.class, utc( 2025, 6, 1, 0, 0 )));
  }

  @Test
  public void timezoneOffsetRoundsToHalfHours() throws Exception
  {
    TimeZone zone = TimeZone.getDefault();
    String zones[] = { "GMT-05:45", "GMT-05:30", "GMT+05:45", "GMT+05:30" };
    // Expected offsets are in minutes, positive west of UTC; the 45-minute zones must round to 360
    // and -360, while the 30-minute zones keep 330 and -330.
    int offsets[] = { 360, 330, -360, -330 };
    try{
      for( int ii = 0; ii < zones.length; ii++ ){
        TimeZone.setDefault( TimeZone.getTimeZone( zones[ii] ));
        assertEquals( zones[ii], offsets[ii], call( new curmoon(), "calcTimezoneOffset", Date.class, new Date()));
      }
    }finally{
      // Restoring the default zone in finally keeps later tests from running in the zone this test
      // set.
      TimeZone.setDefault( zone );
    }
  }

  @Test
  public void hebrewDateAcrossCycles() throws Exception
  {
    // The cases include both Adar months of one leap year; the number in brackets is the month
    // number the text shows.
    Object cases[][] = {
      { utc( 2000, 1, 7, 0, 0 ), "Hebrew Date: Sh'vat (5) 5760" },
      { utc( 2026, 12, 17, 9, 0 ), "Hebrew Date: Tevet (4) 5787" },
      { utc( 2027, 2, 20, 12, 0 ), "Hebrew Date: Adar I (6) 5787" },
      { utc( 2027, 3, 20, 12, 0 ), "Hebrew Date: Adar II (7) 5787" },
      { utc( 2034, 8, 20, 12, 0 ), "Hebrew Date: Elul (12) 5794" },
      { utc( 1996, 9, 10, 0, 0 ), "Hebrew Date: Elul (12) 5756" },
    };
    for( Object item[] : cases ){
      curmoon applet = new curmoon();
      // Each case gets a fresh applet initialised for its own date before the Hebrew text is
      // formatted.
      call( applet, "initializeLunationData", Date.class, item[0] );
      assertEquals( item[1], call( applet, "formatHebrewDateText", Date.class, item[0] ));
    }
  }
}
