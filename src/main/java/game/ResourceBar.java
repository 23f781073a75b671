/*
 * Reads strings and binary blobs packed into one class-path resource. The constructor reads a
 * header of two int counts, followed by an (offset, length) pair for each string and then for each
 * blob. Offsets are counted from the start of the resource, because each read opens a fresh stream
 * and skips that many bytes. Bulk reads skip to the first entry and then read the rest back to
 * back, so entries of each kind must be stored contiguously in table order. Strings decode as
 * UTF-8 and blobs can decode as images; errors are printed and leave null results.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceBar {

	/**
	 * Per entry: [0] is the byte offset from the start of the resource, [1] the length in bytes.
	 */
	private int[][] stringTable;
	private int[][] blobTable;
	private String resourcePath;


	public ResourceBar( final String resource ) {
		try {
			resourcePath = resource;
			final DataInputStream is = new DataInputStream( getClass().getResourceAsStream( resource ) );

			final int stringCount = is.readInt();
			final int blobCount = is.readInt();
			stringTable = new int[ stringCount ][ 2 ];
			blobTable = new int[ blobCount ][ 2 ];

			for( int i = 0; i < stringTable.length; ++i ) {
				stringTable[ i ][ 0 ] = is.readInt();
				stringTable[ i ][ 1 ] = is.readInt();
			}

			for( int i = 0; i < blobTable.length; ++i ) {
				blobTable[ i ][ 0 ] = is.readInt();
				blobTable[ i ][ 1 ] = is.readInt();
			}

			is.close();

		} catch( final Exception e ) {
			e.printStackTrace();
		}
	}

	public final int getBlobCount() {
		return blobTable.length;
	}

	public final int getStringCount() {
		return stringTable.length;
	}

	public final byte [] readBlob( final int index ) {
		byte [] buffer = null;

		try {
			final DataInputStream is = new DataInputStream( getClass().getResourceAsStream( resourcePath ) );
			is.skipBytes( blobTable[ index ][ 0 ] );

			buffer = new byte[ blobTable[ index ][ 1 ] ];
			is.readFully( buffer );

			is.close();

		} catch( final Exception e ) {
			e.printStackTrace();
		}

		return buffer;
	}

	/**
	 * Reads every blob in one pass from the first blob's offset. With no blobs, blobTable[0]
	 * throws; the exception is caught and the empty array is returned.
	 */
	public final byte [][] readAllBlobs() {
		byte [][] buffer = new byte[ blobTable.length ][];

		try {
			final DataInputStream is = new DataInputStream( getClass().getResourceAsStream( resourcePath ) );
			is.skipBytes( blobTable[ 0 ][ 0 ] );
			for( int i = 0; i < blobTable.length; ++i ) {
				buffer[ i ] = new byte[ blobTable[ i ][ 1 ] ];
				is.readFully( buffer[ i ] );
			}

			is.close();

		} catch( final Exception e ) {
			e.printStackTrace();
		}
		return buffer;
	}

	public final Image loadImage( final int index ) {
		final byte [] data = readBlob( index );
		return Image.createImage( data, 0, data.length );
	}

	/**
	 * Decodes blobs in table order, so result indices match blob indices.
	 */
	public final Image [] loadImages() {
		final byte [][] buffer = readAllBlobs();

		Image [] result = new Image[ buffer.length ];
		for( int i = 0; i < buffer.length; ++i ) {
			result[ i ] = Image.createImage( buffer[ i ], 0, buffer[ i ].length );
		}

		return result;
	}

	public final String readString( final int index ) {
		String str = null;

		try {
			final DataInputStream is = new DataInputStream( getClass().getResourceAsStream( resourcePath ) );
			is.skipBytes( stringTable[ index ][ 0 ] );

			final byte [] buffer = new byte[ stringTable[ index ][ 1 ] ];

			is.readFully( buffer );
			str = new String( buffer, "UTF-8" );
			is.close();

		} catch( final Exception e ) {
			e.printStackTrace();
		}
		return str;
	}

	public final String [] readAllStrings() {
		final String [] result = new String[ stringTable.length ];

		try {
			final DataInputStream is = new DataInputStream( getClass().getResourceAsStream( resourcePath ) );
			// Reads every string in one pass, relying on each string directly following the
			// previous one.
			is.skipBytes( stringTable[ 0 ][ 0 ] );

			for( int i = 0; i < stringTable.length; ++i ) {
				final byte [] buffer = new byte[ stringTable[ i ][ 1 ] ];
				is.readFully( buffer );
				result[ i ] = new String( buffer, "UTF-8" );
			}

			is.close();

		} catch( final Exception e ) {
			e.printStackTrace();
		}

		return result;
	}
}
