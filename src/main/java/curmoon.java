/*
 * Shows the moon's current phase as an AWT applet. init reads applet parameters into columns of
 * text canvases and at most one moon canvas, placed by a moving layout rectangle, and start runs a
 * thread whose run loop wakes once a minute. Each pass shifts the clock by the rounded time-zone
 * offset so the deprecated local Date getters read UTC, computes the five phase dates of the
 * current lunation with a periodic-term series, and interpolates the lit fraction between them
 * with a cosine. The moon is redrawn into an off-screen image only when the rounded percentage
 * changes, either as a drawn disk or as a loaded picture darkened through a mask, and each text
 * canvas is refreshed from the same values. The phase dates and the three calculated lunation
 * fields are shared state: calcLunationNumber reads the calibration that initializeLunationData
 * rewrites after each fresh set of dates, and the Hebrew and Islamic dates are counted in
 * lunations from it.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class curmoon extends Applet implements Runnable
{
    //  time constants
    //
    static final long secondsInMinute = 60;
    static final long secondsInHour = secondsInMinute * 60;
    static final long secondsInDay = secondsInHour * 24;

    //  lunar constants
    //
    static final double secondsInLunarPeriod = 2551442.9;
    /**
     * About 29.53 days; run multiplies the fractional part of a lunation count by it to get days
     * into the current cycle.
     */
    static final double daysInLunarPeriod = secondsInLunarPeriod / secondsInDay;
    //  reference date (seconds since 1970) and its lunation number
    static final long knownEpochDate = 811976100;
    static final int knownEpochLunationNumber = 900;
    //  lunation number offset used by the phase series
    static final int lunationOffset = 953;
    //  Hebrew calendar cycle epoch (lunation number) and year
    static final int hCycleEpoch = 912;
    static final int hCycleYear = 5757;
    //  Islamic calendar epoch (lunation number) and year
    static final int iCycleEpoch = 896;
    static final int iYear = 1416;

    /**
     * Worker thread handle and loop flag: run keeps looping while it is non-null, start creates it
     * only when it is null, and stop clears it.
     */
    Thread kicker = null;
    /**
     * Frame width in pixels; content is inset by it on every side, and paint draws the bevels only
     * when it exceeds 1 or 2.
     */
    int sizeBorder = 6;
    int sizeStrongBorder = 1;
    /**
     * Set only by the InvertMoon value "1"; for the drawn disk it swaps which side is lit, for a
     * loaded picture it turns the result 180 degrees.
     */
    boolean invertMoon = false;

    /**
     * Moon canvas buffer, created once in run at the canvas size and filled black; each redraw
     * paints over it and hands it to moonCanvas.
     */
    Image imOffScreen = null;
    Image imBorder = null;
    Image imMoon = null;
    String szImage = null;
    double oldPercent = -1.0;   // illuminated percentage last drawn
    /**
     * Starts at 2.0, outside the 0 to 1 range of a real value, so the first pass always differs
     * and the visible and phase texts get set.
     */
    double oldAmountIlluminated = 2.0;
    int oldYear = 0; // so Easter only calculated once/year

    //  5 dates at lunation intervals
    //
    Date nextLunationDate = new Date(0);
    /**
     * Indexes 0 to 4 hold last new moon, first quarter, full, last quarter and next new moon, all
     * in the same UTC-shifted frame as run's tmpDate.
     */
    Date lunationDates[] = new Date[5];

    curmoon_moon_canvas moonCanvas = null;
    curmoon_text_canvas visibleCanvas = null;
    curmoon_text_canvas phaseCanvas = null;
    curmoon_text_canvas ageCanvas = null;

    curmoon_text_canvas lunationCanvas = null;
    curmoon_text_canvas lastNewMoonCanvas = null;
    curmoon_text_canvas firstQuarterCanvas = null;
    curmoon_text_canvas fullMoonCanvas = null;
    curmoon_text_canvas lastQuarterCanvas = null;
    curmoon_text_canvas nextNewMoonCanvas = null;

    curmoon_text_canvas localTimeCanvas = null;
    curmoon_text_canvas utcTimeCanvas = null;

    curmoon_text_canvas easterCanvas = null;

    curmoon_text_canvas hebrewDateCanvas = null;
    curmoon_text_canvas islamicDateCanvas = null;

    /**
     * Layout cursor for init: x and y give where the next canvas goes, width is the column width
     * and height the row height.
     */
    Rectangle recCanvas = new Rectangle();

    /**
     * Applet bounds captured once in init; layout and paint both size themselves from it.
     */
    Rectangle rec;
    Color crBorder;
    /**
     * Calibration read by calcLunationNumber: a reference new moon in seconds, its lunation number
     * and the lunation length; they start at the known epoch and are rewritten by
     * initializeLunationData.
     */
    long calculatedLunationDate = knownEpochDate;
    int calculatedLunationNumber = knownEpochLunationNumber;
    double calculatedSecondsInCalculatedLunation = secondsInLunarPeriod;


  public String getAppletInfo()
  {
    return "curmoon Version 1.7 by Sam Example";
  }

  /**
   * Reads the applet parameters and lays out canvases column by column; a column string is a
   * ;-separated list of entries, each a name followed by up to two comma-separated alignment
   * words.
   */
  public void init()
  {
    Vector vcst = new Vector();

    //  initialize lunation dates to time 0 so that they
    //  are calculated on the first pass of run()
    //
    for( int ii = 0; ii <= 4; ii++ )
      lunationDates[ii] = new Date( 0 );

    String stParm;
    String stTok;

    rec = bounds();

    if(( stParm = getParameter( "BorderColor" )) == null )
      crBorder = Color.lightGray;
    else
      crBorder = initColor( stParm );

    if(( stParm = getParameter( "BorderWidth" )) != null ){
      // Integer.valueOf throws NumberFormatException on a non-numeric value, which ends init.
      sizeBorder = Integer.valueOf(stParm).intValue();
    }

    // Only the value "0" turns the one-pixel strong border off; a missing or any other value keeps
    // it.
    if(( stParm = getParameter( "StrongBorder" )) == null ){
      sizeStrongBorder = 1;
    }else if( stParm.compareTo( "0" ) == 0 ){
      sizeStrongBorder = 0;
    }else{
      sizeStrongBorder = 1;
    }

    if(( stParm = getParameter( "InvertMoon" )) != null && stParm.compareTo("1") == 0 ){
      invertMoon = true;
    }

    int canvasColumnCount = 0;
    // Reads Column1, Column2 and so on, stopping at the first missing number; lowercasing means
    // entry names and text parameter keys are matched in lowercase.
    while(( stParm = getParameter( "Column" + (canvasColumnCount+1))) != null ){
      vcst.addElement( stParm.toLowerCase() );
      canvasColumnCount++;
    }

    // With no columns given the applet shows just the moon.
    if( canvasColumnCount == 0){
      vcst.addElement( "moon" );
      canvasColumnCount = 1;
    }

    FontMetrics canvasFontMetrics = getFontMetrics( getFont() );
    recCanvas.x = sizeBorder;
    recCanvas.y = sizeBorder;
    // Columns share the inner width equally, e.g. width 300 with border 6 and two columns gives
    // (300-12)/2 = 144 pixels each.
    recCanvas.width = (rec.width-(2*sizeBorder))/ canvasColumnCount;
    // Default row height is one and a half font heights, e.g. 14 gives 21.
    recCanvas.height = canvasFontMetrics.getHeight()*3/2;

    szImage = getParameter( "Image" );

    setLayout( null );

    int intCurrentAlignment;
    for( int ii = 0; ii < canvasColumnCount; ii++ ){
      stParm = (String)vcst.elementAt( ii );

      StringTokenizer st = new StringTokenizer( stParm, ";" );
      Vector vcstCanvases = new Vector();

      int tokenCount = 0;

      //  left and middle
      intCurrentAlignment = curmoon_text_canvas.alignLeft | curmoon_text_canvas.alignMiddle;

      boolean moonThisColumn = false;

      while( st.hasMoreTokens() == true ){
	stTok = st.nextToken();

	vcstCanvases.addElement( stTok );

        if( stTok.startsWith( "moon" )){
          moonThisColumn = true;
        }

	// Bare alignment words take no row, so tokenCount counts only the other entries, which share
	// the column height below.
	if( !( stTok.compareTo( "left" ) == 0 ||
               stTok.compareTo( "center" ) == 0 ||
	       stTok.compareTo( "right" ) == 0 ||
               stTok.compareTo( "top" ) == 0 ||
               stTok.compareTo( "middle" ) == 0 ||
	       stTok.compareTo( "bottom" ) == 0 )){

	  tokenCount++;
	}
      }

      // A moon column keeps font-based rows and the moon takes what is left; otherwise rows divide
      // the height, e.g. (200-2*(6+1))/4 = 46 for four entries.
      if( moonThisColumn == true ){
        recCanvas.height = canvasFontMetrics.getHeight()*3/2;
      }else{
        recCanvas.height = (rec.height-(2*(sizeBorder+sizeStrongBorder)))/tokenCount;
      }

      for( int jj = 0; jj < vcstCanvases.size(); jj++ ){
	stParm = (String)vcstCanvases.elementAt( jj );

	st = new StringTokenizer( stParm, "," );

	String stToken0 = null;
	String stToken1 = null;
	String stToken2 = null;

	if( st.hasMoreTokens() == true )
	  stToken0 = st.nextToken();

	if( st.hasMoreTokens() == true )
	  stToken1 = st.nextToken();

	if( st.hasMoreTokens() == true )
	  stToken2 = st.nextToken();

	if( stToken0 != null ){
	  // The name runs through initTextAlign too: a real name leaves the alignment as is, while a
	  // bare alignment word changes it for every later entry in this column.
	  intCurrentAlignment = initTextAlign( intCurrentAlignment, stToken0 );

	  //  alignment given after the canvas name applies to that canvas only
	  int canvasAlignment = initTextAlign( initTextAlign( intCurrentAlignment, stToken1 ), stToken2 );

	  // Only the first moon entry is used; a later one matches no branch and takes no space.
	  if( stToken0.compareTo( "moon" ) == 0 &&
	      moonCanvas == null ){
	    // The moon gets the column height minus the bottom border and one row for each later
	    // entry, alignment entries included, e.g. 200-6-6-2*21 = 146 at the top of a three-entry
	    // column.
	    int recCanvasHeight = rec.height-recCanvas.y-sizeBorder-((vcstCanvases.size()-1-jj)*recCanvas.height);

	    moonCanvas = new curmoon_moon_canvas();
	    add( moonCanvas );
	    moonCanvas.reshape( recCanvas.x, recCanvas.y, recCanvas.width, recCanvasHeight );

	    // Moves the cursor below the moon so later rows follow it.
	    recCanvas.y += recCanvasHeight;
	  }else if( stToken0.compareTo( "phase" ) == 0 &&
	      phaseCanvas == null ){
	    // Each kind of text canvas is made once; a repeat of its name matches no branch, so it
	    // adds nothing and takes no row.
	    phaseCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "visible" ) == 0 &&
	      visibleCanvas == null ){
	    visibleCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "age" ) == 0 &&
	      ageCanvas == null ){
	    ageCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "lunation" ) == 0 &&
	      lunationCanvas == null ){
	    lunationCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "lastnewmoon" ) == 0 &&
	      lastNewMoonCanvas == null ){
	    lastNewMoonCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "firstquarter" ) == 0 &&
	      firstQuarterCanvas == null ){
	    firstQuarterCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "fullmoon" ) == 0 &&
	      fullMoonCanvas == null ){
	    fullMoonCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "lastquarter" ) == 0 &&
	      lastQuarterCanvas == null ){
	    lastQuarterCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "nextnewmoon" ) == 0 &&
	      nextNewMoonCanvas == null ){
	    nextNewMoonCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "localtime" ) == 0 &&
	      localTimeCanvas == null ){
	    localTimeCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "utctime" ) == 0 &&
	      utcTimeCanvas == null ){
	    utcTimeCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "easter" ) == 0 &&
	      easterCanvas == null ){
	    easterCanvas = initTextCanvas( canvasAlignment );
	  }else if( stToken0.compareTo( "hebrew" ) == 0 &&
              hebrewDateCanvas == null ){
            hebrewDateCanvas = initTextCanvas( canvasAlignment );
          }else if( stToken0.compareTo( "islamic" ) == 0 &&
              islamicDateCanvas == null ){
            islamicDateCanvas = initTextCanvas( canvasAlignment );
          }else if( stToken0.startsWith( "text" )){
            if( (stParm = getParameter( stToken0 )) != null ){
              initTextCanvas( canvasAlignment ).setText( stParm );
            }
          }
	}
      }

      // The next column starts one column width to the right, back at the top border.
      recCanvas.x += recCanvas.width;
      recCanvas.y = sizeBorder;
    }

    return;
  }

  //  alignment bits: left 1, center 2, right 4 / top 8, middle 16, bottom 32
  private final int initTextAlign( int alignment, String stToken )
  {
    int alignH = 0;
    int alignV = 0;

    // A null token, or a word naming neither axis, returns the alignment unchanged.
    if( stToken != null ){
      if( stToken.compareTo( "left" ) == 0 )
	alignH = curmoon_text_canvas.alignLeft;
      else if( stToken.compareTo( "center" ) == 0 )
	alignH = curmoon_text_canvas.alignCenter;
      else if( stToken.compareTo( "right" ) == 0 )
	alignH = curmoon_text_canvas.alignRight;

      if( stToken.compareTo( "top" ) == 0 )
        alignV = curmoon_text_canvas.alignTop;
      else if( stToken.compareTo( "middle" ) == 0 )
        alignV = curmoon_text_canvas.alignMiddle;
      else if( stToken.compareTo( "bottom" ) == 0 )
        alignV = curmoon_text_canvas.alignBottom;

      // Setting one axis keeps the other's bits. Example: 17 (left, middle) with "right" gives
      // 16+4 = 20.
      if( alignH != 0 )
	alignment = (alignment & curmoon_text_canvas.alignV) + alignH;

      if( alignV != 0 )
	alignment = (alignment & curmoon_text_canvas.alignH) + alignV;
    }

    return alignment;
  }

  /**
   * Adds a text canvas at the cursor, one row high, and moves the cursor down one row; init relies
   * on this to stack canvases.
   */
  private final curmoon_text_canvas initTextCanvas( int alignment )
  {
    curmoon_text_canvas lcurmoon_text_canvas = new
      curmoon_text_canvas( alignment );

    add( lcurmoon_text_canvas );
    lcurmoon_text_canvas.reshape(recCanvas.x, recCanvas.y, recCanvas.width, recCanvas.height);
    recCanvas.y += recCanvas.height;

    return lcurmoon_text_canvas;
  }

  private final Color initColor( String stParm )
  {
    // Parses "red,green,blue"; parsing stops at the first missing or non-numeric part, leaving it
    // and the later ones 0, e.g. "255,128" gives 255,128,0.
    StringTokenizer st = new StringTokenizer( stParm, "," );
    int red = 0;
    int green = 0;
    int blue = 0;

    try{
      red = Integer.valueOf( st.nextToken()).intValue();
      green = Integer.valueOf( st.nextToken()).intValue();
      blue = Integer.valueOf( st.nextToken()).intValue();
    }catch( Exception e ){
    }

    // Values outside 0 to 255 make the Color constructor throw IllegalArgumentException, which
    // this method does not catch.
    return new Color( red, green, blue );
  }

  /**
   * Body of the worker thread: one-time moon setup, then a loop that recomputes everything for the
   * current minute and sleeps to the next minute boundary, ending when kicker is cleared or the
   * sleep is interrupted.
   */
  public void run()
  {
    Thread.currentThread().setPriority( Thread.NORM_PRIORITY-1);

    Date currentDate = new Date();
    Date tmpDate = new Date();
    double amountIlluminated;
    double percent;

    Image transform = null;
    int transformData[] = null;
    int maskData[] = null;
    PixelGrabber pgSrc = null;
    PixelGrabber pgMsk = null;

    Rectangle recMoonCanvas = null;
    int radiusMoon = 0;
    if( moonCanvas != null ){
      recMoonCanvas = moonCanvas.bounds();
      // Two pixels under half the canvas height, e.g. height 104 gives 50; rows are drawn from y =
      // 0 to 2*radius-1.
      radiusMoon = recMoonCanvas.height/2-2;

      // Black background so the area outside the disk stays black on every redraw.
      if( imOffScreen == null ){
        imOffScreen = createImage( recMoonCanvas.width, recMoonCanvas.height );

        Graphics graphic = imOffScreen.getGraphics();
        graphic.setColor( Color.black );
        graphic.fillRect( 0, 0, recMoonCanvas.width, recMoonCanvas.height );
        graphic.dispose();
      }

      // Loads the picture once and blocks on MediaTracker until it is done; on a load error or
      // exception imMoon stays null and the drawn disk is used.
      if( szImage != null && imMoon == null ){
        try{
          URL urCodeBase = getCodeBase();
          MediaTracker mediaTracker = new MediaTracker( this );
          Image lImMoon = getImage( urCodeBase, szImage );
          mediaTracker.addImage( lImMoon, 0 );
          mediaTracker.waitForAll();
          if( mediaTracker.isErrorAny() == false ){
            imMoon = lImMoon;
          }
        }catch( Exception e ){
        }
      }
    }

    while( kicker != null ){
      //  truncate to the minute
      //
      currentDate.setTime( (System.currentTimeMillis()/60000) * 60000 );
      // tmpDate is the minute shifted by the rounded zone offset, so local getters such as
      // getHours read UTC; the phase dates from julianToDate live in the same shifted frame, which
      // keeps the comparisons below consistent.
      tmpDate.setTime( currentDate.getTime()+
			calcTimezoneOffset( currentDate )*
			secondsInMinute*1000 );

      // initialize lunation dates on the first pass
      //
      if( lunationDates[0].getTime() == 0 ){
	// Gives the interval search below real dates before the nextLunationDate check further on
	// runs.
	initializeLunationData( tmpDate );
      }

      //  days elapsed in the current lunation
      //
      double dbLunationNumber = (tmpDate.getTime()/1000-knownEpochDate)/secondsInLunarPeriod;
      double dbMoonCycleTime = daysInLunarPeriod*
	( dbLunationNumber - (long)dbLunationNumber );

      //  find the phase interval containing the current time
      //
      int amountIlluminatedIdx = 3;
      while( amountIlluminatedIdx > 0 && tmpDate.getTime() < lunationDates[amountIlluminatedIdx].getTime() ){
        amountIlluminatedIdx--;
      }

      //  use cosine for fractional part, 0 pegged
      //  to previous phase date, to approximate lunar cycle
      //
      amountIlluminated = (1.0-Math.cos( 2*Math.PI *
					 (((((float)tmpDate.getTime())
					    -lunationDates[amountIlluminatedIdx].getTime())
					   /((float)lunationDates[amountIlluminatedIdx+1].getTime()
					     -lunationDates[amountIlluminatedIdx].getTime()))/4+
					  (float)amountIlluminatedIdx/4.0)))/2.0 ;

      //  redraw the moon only when the illuminated percentage changes
      //
      if( moonCanvas != null &&
	  ((percent = (long)((amountIlluminated+0.005)*100.0)) != oldPercent) ){
	// percent is the illumination rounded to a whole percent, e.g. 0.4951 gives 50. oldPercent
	// starts at -1, so the first pass always draws.
	oldPercent = percent;

	Graphics graphic;
	graphic = imOffScreen.getGraphics();

	// No picture: the disk is drawn row by row, the shadow part first and then the lit part.
	if( imMoon == null ){
	  Color shadow;
	  Color light;

	  // In the first half of the cycle, or the second with invertMoon, the dark part is drawn on
	  // the left; otherwise the colors swap and percent is flipped so the lit part, still percent
	  // wide, lands on the left.
	  if( (dbMoonCycleTime/daysInLunarPeriod) < 0.5 && invertMoon == false ||
	      (dbMoonCycleTime/daysInLunarPeriod) >= 0.5 && invertMoon == true ){
	    shadow = Color.darkGray;
	    light = Color.white;
	  }else{
	    shadow = Color.white;
	    light = Color.darkGray;
	    percent = 100.0-percent;
	  }

	  // Rows from -(r-1) to r map to y = ii+r-1, covering 0 to 2r-1.
	  for( int ii = -(radiusMoon-1); ii <= radiusMoon; ii++ ){
	    // Chord width of the disk at this row, largest at the center row.
	    double width = 2.0*(Math.sqrt( radiusMoon*radiusMoon - ii*ii ));

	    // Shadow takes (100-percent)% of the chord and the start moves left by half the lit width
	    // so both together are centered: r 50, row 0, percent 30, canvas 120 gives shadow 10 to 80
	    // and light 80 to 110.
	    int horizShadow = (int)(width*(100.0-percent)/100.0);
            int horizStart = (recMoonCanvas.width-horizShadow)/2;
            if( percent != 0.0 ){
              horizStart -= (int)(width*percent/200.0);
            }

            if( percent != 100.0 ){
              graphic.setColor( shadow );
              graphic.drawLine( horizStart, ii+radiusMoon-1, horizStart+horizShadow, ii+radiusMoon-1 );
            }

            if( percent != 0.0 ){
              int horizLight = (int)(width*percent/100.0);
              graphic.setColor( light );
              graphic.drawLine( horizStart+horizShadow, ii+radiusMoon-1, horizStart+horizShadow+horizLight, ii+radiusMoon-1 );
            }
          }
	}else{
          // Picture branch: builds a black and white mask of the dark part, then darkens the
          // picture's pixels under the mask.
          boolean ready1 = false;
          boolean ready2 = false;
          Color shadow;
          Color light;

          int transformW = imMoon.getWidth(this);
          int transformH = imMoon.getHeight(this);

          // Here invertMoon does not change the colors; it reverses both pixel arrays further down
          // instead.
          if( (dbMoonCycleTime/daysInLunarPeriod) < 0.5 ){
            shadow = Color.darkGray;
            light = Color.white;
          }else{
            shadow = Color.white;
            light = Color.darkGray;
            percent = 100.0-percent;
          }

          // Buffers are made on the first redraw of this run call, sized to the picture, and
          // reused after.
          if( transform == null ){
            transform = createImage( transformW, transformH );
            transformData = new int[ transformW*transformH ];
            maskData = new int[ transformW*transformH ];
          }

          // Both are grabbed again on each pass: transformData holds the last shaded picture.
          pgSrc = new PixelGrabber( imMoon, 0, 0, transformW, transformH, transformData, 0, transformW );
          // This grabber reads the transform image, so it is grabbed only after the mask is drawn
          // below.
          pgMsk = new PixelGrabber( transform, 0, 0, transformW, transformH, maskData, 0, transformW );

          try{
            // Blocks until the picture's pixels are copied into transformData; an interrupt counts
            // as not ready.
            ready1 = pgSrc.grabPixels();
          }catch( InterruptedException e ){
            ready1 = false;
          }

	  Graphics graphics = transform.getGraphics();

	  // Radius now comes from the picture height, so the mask matches the picture, not the canvas.
	  radiusMoon = transformH/2;

          // White marks pixels to keep; black lines mark the dark part.
          graphics.setColor( Color.white );
	  graphics.fillRect( 0, 0, transformW, transformH );
	  graphics.setColor( Color.black );

	  for( int ii = -(radiusMoon-1); ii <= radiusMoon; ii++ ){
	    double width = 2.0*(Math.sqrt(radiusMoon*radiusMoon-ii*ii));

	    int horizShadow = (int)(width*(100.0-percent)/100.0);
            int horizStart = (transformW-horizShadow)/2;

            if( percent != 0.0 ){
              horizStart -= (int)(width*percent/200.0);
            }

            if( percent != 100.0 ){
              // Only the dark side is painted black, running to the image edge so the whole row
              // outside the lit part is covered; at percent 0 the line runs edge to edge.
              if( shadow == Color.darkGray ){
                graphics.drawLine( 0, ii+radiusMoon-1, percent != 0.0 ? (horizStart+horizShadow) : transformW, ii+radiusMoon-1 );
              }
            }

            if( percent != 0.0 ){
              if( light == Color.darkGray ){
                graphics.drawLine( percent != 100.0 ? (horizStart+horizShadow) : 0, ii+radiusMoon-1, transformW, ii+radiusMoon-1 );
              }
            }
          }

          graphics.dispose();

          try{
            if( ready1 == true ){
              // Grabbed only after the mask is drawn and only when the picture grab succeeded.
              ready2 = pgMsk.grabPixels();
            }
          }catch( InterruptedException e ){
            ready2 = false;
          }
          // If either grab failed nothing is drawn, so the buffer keeps the previous moon.
          if( ready1 == true && ready2 == true ){
	    int out[] = new int[ transformW*transformH ];
            int msk[] = new int[ transformW*transformH ];

            // Copies both arrays, reversed along both axes when invertMoon is set, which turns
            // picture and mask 180 degrees together.
            for( int ii = 0; ii < transformH; ii++ ){
              for( int jj = 0; jj < transformW; jj++ ){
                if( invertMoon == false ){
                  out[ii*transformW+jj] = transformData[ii*transformW+jj];
                  msk[ii*transformW+jj] = maskData[ii*transformW+jj];
                }else{
                  out[(transformH-1-ii)*transformW+(transformW-1-jj)] = transformData[ii*transformW+jj];
                  msk[(transformH-1-ii)*transformW+(transformW-1-jj)] = maskData[ii*transformW+jj];
                }
              }
            }

            for( int ii = 0; ii < transformH; ii++ ){
              for( int jj = 0; jj < transformW; jj++ ){
                Color clr = new Color( out[ii*transformW+jj] );
                int red = clr.getRed();
                int green = clr.getGreen();
                int blue = clr.getBlue();

                // Pixels under black in the mask lose 160 per channel, floored at 0: (200,180,150)
                // becomes (40,20,0).
                if( msk[ii*transformW+jj] == Color.black.getRGB() ){
                  int SHADOW = 160;
                  red = Math.max( red-SHADOW, 0 );
                  green = Math.max( green-SHADOW, 0 );
                  blue = Math.max( blue-SHADOW, 0 );
                }

                transformData[ii*transformW+jj] = new Color( red, green, blue ).getRGB();
              }
            }

	    // Centers the shaded picture in the canvas buffer.
	    graphic.drawImage( createImage( new MemoryImageSource( transformW, transformH, transformData, 0, transformW )), (recMoonCanvas.width-transformW)/2, (recMoonCanvas.height-transformH)/2, this );
          }
        }
	graphic.dispose();
	// The buffer reaches the moon canvas only here, so nothing changes on screen while the
	// percentage stays the same.
	moonCanvas.setImage( imOffScreen );
      }

      // Updated only when the rounded percentage differs from the previous pass.
      if( visibleCanvas != null &&
	  (int)((amountIlluminated+0.005)*100.0) !=
	  (int)((oldAmountIlluminated+0.005)*100.0) )
	visibleCanvas.setText( "Visible: " + (int)((amountIlluminated+0.005)*100.0) + "%" );

      // Reaching the stored next new moon recomputes all five dates and the calibration, then
      // refreshes every text that depends on them.
      if( tmpDate.getTime() >= nextLunationDate.getTime() ){
	initializeLunationData( tmpDate );
	// The following refresh waits until time reaches the newly computed next new moon.
	nextLunationDate.setTime( lunationDates[4].getTime() );

	if( lunationCanvas != null )
	  lunationCanvas.setText( "Lunation: " + calcLunationNumber( tmpDate ));

	if( lastNewMoonCanvas != null )
	  lastNewMoonCanvas.setText( formatDateTimeText( lunationDates[0], 0, true, true ));

	if( firstQuarterCanvas != null )
	  firstQuarterCanvas.setText( formatDateTimeText( lunationDates[1], 1, true, true ));

	if( fullMoonCanvas != null )
	  fullMoonCanvas.setText( formatDateTimeText( lunationDates[2], 2, true, true ));

	if( lastQuarterCanvas != null )
	  lastQuarterCanvas.setText( formatDateTimeText( lunationDates[3], 3, true, true ));

	if( nextNewMoonCanvas != null )
	  nextNewMoonCanvas.setText( formatDateTimeText( lunationDates[4], 4, true, true ));

        if( hebrewDateCanvas != null )
          hebrewDateCanvas.setText( formatHebrewDateText( tmpDate ));

        if( islamicDateCanvas != null )
          islamicDateCanvas.setText( formatIslamicDateText( tmpDate ));
      }

      if( phaseCanvas != null ){
        String stCanvasText = null;

	// Bands: below 0.05 New, to 0.495 crescent, to 0.505 quarter, to 0.995 gibbous, above that
	// Full; waxing or waning comes from the half of the cycle.
	if( amountIlluminated < 0.05 ){
          // Text changes only on entering a band, judged by the previous pass's value; Full is the
          // one band set on every pass.
          if( oldAmountIlluminated >= 0.05 ){
            stCanvasText = "New";
          }
        }else if( amountIlluminated < 0.495 ){
          if( oldAmountIlluminated < 0.05 || oldAmountIlluminated >= 0.495 ){
  	    if( (dbMoonCycleTime/daysInLunarPeriod) < 0.5 )
              stCanvasText = "Waxing Crescent";
	    else
              stCanvasText = "Waning Crescent";
          }
        }else if( amountIlluminated < 0.505 ){
          if( oldAmountIlluminated < 0.495 || oldAmountIlluminated >= 0.505 ){
	    if( (dbMoonCycleTime/daysInLunarPeriod) < 0.5 )
              stCanvasText = "First Quarter";
	    else
              stCanvasText = "Last Quarter";
          }
        }else if( amountIlluminated < 0.995 ){
          if( oldAmountIlluminated < 0.505 || oldAmountIlluminated >= 0.995 ){
	    if( (dbMoonCycleTime/daysInLunarPeriod) < 0.5 )
              stCanvasText = "Waxing Gibbous";
	    else
              stCanvasText = "Waning Gibbous";
          }
        }else{
          stCanvasText = "Full";
        }

        if( stCanvasText != null ){
          phaseCanvas.setText( "Phase: " + stCanvasText );
        }
      }

      if( utcTimeCanvas != null )
	utcTimeCanvas.setText( formatDateTimeText( tmpDate, 5, true, true ));

      if( localTimeCanvas != null ){
	// Local time uses the unshifted minute and gets no UTC suffix.
	localTimeCanvas.setText( formatDateTimeText( currentDate, 6, false, true ));
      }

      if( ageCanvas != null ){
	String stCanvasString = "Age:";
	// Age since the last new moon: 200000 seconds gives 2 days, the remaining 27200 gives 7 hours,
	// then 2000 seconds gives 33 minutes.
	long diff = ( tmpDate.getTime() - lunationDates[0].getTime())/1000;

	long seconds = diff-(( ( diff / secondsInDay ) * secondsInDay ));

	long hours = seconds/secondsInHour;
	seconds -= ( hours*secondsInHour );
	long minutes = seconds/secondsInMinute;

	stCanvasString += (" " + (diff/secondsInDay) +
			   " day" + (diff/secondsInDay==1?"":"s") +
			   " " + (hours) + " hour" + (hours==1?"":"s") +
			   " " + (minutes) + " minute" + (minutes==1?"":"s"));

	ageCanvas.setText( stCanvasString );
      }

      if( easterCanvas != null &&
	  tmpDate.getYear() != oldYear ){
	// formatEasterDateText builds its Date from oldYear, so it must be set before that call.
	oldYear = tmpDate.getYear();

	easterCanvas.setText( formatEasterDateText( tmpDate ));
      }

      if( amountIlluminated != oldAmountIlluminated ){
	oldAmountIlluminated = amountIlluminated;
      }

      //  sleep until the next minute boundary
      //
      try{
	tmpDate.setTime( System.currentTimeMillis());
	// Wakes at the next minute boundary: 12345 ms into a minute sleeps 47655 ms.
	Thread.sleep( (60000-(tmpDate.getTime()%60000)) );
      }catch( InterruptedException e ){
        break;
      }
    }
  }

  /**
   * getTimezoneOffset gives minutes, positive west of UTC; the result is rounded to a multiple of
   * 30: 317 gives 330, 300 stays 300, -317 gives -330, with separate signs because integer
   * division truncates toward zero.
   */
  private final int calcTimezoneOffset( Date dt )
  {
    // round the offset to the nearest half hour
    int intTimezoneOffset = dt.getTimezoneOffset();
    int intReturnedOffset;

    if( intTimezoneOffset >= 0 ){
      intReturnedOffset = ((intTimezoneOffset+15)/30)*30;
    }else{
      intReturnedOffset = ((intTimezoneOffset-15)/30)*30;
    }

    return intReturnedOffset;
  }

  public boolean imageUpdate( Image image, int infoFlags, int x, int y, int width, int height )
  {
    // Any image progress schedules a repaint within 50 ms; returning true keeps updates coming.
    repaint( 50 );

    return true;
  }

  public void update( Graphics g )
  {
    paint( g );
  }

  public void paintAll( Graphics g )
  {
    paint( g );
  }

  /**
   * Builds the border image once from rec and crBorder, then copies it on every call; the moon and
   * text canvases are child components that draw themselves.
   */
  public void paint( Graphics g )
  {
    Graphics lgraphic;

    //  draw background image
    //
    if( imBorder == null ){
      imBorder = createImage( rec.width, rec.height );

      lgraphic = imBorder.getGraphics();

      lgraphic.setColor( crBorder );
      lgraphic.fillRect( 0, 0, rec.width, rec.height );

      // Raised bevel just inside the strong border and sunken bevel just outside the content:
      // width 200, border 6, strong 1 puts them at (1,1) size 197 and (4,4) size 191.
      if( sizeBorder > 1 )
        lgraphic.draw3DRect( sizeStrongBorder, sizeStrongBorder, rec.width-1-(2*sizeStrongBorder), rec.height-1-(2*sizeStrongBorder), true );

      if( sizeBorder > 2 )
        lgraphic.draw3DRect( sizeBorder-1-sizeStrongBorder, sizeBorder-1-sizeStrongBorder, rec.width-(sizeBorder*2)+1+(2*sizeStrongBorder), rec.height-(sizeBorder*2)+1+(2*sizeStrongBorder), false );

      lgraphic.setColor( Color.black );

      // Black outlines at the outer edge and around the content are drawn only when both widths
      // are nonzero.
      if( sizeBorder != 0 && sizeStrongBorder != 0 ){
        lgraphic.drawRect( 0, 0, rec.width-1, rec.height-1 );
        lgraphic.drawRect( sizeBorder-1, sizeBorder-1, rec.width-(sizeBorder*2)+1, rec.height-(sizeBorder*2)+1 );
      }

      lgraphic.fillRect( sizeBorder, sizeBorder, rec.width-(sizeBorder*2), rec.height-(sizeBorder*2) );
      lgraphic.dispose();
    }

    g.drawImage( imBorder, 0, 0, this );
  }

  public void start()
  {
    // Starts the loop thread only when none is held.
    if( kicker == null ){
      kicker = new Thread( this );
      kicker.start();
    }
  }

  public void stop()
  {
    // Clearing kicker also ends run's loop condition.
    if( kicker != null ){
      kicker.stop();
      kicker = null;
    }
  }

  private final void initializeLunationData( Date ldt )
  {
    // All five dates are computed with the old calibration before it is replaced, so they share
    // one lunation number; the new calibration then takes the last new moon as reference and the
    // span to the next new moon as the length.
    for( int ii = 0; ii <=4 ; ii++ )
      lunationDates[ii] = calcPhase( ldt, ii );

    // note: the lunation number is taken from the full moon date
    calculatedLunationNumber = calcLunationNumber( lunationDates[2] );
    calculatedLunationDate = (lunationDates[0].getTime()/1000);
    calculatedSecondsInCalculatedLunation = (lunationDates[4].getTime()
                                             -lunationDates[0].getTime())/1000;
  }

  //  Gregorian Easter date for the year of the given date
  private final String formatEasterDateText( Date date )
  {
    // Date.getYear counts years since 1900.
    int year = date.getYear()+1900;
    int century = year / 100;
    int Astrick = year - 19 * ( year / 19 );
    int Aleph = ( century - 17 ) / 25;
    int Beth = century - ( century / 4 )
      - (( century - Aleph ) / 3 ) + 19 * Astrick + 15;
    int Gimel = Beth - 30 * ( Beth / 30 );
    int Daleth = Gimel -
      ( Gimel / 28 ) * ( 1 - ( Gimel / 28 )
			 *( 29 / ( Gimel + 1 ))
			 *(( 21 - Astrick ) / 11 ));

    int He = year + ( year / 4 )
      + Daleth + 2 - century + ( century / 4 );
    int Waw = Daleth - ( He -
                          7 * ( He / 7 ));
    // Zajin is the month, 3 or 4, and Heth the day, reduced by 31 when the month is 4.
    int Zajin = 3 + (( Waw + 40 ) / 44 );
    int Heth = Waw + 28 - 31 * ( Zajin / 4 );

    // Month goes to Date zero-based and the year is oldYear, which run sets to this date's year
    // before calling; label index 7 is Easter, with no time shown.
    return formatDateTimeText( new Date( oldYear, Zajin-1, Heth, 0, 0, 0 ), 7, false, false );
  }

  /**
   * Label by index: 0 to 4 the phase dates, 5 UTC time, 6 local time, 7 Easter; shows day, month
   * name and year, plus zero-padded hours and minutes when fTime is set, and UTC only with fTime.
   */
  private final String formatDateTimeText( Date date, int intPhase, boolean fUTC, boolean fTime )
  {
    String phaseDescriptor[] = { "New", "First", "Full", "Last", "Next New", "UTC Time", "Local Time", "Easter" };
    String monthDescriptor[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    String retVal = phaseDescriptor[intPhase] + ": " +
      date.getDate() + " " + monthDescriptor[date.getMonth()] +
      " " + ( 1900 + date.getYear());

    if( fTime == true ){
      String stHours = date.getHours( ) >= 10 ? ("" + date.getHours()) : ("0" + date.getHours());
      String stMinutes = date.getMinutes( ) >= 10 ? ("" + date.getMinutes()) : ("0" + date.getMinutes());

      retVal += (" " + stHours + ":" + stMinutes );
      if( fUTC == true )
	retVal += " UTC";
    }

    return retVal;
  }

  //  date of a phase of the lunation containing ldt
  //  (phase 0 new, 1 first quarter, 2 full, 3 last quarter, 4 next new)
  private final Date calcPhase( Date ldt, int phase )
  {
    double Mod[] = new double[15];

    // Lunation 960 gives k = 7 for phase 0, 7.5 for full and 8 for phase 4, the next lunation's
    // new moon; t scales k for the slow terms.
    double k = calcLunationNumber( ldt )-lunationOffset + phase/4.0;
    double t = k / 1236.85;
    // Mean date of the phase as a Julian day, moving about 29.53 days per unit of k; AM, M,
    // Mprime, C and O are the factor and angles the corrections use.
    double RD = 2451550.09765 + 29.530588853 * k +
      t * t * ( 0.0001337 + t * ( -0.00000015 + 0.00000000073 * t ));
    double AM = 1.0 + t *( -0.002516 + -0.0000074 * t );
    double M = 2.5534 + 29.10535669 * k + t * t * ( -0.0000218 + -0.00000011 * t );
    double Mprime = 201.5643 + 385.81693528 * k +
      t * t * ( 0.0107438 + t * ( 0.00001239 + -0.000000058 * t ));
    double C = 160.7108 + 390.67050274 * k +
      t * t * ( -0.0016341 * t * ( -0.00000227 + 0.00000001100 * t ));
    double O = 124.7746 + -1.56375580 * k +
      t* t * ( 0.0020691 + 0.00000215 * t );

    Mod[0] = 0.0;
    Mod[1] = 299.77 + 0.107408 * k - 0.009173 * t * t;
    Mod[2] = 251.88 + 0.016321 * k;
    Mod[3] = 251.83 + 26.651886 * k;
    Mod[4] = 349.42 + 36.412478 * k;
    Mod[5] = 84.66 + 18.206239 * k;
    Mod[6] = 141.74 + 53.303771 * k;
    Mod[7] = 207.14 + 2.453732 * k;
    Mod[8] = 154.84 + 7.306860 * k;
    Mod[9] = 34.52 + 27.261239 * k;
    Mod[10] = 207.19 + 0.121824 * k;
    Mod[11] = 291.34 + 1.844379 * k;
    Mod[12] = 161.72 + 24.198154 * k;
    Mod[13] = 239.56 + 25.513099 * k;
    Mod[14] = 331.55 + 3.592518 * k;

    // Angles are reduced mod 360 and turned into radians before the sines.
    M = toRad( M );
    Mprime = toRad( Mprime );
    C = toRad( C );
    O = toRad( O );

    for( int ii = 1; ii <= 14; ii++ ){
      Mod[ii] = toRad( Mod[ii] );
    }

    // New moons (0 and 4), quarters (1 and 3) and full (2) each take their own periodic correction
    // in days.
    switch( phase ){
    case 0:
    case 4:
      RD = RD + -0.40720 * Math.sin( Mprime ) +
        0.17241 * AM * Math.sin( M ) +
        0.01608 * Math.sin( 2 * Mprime ) +
        0.01039 * Math.sin( 2 * C ) +
        0.00739 * AM * Math.sin( Mprime - M ) +
        -0.00514 * AM * Math.sin( Mprime + M ) +
        0.00208 * AM * AM * Math.sin( 2 * M ) +
        -0.00111 * Math.sin( Mprime - 2 * C ) +
        -0.00057 * Math.sin( Mprime + 2 * C ) +
        0.00056 * AM * Math.sin( 2 * Mprime + M ) +
        -0.00042 * Math.sin( 3 * Mprime ) +
        0.00042 * AM * Math.sin( M + 2 * C ) +
        0.00038 * AM * Math.sin( M - 2 * C ) +
        -0.00024 * AM * Math.sin( 2 * Mprime - M ) +
        -0.00017 * Math.sin( O ) +
        -0.00007 * Math.sin( Mprime + 2 * M ) +
        0.00004 * Math.sin( 2 * Mprime - 2 * C ) +
        0.00004 * Math.sin( 3 * M ) +
        0.00003 * Math.sin( Mprime + M - 2 * C ) +
        0.00003 * Math.sin( 2 * Mprime + 2 * C ) +
        -0.00003 * Math.sin( Mprime + M + 2 * C ) +
        0.00003 * Math.sin( Mprime - M + 2 * C ) +
        -0.00002 * Math.sin( Mprime - M - 2 * C ) +
        -0.00002 * Math.sin( 3 * Mprime + M ) +
        0.00002 * Math.sin( 4 * Mprime );
      break;

    case 1:
    case 3:
      RD = RD + -0.62801 * Math.sin( Mprime ) +
        0.17172 * AM * Math.sin( M ) +
        -0.01183 * AM * Math.sin( Mprime + M ) +
        0.00862 * Math.sin( 2 * Mprime ) +
        0.00804 * Math.sin( 2 * C ) +
        0.00454 * AM * Math.sin( Mprime - M ) +
        0.00204 * AM * AM * Math.sin( 2 * M ) +
        -0.00180 * Math.sin( Mprime - 2 * C ) +
        -0.00070 * Math.sin( Mprime + 2 * C ) +
        -0.00040 * Math.sin( 3 * Mprime ) +
        -0.00034 * AM * Math.sin( 2 * Mprime - M ) +
        0.00032 * AM * Math.sin( M + 2 * C ) +
        0.00032 * AM * Math.sin( M - 2 * C ) +
        -0.00028 * AM * AM * Math.sin( Mprime + 2 * M ) +
        0.00027 * AM * Math.sin( 2 * Mprime + M ) +
        -0.00017 * Math.sin( O ) +
        -0.00005 * Math.sin( Mprime - M - 2 * C ) +
        0.00004 * Math.sin( 2 * Mprime + 2 * C ) +
        -0.00004 * Math.sin( Mprime + M + 2 * C ) +
        0.00004 * Math.sin( Mprime - 2 * M ) +
        0.00003 * Math.sin( Mprime + M - 2 * C ) +
        0.00003 * Math.sin( 3 * M ) +
        0.00002 * Math.sin( 2 * Mprime - 2 * C ) +
        0.00002 * Math.sin( Mprime - M + 2 * C ) +
        -0.00002 * Math.sin( 3 * Mprime + M );

      double W = 0.00306 +
        -0.00038 * AM * Math.cos( M ) +
        0.00026 * Math.cos( Mprime ) +
        -0.00002 * Math.cos( Mprime - M ) +
        0.00002 * Math.cos( Mprime + M ) +
        0.00002 * Math.cos( 2 * C );

      // The extra quarter correction W is added for the first quarter and subtracted for the last.
      if( phase == 3 )
        W = -W;

      RD += W;
      break;

    case 2:
      RD = RD + -0.40614 * Math.sin( Mprime ) +
        0.17302 * AM * Math.sin( M ) +
        0.01614 * Math.sin( 2 * Mprime ) +
        0.01043 * Math.sin( 2 * C ) +
        0.00734 * AM * Math.sin( Mprime - M ) +
        -0.00515 * AM * Math.sin( Mprime + M ) +
        0.00209 * AM * AM * Math.sin( 2 * M ) +
        -0.00111 * Math.sin( Mprime - 2 * C ) +
        -0.00057 * Math.sin( Mprime + 2 * C ) +
        0.00056 * AM * Math.sin( 2 * Mprime + M ) +
        -0.00042 * Math.sin( 3 * Mprime ) +
        0.00042 * AM * Math.sin( M + 2 * C ) +
        0.00038 * AM * Math.sin( M - 2 * C ) +
        -0.00024 * AM * Math.sin( 2 * Mprime - M ) +
        -0.00017 * Math.sin( O ) +
        -0.00007 * Math.sin( Mprime + 2 * M ) +
        0.00004 * Math.sin( 2 * Mprime - 2 * C ) +
        0.00004 * Math.sin( 3 * M ) +
        0.00003 * Math.sin( Mprime + M - 2 * C ) +
        0.00003 * Math.sin( 2 * Mprime + 2 * C ) +
        -0.00003 * Math.sin( Mprime + M + 2 * C ) +
        0.00003 * Math.sin( Mprime - M + 2 * C ) +
        -0.00002 * Math.sin( Mprime - M - 2 * C ) +
        -0.00002 * Math.sin( 3 * Mprime + M ) +
        0.00002 * Math.sin( 4 * Mprime );
      break;
    }

    // Corrections shared by all phases, from the fourteen Mod angles.
    RD = RD + 0.000325 * Math.sin( Mod[1] ) +
      0.000165 * Math.sin( Mod[2] ) +
      0.000164 * Math.sin( Mod[3] ) +
      0.000126 * Math.sin( Mod[4] ) +
      0.000110 * Math.sin( Mod[5] ) +
      0.000062 * Math.sin( Mod[6] ) +
      0.000060 * Math.sin( Mod[7] ) +
      0.000056 * Math.sin( Mod[8] ) +
      0.000047 * Math.sin( Mod[9] ) +
      0.000042 * Math.sin( Mod[10] ) +
      0.000040 * Math.sin( Mod[11] ) +
      0.000037 * Math.sin( Mod[12] ) +
      0.000035 * Math.sin( Mod[13] ) +
      0.000023 * Math.sin( Mod[14] );

    return julianToDate( RD );
  }

  private final int calcLunationNumber( Date dt )
  {
    // Lunations since the calibration reference, truncated: 40 days past it with a length of
    // 2551442.9 seconds gives 3456000/2551442.9 = 1.35, so the reference number plus 1.
    return calculatedLunationNumber + (int)((dt.getTime()/1000-calculatedLunationDate)/calculatedSecondsInCalculatedLunation);
  }

  private final double toRad( double dValue )
  {
    // Java % keeps the sign: 400 gives 40, about 0.698 rad, while -30 stays -30.
    return (((dValue)%360)*(Math.PI/180.0));
  }

  //  convert a Julian day number to a Date
  private final Date julianToDate( double dValue )
  {
    double Y = dValue+0.5;
    int I = (int)Y;
    double F = Y-I;
    int A;

    if( I < 2299161L ){
      A = I;
    }else{
      A = I+1+(int)((I-1867216.25)/36524.25)-
        (int)( (int)((I-1867216.25)/36524.25)/4);
    }

    int B = A+1524;
    int C = (int)((B-122.1)/365.25);
    int D = (int)(365.25*C);
    int E = (int)( (B-D)/30.6001 );
    double DAY = B-D
      -(int)(30.6001*E)+F;

    int MONTH;
    // MONTH is zero-based for Date: E 14 gives 0.
    if( E < 14 ){
      MONTH = E-2;
    }else{
      MONTH = E-14;
    }

    int YEAR;
    // Year minus 1900 for the Date constructor; months after February take C-4716, January and
    // February C-4715.
    if( MONTH > 1 ){
      YEAR = C-4716-1900;
    }else{
      YEAR = C-4715-1900;
    }

    int HOUR;
    int iDAY = (int)DAY;
    // Hour and minute come from the fraction of DAY and are truncated, so seconds are dropped: DAY
    // 14.75 gives day 14, 18:00.
    HOUR = (int)((DAY-iDAY)*24);

    int min = (int)( ((DAY-iDAY)*24.0-HOUR)*60.0);

    // Built with the local-time constructor so the fields read back through the local getters as
    // UTC, matching tmpDate.
    return new Date( YEAR, MONTH, iDAY, HOUR, min, 0 );
  }

  private final String formatHebrewDateText( Date date )
  {
    int hiMonthRD[] = { 1, 14, 26, 38, 51, 63, 75, 88, 100, 113, 125, 137, 150, 162, 174, 187, 199, 211, 224 };
    boolean hiYearIsLong[] = { true, false, false, true, false, false, true, false, true, false, false, true, false, false, true, false, false, true, false };
    String hiMonths[] = { "Tishrei", "Cheshvan", "Kislev", "Tevet", "Sh'vat", "Adar", "Nisan", "Iyyar", "Sivan", "Tamuz", "Av", "Elul" };
    String stTmp = "Hebrew Date:";

    // There are 235 lunations per 19-year cycle. A count that is not positive is moved forward by
    // whole cycles, with the year reduced to match; month is the place in the cycle, 1 to 235.
    int lunationCount = (calcLunationNumber( date )-hCycleEpoch+1);
    int year = hCycleYear;

    // A count of 0 gives cycleLunations 235, count 235 and the year reduced by 19, which ends up
    // as month 235, the last month of the previous cycle.
    if( lunationCount <= 0 ){
      int cycleLunations = ((-lunationCount+235)/235)*235;

      lunationCount += cycleLunations;
      year -= (cycleLunations/235)*19;
    }
    // month is the lunation within the cycle, and year advances 19 for each full cycle passed.
    int month = (lunationCount-1)%235+1;
    year += ((lunationCount-1)/235)*19;

    int monthOfYear = -1;
    boolean longYear = false;
    // hiMonthRD lists where each of the 19 years starts within the cycle and hiYearIsLong whether
    // it has 13 months; the last start not after month gives the year offset jj: month 20 falls in
    // year 1 (start 14) as its month 7.
    for( int jj = 18; jj >= 0; jj-- ){
      if( month >= hiMonthRD[jj] ){
	monthOfYear = month-hiMonthRD[jj]+1;

	year += jj;

	longYear = hiYearIsLong[jj];
	break;
      }
    }

    int monthSelected = monthOfYear-1;
    // In a 13-month year month 6 is Adar I, month 7 Adar II, and later months step back one name,
    // so month 13 shows Elul.
    if( longYear == true && monthOfYear > 6 ){
      monthSelected--;
    }

    stTmp += (" " + hiMonths[monthSelected]);
    if( longYear == true ){
      if( monthOfYear == 6 ){
        stTmp += " I";
      }else if( monthOfYear == 7 ){
        stTmp += " II";
      }
    }

    stTmp += (" (" + monthOfYear + ") " + year);

    return stTmp;
  }

  private final String formatIslamicDateText( Date date )
  {
    String iMonths[] = { "Muharram", "Safar", "Rabi' al-Awwal", "Rabi' ath-Thani", "Jumaada al-Awwal", "Jumaada ath-Thani", "Rajab", "Sha'ban", "Ramadan", "Shawwal", "Dhu al-Qi'dah", "Dhu al-Hijjah" };


    int lunation = calcLunationNumber( date );

    // Twelve lunations per year from the epoch: 25 lunations past iCycleEpoch gives year iYear+2,
    // month 2 (Safar).
    int year = iYear+((lunation - iCycleEpoch)/12);
    int month = ((lunation - iCycleEpoch)%12)+1;

    return "Islamic Date: " + iMonths[month-1] + " (" + month + ") " + year;
  }
}
