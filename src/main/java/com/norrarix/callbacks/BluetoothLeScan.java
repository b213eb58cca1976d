/*
 * Handles legacy LE scan results in one of two modes chosen by runningScenario. In airpair mode
 * each advertisement is checked against airPairID by DTag.isAirpairMatch, and each match is
 * broadcast as a tag-found Intent through the application Context. In beacon mode the first scan
 * record seen for each device address is stored in capturedData, and processScanData later hands
 * the whole map to DTag.filterFoboUuid. The scanning flag is static, so all instances share it.
 */
package com.norrarix.callbacks;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norrarix.resources.DTag;
import com.norrarix.utils.Application;

import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class BluetoothLeScan implements BluetoothAdapter.LeScanCallback {

    public static final int SCENARIO_AIRPAIR = 0;
    public static final int SCENARIO_BEACON_SCAN = 1;

    /**
     * Static, so every instance reads and writes one shared flag; nothing in this class sets it on
     * its own, so callers must keep it in step with the real scan.
     */
    private static boolean isScaning = false;
    private int runningScenario = SCENARIO_BEACON_SCAN;
    /**
     * Keyed by device address; ConcurrentHashMap rejects null values, so a null scanRecord here
     * would throw. This class never clears the map, so entries build up across scans.
     */
    private ConcurrentHashMap<String, byte[]> capturedData = new ConcurrentHashMap<String, byte[]>();
    private String airPairID;

    public BluetoothLeScan () {

    }

    /**
     * Passing an ID switches the instance to airpair mode at once.
     */
    public BluetoothLeScan (String apID) {
        setAirpairId(apID);
    }

    /**
     * Setting the ID always forces airpair mode; a later setScenario can switch back and still
     * keep the ID.
     */
    public void setAirpairId(String apId) {
        this.runningScenario = SCENARIO_AIRPAIR;
        this.airPairID = apId;
    }

    public void setIsScaning (boolean scanning) {
        isScaning = scanning;
    }

    public boolean isScaning () {
        return isScaning;
    }

    public int getScenario() {
        return runningScenario;
    }

    public void setScenario (int scenario) {
        runningScenario = scenario;
    }

    /**
     * An empty map is skipped, so the filter only runs once at least one device has been recorded.
     */
    public void processScanData() {
        if (!capturedData.isEmpty())
            DTag.filterFoboUuid(capturedData);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // There is no de-duplication here: a matching device that advertises repeatedly sends one
        // intent per advertisement.
        if (runningScenario == SCENARIO_AIRPAIR) {
            if (DTag.isAirpairMatch(airPairID, scanRecord)) {
                Intent intent = new Intent("com.norrarix.utils.TagLe.ACTION_TAG_FOUND");
                intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", device.getAddress());
                intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_AIRPAIR_ID", airPairID);
                Application.getContext().sendBroadcast(intent);
            }
        }else {
            // Keep the first scan record of each device; filtered later in processScanData().
            if (!capturedData.containsKey(device.getAddress())) {
                capturedData.put(device.getAddress(), scanRecord);
            }

        }
    }

}
