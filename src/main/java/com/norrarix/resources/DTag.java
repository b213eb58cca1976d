/*
 * Finds nearby beacons whose scan records carry a fixed beacon UUID, and reports their locations
 * to the DTags table. filterFoboUuid prunes a map of address to scan record in the background. It
 * marks unknown beacons in DLeTagManager with a partial airpair and broadcasts an update request
 * for the addresses that are left. The location receiver then runs getOnLocationUpdateTask with
 * those addresses, which builds LogValues rows and inserts or updates them. LogValues and its
 * inner DData are the row and the location payload written to the table.
 */
package com.norrarix.resources;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.norrarix.tablegateways.DTags;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.functions.Basic;
import com.norrarix.tag.functions.PromptMe;
import com.norrarix.utils.Application;
import com.norrarix.utils.DLeTag;
import com.norrarix.utils.DLeTagManager;
import com.norrarix.utils.Device;
import com.norrarix.utils.Resource;
import com.norrarix.utils.TagManager;
import com.norrarix.utils.db.DbTableGateway;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DTag extends Resource {

    public static final long REPORT_INTERVAL_TIME = 900;
    /**
     * Distance in meters a reported tag must move from its last saved location before a new update
     * is written.
     */
    public static final float REPORT_INTERVAL_DISTANCE = 300; // meters
    private static final String TAG = "Resource.DTag";
    private ArrayList<DTag.LogValues> cloudNotifications = new ArrayList<DTag.LogValues>();

    public DTag() {
        ;
    }

    public List<LogValues> getLogs() {
        return cloudNotifications;
    }

    /**
     * Keeps only bytes above 32, so spaces, control bytes and every negative byte are dropped, and
     * casts each kept byte to a char; for example {0x41, 0x20, 0x42} gives "AB".
     */
    public static String toString(byte buffer[]) {
        StringBuilder sb = new StringBuilder(buffer.length);
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] > 32) // 32 is space; only characters above it are kept.
                sb.append((char) buffer[i]);
        }
        return sb.toString();
    }

    /**
     * Writes two uppercase hex digits per byte, with negative bytes shown unsigned; {0x0a,
     * (byte)0xff} gives "0AFF".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Drops the first ten characters of airPairID, compiles the rest as a regular expression, and
     * searches for it anywhere in the printable text of the scan record. An ID shorter than ten
     * characters throws.
     */
    public static boolean isAirpairMatch(String airPairID, byte[] scanRecord) {
        String advData = toString(scanRecord);
        Pattern pattern = Pattern.compile(airPairID.substring(10));
        Matcher matcher = pattern.matcher(advData);
        return matcher.find();
    }

    /**
     * Runs on an AsyncTask and changes the caller's map in place. It removes records that don't
     * match, broadcasts the remaining keys as a location update request, and then empties the map.
     * If either manager has not loaded, it returns early and leaves the map untouched.
     */
    public static void filterFoboUuid(final ConcurrentHashMap<String, byte[]> capturedData) {

        new AsyncTask<Void, Void, Void>() {

            // scanData and startByte are shared between the helpers. hasFoboBeaconPattern sets
            // startByte and the other two read it, so they may only run after it returns true.
            private byte[] scanData;
            private int startByte;

            private boolean hasFoboBeaconPattern() {
                boolean patternFound = false;

                startByte = 0;

                if (scanData == null) {
                    return false;
                }

                // The prefix may start at offsets 0 to 5, but only where 24 bytes fit from that
                // offset: the prefix, a 16-byte UUID and 4 more bytes. For a 26-byte record, only
                // offsets 0 to 2 are tried.
                while (startByte <= 5 && startByte + 24 <= scanData.length) {
                    if ((scanData[startByte] & 0xff) == 0x4c && (scanData[startByte + 1
                    ] & 0xff) == 0x00 && (scanData[startByte + 2] & 0xff) == 0x02 && (scanData[startByte + 3] & 0xff) == 0x15) {
                        patternFound = true;
                        break;
                    }

                    startByte++;
                }

                return patternFound;
            }

            private boolean isFoboBeacon() {
                byte[] scanedUuidBytes = new byte[16];
                // The UUID is the 16 bytes right after the four-byte prefix, compared as uppercase
                // hex with Tags.FOBO_BEACON.
                System.arraycopy(scanData, startByte + 4, scanedUuidBytes, 0, 16);
                String scanedUuid = DTag.toHex(scanedUuidBytes);

                if (scanedUuid.equals(Tags.FOBO_BEACON)) {
                    return true;
                } else {
                    return false;
                }
            }

            private String getPartialAirpair() {
                byte[] partialAirpairBytes = new byte[4];
                // The partial airpair is the 4 bytes after the UUID, so with the prefix at offset
                // 2 it is bytes 22 to 25; toString drops any non-printable bytes.
                System.arraycopy(scanData, startByte + 20, partialAirpairBytes, 0, 4);

                return DTag.toString(partialAirpairBytes);
            }

            protected Void doInBackground(Void... params) {

                if (!TagManager.isLoaded() || !DLeTagManager.isLoaded())
                {
                    return null;
                }

                // Cleaning original data
                {
                    // Keys can be removed while iterating because the key set of a
                    // ConcurrentHashMap has a weakly consistent iterator that does not throw
                    // ConcurrentModificationException.
                    for (Iterator<String> iterator = capturedData.keySet().iterator(); iterator
                            .hasNext(); ) {
                        String key = iterator.next();
                        scanData = capturedData.get(key);

                        // Checking for initial fobo pattern in advertising
                        // package data
                        if (hasFoboBeaconPattern() && isFoboBeacon()) {
                            if (TagManager.hasTag(key)) { // if found in tags ?
                                Basic mFunction = TagManager.getTag(key).getFunction();

                                if (mFunction != null && mFunction.getId() == Tags.FUNCTION_PROMPTME)
                                {
                                    Log.i(TAG, "TFunc: " + mFunction.getId());
                                    // Known tags are handled here and are never sent on for a
                                    // location update; only those with the PromptMe function
                                    // trigger a discover action.
                                    PromptMe.takeDiscoverAction(TagManager.getTag(key));
                                }

                                capturedData.remove(key);
                            } else if (!DLeTagManager.has(key)) { // is new tag ?
                                // A new beacon gets a DLeTag with its partial airpair and is
                                // marked unreported. It stays in the map so its first location
                                // gets reported.
                                DLeTagManager.getInstance(key).setAirpair(getPartialAirpair()).setIsReported(false);
                            } else if ((DLeTagManager.get(key).isReported()
                                    && DLeTagManager.get(key).isSilent())
                                    || !DLeTagManager.get(key).isTimeOver()) { // or is not time to revisit

                                capturedData.remove(key);
                            }
                        } else // not a fobo beacon
                        {
                            capturedData.remove(key);
                        }
                    }

                    Log.i(TAG, "Content1: " + DLeTagManager.getAll().keySet());
                    Log.i(TAG, "Content2: " + capturedData.keySet());
                }

                if (!capturedData.isEmpty()) {
                    Intent intent = new Intent("com.norrarix.services.locationwatch.ACTION_LOCATION_UPDATE");
                    intent.putExtra("com.norrarix.services.locationwatch.EXTRA_UPDATEFOR_DLETAGS", capturedData.keySet().toArray(new String[]{}));

                    Application.getContext().sendBroadcast(intent);
                }

                // Emptied whether or not a broadcast was sent, so the caller's map starts fresh
                // for the next scan batch.
                capturedData.clear();

                return null;
            }
        }.execute();


    }

    public static class LogConditions implements DbTableGateway.TableLog {
        public String dt_airpair;
        public String dt_username;

    }

    /**
     * One row for a discovered tag: airpair, MAC address, username, time and status, with the
     * location held in DData.
     */
    public static class LogValues implements DbTableGateway.TableLog {

        private String dt_airpair;
        private DData dt_data;
        private String dt_time;
        private int dt_status;
        private String dt_username;
        private String dt_macaddress;

        public DData getDData() {
            return dt_data;
        }

        public void setDData(DData dData) {
            dt_data = dData;
        }

        public String getDAirpair() {
            return dt_airpair;
        }

        public void setDAirpair(String dAirpair) {
            dt_airpair = dAirpair;
        }

        public String getDUsername() {
            return dt_username;
        }

        public void setDUsername(String dUsername) {
            dt_username = dUsername;
        }

        public String getDTimestamp() {
            return dt_time;
        }

        public void setDTimestamp(String dTimestamp) {
            dt_time = dTimestamp;
        }

        public int getStatus()
        {
            return dt_status;
        }

        public void setStatus(int status)
        {
            dt_status = status;
        }

        public String getDMacaddress() {
            return dt_macaddress;
        }

        public void setDMacaddress(String dt_macaddress) {
            this.dt_macaddress = dt_macaddress;
        }

        /**
         * Not static, so each DData is created through a LogValues instance, as in lVal.new
         * DData(); all values are kept as strings.
         */
        public class DData implements DbTableGateway.TableLog {
            private String lng;
            private String lat;
            private String accuracy;
            private String time;

            public String getLng() {
                return lng;
            }

            public void setLng(String lng) {
                this.lng = lng;
            }

            public String getLat() {
                return lat;
            }

            public void setLat(String lat) {
                this.lat = lat;
            }

            public String getAccuracy() {
                return accuracy;
            }

            public void setAccuracy(String accuracy) {
                this.accuracy = accuracy;
            }

            public String getTimestamp() {
                return time;
            }

            public void setTimestamp(String timestamp) {
                time = timestamp;
            }
        }

    }

    /**
     * Returns a task whose first parameter must be a Location; with no parameters it does nothing.
     * For each address still present in DLeTagManager, it builds one row stamped with the current
     * UTC epoch.
     */
    public static AsyncTask<Object, Void, Void> getOnLocationUpdateTask(
            final String[] capturedLeTags, final GoogleApiClient locClient) {

        return new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {

                if (params.length >= 1) {
                    Location location = (Location) params[0];
                    for (String key : capturedLeTags) {
                        if (DLeTagManager.has(key)) {

                            Log.i(TAG, "Content4: " + key);

                            DLeTag dLeTag = DLeTagManager.get(key);
                            DTag.LogValues lVal = new DTag.LogValues();
                            DTag.LogValues.DData dData = lVal.new DData();

                            dData.setLat(String.valueOf(location.getLatitude()));
                            dData.setLng(String.valueOf(location.getLongitude()));
                            dData.setAccuracy(String.valueOf(location.getAccuracy()));
                            dData.setTimestamp(String.valueOf(Device.Utils.getUTCEpoch()));

                            lVal.setDAirpair(dLeTag.getAirpair());
                            lVal.setDTimestamp(String.valueOf(Device.Utils.getUTCEpoch()));
                            lVal.setDMacaddress(key);

                            // If the account name cannot be read, the whole task stops, so later
                            // addresses in the array are not reported either.
                            try {
                                lVal.setDUsername(Application.getAccountName());
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }

                            Log.i(TAG, "Content5: " + dLeTag.getAirpair() + ">>" + dLeTag.isSilent());
                            lVal.setDData(dData);

                            // The first report for a tag inserts a row and saves the location and
                            // time. Later passes update the row only when there is no saved
                            // location, the revisit time is over, or the tag moved more than 300
                            // meters. For example, a move of 250 meters within the time window
                            // writes nothing.
                            if (!dLeTag.isReported()) {
                                DTags dTags = new DTags();
                                dTags.insert(lVal);
                                setLastDiscover(dLeTag, location);
                            } else {
                                if (dLeTag.getLastLocation() == null
                                        || dLeTag.isTimeOver()
                                        || location.distanceTo(dLeTag.getLastLocation()) > REPORT_INTERVAL_DISTANCE) {
                                    Log.i(TAG, "Content6: " + (Device.Utils.getUTCEpoch() - dLeTag.getLastTime()));
                                    DTags dTags = new DTags();
                                    dTags.update(lVal);
                                    // A silent tag still gets the row update but keeps its old
                                    // location and time.
                                    if (!dLeTag.isSilent()) {
                                        Log.i(TAG, "Content7: " + dLeTag.getAirpair());
                                        setLastDiscover(dLeTag, location);
                                    }
                                }
                            }

                            // Set even when nothing was written, so after the first pass the tag
                            // always takes the update path.
                            dLeTag.setIsReported(true);
                        }
                    }
                }

                return null;
            }

            private void setLastDiscover(DLeTag dLeTag, Location location)
            {
                dLeTag.setLastLocation(location).setLastTime(Device.Utils.getUTCEpoch());
            }
        };
    }

}
