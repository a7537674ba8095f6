/*
 * Plays a BleDoorLock over Robolectric's Bluetooth shadows. The constructor names the device,
 * hooks GATT connections and starts a loop that keeps delivering the lock's advertisement to
 * matching scans. On each connection, connected() installs the lock's service and swaps in a
 * callback that re-delivers every event to the app's callback 20 ms later on the same single
 * thread. Writes go to lock.onWrite, and its replies come back as notifications. close() stops the
 * loop and drops all pending events.
 */
package com.welvetec.opendoor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.talvifen.stub.device.BleDoorLock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Puts a BleDoorLock on the air of Robolectric's Bluetooth shadows: advertising, GATT replies, radio delays. */
final class BleRadio implements AutoCloseable {
    /**
     * A single thread, so the scan loop and all deferred callbacks reach the app one at a time, in
     * schedule order.
     */
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private final BleDoorLock lock;
    private final BluetoothDevice device;

    BleRadio(BleDoorLock lock) {
        this.lock = lock;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(lock.address);
        shadowOf(device).setName(lock.advertisedName());
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        // One ScanResult with RSSI -60 is built once and sent on every tick.
        final ScanResult seen = new ScanResult(device, ScanRecord.parseFromBytes(lock.scanRecord()), -60, 0);
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Starts after 50 ms and then runs 100 ms after each pass ends, so scans started later
        // still get results.
        air.scheduleWithFixedDelay(() -> {
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                // A scan with a null or empty filter list matches everything; otherwise it is
                // enough for any one filter to match.
                boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters() == null ? java.util.Collections.<ScanFilter>emptyList() : scan.scanFilters()) {
                    match |= filter.matches(seen);
                }
                if (match && scan.scanCallback() != null) {
                    scan.scanCallback().onScanResult(1, seen);
                }
            }
        }, 50, 100, TimeUnit.MILLISECONDS);
    }

    private void connected(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The app's own callback is kept before it is replaced below, because the wrapper forwards
        // every event to it.
        final BluetoothGattCallback phone = shadow.getGattCallback();
        BluetoothGattService service = lock.newService();
        final BluetoothGattCharacteristic notify = service.getCharacteristic(BleDoorLock.NOTIFY);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                later(() -> phone.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(() -> phone.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The value is copied now because the deferred task runs later, and by then the
                // characteristic's value may have been overwritten.
                final byte[] value = c.getValue().clone();
                later(() -> {
                    // Order per write: the lock handles it, the app gets the write confirmation,
                    // then each reply arrives as a change on the single notify characteristic, set
                    // just before each delivery.
                    List<byte[]> replies = lock.onWrite(c.getUuid(), value);
                    phone.onCharacteristicWrite(g, c, status);
                    for (byte[] reply : replies) {
                        notify.setValue(reply);
                        phone.onCharacteristicChanged(g, notify);
                    }
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                // The overload that carries a value forwards to the three-argument form, so both
                // read paths share one deferred read.
                onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                later(() -> {
                    // The read value is taken from the lock when the event is delivered, not when
                    // the read was requested.
                    c.setValue(lock.readValue());
                    phone.onCharacteristicRead(g, c, status);
                });
            }
        });
        // Deferred, so the connection is reported only after this method returns and the wrapper
        // callback is installed.
        later(() -> shadow.notifyConnection(lock.address));
    }

    private void later(Runnable event) {
        // After close(), events are dropped instead of scheduled; scheduling on a shut-down
        // executor would throw RejectedExecutionException.
        if (!air.isShutdown()) {
            air.schedule(event, 20, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void close() {
        // shutdownNow cancels the scan loop and every pending delivery, and interrupts a task that
        // is already running.
        air.shutdownNow();
    }
}
