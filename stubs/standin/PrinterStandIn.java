// Stand-in for the thermal label printer, a device: it sits at the far end of the app's RFCOMM
// sockets under Robolectric (see ShadowPrinterSocket) and answers the printer SDK's protocol.
// It keeps its label type, takes page sizes and rasters (plain row frames, or LZO-compressed
// batches of them), prints each copy in time proportional to its height, counts printed copies
// in its status replies, writes every printed copy as a PNG into the folder that the run names,
// stops on cancel, pauses until it resumes or a new job starts, and can be put into an error
// state by a test's own call. One printer exists per Robolectric application: every test starts
// with a fresh one, and the last one is switched off.
package standin;

import android.app.Application;

import org.anarres.lzo.LzoDecompressor1x_safe;
import org.anarres.lzo.lzo_uintp;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class PrinterStandIn {
    public static final String NAME = "LP58 Label Printer";
    public static final String ADDRESS = "02:00:00:00:00:58";
    /** Protocol version reported in the handshake. */
    static final int PROTOCOL = 6;
    /** Buffer capacity, in packets (row frames). */
    static final int BUFFER_PACKETS = 4096;
    /** Printing time of one dot row. */
    static final long ROW_NANOS = 250_000;
    /** Largest batch the printer inflates. */
    static final int MAX_BATCH = 1 << 16;

    // Requests; each is answered with cmd + 1, a status request with 0x88, a refusal with 0xdb.
    static final int CONNECT = 0xc1, START = 0x01, PAGE_SIZE = 0x13, BLANK_ROWS = 0x84, ROW = 0x85,
            COMPRESSED = 0x8a, COMPRESSED_IMAGE = 0x8b, STATUS = 0xa3, STATUS_REPLY = 0x88,
            GET_LABEL_TYPE = 0x41, SET_LABEL_TYPE = 0x43, CANCEL = 0xe3, PAUSE = 0xe5, RESUME = 0xe7,
            END = 0xf3, REFUSED = 0xdb;

    private static PrinterStandIn instance;

    private final Application app;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private volatile File outputDir;
    private int labelType = 1;
    private int error;
    private boolean paused;
    private Link owner;
    private int jobPrinted;
    private int totalPrinted;
    private Page receiving;
    private final ArrayDeque<Page> queue = new ArrayDeque<>();
    private long lastFinish;
    private int progress;
    private int acked = -1;
    private final ByteArrayOutputStream batch = new ByteArrayOutputStream();
    private int batchIndex = -1;

    private PrinterStandIn(Application app) {
        this.app = app;
    }

    /** The printer of the current Robolectric application. */
    public static synchronized PrinterStandIn get() {
        Application current = RuntimeEnvironment.getApplication();
        if (instance == null || instance.app != current) {
            if (instance != null) {
                instance.powerOff();
            }
            instance = new PrinterStandIn(current);
        }
        return instance;
    }

    /** Folder for the PNG of each printed copy; until one is set, copies are printed without images. */
    public void setOutputDir(File dir) {
        dir.mkdirs();
        outputDir = dir;
    }

    /** Puts the printer into an error state (its own fault number: 1 cover open, 2 out of paper, ...); 0 clears it. */
    public synchronized void setError(int code) {
        advance();
        error = code;
    }

    /** Copies printed since this printer was created. */
    public synchronized int printedCopies() {
        advance();
        return totalPrinted;
    }

    /** Drops every link, as when the printer is switched off. */
    public void powerOff() {
        for (Link link : links) {
            link.close();
        }
    }

    Link open() {
        Link link = new Link();
        links.add(link);
        return link;
    }

    private static final class Page {
        final int width;
        final int height;
        final int quantity;
        final byte[][] rows;
        int rowsReceived;
        int packets;
        int printed;
        long readyAt;

        Page(int height, int width, int quantity) {
            this.width = width;
            this.height = height;
            this.quantity = quantity;
            this.rows = new byte[height][(width + 7) / 8];
        }
    }

    /** One RFCOMM link: what the app writes is handled as it arrives, replies wait for the app to read them. */
    public final class Link {
        volatile boolean open = true;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final ArrayDeque<Byte> replies = new ArrayDeque<>();

        final InputStream appIn = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Link.this) {
                    while (replies.isEmpty()) {
                        if (!open) {
                            return -1;
                        }
                        try {
                            Link.this.wait(10);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("interrupted");
                        }
                    }
                    int n = 0;
                    while (n < len && !replies.isEmpty()) {
                        b[off + n++] = replies.poll();
                    }
                    return n;
                }
            }

            @Override
            public int available() {
                synchronized (Link.this) {
                    return replies.size();
                }
            }
        };

        final OutputStream appOut = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!open) {
                    throw new IOException("Broken pipe");
                }
                receive(Link.this, b, off, len);
            }
        };

        void close() {
            open = false;
            synchronized (this) {
                notifyAll();
            }
        }

        synchronized void send(byte[] frame) {
            for (byte b : frame) {
                replies.add(b);
            }
            notifyAll();
        }
    }

    // Frames are 55 55 cmd len payload x aa aa, x being the XOR of cmd, len and payload. Bytes
    // outside a frame are skipped; a frame with a bad check is dropped.
    private synchronized void receive(Link link, byte[] b, int off, int len) {
        link.received.write(b, off, len);
        byte[] data = link.received.toByteArray();
        int pos = 0;
        while (true) {
            while (pos + 1 < data.length && !(data[pos] == 0x55 && data[pos + 1] == 0x55)) {
                pos++;
            }
            if (pos + 4 > data.length || pos + (data[pos + 3] & 0xff) + 7 > data.length) {
                break;
            }
            int length = data[pos + 3] & 0xff;
            byte[] frame = Arrays.copyOfRange(data, pos, pos + length + 7);
            pos += length + 7;
            if (valid(frame)) {
                handle(link, frame[2] & 0xff, Arrays.copyOfRange(frame, 4, 4 + length));
            }
        }
        link.received.reset();
        link.received.write(data, pos, data.length - pos);
    }

    private static boolean valid(byte[] frame) {
        int n = frame.length;
        int check = 0;
        for (int i = 2; i < n - 3; i++) {
            check ^= frame[i];
        }
        return (byte) check == frame[n - 3] && frame[n - 2] == (byte) 0xaa && frame[n - 1] == (byte) 0xaa;
    }

    private synchronized void handle(Link link, int cmd, byte[] p) {
        advance();
        if (error != 0 && (cmd == START || cmd == PAGE_SIZE)) {
            link.send(frame(REFUSED, error));
            return;
        }
        switch (cmd) {
            case CONNECT:
                boolean accepted = owner == null || !owner.open || owner == link;
                if (accepted) {
                    owner = link;
                }
                link.send(frame(CONNECT + 1, accepted ? 1 : 0, PROTOCOL));
                break;
            case STATUS:
                link.send(status(u16(p, 0), u16(p, 0) <= acked ? 1 : 0));
                break;
            case START:
                clearJob();
                jobPrinted = 0;
                paused = false;
                link.send(frame(START + 1, 1));
                break;
            case PAGE_SIZE:
                receiving = new Page(u16(p, 0), u16(p, 2), u16(p, 4));
                acked = -1;
                link.send(frame(PAGE_SIZE + 1, 1));
                break;
            case BLANK_ROWS:
            case ROW:
                if (rows(cmd, p) && receiving != null) {
                    acked = receiving.rowsReceived;
                }
                pageDone();
                break;
            case COMPRESSED:
            case COMPRESSED_IMAGE:
                if (u16(p, 0) != batchIndex) {
                    batch.reset();
                    batchIndex = u16(p, 0);
                }
                batch.write(p, 3, p.length - 3);
                if (p[2] == 1) {
                    boolean ok = inflate(batch.toByteArray());
                    if (ok) {
                        acked = batchIndex;
                    }
                    link.send(status(batchIndex, ok ? 1 : 2));
                    batch.reset();
                    batchIndex = -1;
                    pageDone();
                }
                break;
            case GET_LABEL_TYPE:
                link.send(frame(GET_LABEL_TYPE + 1, labelType));
                break;
            case SET_LABEL_TYPE:
                boolean known = p.length == 1 && p[0] != 0;
                if (known) {
                    labelType = p[0] & 0xff;
                }
                link.send(frame(SET_LABEL_TYPE + 1, known ? 1 : 0));
                break;
            case CANCEL:
            case END:
                clearJob();
                link.send(frame(cmd + 1, 1));
                break;
            case PAUSE:
            case RESUME:
                paused = cmd == PAUSE;
                link.send(frame(cmd + 1, 1));
                break;
            default:
                break;
        }
    }

    private void clearJob() {
        queue.clear();
        receiving = null;
        acked = -1;
        lastFinish = System.nanoTime();
    }

    // A row frame is start row, repeat count and dots; a blank frame is start row and count.
    private boolean rows(int cmd, byte[] p) {
        Page page = receiving;
        if (page == null || p.length < 3) {
            return false;
        }
        int start = u16(p, 0);
        int count = p[2] & 0xff;
        for (int r = start; r < start + count && r < page.height; r++) {
            if (cmd == ROW) {
                System.arraycopy(p, 3, page.rows[r], 0, Math.min(p.length - 3, page.rows[r].length));
            }
        }
        page.rowsReceived += count;
        page.packets++;
        return true;
    }

    // Inflates a batch and takes the row frames inside it.
    private boolean inflate(byte[] compressed) {
        byte[] out = new byte[MAX_BATCH];
        lzo_uintp length = new lzo_uintp(out.length);
        try {
            if (new LzoDecompressor1x_safe().decompress(compressed, 0, compressed.length, out, 0, length) != 0) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        int pos = 0;
        while (pos + 7 <= length.value) {
            int n = (out[pos + 3] & 0xff) + 7;
            if (out[pos] != 0x55 || out[pos + 1] != 0x55 || pos + n > length.value) {
                return false;
            }
            byte[] frame = Arrays.copyOfRange(out, pos, pos + n);
            if (!valid(frame) || !rows(frame[2] & 0xff, Arrays.copyOfRange(frame, 4, n - 3))) {
                return false;
            }
            pos += n;
        }
        return pos == length.value;
    }

    private void pageDone() {
        if (receiving != null && receiving.rowsReceived >= receiving.height) {
            receiving.readyAt = System.nanoTime();
            queue.add(receiving);
            receiving = null;
        }
    }

    // Prints what time allows: the copies of the queued pages one after another, none while in
    // error or paused.
    private void advance() {
        long now = System.nanoTime();
        progress = 0;
        if (error != 0 || paused) {
            lastFinish = now;
            return;
        }
        while (!queue.isEmpty()) {
            Page page = queue.peek();
            long start = Math.max(lastFinish, page.readyAt);
            long end = start + page.height * ROW_NANOS;
            if (now < end) {
                progress = now <= start ? 0 : (int) (100 * (now - start) / (end - start));
                return;
            }
            lastFinish = end;
            page.printed++;
            jobPrinted++;
            totalPrinted++;
            save(page);
            if (page.printed >= page.quantity) {
                queue.poll();
            }
        }
    }

    private void save(Page page) {
        File dir = outputDir;
        if (dir == null) {
            return;
        }
        BufferedImage image = new BufferedImage(page.width, page.height, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < page.height; y++) {
            for (int x = 0; x < page.width; x++) {
                boolean dot = (page.rows[y][x / 8] & (0x80 >> (x % 8))) != 0;
                image.setRGB(x, y, dot ? 0xff000000 : 0xffffffff);
            }
        }
        try {
            ImageIO.write(image, "png", new File(dir, String.format("copy-%03d.png", totalPrinted)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Status reply: packet index, its result (1 received, 2 send again, 0 not yet), copies printed
    // in this job, printing flag, progress of the copy in hand (%), free buffer packets, fault,
    // and state (2 paused, 1 printing, 0 idle).
    private byte[] status(int index, int result) {
        int held = receiving != null ? receiving.packets : 0;
        for (Page page : queue) {
            held += page.packets;
        }
        int free = Math.max(0, BUFFER_PACKETS - held);
        boolean printing = !queue.isEmpty();
        return frame(STATUS_REPLY, index >> 8, index, result, jobPrinted >> 8, jobPrinted, printing ? 1 : 0,
                progress, free >> 8, free, error, paused ? 2 : printing ? 1 : 0);
    }

    private static int u16(byte[] p, int at) {
        return p.length < at + 2 ? 0 : (p[at] & 0xff) << 8 | (p[at + 1] & 0xff);
    }

    private static byte[] frame(int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) cmd;
        frame[3] = (byte) payload.length;
        int check = cmd ^ payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
            check ^= payload[i];
        }
        frame[payload.length + 4] = (byte) check;
        frame[payload.length + 5] = (byte) 0xaa;
        frame[payload.length + 6] = (byte) 0xaa;
        return frame;
    }
}
