/*
 * Manages one Bluetooth LE tag identified by its MAC address. It opens an auto-connecting GATT
 * link, runs the air-pair exchange that binds the tag to the user, and feeds the tag's functions
 * and property helpers with readings. The methods that take a Bundle are event entry points: they
 * read service, characteristic, descriptor, state and RSSI extras, and each completion starts the
 * next GATT step. cTagLeState is set just before a descriptor or characteristic write, and it
 * tells descriptorWrote and characteristicChanged which sequence is under way: pairing, commit,
 * release or rollback. Pairing runs in this order: connect, discoverServices, startAirPair, the
 * session-key read and decrypt, encrypted user-id and air-pair-id writes, then a battery read and
 * RSSI notifications that end in setDefaultFunction.
 */
package com.norrarix.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.norrarix.callbacks.BluetoothLeGatt;
import com.norrarix.resources.Tag;
import com.norrarix.resources.User;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.functions.Basic;
import com.norrarix.tag.functions.DoNotMoveMe;
import com.norrarix.tag.functions.PromptMe;
import com.norrarix.tag.functions.RemindMe;
import com.norrarix.tag.properties.BatteryLevel;
import com.norrarix.tag.properties.Characteristic;
import com.norrarix.tag.properties.DistanceCoverage;
import com.norrarix.tag.properties.Proximity;
import com.norrarix.tag.properties.StateConsistency;
import com.norrarix.tag.properties.TagSZ;
import com.norrarix.tag.properties.TagTZ;
import com.norrarix.tag.properties.TagUUIDs;
import com.google.android.gms.location.Geofence;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

@SuppressLint("NewApi")
public class TagLe {

	private static final String TAG = TagLe.class.getSimpleName();
	
	public static final String ACTION_TAG_FOUND = "com.norrarix.utils.TagLe.ACTION_TAG_FOUND";
	
	/**
	 * Broadcast actions sent from descriptorWrote and characteristicChanged; each broadcast
	 * carries the Bundle that triggered it as its extras, so receivers can read the same service
	 * and characteristic keys.
	 */
	public static final String ACTION_TAG_PAIRED = "com.norrarix.utils.TagLe.ACTION_TAG_PAIRED";
	public static final String ACTION_TAG_USERNOTMATCHED = "com.norrarix.utils.TagLe.ACTION_TAG_USERNOTMATCHED";
	public static final String ACTION_TAG_OCCUPIED = "com.norrarix.utils.TagLe.ACTION_TAG_OCCUPIED";
	public static final String ACTION_TAG_INFORM = "com.norrarix.utils.TagLe.ACTION_TAG_INFORM";
	public static final String EXTRA_CONNECTION_STATE = "com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE";
	
	public static final String EXTRA_MODE = "com.norrarix.utils.TagLe.EXTRA_MODE";	
	public static final String EXTRA_TILT_STATE = "com.norrarix.utils.TagLe.EXTRA_TILT_STATE";
	public static final String EXTRA_SAFEZONE_ID = "com.norrarix.utils.TagLe.EXTRA_SAFEZONE_ID";
	public static final String EXTRA_SAFEZONE_TRANSITION = "com.norrarix.utils.TagLe.EXTRA_SAFEZONE_TRANSITION";
	public static final String EXTRA_BTR_LEVEL = "com.norrarix.utils.TagLe.EXTRA_BTR_LEVEL";
			
	/**
	 * Reflection target for the database executers; the looked-up methods are static, so invoke is
	 * given null as the instance.
	 */
	private Class<Tag> cResource = Tag.class;
	
	/**
	 * setFunction keeps this id and cFunction in step, while setFunctionId alone changes only the
	 * id.
	 */
	private int cFunctionId = Tags.FUNCTION_NONE;
	private Basic cFunction;
	
	/**
	 * Functions whose objects setDefaultFunction keeps intact; every other function is cleared
	 * after it is built. Declaring Integer[] rather than int[] makes Arrays.asList produce a list
	 * of Integers, so contains can match an autoboxed id.
	 */
	public final static Integer[] CONSTANT_FUNCTIONS = {
		Tags.FUNCTION_FINDME,
		Tags.FUNCTION_DONTMOVEME,
		Tags.FUNCTION_WEBSEARCHME
	};

	/**
	 * Counts startAirPair attempts and goes back to 0 once the paired descriptor write completes.
	 * With MAX_CONNECTION_TRY at 5, calls one to six proceed and raise the count to 6, and the
	 * seventh call disconnects.
	 */
	private int cConnectionCount = 0;		
	public final static int MAX_CONNECTION_TRY = 5;	
	
	/**
	 * isMax sets this to MODEL_MAX once the action characteristic is seen; nothing in this class
	 * sets it back.
	 */
	private int cModel = Tags.MODEL_PRIMARY;

	private int cMode = Tags.MODE_DEFAULT;
	private long cId = 0;
	private String cName;
	private String cType;
	private String cAirpair;
	private boolean cInRange = true;
	
	private TagSZ tagLeSZ;
	private TagTZ tagLeTZ;
	private String cAddress;
	private Proximity cProximity; 
	private BatteryLevel cBtrLevel;
	private StateConsistency cStateConsistency;
	private DistanceCoverage cDCoverage;
	private Characteristic tagCharacteristic;
	
	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTING = STATE_DISCONNECTED  + 1;
    public final static int STATE_CONNECTED = STATE_CONNECTING + 1;
    public final static int STATE_DISCONNECTING = STATE_CONNECTED + 1;
    /**
     * Resulting values: DISCONNECTED 0, CONNECTING 1, CONNECTED 2, DISCONNECTING 3, PAIRING 4,
     * PAIRED 5, RELEASING 6, RELEASED 7, ROLLINGBACK 8, ROLLEDBACK 9, then the fixed values 10 to
     * 13.
     */
    public final static int STATE_PAIRING = STATE_DISCONNECTED + 4;
    public final static int STATE_PAIRED = STATE_PAIRING + 1;
    
    /**
     * Same value as STATE_PAIRED (5), so a state check cannot tell the two apart and a switch
     * cannot list both as cases.
     */
    public final static int STATE_OCCUPIED = STATE_PAIRED;    

    public final static int STATE_RELEASING = STATE_OCCUPIED + 1;
    public final static int STATE_RELEASED = STATE_RELEASING + 1;
    
    /**
     * Also 5, another alias of STATE_PAIRED.
     */
    public final static int STATE_CONSISTENCY_DELAY = STATE_PAIRED;
    
    public final static int STATE_ROLLINGBACK = STATE_RELEASED + 1;
    public final static int STATE_ROLLEDBACK = STATE_ROLLINGBACK + 1;
    
    public final static int STATE_COMMITTING = 10;
    public final static int STATE_COMMITED = 11;
    
    public final static int STATE_DISCOVERED = 12;
    public final static int STATE_FAR = 13;
    
	/**
	 * Current step of the pairing, commit, release or rollback sequence. descriptorWrote and
	 * connectionStateChanged switch on it, so when it is set relative to each GATT write decides
	 * which branch runs.
	 */
	private int cTagLeState = STATE_DISCONNECTED;
			
	private BluetoothManager cBluetoothManager;
    private BluetoothAdapter cBluetoothAdapter;
    private BluetoothGatt cBluetoothGatt;
    
    /**
     * Field initializers run before the constructor body, so init and connect can already use this
     * context.
     */
    private Context context = Application.getContext();
    
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the object;
     * the discovery retry runs on that thread.
     */
    private Handler handler;
    
    /**
     * Three values: false means discovery is pending and the retry keeps rescheduling itself;
     * true, set by startAirPair, stops the retry; null, set on any change to a non-connected
     * state, also stops it.
     */
    private Boolean isServiceDiscovered;
    
    private BluetoothGattCallback cGattCallback;
    
	/**
	 * 1 × 60 × 1000 = 60,000 ms.
	 */
	public final static int CONNECTION_PERIOD = 1 * 60 * 1000; //1 Minutes

	public final static int CONNECTION_CONSISTENCY_INTERVAL = 5;
    public final static int DISCONNECTION_CONSISTENCY_INTERVAL = 40;
    
	/**
	 * Used only to decrypt the session key that the tag sends in its AES-message characteristic.
	 */
	private static final byte[] DEFAULT_KEY = new byte[] { 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Plaintext that releaseTag encrypts with the session key and writes to the release-key
	 * characteristic.
	 */
	private static final byte[] RELEASE_KEY = new byte[] { 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };
    
    /**
     * Static, so the first writeUserID fetches the user's secret key and every TagLe in the
     * process then shares it.
     */
    private static String userSKey = null;
    
    /**
     * Null until setSessionKey handles an AES-message read; writeUserID, writeAirpairID and
     * releaseTag all encrypt with it, so they depend on that read having happened first.
     */
    private byte[] sessionKey;

	/**
	 * One-byte payloads for the air-pair action characteristic: commit() reaches ACTION_COMMIT
	 * through descriptorWrote, while rollBack() writes ACTION_ROLLBACK directly.
	 */
	private static final byte[] ACTION_COMMIT = new byte[] { 0 };
	
	private static final byte[] ACTION_ROLLBACK = new byte[] { 1 };
    
    /*
     * 0 = Disconnected, 
     * 1 = Connecting
     * 2 = Connected
     * 3 = DisConnecting
     */	
    
    public TagLe(String address) {
    	// The address is stored first because connect reads it, and the property helpers get this
    	// instance before any GATT event can arrive.
    	cAddress = address;
    	
    	Log.e(TAG, "onServicesDiscovered => calling mac: " + address);

    	cProximity = new Proximity(this);
    	cBtrLevel = new BatteryLevel(this);
    	cDCoverage = new DistanceCoverage(this);
    	cStateConsistency = new StateConsistency(this);
    	
    	handler = new Handler();    	    	    	
    	
    	tagLeSZ = new TagSZ();
    	tagLeTZ = new TagTZ();    	
		
    	// When init fails, no callback is built and no connection is attempted, so cBluetoothGatt
    	// stays null; isConnected then reports false and the service lookups return null.
    	if(init()) {
    		cGattCallback = new BluetoothLeGatt(context,address);
    		connect();
    	}   	
    	
    }
        
	/**
	 * Reuses an existing manager but always re-reads the adapter; returns false when either system
	 * object is unavailable.
	 */
	public boolean init() {
        if (cBluetoothManager == null) {
            cBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (cBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        cBluetoothAdapter = cBluetoothManager.getAdapter();
        if (cBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /*
     * *********** Tag Definitions Methods *************
     * ****************************************************
     */

    public boolean hasId(){
    	// An id of 0 means no id has been assigned.
    	return cId != 0;
    }
    
    public long getId() {
        return cId;
    }

    public TagLe setId(long id) {
        this.cId = id;
        return this;
    }
    
    public TagLe setName(String name) {
        this.cName = name;
        return this;
    }
    
    public String getName() {
        return this.cName;
    }
    
    public TagLe setType(String type) {
        this.cType = type;
        return this;
    }

    public String getType() {
        return this.cType;
    }

    public TagLe setMode(int mode) {
        this.cMode = mode;
        return this;
    }

    public int getMode() {
        return this.cMode;
    }    
    
    ///////////SafeZones///////////////
    public void setTransition(int transition, String szId){
		// Acts only when the zone's stored transition differs, so a repeated identical geofence
		// event is ignored. The zone id must exist in getSZ(), because get(szId) is dereferenced
		// without a check.
		if(transition != getSZ().get(szId).getTransition()) {

			getSZ().get(szId).setTransition(transition);

			// 2 = exited the safe zone
			if(transition == Geofence.GEOFENCE_TRANSITION_EXIT){
				// An exit triggers the reminder only for a tag that is paired but not connected at
				// that moment.
				if(isPaired() && !isConnected())
					RemindMe.takeSZExitAction(this, szId);
			} 
		}		
    }
    
    public boolean hasZoneWithTransition(int transition){
    	// False when no zone set is attached.
    	return getSZ() == null ? false : getSZ().hasZoneWithTransition(transition);
    }
    
    public TagSZ getSZ(){
    	return this.tagLeSZ;
    }
    
    public TagLe setSZ(TagSZ tagSZ){
    	this.tagLeSZ = tagSZ;
    	return this;
    }
    ///////End SafeZones//////////////
    
    public TagTZ getTZ(){
    	return this.tagLeTZ;
    }
    
    public TagLe setTZ(TagTZ tagTZ){
    	this.tagLeTZ = tagTZ;
    	return this;
    }
    
    public TagLe setAirpair(String apID) {
		this.cAirpair = apID;
		return this;
	}

	public String getAirpair() {
		return this.cAirpair;
	}

    public TagLe setFunctionId(int functionId) {
        this.cFunctionId = functionId;
        return this;
    }

    public int getFunctionId() {
        return this.cFunctionId;
    }
    
    public void setDefaultFunction() {
    	
    	Log.d(TAG, "setDefaultFunction: " + cFunctionId);
    	
		// PROMPTME and WEBSEARCHME run their connection action at once; every other function
		// instead gets its state timestamp recorded.
		if (cFunctionId != Tags.FUNCTION_PROMPTME && cFunctionId != Tags.FUNCTION_WEBSEARCHME)
			cStateConsistency.setStateTimestamp();
		else {
			PromptMe.takeConnectionAction(this);
		}
		
		 // Builds a fresh function object for the current id, replacing any earlier one.
		 setFunction(cFunctionId);

		// Example: with FUNCTION_DONTMOVEME the new object is kept as built; with any id outside
		// CONSTANT_FUNCTIONS, clear() runs on the new object.
		if (!Arrays.asList(CONSTANT_FUNCTIONS).contains(cFunctionId))
			getFunction().clear();
	}
    
    /**
     * The id is set first so that getFunctionObjectByFunctionId receives the new value.
     */
    public TagLe setFunction(int functionId) {
    	setFunctionId(functionId);
    	cFunction = Basic.getFunctionObjectByFunctionId(cFunctionId, this);
    	return this;
    }
    
    public Basic getFunction() {
    	return cFunction;
    }
	
	public StateConsistency getStateConsistency() {
		return cStateConsistency;
	}
	
    public AsyncTask<Object, Void, Boolean> getDbTableUpdateExecuter() {
		// Looks up a static method on Tag by its name and String parameter, then calls it with the
		// address. Any lookup or invocation failure is printed and null is returned, so callers
		// must check for null.
		try {
			Method method = cResource.getMethod("getTagLeDbTableUpdateExecuter",
					String.class);
			return (AsyncTask<Object, Void, Boolean>) method.invoke(null, cAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	
    public AsyncTask<Void, Void, Boolean> getDbTableDeleteExecuter() {
		try {
			// Same reflective lookup as the update executer, this time for the delete executer;
			// null on any failure.
			Method method = cResource.getMethod("getTagLeDbTableDeleteExecuter",
					String.class);
			return (AsyncTask<Void, Void, Boolean>) method.invoke(null, cAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	
    public void setState(int state) {
    	// A plain assignment with no transition checks; the GATT handlers rely on callers setting
    	// the state before the write whose completion they react to.
    	this.cTagLeState = state;
    }

    public int getState() {
        return this.cTagLeState;
    }
        
    public TagLe setModel(int model) {
    	this.cModel = model;
    	return this;
    }
    
    public boolean isMax() {
    	// Builds a Bundle with the same keys that serviceHasCharacteristic reads, pointing at the
    	// air-pair action characteristic.
    	Bundle b = new Bundle();
		b.putString("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID", TagUUIDs.AIR_PAIR_SERVICE.toString());
		b.putString("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID", TagUUIDs.AIR_PAIR_CHARACTERISTIC_ACTION.toString());

		// Finding the characteristic sets cModel to MODEL_MAX for good, so later calls return true
		// even when the services can no longer be looked up, for example after close.
		if(serviceHasCharacteristic(b)) {
			setModel(Tags.MODEL_MAX);
			return true;
		} else if(cModel == Tags.MODEL_MAX)
			return true;
		
		return false;
    }
    
    public boolean isConnected(){
    	// Asks BluetoothManager for the live GATT connection state rather than reading
    	// cTagLeState; returns false when Bluetooth is off or no GATT exists.
    	if(Device.isBluetoothEnabled() && cBluetoothGatt != null)
    		return cBluetoothManager.getConnectionState(cBluetoothGatt.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    	
    	return false;
    }
    
    public boolean isPaired(){
    	return cTagLeState == TagLe.STATE_PAIRED;
    }
    
	@SuppressLint("DefaultLocale")
	public boolean connect() {

		boolean result = false;
		
		// Returns false before getRemoteDevice can be reached with a missing adapter or an address
		// that Device.isMacAddressValid rejects.
		if (cBluetoothAdapter == null || !Device.isMacAddressValid(cAddress)) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return result;
		}

		// Upper-cased because BluetoothAdapter.getRemoteDevice accepts addresses only in
		// upper-case hex form.
		final BluetoothDevice device = cBluetoothAdapter.getRemoteDevice(cAddress.toUpperCase());
		
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect: " + cAddress);
			return result;
		} else {
			// autoConnect is true, so the stack connects whenever the tag becomes reachable
			// instead of failing at once. The Characteristic helper is rebuilt around each new
			// GATT object.
			cBluetoothGatt = device.connectGatt(context, true, cGattCallback);
			tagCharacteristic = new Characteristic(cBluetoothGatt);
			Log.wtf(TAG, "Trying to create a new connection onServicesDiscovered: " + cAddress);
			result = true;
		}
		
		return result;
	}
	
	public void discoverServices(){
		// Reset to false so that the delayed check below keeps rescheduling until startAirPair
		// sets it to true or a disconnect sets it to null.
		isServiceDiscovered = false;
		if (cBluetoothGatt != null) {
			Log.wtf("Bluetooth Gatt Mac", "onServicesDiscovered " + cBluetoothGatt.getDevice().getAddress());
			cBluetoothGatt.discoverServices();
		} else {
			Log.wtf("Bluetooth Gatt", "NULL!!!!");
		}
		// Retry until startAirPair marks the services as discovered
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Each run calls discoverServices again, which resets the flag and posts another
				// check. This gives a 3-second cycle: if nothing completes, discovery is requested
				// at 0, 3, 6 s and so on.
				if (isServiceDiscovered != null && !isServiceDiscovered)
					discoverServices();
			}
		}, 3 * 1000);
	}
	
	public String getAddress(){
		return cAddress;
	}
	
	public void startAirPair(){
		// Discovery is marked done first, so the retry loop stops even when this call then gives
		// up and disconnects.
		isServiceDiscovered = true;
		if (cConnectionCount > MAX_CONNECTION_TRY) {
			disconnect();
			return;
		}
		cConnectionCount++;
		
		// cBluetoothGatt must be non-null here, because getDevice is called on it directly.
		// Enabling state notifications writes a descriptor; when that write completes,
		// descriptorWrote sees STATE_PAIRING and reads the AES message.
		if (BluetoothProfile.STATE_CONNECTED == cBluetoothManager.getConnectionState(cBluetoothGatt.getDevice(), BluetoothProfile.GATT)) {
			setAirpairStateNotification(true);
			setState(STATE_PAIRING);
		}
	}
	
	public void startRelease(){
		// Same precondition as startAirPair; when the descriptor write completes under
		// STATE_RELEASING, descriptorWrote calls releaseTag.
		if (BluetoothProfile.STATE_CONNECTED == cBluetoothManager.getConnectionState(cBluetoothGatt.getDevice(), BluetoothProfile.GATT)) {						
			setAirpairStateNotification(true);
			setState(TagLe.STATE_RELEASING);
		}
	}
	
	public void commit() {
		// The state is set before notifications are enabled so the resulting descriptorWrote sees
		// STATE_COMMITTING and writes ACTION_COMMIT.
		setState(STATE_COMMITTING);
		setAirpairStateNotification(true);
	}
	
	public void rollBack() {
		setState(STATE_ROLLINGBACK);
		// The rollback payload is written in no-response mode, and disconnect follows at once
		// without waiting for any reply from the tag.
		writeCharacteristic(getBTGattCharacteristic(TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_ACTION), ACTION_ROLLBACK);
		disconnect();
	}
	
	public void connectionStateChanged(Bundle b){
		// Defaults to -1 when the extra is missing, which leads to the disconnected handling
		// below.
		int state = b.getInt("com.norrarix.services.bluetoothle.EXTRA_STATE", -1);

		if (state == BluetoothProfile.STATE_CONNECTED) {
			// Only a connected state starts discovery; every other state is handled as a lost
			// connection.
			discoverServices();
			return;
		} 
		
		// Null stops any pending discovery retry.
		isServiceDiscovered = null;

		switch (cTagLeState) {
		case TagLe.STATE_PAIRED:
			// A paired tag that drops triggers the disconnection reminder. In STATE_RELEASED the
			// GATT is torn down and the stored tag record is deleted.
			RemindMe.takeDisconnectionAction(this);
			break;
		case TagLe.STATE_RELEASED:
			// close nulls cBluetoothGatt, so later calls on this object find no GATT.
			close();
			
			AsyncTask<Void, Void, Boolean> deleteTagLe = getDbTableDeleteExecuter();

			if (deleteTagLe != null) {
				deleteTagLe.execute();
			}
			break;
		}
	}	
	
	/**
	 * Does the same as rssiRead: stores the RSSI extra in Proximity.
	 */
	public void readRssi(Bundle b){
		cProximity.setLastRssi(b.getInt("com.norrarix.services.bluetoothle.EXTRA_RSSI"));
	}

	public void characteristicWrote(Bundle b){
		//Bundle:service_uuid, characteristic_uuid
		BluetoothGattCharacteristic characteristic = getBTGattCharacteristic(
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID")),
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID")));
	}
	
	/**
	 * Runs when a descriptor write completes. What follows depends on the characteristic that owns
	 * the descriptor and, for the air-pair state characteristic, on cTagLeState.
	 */
	public void descriptorWrote(Bundle b) {
		//Bundle:service_uuid, charcteristic_uuid, descriptor_uuid
		BluetoothGattDescriptor descriptor = getBTGattDescriptor(
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID")),
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID")), 
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_DESCRIPTOR_UUID")));

		// Nothing to do when the descriptor is not found.
		if (descriptor == null) return;

		if (descriptor.getCharacteristic().getUuid().equals(TagUUIDs.AIR_PAIR_CHARACTERISTIC_STATE)) {
							
			switch (cTagLeState) {
			case STATE_PAIRING:
				// Second pairing step: read the encrypted session key, which characteristicRead
				// passes to setSessionKey and then writeUserID.
				BluetoothGattCharacteristic characteristic = getBTGattCharacteristic(
						TagUUIDs.AIR_PAIR_SERVICE,
						TagUUIDs.AIR_PAIR_CHARACTERISTIC_AES_MESSAGE);
				
				if(characteristic != null)
					readCharacteristic(characteristic);
				break;
			case STATE_COMMITTING:
				// The action write comes only after notifications are on, so the tag's
				// UPDATE_OWNED_BY_USER reply can arrive through characteristicChanged.
				writeCharacteristic(getBTGattCharacteristic(TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_ACTION), ACTION_COMMIT);
				break;
			case STATE_COMMITED:
				// Reached after UPDATE_OWNED_BY_USER disables notifications. The tag becomes
				// paired, the battery read starts the property chain, and ACTION_TAG_OCCUPIED is
				// broadcast.
				setState(STATE_PAIRED);
				
				cBtrLevel.readBattery();
				
				Intent tagOccupied = new Intent(ACTION_TAG_OCCUPIED);
				tagOccupied.putExtras(b);
				context.sendBroadcast(tagOccupied);
				break;
			case STATE_PAIRED:
				// Reached after SUCCESSFUL disables notifications. Only a MAX model that already
				// has an id is announced as occupied.
				if(isMax() && getId() != 0) {
					setState(STATE_PAIRED);
					
					Intent intent = new Intent(ACTION_TAG_OCCUPIED);
					intent.putExtras(b);
					context.sendBroadcast(intent);
				}

				// A finished pairing resets the startAirPair attempt counter.
				cConnectionCount = 0;
												
				// The battery read starts a chain: characteristicRead enables RSSI notifications,
				// and the completion of that descriptor write calls setDefaultFunction.
				cBtrLevel.readBattery();
				break;
			case STATE_RELEASING:
				// Release step: with notifications now on, write the encrypted release key.
				releaseTag();
				break;
			}

		} else if (descriptor.getCharacteristic().getUuid().equals(TagUUIDs.SIGNAL_STRENGTH_CHARACTERISTIC_RSSI_LEVEL)) {
			// Last link of the chain that follows pairing.
			setDefaultFunction();
		} else if (descriptor.getCharacteristic().getUuid().equals(TagUUIDs.TILT_CHARACTERISTIC_STATE)) {
			// Tilt notifications matter only to the do-not-move function, whose object is cast
			// here.
			if (cFunctionId == Tags.FUNCTION_DONTMOVEME)
				((DoNotMoveMe) getFunction()).readFirstMove();
		}
	}

	/**
	 * Handles a completed read, choosing what to do by the characteristic's UUID.
	 */
	public void characteristicRead(Bundle b){
		//Bundle: service_uuid, characteristic_uuid
		BluetoothGattCharacteristic characteristic = getBTGattCharacteristic(
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID")),
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID")));			

		if(characteristic != null) {
			// A read that returned no value is issued again.
			if (characteristic.getValue() == null) {
				readCharacteristic(characteristic);
			} else if (characteristic.getUuid().equals(TagUUIDs.AIR_PAIR_CHARACTERISTIC_AES_MESSAGE)) {
				// The session key must be in place before writeUserID encrypts with it.
				setSessionKey(characteristic);
				writeUserID();
			} else if (characteristic.getUuid().equals(TagUUIDs.AIR_PAIR_CHARACTERISTIC_USER_ID)) {
				Log.d(TAG, "characteristicRead() - user ID = " + characteristic.getValue());
			} else if (characteristic.getUuid().equals(TagUUIDs.BATTERY_CHARACTERISTIC_LEVEL)) {
				// Battery level is read as a signed 8-bit value at offset 0.
				int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
				
				cBtrLevel.setLastBtrRead(batteryLevel);
									
				characteristic = getBTGattCharacteristic(
						TagUUIDs.SIGNAL_STRENGTH_SERVICE,
						TagUUIDs.SIGNAL_STRENGTH_CHARACTERISTIC_RSSI_LEVEL);
				
				// RSSI notifications start only after the battery read has completed.
				if(characteristic != null)
					setCharacteristicNotification(characteristic, true);
			} else if (characteristic.getUuid().equals(TagUUIDs.TILT_CHARACTERISTIC_FIRST_MOVE)) {
				if (cFunctionId == Tags.FUNCTION_DONTMOVEME) {
					// First move is a signed 32-bit value at offset 0; last move is passed on as
					// raw bytes.
					int val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0);
					((DoNotMoveMe) getFunction()).firstMoveRead(val);
				}
			} else if (characteristic.getUuid().equals(TagUUIDs.TILT_CHARACTERISTIC_LAST_MOVE)) {
				if (cFunctionId == Tags.FUNCTION_DONTMOVEME) {
					((DoNotMoveMe) getFunction()).lastMoveRead(characteristic.getValue());
				}
			}
		}
	}
	
	/**
	 * Handles notifications: air-pair state drives pairing, commit and release; an RSSI change
	 * triggers a remote RSSI read; a tilt change goes to the do-not-move function.
	 */
	public void characteristicChanged(Bundle b){
		//Bundle: service_uuid, characteristic_uuid
		BluetoothGattCharacteristic characteristic = getBTGattCharacteristic(
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID")),
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID")));

		if(characteristic != null) {
			if (characteristic.getUuid().equals(TagUUIDs.AIR_PAIR_CHARACTERISTIC_STATE)) {
				// The unsigned byte at offset 0 indexes values() by position, which matches
				// because the declared values run 0 to 16 in order; for example, 7 gives
				// PENDING_ID. A byte above 16 throws ArrayIndexOutOfBoundsException.
				int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);				
				AirpairStates whichState = AirpairStates.values()[state];				
				
				Log.d(TAG, "characteristicChanged() - whichState = " + whichState);
				
				switch (whichState) {
				case PENDING_ID:
				case USER_ID_MATCH:
					// Both replies to the user-id write lead to sending the encrypted air-pair id.
					writeAirpairID();
					break;
				case USER_ID_NOTMATCH:
					Intent userNotMatch = new Intent(ACTION_TAG_USERNOTMATCHED);
					userNotMatch.putExtras(b);
					context.sendBroadcast(userNotMatch);
					break;
				case SUCCESSFUL:
					// The state is set before notifications are disabled, so the descriptorWrote
					// triggered by that write takes the STATE_PAIRED branch.
					setState(STATE_PAIRED);
					
					setAirpairStateNotification(false);
					
					Intent tagPaired = new Intent(ACTION_TAG_PAIRED);
					tagPaired.putExtras(b);
					context.sendBroadcast(tagPaired);

					break;
				case RELEASE_SUCCESSFUL:
					// After this, a disconnection in STATE_RELEASED closes the GATT and deletes
					// the stored record.
					setAirpairStateNotification(false);
					setState(STATE_RELEASED);
					break;
				case UPDATE_OWNED_BY_USER:
					// Same order as SUCCESSFUL: STATE_COMMITED is in place before the descriptor
					// write whose completion finishes pairing.
					setState(STATE_COMMITED);
					setAirpairStateNotification(false);
				default:
					break;
				}

			} else if (characteristic.getUuid().equals(TagUUIDs.SIGNAL_STRENGTH_CHARACTERISTIC_RSSI_LEVEL)) {
				// The RSSI notification only acts as a trigger; the value itself arrives through
				// the RSSI read path.
				cBluetoothGatt.readRemoteRssi();
			} else if (characteristic.getUuid().equals(TagUUIDs.TILT_CHARACTERISTIC_STATE)) {
				((DoNotMoveMe) getFunction()).setTiltState();
			}
		}
	}
	
	public void rssiRead(Bundle b){
		//Bundle: rssi
		cProximity.setLastRssi(b.getInt("com.norrarix.services.bluetoothle.EXTRA_RSSI"));
	}
	
	/*
	 * *********** Support Methods *************
	 * ****************************************************
	 */
		
	public boolean isEqualCharacteristic(Bundle b, UUID currentCharacteristic){
		// False when the service or characteristic named in the Bundle is not found on the GATT.
		BluetoothGattCharacteristic gattCharacteristic = getBTGattCharacteristic(
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID")),
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID")));
		
		return (gattCharacteristic == null) ? false
				: gattCharacteristic.getUuid().equals(currentCharacteristic);
	}	
	
	public boolean serviceHasCharacteristic(Bundle b){
		BluetoothGattCharacteristic gattCharacteristic = getBTGattCharacteristic(
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID")),
				UUID.fromString(b.getString("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID")));
		
		// True only while the GATT exposes that service and characteristic; false when there is no
		// GATT.
		return (gattCharacteristic != null);
	}
	
	public Proximity getRssi(){
		return this.cProximity;
	}	
	
	public BatteryLevel getBattery(){
		return this.cBtrLevel;
	}
	
	public DistanceCoverage getDistance(){
		return this.cDCoverage;
	}
	
	public void disconnect() {
		// Disconnect keeps the GATT object, so autoConnect can reconnect later; close releases it.
		if (cBluetoothGatt != null) {
			cBluetoothGatt.disconnect();
		}
	}
	
	public void close() {
		// Nulls the field so later lookups return null instead of reaching a closed GATT.
		if (cBluetoothGatt != null) {
			cBluetoothGatt.close();
			cBluetoothGatt = null;
		}
	}
	
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Enabling notifications locally is not enough: the client configuration descriptor must
		// also be written so the tag sends them, and that write completes in descriptorWrote. This
		// needs a non-null GATT and a characteristic that has this descriptor.
		cBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(TagUUIDs.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);

		if(enabled) 
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		else 
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		cBluetoothGatt.writeDescriptor(descriptor);
	}
	
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		cBluetoothGatt.readCharacteristic(characteristic);
	}
	
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bits) {
		characteristic.setValue(bits);
		// No-response writes finish without an acknowledgement from the tag.
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		cBluetoothGatt.writeCharacteristic(characteristic);
	}
	
	public BluetoothGattCharacteristic getBTGattCharacteristic(UUID service, UUID characteristic) {
		BluetoothGattService gattService = getBTGattService(service);
		// Null when the service is missing or no GATT exists.
		return (gattService == null) 
				? null 
				: gattService.getCharacteristic(characteristic);
	}
	
	protected BluetoothGattService getBTGattService(UUID service) {
		return cBluetoothGatt == null 
				? null 
				: cBluetoothGatt.getService(service) == null ? null : cBluetoothGatt.getService(service);
	}
	
	public BluetoothGattDescriptor getBTGattDescriptor(UUID service, UUID characteristic, UUID descriptor) {
		BluetoothGattCharacteristic bGattCharacteristic = getBTGattCharacteristic(service, characteristic);
		// The characteristic returned by the lookup is dereferenced here, so the service and
		// characteristic must be present; only a missing descriptor yields null.
		return (bGattCharacteristic.getDescriptor(descriptor) == null) ? null : bGattCharacteristic.getDescriptor(descriptor);
	}
	
	public void writeUserID(){
		BluetoothGattCharacteristic mBTGattCharacteristic = getBTGattCharacteristic(TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_USER_ID);

		if(mBTGattCharacteristic != null) {
			byte[] value;
			
			// Fetched on first use and cached in the static field.
			if(userSKey == null)
				userSKey = User.getSecretKey();
			
			// Encrypts with the session key that setSessionKey set.
			value = new SimpleCipher.Installer(sessionKey)
					.setTransformation("AES/ECB/NoPadding")
					.setAlgorithm("AES")
					.setIV(null)
					.doEncrypt(userSKey);			
			
			writeCharacteristic(mBTGattCharacteristic, value);
		}
	}
	
	public void writeAirpairID(){
		BluetoothGattCharacteristic mBTGattCharacteristic = getBTGattCharacteristic(TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_ID);
		
		if(mBTGattCharacteristic != null) {
			
			// Encrypts the air-pair id with the same session key; it is sent after the tag reports
			// PENDING_ID or USER_ID_MATCH.
			byte [] value = new SimpleCipher.Installer(sessionKey)
					.setTransformation("AES/ECB/NoPadding")
					.setAlgorithm("AES")
					.setIV(null)
					.doEncrypt(cAirpair);
			
			writeCharacteristic(
					mBTGattCharacteristic,
					value);
		}
	}
	
	public void releaseTag() {		
		// The state becomes RELEASING even when the characteristic is missing.
		setState(STATE_RELEASING);
		
		BluetoothGattCharacteristic mBTGattCharacteristic = getBTGattCharacteristic(
				TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_RELEASE_KEY);

		if (mBTGattCharacteristic != null) {
			mBTGattCharacteristic.setValue(new SimpleCipher.Installer(sessionKey)
					.setTransformation("AES/ECB/NoPadding")
					.setAlgorithm("AES")
					.setIV(null)
					.doEncrypt(RELEASE_KEY));

			mBTGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

			cBluetoothGatt.writeCharacteristic(mBTGattCharacteristic);
		}
	}
	
	public void setAirpairStateNotification(boolean enabled) {
		// Does nothing when the service or characteristic is missing, for example before discovery
		// completes.
		BluetoothGattCharacteristic mBTGattCharacteristic = getBTGattCharacteristic(
				TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_STATE);

		if (mBTGattCharacteristic != null) 
			setCharacteristicNotification(mBTGattCharacteristic, enabled);
	}
	
	public void setSessionKey(BluetoothGattCharacteristic characteristic){
		// Decrypts the value just read using DEFAULT_KEY; the result replaces any earlier session
		// key.
		sessionKey = new SimpleCipher.Installer(DEFAULT_KEY)
						.setTransformation("AES/ECB/NoPadding")
						.setAlgorithm("AES")
						.setIV(null)
						.doDecrypt(characteristic.getValue());
	}	
	
	public Characteristic getCharacteristic() {
		return tagCharacteristic;
	}
	
    /**
     * Starts as true; only setInRange changes it.
     */
    public boolean isInRange() {
    	return cInRange;
    }
    
    public void setInRange(boolean inRange) {
        cInRange = inRange;
    }
    
    /**
     * Air-pair results that the tag reports through the state characteristic.
     */
    public enum AirpairStates {
		SUCCESSFUL(0),
		FAIL(1),
		NODE_ID_NOTFOUND(2),
		ANGEL_ID_NOTFOUND(3),
		ANGEL_SECCESSFUL(4),
		ANGEL_FAIL(5),
		ID_NOTMATCH(6),
		PENDING_ID(7),
		USER_ID_MATCH(8),
		USER_ID_NOTMATCH(9),
		USER_ID_INVALID(10),
		RELEASE_SUCCESSFUL(11),
		RELEASE_FAIL(12),
		RELEASE_KEY_NOTFOUND(13),
		UPDATE_AES_KEY_SECCESSFUL(14),
		UPDATE_AES_KEY_FAIL(15),
		UPDATE_OWNED_BY_USER(16);
		//0x10 – UPDATE_OWNED_BY_USER
		
		private final int value;

		/**
		 * value repeats each constant's position, and characteristicChanged relies on that
		 * position, so inserting or reordering constants would shift the mapping.
		 */
		private AirpairStates(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}	
	}	

}
