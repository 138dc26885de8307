// Part of the printer stand-in: a Robolectric shadow that joins an RFCOMM socket to the stand-in
// printer when the socket connects to its address. Any other address refuses the connection, as
// no device answers there.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowPrinterSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket realSocket;
    private PrinterStandIn.Link link;

    @Implementation
    @Override
    protected void connect() throws IOException {
        BluetoothDevice device = realSocket.getRemoteDevice();
        if (device == null || !PrinterStandIn.ADDRESS.equals(device.getAddress())) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        super.connect();
        link = PrinterStandIn.get().open();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link != null ? link.appIn : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link != null ? link.appOut : super.getOutputStream();
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return super.isConnected() && link != null && link.open;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (link != null) {
            link.close();
        }
    }
}
