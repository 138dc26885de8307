// Part of the printer stand-in: a Robolectric shadow of the Bluetooth adapter under which the
// stand-in printer is a paired classic device with a name, and a discovery finds it, then
// finishes after SCAN_MS.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.Set;

@Implements(BluetoothAdapter.class)
public class ShadowPrinterAdapter extends ShadowBluetoothAdapter {
    static final long SCAN_MS = 200;

    @Implementation
    @Override
    protected synchronized BluetoothDevice getRemoteDevice(String address) {
        BluetoothDevice device = super.getRemoteDevice(address);
        if (PrinterStandIn.ADDRESS.equals(address)) {
            ShadowBluetoothDevice printer = Shadow.extract(device);
            printer.setName(PrinterStandIn.NAME);
            printer.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            printer.setBondState(BluetoothDevice.BOND_BONDED);
        }
        return device;
    }

    @Implementation
    @Override
    protected Set<BluetoothDevice> getBondedDevices() {
        return Collections.singleton(getRemoteDevice(PrinterStandIn.ADDRESS));
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!super.startDiscovery()) {
            return false;
        }
        Handler main = new Handler(Looper.getMainLooper());
        // The found broadcast carries only the device and its name here, unlike Android, whose
        // ACTION_FOUND always includes EXTRA_CLASS.
        main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(PrinterStandIn.ADDRESS))
                        .putExtra(BluetoothDevice.EXTRA_NAME, PrinterStandIn.NAME)));
        main.postDelayed(() -> {
            if (isDiscovering()) {
                cancelDiscovery();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }, SCAN_MS);
        return true;
    }
}
