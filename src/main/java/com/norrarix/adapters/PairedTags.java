/*
 * PairedTags fills one list row per cursor row of tags, mixing stored columns (name, function,
 * type, mode, model, battery read time and level, photo) with the live TagLe that TagManager holds
 * for the row's MAC address. Each bind first resets the recycled row, then shows live battery and
 * signal for a connected, paired tag, or fades the row and shows the stored read time otherwise.
 * Photos come from device storage or the QueueDownloader and are drawn through a Handler, guarded
 * by the thumbnail's tag. The settings icon opens a popup whose items open pickers through the
 * fragment container or prompt before releasing the tag.
 */
package com.norrarix.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.R;
import com.norrarix.dialogs.Picker;
import com.norrarix.dialogs.Prompt;
import com.norrarix.dialogs.SingleChoicePicker;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.properties.BatteryLevel;
import com.norrarix.tag.properties.Proximity;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.QueueDownloader;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.TagManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class PairedTags extends CursorAdapter {

	public static final int FRAGMENT_HOME = 1;
	public static final int FRAGMENT_SETTING = 2;

    /**
     * Drawable name prefixes: a battery percentage or signal bar number is appended and the name
     * looked up at run time, e.g. a level of 0 gives btr_0, the drawable a row is reset to.
     */
    public static final String DRAWABLE_BTR = "btr_";
    public static final String DRAWABLE_BAR = "bar_";
    public static final float ALPHA_OPAQUE = 1.0f;  //number between [0.0-1.0] - for full opaque set this value to 1
    public static final float ALPHA_FADED = 0.5f;  //number between [0.0-1.0]


    /**
     * Stays null until setFragmentContainer is called; it is handed as is to the pickers opened
     * from each row's popup menu.
     */
    private Picker.PickerDialogListener fragmentContainer;
	private Handler handler = new Handler();
	private QueueDownloader queueDownloader = new QueueDownloader();

	public void setFragmentContainer(Picker.PickerDialogListener fragmentContainer) {
		this.fragmentContainer = fragmentContainer;
	}


	public PairedTags(Context cntxt, Cursor c, boolean autoRequery) {
        super(cntxt, c, autoRequery);
    }

    /**
     * Draws the btr_ drawable named after the live battery percentage; TagManager must hold a tag
     * for the address, as getTag's result is used without a null check.
     */
    public void setTagLeLevelBtr(ImageView btrLevel, String cTagLeAddress)
    {
    	int btrResourceId = Application.getResourceIdentifierByName(DRAWABLE_BTR + TagManager.getTag(cTagLeAddress).getBattery().getBatteryPercentage(), "drawable");
		btrLevel.setBackgroundResource(btrResourceId);
    }

    /**
     * Same lookup for the bar_ drawable chosen by the live RSSI's bar number, with the same need
     * for a held tag.
     */
    public void setTagLeLevelBar(ImageView tagLevel, String cTagLeAddress)
    {
		int barResourceId = Application.getResourceIdentifierByName(DRAWABLE_BAR + TagManager.getTag(cTagLeAddress).getRssi().getBarFromBasicRssiRange(), "drawable");
		tagLevel.setBackgroundResource(barResourceId);
    }

    public void setTagLeNoBarDrawable(ImageView tagLevel, String cTagLeAddress)
    {
        // Proximity.RSSI_NOBAR gives the bar_ drawable for no signal, the row's reset state.
        int barResourceId = Application.getResourceIdentifierByName(DRAWABLE_BAR + Proximity.RSSI_NOBAR, "drawable");
		tagLevel.setBackgroundResource(barResourceId);
    }

    public void setAlphaForView( View view, float alpha )
    {
    	view.setAlpha(alpha);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

    	//tag Name
    	TextView tagNameLabel = (TextView) view.findViewById(R.id.tagNameLabel);
    	tagNameLabel.setText(cursor.getString(cursor.getColumnIndex("tag_name")));

    	//tag Function
    	int funcID= cursor.getInt(cursor.getColumnIndex("tag_function"));
    	TextView tagFunctionLabel = (TextView) view.findViewById(R.id.tagFunctionLabel);
    	// tag_function indexes Tags.FUNCTION_LABELS directly, so it must be a valid index.
    	tagFunctionLabel.setText(Tags.FUNCTION_LABELS[funcID]);

    	//tag Type
    	ImageView tagProfileBadge = (ImageView) view.findViewById(R.id.tagProfileBadge);
    	// tag_type must be a key of Tags.PROFILE_BADGE for a badge resource to be found.
    	tagProfileBadge.setBackgroundResource(Tags.PROFILE_BADGE.get(cursor.getString(cursor.getColumnIndex("tag_type"))));

    	//tag Mode
    	int tagMode= cursor.getInt(cursor.getColumnIndex("tag_mode"));
    	ImageView tagSilentMode = (ImageView) view.findViewById(R.id.tagSilentMode);
    	// INVISIBLE rather than GONE keeps the icon's space in the layout whether or not the tag
    	// is silent.
    	tagSilentMode.setVisibility((tagMode == Tags.MODE_SILENT) ? ImageView.VISIBLE : ImageView.INVISIBLE);

    	//tag macAddress
    	String cTagLeAddress= cursor.getString(cursor.getColumnIndex("mac_address"));
    	// The row view carries the MAC address as its tag, while the thumbnail inside carries the
    	// photo name.
    	view.setTag(cTagLeAddress);

		//tag model
    	int model = cursor.getInt(cursor.getColumnIndex("tag_model"));
    	// The model badge shows for Max tags (model 1) only, also on a recycled row.
    	ImageView tagModel = (ImageView) view.findViewById(R.id.tagModel);
    	tagModel.setVisibility((model == Tags.MODEL_MAX) ? ImageView.VISIBLE : ImageView.INVISIBLE);

    	//tag Level RSSI (Bar)
    	ImageView tagLevel = (ImageView) view.findViewById(R.id.tagLevel);
		//tag Level BTR (Battery % Level)
		ImageView btrLevel = (ImageView) view.findViewById(R.id.btrLevel);
		//tag - Time Zone Identifier
		ImageView timeZoneIdentifier = (ImageView) view.findViewById(R.id.timeZoneIdentifier);
		//tag - Safe Zone Identifier
		TextView safeZoneIdentifier = (TextView) view.findViewById(R.id.safeZoneIdentifier);
		//tag Disconnect Time (Last RSSI read time)
		TextView tagDisTime = (TextView) view.findViewById(R.id.tagDisTimeLabel);
		// A recycled row is set back to the layout's state (opaque, no signal, empty battery, no
		// time, zone markers off) before this tag's state is shown.
		setAlphaForView(view, ALPHA_OPAQUE);
		setTagLeNoBarDrawable(tagLevel, cTagLeAddress);
		btrLevel.setBackgroundResource(R.drawable.btr_0);
		tagDisTime.setText(null);
		tagDisTime.setVisibility(TextView.VISIBLE);
		timeZoneIdentifier.setBackgroundResource(R.drawable.ic_time_off);
		safeZoneIdentifier.setBackgroundResource(R.drawable.style_bg_safezoneoff);

		//Paired Tag status
		TagLe bleTag = TagManager.getTag(cTagLeAddress);



        //updating Tags Module
		if(bleTag != null)
        {
        	//Tag is in range
	        if(bleTag.isConnected() && bleTag.isPaired())
	        {
	        	// Connected and paired: battery and signal come from the live TagLe, and the
	        	// disconnect time is hidden.
	        	setTagLeLevelBtr(btrLevel, cTagLeAddress);
				setTagLeLevelBar(tagLevel, cTagLeAddress);	
				tagDisTime.setVisibility(TextView.INVISIBLE);
	        }

	        //Tag is out of range
	        else
	        {
	        	// Known but not both connected and paired: the row fades and shows the last
	        	// battery read time from the database.
	        	setAlphaForView(view, ALPHA_FADED);	
				// batteryreaddate is stored as a string in epoch seconds; 0 means it was
				// never read, and a non-numeric value throws.
				long time = Long.valueOf(cursor.getString(cursor.getColumnIndex("batteryreaddate")));
				// A zero time leaves the reset state: no time text and the btr_0 battery.
				if(time == 0)
				{
					//never read
				}
				else
				{
					tagDisTime.setText(Device.Utils.getLocalDateFromTimeInSeconds(time));
                    int btrLvl = cursor.getInt(cursor.getColumnIndex("batterylvl"));
                    // A stored level other than BATTERY_0 is written into the live TagLe before
                    // drawing, so this bind changes the shared object TagManager holds, not just
                    // the row.
                    if( btrLvl != BatteryLevel.BATTERY_0 ) {
                        bleTag.getBattery().setBtrLevel(btrLvl);
					    setTagLeLevelBtr(btrLevel, cTagLeAddress);
                    }
				}						
	        }

            // The safe-zone and time-zone markers are switched on for a tag with zones.
            if(bleTag.getSZ() != null && !bleTag.getSZ().isEmpty())
            {
                //adding green background to Safe Zone Identifier
                safeZoneIdentifier.setBackgroundResource(R.drawable.style_bg_safezoneon);

            }
			if(bleTag.getTZ() != null && !bleTag.getTZ().isEmpty())
			{
				//adding green (on icon) to Time Zone Identifier
				timeZoneIdentifier.setBackgroundResource(R.drawable.ic_time_on);

			}
        }
		//tag is OOR
		else
		{
	        // TagManager holds no object for this address: the row fades and shows only the stored
	        // read time, while battery, signal and zone markers keep their reset state.
	        setAlphaForView(view, ALPHA_FADED);		       
	        long time = Long.valueOf(cursor.getString(cursor.getColumnIndex("batteryreaddate")));
	    	if(time != 0)
	    		tagDisTime.setText(Device.Utils.getLocalDateFromTimeInSeconds(time));
		}


    	final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
    	final String photoName = cursor.getString(cursor.getColumnIndex("airpair"));
    	// A photo painted late (after a download) is dropped when the row was taken for another
    	// tag meanwhile.
    	thumbnail.setTag(photoName);

    	// Any exception from the file lookup or the download request is printed; binding then goes
    	// on to the popup button.
    	try {
    		File photoFile = Device.getStorageDir(photoName);
    		if(photoFile.exists())
    		{
    			picDisplayer pic = new picDisplayer(photoName,thumbnail);
    			handler.post(pic);
    		}
    		else
    		{
    			//download here; the default photo shows meanwhile
    			thumbnail.setImageResource(R.drawable.photo_default);
    			QueueDownloader.FileProperties fileToDownload = new QueueDownloader.FileProperties(
    					photoName,
    					new QueueDownloader.FileProperties.OnFileDownload() {

    						@Override
    						public void onFail() {

    						}

    						@Override
    						public void onDownload() {

    							try {
    								picDisplayer pic = new picDisplayer(photoName,thumbnail);
    								handler.post(pic);
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
    						}
    					});
    			queueDownloader.downloadFile(fileToDownload);
    		}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}


        ImageView settingPopup=(ImageView)view.findViewById(R.id.tagSettingPopup);
        // A new listener is set on each bind, so a recycled row's popup acts on the address of its
        // latest bind; cTagLeAddress and settingPopup are captured as effectively final locals.
        settingPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the settings icon and built from R.menu.tag_popup on
                // every click.
                PopupMenu popup = new PopupMenu(context, settingPopup);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.tag_popup, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // A tag that TagManager does not hold (e.g. after Bluetooth went off) has
                        // no live state for these items to act on.
                        if (TagManager.getTag(cTagLeAddress) == null) {
                            Toast.makeText(context, R.string.toast_ble_notInitiated, Toast.LENGTH_LONG).show();
                            return false;
                        }
                        if (item.getItemId() == R.id.tag_settings) {
                            // Settings opens a multi-item picker from tagsPicker; the key,
                            // setting_ followed by the MAC address, ties its result to this tag.
                            Picker.show(
                                    fragmentContainer,
                                    R.string.title_picker_tags,
                                    R.array.tagsPicker,
                                    "setting_"+cTagLeAddress
                            );
                            return true;
                        }
                        else if (item.getItemId() == R.id.tag_coverage) {
                            // Coverage opens a single-choice picker preselected with the tag's
                            // current coverage, keyed coverage_ plus the MAC address.
                            SingleChoicePicker.show(
                                    fragmentContainer,
                                    R.string.title_picker_coverage,
                                    R.array.coveragePicker,
                                    TagManager.getTag(cTagLeAddress).getDistance().getCoverage(),
                                    "coverage_"+cTagLeAddress
                            );
                            return true;
                        }
                        else if (item.getItemId() == R.id.tag_release) {
                              // Release needs a connected tag. The Yes button checks isPaired when
                              // pressed, not when the prompt opens, and only then starts the
                              // release.
                              final TagLe bleTag = TagManager.getTag(cTagLeAddress);
                              if ( !bleTag.isConnected() ) {
                                  Toast.makeText(context, R.string.toast_tag_notConnected, Toast.LENGTH_LONG).show();
                                  return false;
                              }
                              Prompt.show(
                                      R.string.prompt_title_release,
                                      R.string.prompt_message_release,
                                      R.string.prompt_button_yes,
                                      R.string.prompt_button_no,
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              if ( bleTag.isPaired() ){
                                                  bleTag.startRelease();
                                              }
                                          }
                                      },
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              dialog.dismiss();
                                          }
                                      });
                        }
                        // Release, after showing its prompt, and any item not matched above report
                        // the click as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });

	}

    // Inflates a new list item view and binds the cursor data to it.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	final LayoutInflater inflater = LayoutInflater.from(context);
    	View v = inflater.inflate(R.layout.listitem_tags, parent, false);
    	bindView(v, context, cursor);
        return v;
    }

    /**
     * Runnable that draws a stored photo into a thumbnail on the Handler's thread, provided the
     * thumbnail still wants that photo.
     */
    class picDisplayer implements Runnable
    {

    	String photoName;
    	ImageView thumbnail;
    	public picDisplayer(String photoName,ImageView thumbnail)
    	{
    		this.photoName = photoName;
    		this.thumbnail = thumbnail;
    	}
    	@Override
    	public void run() {
    		// Stale post: the thumbnail was tagged for another photo after this was posted, so
    		// nothing is drawn.
    		if (!photoName.equals(thumbnail.getTag()))
    			return;
    		try
    		{
    			FileInputStream fis = new FileInputStream(Device.getStorageDir(photoName));
    			BufferedInputStream buf = new BufferedInputStream(fis);
    			byte[] bitMapA = new byte[buf.available()];
    			buf.read(bitMapA);
    			// Bytes that are not an image decode to null, and setImageBitmap(null) leaves the
    			// thumbnail empty.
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
