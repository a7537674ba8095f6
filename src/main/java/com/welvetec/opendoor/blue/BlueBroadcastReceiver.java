/*
 * Receives Bluetooth adapter and device broadcasts and keeps a lookup from each handled action
 * string to a small integer code. The codes run from 1 for a found device to 5 for an adapter
 * state change.
 */
package com.welvetec.opendoor.blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class BlueBroadcastReceiver extends BroadcastReceiver {

    protected HashMap<String, Integer> actionCodes;

    public BlueBroadcastReceiver() {

        // An initial capacity of 5 rounds up to 8 buckets with a resize threshold of 6, so the
        // five entries fit without rehashing.
        actionCodes = new HashMap<String, Integer>(5);

        actionCodes.put(BluetoothAdapter.ACTION_STATE_CHANGED, 5);

        actionCodes.put(BluetoothDevice.ACTION_FOUND, 1);

        actionCodes.put(BluetoothDevice.ACTION_ACL_CONNECTED, 2);

        actionCodes.put(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, 3);


        actionCodes.put(BluetoothDevice.ACTION_ACL_DISCONNECTED, 4);


    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
