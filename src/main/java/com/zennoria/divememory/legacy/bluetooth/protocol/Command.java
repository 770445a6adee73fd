/*
 * Runs request and reply exchanges with the dive computer over a link owned by the controller
 * activity. Sending clears the shared receive buffer, arms mFirstResponse and writes an eight-byte
 * header: six marker bytes, the command code and a counter byte. Incoming chunks reach the static
 * receive, which appends them to one 1024-byte buffer and takes the first reply byte as the
 * command code. It uses that code to pick a cached command object and lets that object consume
 * records until it reports completion, then hands it to the controller. All this state is static,
 * so exchanges must not overlap.
 */
package com.zennoria.divememory.legacy.bluetooth.protocol;

import com.zennoria.divememory.R;
import com.zennoria.divememory.legacy.DeviceControlActivity;
import com.zennoria.divememory.legacy.common.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public abstract class Command
{
    public final static byte UPDATE = 'q';
    public final static byte UPDATE_READY = 'r';
    public final static byte UPDATE_PACKET = 's';

    // common
    public final static byte[] HEADER =                        { 'S', 'W', 'K', 'L', 'O', 'G' };

    // peripheral device
    public final static byte GET_DEVICE_INFO =                 'A';
    public final static byte SET_DEVICE_INFO =                 'B';
    public final static byte GET_DIVE_LOG_LIST =               'C';
    public final static byte GET_DIVE_LOG_DETAIL =             'D';
    public final static byte SET_DIVE_LOGS_UPLOADED =          'E';
    public final static byte GET_SETTINGS =                    'F';
    public final static byte SET_SETTINGS =                    'G';
    public final static byte SYNC_DATETIME =                   'H';
    public final static byte REBOOT =                          'I';
    public final static byte DISCONNECT =                      'K';
    public final static byte RESET_DEVICE_INFO =               'S';
    public final static byte RESET_LOGBOOK =                   'R';
    public final static byte RESET_SETTINGS =                  'Q';
    public final static byte RESET_OWNER =                     'T';

    /**
     * Must be set through setController before any send or receive, since both call it.
     */
    protected static DeviceControlActivity mController = null;
    /**
     * Shared by all commands; between calls it is left in write mode, holding only bytes not yet
     * consumed.
     */
    protected static ByteBuffer mBuffer = ByteBuffer.allocate(1024);
    /**
     * Caches one instance per code, so fields of a command survive from one exchange to the next
     * and initialize must reset them.
     */
    protected static HashMap<Byte, Command> mSelectedCommandPool = new HashMap<>();
    protected static Command mSelectedCommand = null;
    protected static boolean mFirstResponse = true;

    public abstract byte getCode();
    public Object getObject() { return null; }

    public static byte getCurrentCommandCode() {
        // '~' means no command is selected
        if (null == mSelectedCommand)
            return '~';
        return mSelectedCommand.getCode();
    }

    public static void setController(DeviceControlActivity ctrl) {
        mController = ctrl;
    }

    public static void receive(byte[] message) {

        // accumulate data in a buffer until we received complete message
        mBuffer.put(message);
        ((Buffer) mBuffer).flip();

        // Only the first chunk of a reply is treated as starting with the command code; for
        // example, a reply starting with 'C' is handled by the dive log list command.
        if (mFirstResponse) {
            byte code = mBuffer.get();
            mSelectedCommand = getCommand(code);
            mSelectedCommand.initialize();
            mFirstResponse = false;
        }

        // On completion, clear drops any leftover bytes. Otherwise compact moves the unread bytes
        // to the front and returns to write mode, so the next chunk is appended after them.
        if (mSelectedCommand.receive()) {
            ((Buffer) mBuffer).clear();
            mController.onCompletedCommand(mSelectedCommand);
        } else {
            mBuffer.compact();
        }
    }

    /**
     * Also sets mSelectedCommand to the result, so looking up a command to send changes what
     * getCurrentCommandCode reports.
     */
    public static Command getCommand(byte code) {
        mSelectedCommand = mSelectedCommandPool.get(code);
        if (null != mSelectedCommand)
            return mSelectedCommand;

        // An instance is created only on the first use of a code; a code not listed leaves
        // mSelectedCommand null, and that null is cached.
        switch (code) {
            case GET_DEVICE_INFO:       mSelectedCommand = new GetDeviceInfoCommand(); break;
            case SET_DEVICE_INFO:       mSelectedCommand = new SetDeviceInfoCommand(); break;
            case GET_DIVE_LOG_LIST:     mSelectedCommand = new GetDiveLogListCommand(); break;
            case GET_DIVE_LOG_DETAIL:   mSelectedCommand = new GetDiveLogDetailCommand(); break;
            case SET_DIVE_LOGS_UPLOADED:mSelectedCommand = new SetDiveLogsUploadedCommand(); break;
            case GET_SETTINGS:          mSelectedCommand = new GetSettingsCommand(); break;
            case SET_SETTINGS:          mSelectedCommand = new SetSettingsCommand(); break;
            case SYNC_DATETIME:         mSelectedCommand = new SyncDateTimeCommand(); break;
            case REBOOT:                mSelectedCommand = new RebootCommand(); break;
            case DISCONNECT:            mSelectedCommand = new DisconnectCommand(); break;
            case RESET_LOGBOOK:         mSelectedCommand = new ResetLogbook(); break;
            case RESET_SETTINGS:        mSelectedCommand = new ResetSettings(); break;
        }
        mSelectedCommandPool.put(code, mSelectedCommand);
        return mSelectedCommand;
    }

    public void initialize() {}

    public void send() { send(0); }

    public void send(int counter) {
        // The spinner is shown through runOnUiThread because it touches views.
        mController.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.showSpinner(mController, R.string.loading_device);
            }
        });

        // Reset before the header goes out, so the first chunk of the reply is read as a code and
        // leftovers of an earlier reply are dropped.
        mFirstResponse = true;
        ((Buffer) mBuffer).clear();
        mController.send(getHeader(counter));
    }

    /**
     * Does nothing by default; commands that carry a payload override it.
     */
    public void send(Object object) {}

    /**
     * With code 'A' and counter 3 the header is the six HEADER bytes, then 'A', then 3; the
     * counter keeps only its low byte, so 256 is sent as 0.
     */
    public byte[] getHeader(int counter) {
        int bufLen = HEADER.length + 2;
        byte newBuf[] = new byte[bufLen];
        System.arraycopy(HEADER, 0, newBuf, 0, HEADER.length);
        newBuf[6] = getCode(); // command
        newBuf[7] = (byte) counter; // packet
        return newBuf;
    }

    /**
     * Reads from the shared buffer in read mode and returns true once the whole reply is in;
     * returning false keeps the unread bytes for the next chunk.
     */
    public abstract boolean receive();
}
