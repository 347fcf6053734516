package com.torbezo.zimly.id3tag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

public class ExtractImage {

	/*
	 * Extract image from a media file as bitmap.
	 * @param fis FileInputStream from image source media file.
	 * @param estimatedSize Estimated image size in pixel.
	 * @return Extracted image for success, or null.
	 */
	public static Bitmap getBitmap(final FileInputStream fis, final int estimatedSize) {
	    
    	try {
			int mPosition = 0;
			
			// READ HEADER BYTE DATA
			byte[] buf = new byte[ ID3V2Header.ID3V2TAG_HEADER_SIZE ];
			// Assumes a single read fills the 10-byte header; a short read would leave the counts
			// off.
			mPosition += fis.read( buf );
			
			// ANALYZE HEADER
			ID3V2Header mV2Header = new ID3V2Header( buf );
			
			if( "ID3".equals( mV2Header.getLabel() ) ) {
				
				// READ FRAME
				byte[] frameBuf = new byte[ FrameHeader.FRAMEHEADER_SIZE ];
				
				// The loop bound adds the frame header size, while the size check below adds the
				// tag header size; both are 10.
				while( mPosition < ( FrameHeader.FRAMEHEADER_SIZE + mV2Header.getSrcTagsize() ) ) {
					
					mPosition += fis.read( frameBuf );
					
					FrameHeader frameheader = new FrameHeader( frameBuf );
					
					String frameID = frameheader.getIdentifier();
					int bodysize = frameheader.getBodySize();
					if ( "4".equals( mV2Header.getVersion() ) ) {
						// ID3 v2.4 frame sizes are synchsafe: 7 bits per byte.
						bodysize = ( (frameBuf[4] & 0x7F) << 21 ) | ( (frameBuf[5] & 0x7F) << 14 ) | ( (frameBuf[6] & 0x7F) << 7 ) | ( frameBuf[7] & 0x7F );
					}
					
					// Stops on padding (size 0) or on a frame that would run past the end of the
					// tag.
					if ( bodysize <= 0 || bodysize > ( ID3V2Header.ID3V2TAG_HEADER_SIZE + mV2Header.getSrcTagsize() - mPosition ) ) {
						break;
					}
					
					if ( frameID.equals( FrameHeader.TAG_ID_ALBUM_IMAGE ) ) {
						final byte[] body = new byte[ bodysize ];
						fis.read(body);
						
						//	body[0] -> encoding, then MIME type, picture type and description
						int i;
						// Skips the MIME type, which ends with a zero byte.
						for( i=1; i < bodysize && body[i] != 0; i++ ) {}
						i++;
						// Skips the picture type byte and then the description up to its
						// terminator. Example: "image/jpeg\0", type 3, "\0" gives image data
						// starting at offset 14.
						i++;
						if ( body[0] == 1 || body[0] == 2 ) {
							// UTF-16 descriptions end with two zero bytes on a character boundary.
							while( i + 1 < bodysize && ( body[i] != 0 || body[i+1] != 0 ) ) { i += 2; }
							i += 2;
						} else {
							while( i < bodysize && body[i] != 0 ) { i++; }
							i++;
						}
						
						if ( i >= bodysize ) {
							break;
						}
						
						// decodes bitmap.
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						// The first pass only reads the dimensions, so it can pick a downsampling
						// factor without decoding pixels.
						BitmapFactory.decodeByteArray( body, i, bodysize - i, opt );
						int h = opt.outHeight;
						int w = opt.outWidth;
						int longer = (h > w) ?  h : w;
						
						// Example: a 1200px image with estimatedSize 300 gives a sample size of 4;
						// values below 1 decode at full size. An estimatedSize of 0 throws.
						opt.inSampleSize = longer / estimatedSize;
						opt.inJustDecodeBounds = false;
						opt.inDither = false;
						
						Bitmap bitmap = BitmapFactory.decodeByteArray( body, i, bodysize - i, opt );
						
						return bitmap;
						
					} else {
						mPosition += fis.skip( bodysize );
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
