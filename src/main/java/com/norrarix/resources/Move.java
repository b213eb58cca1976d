/*
 * Buffers tag movement rows in memory and writes them to the Moves table from background tasks.
 * saveCurrentMove and processTagLeSavedMoveTime both append to one static CopyOnWriteArrayList,
 * which is created on first use. Only saveCurrentMove triggers a flush, through saveMovements.
 * clearMoveRecordsTask deletes every stored row for one tag.
 */
package com.norrarix.resources;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.norrarix.tablegateways.Moves;
import com.norrarix.utils.Device;
import com.norrarix.utils.Resource;
import com.norrarix.utils.db.DbTableGateway;

import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class Move extends Resource
{
	/**
	 * This buffer is shared by all callers and stays null until the first add, which is why
	 * saveMovements checks for null.
	 */
	protected static CopyOnWriteArrayList<ContentValues> tagLeRecordedMoveTime;

	public static class LogValues implements DbTableGateway.TableLog
	{
		public String tag_id;
		public String history;
		public String date;
	}
	
	public static class LogConditions implements DbTableGateway.TableLog
	{
	}
	
	public static AsyncTask<Void, Void, Void> getOnMoveUpdateTask()
	{
		return new AsyncTask<Void, Void, Void> ()
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				Moves mv = new Moves();
				// A CopyOnWriteArrayList iterator walks a snapshot, so removing rows during the
				// loop is allowed and rows added later are not seen.
				ListIterator<ContentValues> iterator = tagLeRecordedMoveTime.listIterator();								
					
				while(iterator.hasNext()) {
					// Each saved row is taken off the buffer, so rows added meanwhile wait for the
					// next run.
					ContentValues row = iterator.next();
					// remove returns false if an overlapping run already took this row, so the row
					// is not inserted twice.
					if (tagLeRecordedMoveTime.remove(row))
						mv.insert(row);
				}
				
				return null;
			}
		};
	}
	
	public static AsyncTask<Void, Void, Void> clearMoveRecordsTask(final long tagId)
	{
		return new AsyncTask<Void, Void, Void> ()
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				Log.i("Move", String.valueOf(tagId));
				Moves mv = new Moves();
				mv.delete(null, "tag_id = ?", new String[] {String.valueOf(tagId)});
				return null;
			}
		};
	}
	
	public static void saveMovements()
	{
		if (tagLeRecordedMoveTime != null && !tagLeRecordedMoveTime.isEmpty())
		{
			getOnMoveUpdateTask().execute();
		}
	}
	
	public static void saveCurrentMove(long tagId)
	{
		if (tagLeRecordedMoveTime == null) {
			tagLeRecordedMoveTime = new CopyOnWriteArrayList<ContentValues> (); 
		}
		
		ContentValues data = new ContentValues();
		data.put("history", 1);
		data.put("date", Device.Utils.getLocalDateTime());
		data.put("tag_id", tagId);
		
		tagLeRecordedMoveTime.add(data);
		saveMovements();
	}
	
	/**
	 * Example: intervalTime 57 gives count 7 and timeDiff 5, so with readTime 30 the date is the
	 * local epoch minus 35 seconds. The row is only buffered here and is written on the next
	 * saveMovements call.
	 */
	public static void processTagLeSavedMoveTime(long tagId, int readTime, int intervalTime)
	{
		if (tagLeRecordedMoveTime == null) {
			tagLeRecordedMoveTime = new CopyOnWriteArrayList<ContentValues> (); 
		}
		
		// last decimal digit holds the move count, the remaining digits the time offset
		int count = intervalTime % 10;
		int timeDiff = intervalTime / 10;
		
		ContentValues data = new ContentValues();
		data.put("history", count);
		data.put("date", Device.Utils.getLocalDateTimeFromTimeInSeconds((Device.Utils.getLocalEpoch() - readTime) - timeDiff));
		data.put("tag_id", tagId);
		
		tagLeRecordedMoveTime.add(data);
	}
}
