package com.norrarix.tag.functions;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.resources.Move;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.properties.TagUUIDs;
import com.norrarix.utils.TagLe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DoNotMoveMe extends Basic {
	/**
	 * Value written to the reset characteristic to clear the tag's stored move history.
	 */
	public static final byte[] TILT_RESET = new byte[]{0x01};

	public static final int EMPTY_MONITORTIME = 0;
	public static final int DEFAULT_TILT_STATE = 1;

	private int cMonitorTime = EMPTY_MONITORTIME;

	public DoNotMoveMe(TagLe tagLe)
	{
		super(tagLe);
		setMoveNotification(true);
	}
	
	public void setTiltState()
	{
		// Save the current move record and notify about the tilt
		Move.saveCurrentMove(cTagLe.getId());
		extras.putInt("com.norrarix.utils.TagLe.EXTRA_TILT_STATE", DEFAULT_TILT_STATE);
		sendBroadcast();
	}
	
	public void setMoveNotification(boolean enable)
	{
		BluetoothGattCharacteristic characteristic = cTagLe.getBTGattCharacteristic(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_STATE);
		if (characteristic != null)
		{
			cTagLe.setCharacteristicNotification(characteristic, enable);
		}
	}

	public void readFirstMove()
	{
		BluetoothGattCharacteristic characteristic = cTagLe.getBTGattCharacteristic(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_FIRST_MOVE);
		if (characteristic != null)
		{
			cTagLe.readCharacteristic(characteristic);
		}
	}

	/**
	 * A zero value means no recorded moves, so the last-move read chain is not started.
	 */
	public void firstMoveRead(int value)
	{
		if (value != EMPTY_MONITORTIME)
		{
			cMonitorTime = value;
			readLastMove();
		}
	}

	public void readLastMove()
	{
		BluetoothGattCharacteristic characteristic = cTagLe.getBTGattCharacteristic(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_LAST_MOVE);
		if (characteristic != null)
		{
			cTagLe.readCharacteristic(characteristic);
		}
	}

	/**
	 * Move processing logic
	 * 1 - the buffer holds up to 4 movements of 5 bytes each (it may hold fewer)
	 * 2 - each movement is processed against the monitor time
	 * 3 - a negative value marks the end: the movements are saved and the tag's move history is reset
	 * 4 - otherwise the next chunk of movements is read
	 */
	public void lastMoveRead(byte[] values)
	{
		byte[] chunckVal = new byte[5];
		int i;

		// Read maximum 4 movements
		for (i = 0; i < 4; i++)
		{
			// Stops when no byte of the next chunk exists; a partial chunk of 1 to 4 bytes still
			// passes and arraycopy throws, which the catch handles by resetting history.
			if (values.length < ((i*5)+1))
			{
				break;
			}

			// Create 5-byte chunck for processing
			try
			{
				System.arraycopy(values, i*5, chunckVal, 0, 5);
				// Reads the first 4 bytes little-endian; the fifth byte is ignored. Bytes 10 00 00
				// 00 give 16; a set top bit in byte 4 gives a negative end marker.
				int chunckedVal = byteArrayToInt(chunckVal);

				// Finished last active moved record
				if (chunckedVal < 0)
				{
					Move.saveMovements();
					resetMoveHistory();
					return;
				}

				Move.processTagLeSavedMoveTime(cTagLe.getId(), cMonitorTime, chunckedVal);
			}
			catch (Exception e)
			{
				resetMoveHistory();
				return;
			}
		}

		// Keep reading until the tag returns the end marker
		readLastMove();
	}
	
	public void resetMoveHistory()
	{
		BluetoothGattCharacteristic characteristic = cTagLe.getBTGattCharacteristic(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_RESET_MOVE);
		if (characteristic != null)
		{
			cTagLe.writeCharacteristic(characteristic, TILT_RESET);
		}
	}

	public int byteArrayToInt(byte[] b)
	{
		// getInt needs at least 4 bytes or it throws BufferUnderflowException.
		ByteBuffer bb = ByteBuffer.wrap(b);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt();
	}
	 
	@Override
	public void clear()
	{
		// Unregister the move notification
		setMoveNotification(false);

		// Set current tag function to the default one
		cTagLe.setFunction(Tags.FUNCTION_NONE);

		// super.clear calls setFunction(1) again and writes the reset to the DB.
		super.clear();
	}
	
	public void clearMoveHistory()
	{
		Move.clearMoveRecordsTask(cTagLe.getId()).execute();
	}
}
