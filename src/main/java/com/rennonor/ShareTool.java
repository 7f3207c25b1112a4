/*
 * Static helpers that let Unity code open the system share chooser for text or an image, and copy
 * an image file into the public Pictures folder so the media scanner indexes it. All three public
 * methods read UnityPlayer.currentActivity. The two share methods do nothing when it is null,
 * while saveIntoGallery uses it without a check. The gallery save relies on the private stream
 * copy at the end.
 */
package com.rennonor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShareTool {
	
	public static void share( String title, String subject, String text ) {

        Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );

        shareIntent.setType( "text/plain" );
        shareIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, subject );
        shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, text );

        Activity activity = UnityPlayer.currentActivity;        
        
        // Launch sharing dialog for text
        if( activity != null ) {
        	// createChooser wraps the intent so the user picks a target app each time, with title
        	// as the chooser heading.
        	activity.startActivity( Intent.createChooser( shareIntent, title ) );
        }
	}
	
	public static void shareImage( final String title, final String subject, final String text, final String path ) {

        Activity activity = UnityPlayer.currentActivity;
        
        if( activity != null ) {
        
        	// path is parsed as a URI string as given, so a bare file path yields a URI with no
        	// scheme.
        	Uri uri = Uri.parse(path);
        
	        Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
	
	        shareIntent.setType( "image/*" );
	        shareIntent.putExtra( "headline", title );
	        shareIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, subject );
	        shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, text );
	        
	        shareIntent.putExtra( android.content.Intent.EXTRA_STREAM, uri );
	        // The read grant lets the chosen app open the stream URI passed in EXTRA_STREAM.
	        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        
	        // Launch sharing dialog for image
	        activity.startActivity( Intent.createChooser(shareIntent, title) );
	        
        }
	}

	public static boolean saveIntoGallery ( String src, String name, String dir ) {
		
        Activity activity = UnityPlayer.currentActivity;

		// The target is always name plus .png directly in Pictures, and FileOutputStream truncates
		// any existing file with that name.
		File newFile = new File ( Environment
						.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ) ,
						name + ".png"  
					);  
		
		File oldFile = new File ( src );
		
		try {
			copyFileUsingFileStreams ( oldFile, newFile );
		} catch (IOException e) {
			// Any copy failure, such as a missing source file, returns false before the scan
			// broadcast is sent.
			return false;
		}
	
	    Intent scanFileIntent = new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri uri = Uri.fromFile(newFile);
	    Log.d ( "Unity", "" + Environment.DIRECTORY_PICTURES + "\r\n" + uri );
	    
	    scanFileIntent.setData (uri);
	    // The scan broadcast asks the media scanner to index the new file so gallery apps list it.
	    activity.sendBroadcast (scanFileIntent);
		return true;
	}
	
	/**
	 * Copies in 1024-byte chunks until read reports end of stream; a 3000-byte source takes reads
	 * of 1024, 1024 and 952 bytes.
	 */
	private static void copyFileUsingFileStreams(File source, File dest) throws IOException {
	    InputStream input = null;
	    OutputStream output = null;
	    try {
	        input = new FileInputStream(source);
	        output = new FileOutputStream(dest);
	        byte[] buf = new byte[1024];
	        int bytesRead;
	        while ((bytesRead = input.read(buf)) > 0) {
	            output.write(buf, 0, bytesRead);
	        }
	    } finally {
	        // Closing in finally releases the streams even when a read or write throws; either
	        // stream is null if its constructor failed.
	        if (input != null) {
	            input.close();
	        }
	        if (output != null) {
	            output.close();
	        }
	    }
	}
}
