/*
 * Static helpers for a MIDP game: colour and pixel-buffer effects, gradient and text drawing, a
 * scrolling text box, random numbers and single-record persistence. Pixel buffers share one
 * layout: element 0 holds the width, element 1 the height, and the ARGB pixels follow row by row
 * from index 2. toPixels, createGradient and cropPixels produce such buffers, and blur,
 * toGrayscale, invert, drawPixels and cropPixels consume them. The text box keeps its lines, size,
 * offset and visible-line count in static fields, so setTextList must run before drawTextList,
 * scrollUp and scrollDown act on it. Clip resets assume the fixed screen size from GameCanvasBase.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DrawUtil {


	private DrawUtil(){
	}

	/**
	 * Applies a 3x3 weighted blur in place to a header-prefixed pixel buffer. Each output channel
	 * is the weighted sum of the pixel and whichever of its eight neighbours lie inside the image,
	 * divided by the total weight of those present, so edge pixels are averaged over fewer samples
	 * instead of reading outside the image.
	 */
	public static void blur(int[] pixels) {
    int weight = 0;
    int res;
    int red = 0;
    int green = 0;
    int blue = 0;
    // Results go to a separate buffer so that every pixel is blurred from original neighbours, not
    // from ones already rewritten in this pass.
    int[] buf_full = new int[pixels.length - 2];
    int aW;
    int aH;

    aW = pixels[0];
    aH = pixels[1];
    int aCache[] = new int[9];
    boolean aBool[] = new boolean[9];

    for(int x=0; x<aW; x++)
    {
      for(int y=0; y<aH; y++)
      {
        // Neighbours are visited in row order, top-left to bottom-right, matching the indices of
        // BLUR_WEIGHTS and BLUR_SHIFTS. The flags mark which slots hold a valid sample for this
        // pixel, since aCache keeps stale values from earlier pixels.
        if(x-1 >= 0 && y-1 >= 0) { aCache[0] = pixels[x-1 + ((y-1) * aW) + 2];         aBool[0] = true;          weight += BLUR_WEIGHTS[0]; }
        if(y-1 >= 0) {             aCache[1] = pixels[x + ((y-1) * aW) + 2];            aBool[1] = true;          weight += BLUR_WEIGHTS[1]; }
        if(x+1 < aW && y-1 >= 0) { aCache[2] = pixels[x+1 + ((y-1) * aW) + 2];         aBool[2] = true;          weight += BLUR_WEIGHTS[2]; }
        if(x-1 >= 0) {             aCache[3] = pixels[x-1 + ((y) * aW) + 2];           aBool[3] = true;          weight += BLUR_WEIGHTS[3]; }
                                   aCache[4] = pixels[x + ((y) * aW) + 2];              aBool[4] = true;          weight += BLUR_WEIGHTS[4];
        if(x+1 < aW) {             aCache[5] = pixels[x+1 + ((y) * aW) + 2];            aBool[5] = true;          weight += BLUR_WEIGHTS[5]; }
        if(x-1 >= 0 && y+1 < aH) { aCache[6] = pixels[x-1 + ((y+1) * aW) + 2];         aBool[6] = true;          weight += BLUR_WEIGHTS[6]; }
        if(y+1 < aH) {             aCache[7] = pixels[x + ((y+1) * aW) + 2];            aBool[7] = true;          weight += BLUR_WEIGHTS[7]; }
        if(x+1 < aW && y+1 < aH) { aCache[8] = pixels[x+1 + ((y+1) * aW) + 2];         aBool[8] = true;          weight += BLUR_WEIGHTS[8]; }

        // Shifting by BLUR_SHIFTS[i] multiplies by BLUR_WEIGHTS[i] (1, 2 or 4). Example: an
        // interior pixel whose nine samples all have red 100 sums to 1600 with weight 16, giving
        // 100; at a corner only four samples count, with weight 4+2+2+1 = 9.
        for(int i=0; i<aCache.length; i++)
        {
          if(aBool[i])
          {
            red += (((aCache[i] >> 16) & 0xFF) << BLUR_SHIFTS[i]);
            green += (((aCache[i] >> 8) & 0xFF) << BLUR_SHIFTS[i]);
            blue += (((aCache[i]) & 0xFF) << BLUR_SHIFTS[i]);
            aBool[i] = false; //reset for the next pixel
          }
        }

        //check for overflow
        res = red / weight;
        if(res > 255)
          res = 255;
        red = res;
        res = green / weight;
        if(res > 255)
          res = 255;
        green = res;
        res = blue / weight;
        if(res > 255)
          res = 255;
        blue = res;

        // Alpha is taken unchanged from the centre pixel.
        buf_full[x + (y*aW)] = (aCache[4] & 0xFF000000) | red << 16 | green << 8 | blue;

        //reset the values for the next use
        weight = 0;
        red = 0;
        green = 0;
        blue = 0;
      }
    }
    // Skip the two header entries when copying back.
    System.arraycopy(buf_full, 0, pixels, 2, buf_full.length);
  }

	/**
	 * Converts each pixel to grey in place using integer weights 21, 70 and 9 out of 100 for red,
	 * green and blue, keeping alpha; white stays white since 255*100/100 = 255. The loop starts at
	 * 2 to leave the header alone.
	 */
	public static void toGrayscale(int[] pixels) {
    for(int i=2; i<pixels.length; i++)
    {
      int r = ((pixels[i] >> 16) & 0xFF) * 21;
      int g = ((pixels[i] >> 8) & 0xFF) * 70;
      int b = ((pixels[i]) & 0xFF) * 9;
      int v = (r + g + b) / 100;

      int newVal = ((pixels[i] & 0xFF000000) + (v << 16) + (v << 8) + v);
      pixels[i] = newVal;
    }
  }

	/**
	 * Single-value form of the same grey formula. Example: pure red 0xFFFF0000 gives 255*21/100 =
	 * 53 in each channel, with alpha 0xFF kept.
	 */
	public static int toGray(int pixel) {
    int r = ((pixel >> 16) & 0xFF) * 21;
    int g = ((pixel >> 8) & 0xFF) * 70;
    int b = ((pixel) & 0xFF) * 9;
    int v = (r + g + b) / 100;

    return ((pixel & 0xFF000000) + (v << 16) + (v << 8) + v);
  }


	/**
	 * Replaces each colour channel c with 255 - c in place, skipping the header and keeping alpha;
	 * invertColor does the same for one value.
	 */
	public static void invert(int[] pixels) {
    for(int i=2; i<pixels.length; i++)
    {
      int r = 255 - ((pixels[i] >> 16) & 0xFF);
      int g = 255 - ((pixels[i] >> 8) & 0xFF);
      int b = 255 - ((pixels[i]) & 0xFF);

      int newVal = ((pixels[i] & 0xFF000000) + (r << 16) + (g << 8) + b);
      pixels[i] = newVal;
    }
  }

	public static int invertColor(final int color){
    return (color & 0xFF000000) + ((255-((color >> 16)&0xFF)) << 16) + ((255-((color >> 8)&0xFF)) << 8) + (255-(color&0xFF));
  }

	/**
	 * Mixes two colours channel by channel, with weight blendFactor/255 on color1: 255 gives
	 * color1, 0 gives color2. Example: red channels 200 and 100 at factor 128 give (128*200 +
	 * 127*100)/255 = 150. The top byte of the result is always zero.
	 */
	public static int blendColors(final int color1, final int color2, final int blendFactor){
    return ((blendFactor * ((color1 >> 16) & 0xFF) + (255 - blendFactor) * ((color2 >> 16) & 0xFF)) / 255) << 16 |
           ((blendFactor * ((color1 >> 8) & 0xFF) + (255 - blendFactor) * ((color2 >> 8) & 0xFF)) / 255) << 8 |
           ((blendFactor * (color1 & 0xFF) + (255 - blendFactor) * (color2 & 0xFF)) / 255);
  }

	/**
	 * Writes the decimal digits of number right-aligned into buffer and returns the index of the
	 * leading digit. Example: 407 into a buffer of length 5 fills indices 2..4 with 4, 0, 7 and
	 * returns 2; zero still writes one digit. When the number has more digits than the buffer
	 * holds, writing stops at index 0 and the higher digits are dropped.
	 */
	public static int writeDigits(int number, int[] buffer) {
    int d = buffer.length - 1;
    do {
      buffer[d] = number % 10;
      number = number / 10;
      if(number == 0 || d == 0) {
        return d;
      }
      d--;
    } while(true);
  }

	/**
	 * Direction codes for createGradient: OUT fades from opaque to transparent along the axis, IN
	 * does the reverse.
	 */
	public static final int GRADIENT_VERTICAL_FADE_OUT = 0, GRADIENT_VERTICAL_FADE_IN = 1;
	public static final int GRADIENT_HORIZONTAL_FADE_OUT = 2, GRADIENT_HORIZONTAL_FADE_IN = 3;

	// image transforms, same values as the Sprite transforms
	public static final int TRANS_NONE = 0;
	public static final int TRANS_MIRROR_ROT180 = 1;
	public static final int TRANS_MIRROR = 2;
	public static final int TRANS_ROT180 = 3;
	public static final int TRANS_MIRROR_ROT270 = 4;
	public static final int TRANS_ROT90 = 5;
	public static final int TRANS_ROT270 = 6;
	public static final int TRANS_MIRROR_ROT90 = 7;

	/**
	 * Builds a header-prefixed buffer of one colour whose alpha ramps linearly down the rows or
	 * across the columns. rgb is ORed with the alpha byte, so its own top byte should be clear.
	 * The ramp divides by height - 1 or width - 1, so the faded dimension must be at least 2.
	 * Example: a vertical fade-out with height 5 gives row alphas 255, 192, 128, 64, 0. An unknown
	 * direction leaves every pixel 0, fully transparent.
	 */
	public static int [] createGradient( int width, int height, int rgb, int direction ) {
		final int size = width * height;
		final int [] pixels = new int[ size + 2 ];
		pixels[ 0 ] = width;
		pixels[ 1 ] = height;
		if( direction == GRADIENT_VERTICAL_FADE_OUT ) {
			for( int i = 2; i < pixels.length; ++i ) {
				final int alpha = 255 - (((i - 2) / width) * 255 / (height - 1));
				pixels[ i ] = rgb | ( alpha << 24 );
			}
		} else if( direction == GRADIENT_VERTICAL_FADE_IN ) {
			for( int i = 2; i < pixels.length; ++i ) {
				final int alpha = ((i - 2) / width) * 255 / (height - 1);
				pixels[ i ] = rgb | ( alpha << 24 );
			}
		} else if( direction == GRADIENT_HORIZONTAL_FADE_OUT ) {
			for( int i = 2; i < pixels.length; ++i ) {
				final int column = (i - 2) % width;
				final int alpha = 255 - (column * 255 / (width - 1));
				pixels[ i ] = rgb | ( alpha << 24 );
			}
		} else if( direction == GRADIENT_HORIZONTAL_FADE_IN ) {
			for( int i = 2; i < pixels.length; ++i ) {
				final int column = (i - 2) % width;
				final int alpha = column * 255 / (width - 1);
				pixels[ i ] = rgb | ( alpha << 24 );
			}
		}

		return pixels;
	}

	/**
	 * Draws the text in the outline colour at all eight one-pixel offsets, then in the text colour
	 * on top, giving a one-pixel border. MIDP treats anchor 0 as top-left.
	 */
	public static void drawOutlinedString( final Graphics g, final String s, final int x, final int y, final int outline, final int text ) {
		g.setColor( outline );
		g.drawString( s, x - 1, y, 0 );
		g.drawString( s, x - 1, y + 1, 0 );
		g.drawString( s, x    , y + 1, 0 );
		g.drawString( s, x + 1, y + 1, 0 );
		g.drawString( s, x + 1, y    , 0 );
		g.drawString( s, x + 1, y - 1, 0 );
		g.drawString( s, x    , y - 1, 0 );
		g.drawString( s, x - 1, y - 1, 0 );
		g.setColor( text );
		g.drawString( s, x, y, 0 );
	}

	/**
	 * Draws the whole image through drawRegion so that a TRANS_* transform can be applied.
	 */
	public static void drawImage( final Graphics g, final Image img, final int transform, final int x, final int y ) {
		g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0 );
	}

	public static void drawImageRegion( final Graphics g, final Image img, final int x, final int y, final int w, final int h, final int transform, final int dx, final int dy ) {
		g.drawRegion( img, x, y, w, h, transform, dx, dy, 0 );
	}

	/**
	 * Shows the w-by-h area at (x, y) of img at screen position (dx, dy) by clipping to the
	 * destination rectangle and drawing the whole image shifted by (dx - x, dy - y). Afterwards
	 * the clip is reset to the full screen, so any clip the caller had set is lost.
	 */
	public static final void drawImageClipped( final Graphics g, final Image img, final int x, final int y, final int w, final int h, final int dx, final int dy ) {
		g.setClip( dx, dy, w, h );
		g.clipRect( dx, dy, w, h );
		g.drawImage( img, dx - x, dy - y, 0 );
		g.setClip( 0, 0, GameCanvasBase.SCREEN_WIDTH, GameCanvasBase.SCREEN_HEIGHT );
		g.clipRect( 0, 0, GameCanvasBase.SCREEN_WIDTH, GameCanvasBase.SCREEN_HEIGHT );
	}

	/**
	 * Blits a header-prefixed buffer: the data starts at offset 2 and the scan length is the
	 * width. mode is drawRGB's processAlpha flag.
	 */
	public static void drawPixels( final Graphics g, final int[] pixels, final int x, final int y, final boolean mode ) {
		g.drawRGB( pixels, 2, pixels[ 0 ], x, y, pixels[ 0 ], pixels[ 1 ], mode );
	}

	/**
	 * A 50x50 block of one colour reused by fillTiled; its first element identifies the colour it
	 * currently holds.
	 */
	private static int [] tileCache = new int[ 50 * 50 ];
	/**
	 * Fills a rectangle with color, alpha included, by stamping the cached block in a grid; the
	 * clip trims the last row and column of tiles. Example: w = 120 stamps tiles at x, x+50 and
	 * x+100, the last cut to 20 pixels. The block is refilled only when its first element differs
	 * from color. The clip is reset to the full screen afterwards.
	 */
	public static void fillTiled( final Graphics g, final int x, final int y, final int w, final int h, final int color ) {
		if( tileCache[ 0 ] != color ) {
			for( int i = 0; i < tileCache.length; ++i ) {
				tileCache[ i ] = color;
			}
		}
		g.setClip( x, y, w, h );
		for( int _x = x; _x < x + w; _x += 50 ) {
			for( int _y = y; _y < y + h; _y += 50 ) {
				g.drawRGB( tileCache, 0, 50, _x, _y, 50, 50, true );
			}
		}
		g.setClip( 0, 0, GameCanvasBase.SCREEN_WIDTH, GameCanvasBase.SCREEN_HEIGHT );
	}

	/**
	 * Seeded from the clock, so the sequence differs between runs.
	 */
	private static Random random = new Random( System.currentTimeMillis() );
	public static boolean randomBoolean() {
		return randomInt( 2 ) == 1;
	}

	/**
	 * Reduces the generator's output modulo max, so max must be positive; randomBoolean passes 2
	 * and treats 1 as true.
	 */
	public static int randomInt( final int max ) {
		return Math.abs( random.nextInt() ) % max;
	}

	/**
	 * Copies the w-by-h rectangle at (x, y) of a header-prefixed buffer into a new one, stepping
	 * through rows with the source width img[0] as stride. Example: in a 10-wide image, pixel (3,
	 * 2) sits at index 2*10 + 3 + 2 = 25. The rectangle must lie inside the source.
	 */
	public static int [] cropPixels( final int [] img, final int x, final int y, final int w, final int h ) {
		final int [] part = new int[ w * h + 2 ];
		part[ 0 ] = w;
		part[ 1 ] = h;
		int ptr = 2;

		for( int _y = y; _y < y + h; ++_y ) {
			for( int _x = x; _x < x + w; ++_x ) {
				part[ ptr++ ] = img[ _y * img[ 0 ] + _x + 2 ];
			}
		}
		return part;
	}

	/**
	 * Each shift equals log2 of the matching weight, so blur can multiply by shifting; the weights
	 * sum to 16.
	 */
	private static final int[] BLUR_SHIFTS = { 0x0, 0x1, 0x0, 0x1, 0x2, 0x1, 0x0, 0x1, 0x0 };
	private static final int[] BLUR_WEIGHTS = { 0x1, 0x2, 0x1, 0x2, 0x4, 0x2, 0x1, 0x2, 0x1 };

	/**
	 * Reads the image's ARGB pixels into the buffer from index 2 with scan length w, then fills in
	 * the width and height header.
	 */
	public static int [] toPixels( final Image img ) {
		final int w = img.getWidth();
		final int h = img.getHeight();
		final int [] pixels = new int[ w * h + 2 ];
		img.getRGB( pixels, 2, w, 0, 0, w, h );
		pixels[ 0 ] = w;
		pixels[ 1 ] = h;
		return pixels;
	}

	/**
	 * Opens the gamedata store, creating it if needed, and reports whether it holds any record.
	 * Any exception is printed and reported as false.
	 */
	public static boolean hasSaveData() {
		boolean exists = false;
		try {
			final RecordStore rs = RecordStore.openRecordStore( "gamedata", true );
			final RecordEnumeration e = rs.enumerateRecords( null, null, false );
			if( e.hasNextElement() ) {
				exists = true;
			}
			rs.closeRecordStore();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return exists;
	}

	/**
	 * Splits text into lines of at most maxLineLength characters, breaking mid-word if needed; a
	 * '#' forces a break and is dropped. Example: "abcde#fg" with length 3 gives "abc", "de",
	 * "fg". Two '#' in a row yield an empty line. The first charAt runs before any length check,
	 * so text must not be empty.
	 */
	public static String [] wrapText( final String text, final int maxLineLength ) {

		String [] list = null;
		final Vector vec = new Vector();
		final StringBuffer buf = new StringBuffer();
		int start = 0;
		int current = 0;
		do {
			final char ch = text.charAt( current );
			if( current - start < maxLineLength && ch != '#' ) {
				buf.append( ch );
				++current;
			} else {
				vec.addElement( buf.toString() );
				if( ch == '#' ) { // skip wrap char
					++current;
				}
				start = current;
				buf.delete( 0, buf.length() );
			}
		} while( current < text.length() );
		if( buf.length() != 0 ) {
			vec.addElement( buf.toString() );
		}
		list = new String[ vec.size() ];
		for( int i = 0; i < list.length; ++i ) {
			list[ i ] = ( String ) vec.elementAt( i );
		}
		return list;
	}

	/**
	 * Draws the lines stored by setTextList from listOffset, one every spacing + 1 pixels,
	 * stopping early after the last line. With arrows on and more lines than fit, triangles at the
	 * bottom centre of the w-by-h box show the scroll direction. A downward one appears at the top
	 * of the list and an upward one at the end. In between, both appear side by side.
	 */
	public static void drawTextList( final Graphics g, final int spacing, final int x, final int y, final int w, final int h, final boolean arrows ) {
		for( int i = 0; i < visibleLines; ++i ) {
			if( listOffset + i == listSize ) {
				break;
			}
			final String s = listLines[ listOffset + i ];
			g.drawString( s, x, y + i * ( spacing + 1 ), 0 );
		}
		if( arrows ) {
			if( listSize > visibleLines ) {
				if( listOffset == 0 ) {
					g.fillTriangle( x + w / 2 - 5, y + h - 6, x + w / 2, y + h, x + w / 2 + 5, y + h - 6 );
				} else if( listOffset + visibleLines == listSize ) {
					g.fillTriangle( x + w / 2 - 5, y + h, x + w / 2, y + h - 6, x + w / 2 + 5, y + h );
				} else {
					g.fillTriangle( x + w / 2, y + h - 6, x + w / 2 + 5, y + h, x + w / 2 + 10, y + h - 6 );
					g.fillTriangle( x + w / 2 - 10, y + h, x + w / 2 - 5, y + h - 6, x + w / 2, y + h );
				}
			}
		}
	}

	/**
	 * Rewinds and drops the wrapped lines; setTextList must be called again before drawTextList.
	 */
	public static void resetText() {
		listOffset = 0;
		listLines = null;
	}

	/**
	 * Shared state of the single text box: line count, index of the first visible line, number of
	 * lines that fit, and the wrapped lines.
	 */
	private static int listSize = 0;
	private static int listOffset = 0;
	private static int visibleLines = 0;
	private static String [] listLines = null;

	/**
	 * Wraps string to the box and resets scrolling. Characters per line come from w / fontWidth.
	 * Visible lines come from h / (fontHeight + 1), matching the one-pixel gap drawTextList adds,
	 * and one line is given up for the arrows. Example: w 240, h 100 and a 6-by-12 font give 40
	 * characters and 7 lines, or 6 with arrows. Zero font sizes, or a box too small for one
	 * character, keep the previous list.
	 */
	public static void setTextList( final int fontWidth, final int fontHeight, final int w, final int h, final String string, final boolean arrows ) {
		if( fontWidth == 0 || fontHeight == 0 ) {
			return;
		}
		final int maxCharsPerLine = w / fontWidth;
		final int maxLines = h / fontHeight;
		if( maxCharsPerLine < 1 || maxLines < 1 ) {
			return;
		}
		listLines = null;
		listLines = wrapText( string, maxCharsPerLine );
		listSize = listLines.length;
		visibleLines = h / ( fontHeight + 1 );
		if( arrows ) {
			--visibleLines;
		}
		listOffset = 0;
	}

	/**
	 * Returns the first record the store's enumeration yields, or null when the store is empty or
	 * any exception occurs; the store is created if missing.
	 */
	public static byte [] readRecord( final String name ) {
		byte [] data = null;
		try {
			final RecordStore rs = RecordStore.openRecordStore( name, true );
			final RecordEnumeration e = rs.enumerateRecords( null, null, false );
			if( e.hasNextElement() ) {
				data = e.nextRecord();
			}
			rs.closeRecordStore();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Advances one line only while the last line is not yet visible.
	 */
	public static void scrollDown() {
		if( listOffset + visibleLines >= listSize ) {
			return;
		}
		++listOffset;
	}

	public static void scrollUp() {
		if( listOffset == 0 ) {
			return;
		}
		if( listOffset > 0 ) {
			--listOffset;
		}
	}

	/**
	 * Keeps one record per store: overwrites the first enumerated record, or adds one when the
	 * store is empty. Store errors reach the caller, and the finally block closes the store either
	 * way.
	 */
	public static void writeRecord( final byte [] data, final String name ) throws RecordStoreException {
		final RecordStore rs = RecordStore.openRecordStore( name, true );
		try {
			final RecordEnumeration e = rs.enumerateRecords( null, null, false );
			if( e.hasNextElement() ) {
				rs.setRecord( e.nextRecordId(), data, 0, data.length );
			} else {
				rs.addRecord( data, 0, data.length );
			}
		} finally {
			rs.closeRecordStore();
		}
	}

}
