/*
 * Binds each cursor row of incoming SOS notifications to a list item with sender name, message,
 * time and a thumbnail photo. The "data" column is decoded into a map read for "tname", "message"
 * and "temail", and Helps turns the "temail" value into a photo file name. A photo already in
 * device storage is shown by posting a picDisplayer to the Handler. Otherwise the photo is queued
 * on the adapter's QueueDownloader and displayed once the download succeeds. The ImageView's tag
 * carries the wanted photo name, and picDisplayer checks it so that only the photo still wanted by
 * that view is drawn.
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
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Device;
import com.norrarix.utils.QueueDownloader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.HashMap;

public class SosNotifList extends CursorAdapter {
    private Handler handler = new Handler();
    private QueueDownloader queueDownloader = new QueueDownloader();
    /**
     * Assigned in newView, so bindView depends on newView having run at least once for this
     * adapter.
     */
    private Helps helps;

    public SosNotifList(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }
    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Replaced each time a row view is inflated; the latest instance is the one bindView uses.
        helps = new Helps();
        final View v = inflater.inflate(R.layout.listitem_soslist, parent, false);
        bindView(v, context, cursor);
        return v;
    }
    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final HashMap<String,String> nData = AppLogHandler.decode(cursor.getString(cursor.getColumnIndex("data")));

        final TextView senderNameLabel = (TextView) view.findViewById(R.id.senderNameLabel);
        senderNameLabel.setText(nData.get("tname"));

        final TextView senderMessageLabel = (TextView) view.findViewById(R.id.senderMessageLabel);
        senderMessageLabel.setText(nData.get("message"));

        final TextView senderTimeLabel = (TextView) view.findViewById(R.id.senderTimeLabel);
        // The "time" column holds epoch seconds as text; a non-numeric value throws here.
        senderTimeLabel.setText(Device.Utils.getLocalDateTimeFromTimeInSeconds(Long.valueOf(cursor.getString(cursor.getColumnIndex("time")))));

        final ImageView thumbnail =  (ImageView) view.findViewById(R.id.thumbnail);


        // Computed per row from the sender's "temail" field.
        final String photoName = helps.getThumbPic(nData.get("temail"));
        // A reused row view starts from the default photo and is tagged with the name it now
        // shows, so an earlier row's late download does not land in it.
        thumbnail.setImageResource(R.drawable.photo_default);
        thumbnail.setTag(photoName);

        try{

            // If the file is present it is drawn now; if not, the thumbnail keeps the default
            // photo until the download callback posts the display.
            if(Device.getStorageDir(photoName).exists() ){
                picDisplayer pic = new picDisplayer(photoName ,thumbnail);
                handler.post(pic);
            }else{
                QueueDownloader.FileProperties fileToDownload = new QueueDownloader.FileProperties(photoName, new QueueDownloader.FileProperties.OnFileDownload() {
                    @Override
                    public void onFail() {

                    }
                    @Override
                    public void onDownload() {
                        try{

                            picDisplayer pic = new picDisplayer(photoName ,thumbnail);
                            handler.post(pic);
                        }
                        catch(Exception e){
                            e.printStackTrace();

                        }
                    }
                });
                // Download requests from all rows go through this one queue.
                queueDownloader.downloadFile(fileToDownload);

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Runnable that decodes a stored photo file and puts it in its ImageView on the Handler's
     * thread.
     */
    class picDisplayer implements Runnable{
        String photoName;
        ImageView thumbnail;
        public picDisplayer(String photoName ,ImageView thumbnail) {
            this.photoName=photoName;
            this.thumbnail=thumbnail;
        }

        @Override
        public void run() {
            FileInputStream fis = null;
            try {
                // Skips the draw when the view has since been rebound to another name; for
                // example, a row rebound from "a.jpg" to "b.jpg" ignores the late "a.jpg".
                if (!photoName.equals(thumbnail.getTag())) {
                    return;
                }
                fis = new FileInputStream(Device.getStorageDir(photoName));
                BufferedInputStream buf = new BufferedInputStream(fis);

                // The buffer is sized by available() and filled by a single read, then handed
                // whole to the decoder.
                byte[] bitMapA = new byte[buf.available()];
                buf.read(bitMapA);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitMapA, 0, bitMapA.length);
                thumbnail.setImageBitmap(bitmap);
                thumbnail.setVisibility(View.VISIBLE);

            }catch (Exception e){
                e.printStackTrace();
            }finally {
                try {
                    // Closing the file stream releases the file handle that the buffered wrapper
                    // reads from.
                    if (fis != null) fis.close();
                } catch (Exception e) {
                }
            }

        }
    }
}
