/*
 * Binds each cursor row of an SOS log to a list item showing its time, GPS position and a play
 * icon for its recording. The row's "data" column is decoded into a key/value map, and the adapter
 * reads "lat", "lng" and "recfilename" from it. Tapping the icon plays the recording at once if
 * its file is already in device storage. Otherwise it queues a download through the adapter's
 * shared QueueDownloader and plays the file when the download reports success. Playback is wrapped
 * in a recordPlay runnable and posted to the adapter's Handler.
 */
package com.norrarix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.R;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Device;
import com.norrarix.utils.QueueDownloader;

import java.util.HashMap;

public class SosHistory extends CursorAdapter {

    /**
     * Filled with latitude and longitude in that order, so lat "12.5" and lng "77.6" read
     * "GPS(12.5, 77.6)"; a missing key is formatted as "null".
     */
    protected static final String LABEL_LOCATION = "GPS(%s, %s)";

    /**
     * Created with the adapter, so it posts to the Looper of the thread that built the adapter;
     * every playback runnable runs there.
     */
    Handler handler = new Handler();
    /**
     * One downloader instance serves the download requests of every row.
     */
    private QueueDownloader queueDownloader = new QueueDownloader();

    public SosHistory(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }
    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.listitem_soshistory, parent, false);
        bindView(v, context, cursor);
        return v;
    }
    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // Holds the fields stored for this log entry.
        final HashMap<String,String> nData = AppLogHandler.decode(cursor.getString(cursor.getColumnIndex("data")));

        final TextView senderTimeLabel = (TextView) view.findViewById(R.id.senderDateTimeLabel);
        // The "time" column is stored as text holding epoch seconds; a non-numeric value
        // throws NumberFormatException here.
        senderTimeLabel.setText(Device.Utils.getLocalDateTimeFromTimeInSeconds(Long.valueOf(cursor.getString(cursor.getColumnIndex("time")))));

        final TextView senderLocationLabel = (TextView) view.findViewById(R.id.senderLocationLabel);

        final String fileName;


        senderLocationLabel.setText(String.format(LABEL_LOCATION, nData.get("lat"), nData.get("lng")));

        final ImageView playIcon =  (ImageView) view.findViewById(R.id.playIcon);
        // Captured as final so the click listener and the download callback both use this row's
        // file name.
        fileName = nData.get("recfilename");
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Checked on each tap, so a file downloaded after the row was bound is played
                    // without another download.
                    if(Device.getStorageDir(fileName).exists() ){
                        recordPlay player = new recordPlay(fileName ,playIcon);
                        handler.post(player);
                    }else{
                        // The loading icon stays until recordPlay runs, which sets the play icon
                        // back.
                        playIcon.setBackgroundResource(R.drawable.loading);
                        QueueDownloader.FileProperties fileToDownload = new QueueDownloader.FileProperties(fileName, new QueueDownloader.FileProperties.OnFileDownload() {
                            @Override
                            public void onFail() {

                            }
                            @Override
                            public void onDownload() {
                                try{

                                    recordPlay player = new recordPlay(fileName ,playIcon);
                                    handler.post(player);
                                }
                                catch(Exception e){
                                    e.printStackTrace();

                                }
                            }
                        });
                        queueDownloader.downloadFile(fileToDownload);

                    }
                }
                catch(Exception e){
                    // Any failure on the tap path restores the play icon.
                    playIcon.setBackgroundResource(R.drawable.play);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runnable that resets the icon and plays one recording file from device storage.
     */
    class recordPlay implements Runnable{
        String fileName;
        ImageView playIcon;
        public recordPlay(String fileName ,ImageView playIcon) {
            this.fileName=fileName;
            this.playIcon=playIcon;
        }

        @Override
        public void run() {
            try {
                MediaPlayer mMediaPlayer;


                playIcon.setVisibility(View.VISIBLE);
                playIcon.setBackgroundResource(R.drawable.play);
                // A null name, the value "0", or a file not present leaves only the icon reset and
                // plays nothing.
                if(fileName!=null && !fileName.equals("0") && Device.getStorageDir(fileName).exists()){
                    // A new MediaPlayer is created on every run and released when it has played.
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mMediaPlayer.setDataSource(Device.getStorageDir(fileName).getPath());
                    // prepare() is the blocking variant, so the file is fully set up before
                    // start() on the Handler's thread.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                }


            }catch (Exception e){
                playIcon.setBackgroundResource(R.drawable.play);
                e.printStackTrace();
            }

        }
    }
}
