/*
 * Helpees binds each cursor row to a list item showing first name, email, a status label and
 * colour, and a photo. A photo already on device storage is drawn by a picDisplayer posted to the
 * adapter's Handler; a missing one is queued on the QueueDownloader, whose success callback posts
 * the same Runnable. The thumbnail's tag holds the row's photo name, so a post that arrives after
 * the row was rebound draws nothing.
 */
package com.norrarix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.R;
import com.norrarix.tablegateways.Helps;
import com.norrarix.utils.Device;
import com.norrarix.utils.QueueDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class Helpees extends CursorAdapter {

	/**
	 * Built with the adapter, so it posts to the looper of the thread that created the adapter;
	 * both photo paths draw through it.
	 */
	Handler handler = new Handler();
	private QueueDownloader queueDownloader = new QueueDownloader();
    public Helpees(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
    	TextView helpeeNameLabel = (TextView) view.findViewById(R.id.helpeeNameLabel);
    	helpeeNameLabel.setText(cursor.getString(cursor.getColumnIndex("firstname")));
        
    	TextView helpeeEmailLabel = (TextView) view.findViewById(R.id.helpeeEmailLabel);
    	helpeeEmailLabel.setText(cursor.getString(cursor.getColumnIndex("t_email")));
    	
    	TextView helpeeStatusLabel = (TextView) view.findViewById(R.id.helpeeStatusLabel);
    	// status indexes Helps.STATUS_LABEL and Helps.STATUS_COLOR directly, so it must be a valid
    	// index into both arrays.
    	helpeeStatusLabel.setText(Helps.STATUS_LABEL[cursor.getInt(cursor.getColumnIndex("status"))]);
    	helpeeStatusLabel.setTextColor(Helps.STATUS_COLOR[cursor.getInt(cursor.getColumnIndex("status"))]);
    	
    	final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);      
    	final String photoName = cursor.getString(cursor.getColumnIndex("picname"));
    	// A reused row shows the default photo, and only its own photo, once that is shown.
    	thumbnail.setImageResource(R.drawable.photo_default);
    	thumbnail.setTag(photoName);
    	try {
    		// Any exception from the file lookup or the download request is printed, and the row
    		// keeps the default photo.
    		File photoFile = Device.getStorageDir(photoName);

    		if(photoFile.exists())
    		{
    			handler.post(new picDisplayer(photoName,thumbnail));
    		}
    		else
    		{

    			QueueDownloader.FileProperties fileToDownload = new QueueDownloader.FileProperties(
    					photoName,
    					new QueueDownloader.FileProperties.OnFileDownload() {

    						// A failed download leaves the default photo showing.
    						@Override
    						public void onFail() {
    						}

    						@Override
    						public void onDownload() {

    							try {
    								handler.post(new picDisplayer(photoName,thumbnail));
    							} catch (Exception e) {
    								e.printStackTrace();
    							}

    						}
    					});
    			// The downloader calls onDownload later, by which time the row may have been
    			// recycled; the tag check in picDisplayer covers that.
    			queueDownloader.downloadFile(fileToDownload);
    		}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    }
    
    // Inflates a new list item view and binds the cursor data to it.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	final LayoutInflater inflater = LayoutInflater.from(context);
    	View v = inflater.inflate(R.layout.listitem_helpees, parent, false);
    	bindView(v, context, cursor);
        return v;
    }

    class picDisplayer implements Runnable
    {

    	String photoName;
    	ImageView thumbnail;
    	public picDisplayer(String name,ImageView image)
    	{
    		photoName = name;
    		thumbnail = image;     		
    	}
    	@Override
    	public void run() {
    		try
    		{
    			// The row may show another person by now.
    			if (!photoName.equals(thumbnail.getTag()))
    				return;
    			FileInputStream fis = new FileInputStream(Device.getStorageDir(photoName));
    			BufferedInputStream buf = new BufferedInputStream(fis);
    			byte[] bitMapA = new byte[buf.available()];
    			buf.read(bitMapA);
    			// When the bytes are not an image, decodeByteArray returns null and
    			// setImageBitmap(null) leaves the thumbnail empty instead of on the default photo.
    			Bitmap bitmap = BitmapFactory.decodeByteArray(bitMapA,0,bitMapA.length);
    			thumbnail.setImageBitmap(bitmap);
    			thumbnail.setVisibility(View.VISIBLE);
    			fis.close();
    			buf.close();
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	
    }
    
}
