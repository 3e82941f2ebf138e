/*
 * Discovers devices on the local network over UDP multicast and reports them to a
 * MulticastEventHandler. The run method, on its own thread, waits until scan() is called, then
 * joins two multicast groups, sends a hello request every two seconds and parses hello replies
 * into DeviceEntry records keyed by serial number. New or revived devices go to gotNewServerHello;
 * devices silent for over ten seconds are marked invalid and go to gotTimeout. The volatile flags
 * set by scan, dopause, doresume and dostop steer the loop from other threads, and dostop ends the
 * thread itself, not just the current scan.
 */
package com.garvetec.control;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs at most one scan session: start() begins the wait loop, scan() opens the session, and after
 * dostop the thread returns; a Java Thread cannot be started twice, so another session needs a new
 * instance.
 */
public class MulticastListener extends Thread{

    /**
     * Byte 0 of every hello, sent or received; CMD_CONTROLLER_HELLO_V8 is the command accepted in
     * byte 1 of replies, CMD_CONTROLLER_HELLO_WITH_INFORMATION the one put in outgoing requests.
     */
    final int MAGIC_CONTROLLER = 103;			// = 0x67
    final int CMD_CONTROLLER_HELLO_V8 = 40;		// = 0x28
    final int CMD_CONTROLLER_HELLO_WITH_INFORMATION = 34;

    /**
     * Attribute type ids and length codes read by the attribute loop in run; a length code picks
     * the value width rather than giving it directly.
     */
    final int HELLO_TYPE_UINT32 = 0;
    final int HELLO_ATTR_PRODUCT = 1;
    final int HELLO_ATTR_SOFTWARE_VERSION = 3;
    final int HELLO_ATTR_HOSTNAME = 32;
    final int HELLO_ATTR_PRODUCTNAME = 33;
    final int V8OBJECTTYPE_MCENTER_PROCESS = 3;
    final int HELLO_TYPE_STRING_LENGTH_1 = 1;
    final int HELLO_TYPE_STRING_LENGTH_64 = 64;
    final int HELLO_TYPE_BINARY_LENGTH_1 = 101;
    final int HELLO_TYPE_BINARY_LENGTH_64 = 164;

    // Hardware type as used in "Hello" packet
    final int AUDIOHARDWARE_ACTUATOR_1ZONE = 1;
    final int AUDIOHARDWARE_ACTUATOR_4ZONE = 2;
    final int AUDIOHARDWARE_ZONECARD = 3;
    final int AUDIOHARDWARE_AUDIOBOX_1ZONE = 4;
    final int AUDIOHARDWARE_COMBI6426 = 5;

    final int AUDIOHARDWARE_C4 = 6;

    final int AUDIOHARDWARE_NEWINST_MIN = 35;
    final int AUDIOHARDWARE_RP010 = 35;
    final int AUDIOHARDWARE_RP310 = 36;
    final int AUDIOHARDWARE_RP311 = 37;
    final int AUDIOHARDWARE_RP340 = 38;
    final int AUDIOHARDWARE_RP341 = 39;
    final int AUDIOHARDWARE_SC340 = 45;
    final int AUDIOHARDWARE_SC344 = 46;
    final int AUDIOHARDWARE_SC348 = 47;
    final int AUDIOHARDWARE_SC040 = 48;
    final int AUDIOHARDWARE_WL010 = 49;
    final int AUDIOHARDWARE_SC044 = 50;
    final int AUDIOHARDWARE_NEWINST_MAX = 50;

    final int AUDIOHARDWARE_INST18_MIN = 60;
    final int AUDIOHARDWARE_PI = 60;
    final int AUDIOHARDWARE_SC344V2 = 61;
    final int AUDIOHARDWARE_AUDIOBOX_150 = 62;
    final int AUDIOHARDWARE_INST18_MAX = 80;

    final int AUDIOHARDWARE_RP32X = 63;
    final int AUDIOHARDWARE_RP341V2 = 65;
    final int AUDIOHARDWARE_SC344M = 66;
    final int AUDIOHARDWARE_RP311V2 = 67;
    final int AUDIOHARDWARE_RP321 = 68;
    final int AUDIOHARDWARE_SC311M = 70;
    final int AUDIOHARDWARE_CT3_INST = 71;

    // Adapter types
    final int ADAPTERTYPE_WIRELESS = 1;
    final int ADAPTERTYPE_RS232 = 2;
    final int ADAPTERTYPE_SLAVE_C3 = 3;
    final int ADAPTERTYPE_SLAVE_X3 = 4;
    final int ADAPTERTYPE_MUSICSERVER = 5;
    final int ADAPTERTYPE_PROCESSOR = 6;
    final int ADAPTERTYPE_IR = 7;
    final int ADAPTERTYPE_ETHKPC = 8;
    final int ADAPTERTYPE_DUMMY = 10;
    final int ADAPTERTYPE_VDR = 11;
    final int ADAPTERTYPE_CARD_STREAMSOURCE = 15;
    final int ADAPTERTYPE_TCP = 17;
    final int ADAPTERTYPE_KEYPAD_TOUCH = 18;
    final int ADAPTERTYPE_OLD_MUSICSERVER = 20;
    final int ADAPTERTYPE_MPLAYER_USING_ALSA = 91;
    final int ADAPTERTYPE_MPLAYER_USING_STREAMCARD = 22;
    /**
     * Only replies whose serial ends in 21, 24, 25 or 26 (ACTUATOR1, ACTUATOR4, MUSICCENTER,
     * SLAVE_C4) are accepted by run.
     */
    final int ADAPTERTYPE_SNR_ACTUATOR1 = 21;
    final int ADAPTERTYPE_SNR_ACTUATOR4 = 24;
    final int ADAPTERTYPE_MUSICCENTER = 25;
    final int ADAPTERTYPE_SLAVE_C4 = 26;
    final int ADAPTERTYPE_IR_RS232 = 27;
    final int ADAPTERTYPE_IPHONE = 28;
    final int ADAPTERTYPE_INSTREAMER = 29;
    final int ADAPTERTYPE_TSERVER = 30;
    final int ADAPTERTYPE_SNR_AUDIOBOX1 = 31;
    final int ADAPTERTYPE_RTI_DRIVER = 32;
    final int ADAPTERTYPE_SNR_COMBI6426 = 33;
    /**
     * Written into byte 2 of each outgoing hello request as this side's adapter type.
     */
    final int ADAPTERTYPE_SNR_ANDROID = 55;

    /**
     * One discovered device; run creates and updates these, and getDeviceList exposes them.
     */
    public class DeviceEntry
    {
        /**
         * Holds the decimal serial number as text, which is the lookup key in run, not the product
         * name.
         */
        public String	name;
        public String 	addr;
        public long		version;
        /**
         * Milliseconds from System.currentTimeMillis at the last accepted hello; the sweep in run
         * compares it against ten seconds.
         */
        public long		lastPingTime;
        /**
         * Set to false by the timeout sweep; a later hello flips it back and reports the device
         * again.
         */
        public boolean	bValid = true;

        DeviceEntry()
        {
        }

        /**
         * Formats name, version and address tab-separated, with the version split into whole
         * hundreds and a two-digit remainder, e.g. 105 becomes "V1.05" and 123 becomes "V1.23".
         */
        public String toString()
        {
            String txt;
            String version_minor = "" + (version % 100);
            if (version_minor.length() < 2)
                version_minor = "0" + version_minor;

            txt = this.name + "\t" + "V" + version / 100 + "." + version_minor + "\t" + this.addr;
            return  txt;
        }
    }

    Context 				clContext;
    MulticastEventHandler	clHandler;

    /**
     * Cleared and filled only by the run thread; getDeviceList hands out this same object.
     */
    List<DeviceEntry>    aClDeviceList;				// list of detected Servernames
    /**
     * Set by scan() and reset by run once the session begins, so one call starts one session.
     */
    volatile boolean	bClScan = false;					// Activate scanning
    volatile boolean	bClPause = false;					// True if scanning is paused
    volatile boolean	bClStop = false;					// True if scanning is stopped

    /**
     * Stay null if name lookup fails in the constructor, in which case run stops before opening a
     * socket.
     */
    InetAddress   MCAST_GROUP_1 = null;
    InetAddress   MCAST_GROUP_2 = null;
    /**
     * Serial number sent twice in each hello request; setOwnSerialNumber must be called before
     * scanning for a different value to go out.
     */
    long clOwnSNR = 123455;

    /**
     * Lookup errors are only printed, leaving the group fields null for run to detect.
     */
    public MulticastListener(Context cl, MulticastEventHandler clHandler)
    {
        this.clHandler = clHandler;
        this.clContext = cl;
        aClDeviceList = new ArrayList<DeviceEntry>();
        try {
            MCAST_GROUP_1 = InetAddress.getByName("239.255.84.83");
            MCAST_GROUP_2 = InetAddress.getByName("224.0.0.100");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }


////////////////// Interface methods //////////////////////////////////////

    // Pause scanning process
    public void dopause()
    {
        bClPause = true;
    }

    // Resume scanning process
    public void doresume()
    {
        bClPause = false;
    }

    // Stops scanning process
    public void dostop()
    {
        bClStop = true;
    }

    // Info message
    void trace(String txt)
    {
        System.out.println("Info : "+txt);
    }

    // Error message
    void error(String txt)
    {
        System.out.println("Error: " + txt);
    }

    /**
     * Only arms the flag; the listener thread notices it within about one second of polling.
     */
    public final void scan()
    {
        bClScan = true;
    }

    /**
     * Returns the live list rather than a copy, so its contents change as the thread runs.
     */
    public final List<DeviceEntry> getDeviceList()
    {
        return aClDeviceList;
    }

    public void run()
    {
        System.out.println("### Multicast listener thread started. ###");
        MulticastSocket	node_ms = null;
        byte[] buf;
        DatagramPacket dpack;
        long		num_read = 0;

        // Without a WifiManager no socket is opened and the thread ends at once.
        WifiManager wm = (WifiManager) clContext.getSystemService(Context.WIFI_SERVICE);
        if(wm != null) {
            WifiManager.MulticastLock ml = wm.createMulticastLock("Log_Tag");
            // The multicast lock lets the Wi-Fi stack deliver multicast packets; it is released on
            // the early return below and in the finally block on every other exit.
            ml.acquire();

            if (MCAST_GROUP_1 == null || MCAST_GROUP_2 == null)
            {
                error("Multicast group(s) not set");
                ml.release();
                return;
            }

            try
            {
                while (true) {
                    // Polls once a second until scan() arms the flag; an interrupt ends the
                    // thread, and because the return sits inside try the finally block still
                    // releases the lock.
                    while (bClScan == false) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    bClScan = false;

                    // The socket is bound to the same port that sendHelloRequest targets, and a
                    // TTL of 2 limits how far the requests travel.
                    node_ms = new MulticastSocket(4002);
                    node_ms.setTimeToLive(2);

                    node_ms.joinGroup(MCAST_GROUP_1);
                    node_ms.joinGroup(MCAST_GROUP_2);
                    // The 250 ms receive timeout returns control to the loop so pause, stop, hello
                    // timing and the timeout sweep are handled even when no packets arrive.
                    node_ms.setSoTimeout(250);

                    buf = new byte[1024];
                    dpack = new DatagramPacket(buf, buf.length);

                    long time_lastDeviceCheck = System.currentTimeMillis();

                    // Each session starts from an empty list, so every device found is reported as
                    // new.
                    aClDeviceList.clear();
                    long time_send_hello = 0;

                    while (bClStop == false) {
                        if (bClPause) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                            continue;
                        }

                        // time_send_hello starts at 0, so the first request goes out on the first
                        // pass, then one roughly every 2000 ms.
                        if (time_send_hello == 0 ||
                                (System.currentTimeMillis() - time_send_hello > 2000)) {
                            sendHelloRequest(node_ms, true);
                            time_send_hello = System.currentTimeMillis();
                        }

                        try {
                            node_ms.receive(dpack);
                            num_read = dpack.getLength();
                        } catch (InterruptedIOException e) {
                            num_read = 0;
                        }

                        if (num_read >= 1) {
                            buf = dpack.getData();
                            // InetAddress.toString gives "host/literal"; the leading slash
                            // appears, and is stripped, only when the host part is empty.
                            String hostaddr = dpack.getAddress().toString();
                            if (hostaddr.startsWith("/")) {
                                hostaddr = hostaddr.substring(1);
                            }

                            // Check for "SFK\0FW4" packets: the sender address follows the header, the payload is moved to the front
                            if (num_read > 14 && buf[0] == 0x53 && buf[1] == 0x46 && buf[2] == 0x4b && buf[3] == 0x00 && buf[4] == 0x46 && buf[5] == 0x57 && buf[6] == 0x34 && buf[7] >= 8 - 2 && buf[7] + 8 <= num_read) {
                                // buf[7] counts the header bytes after the first eight, e.g.
                                // buf[7] of 6 gives hdrlen 14; with 60 bytes received, 46 payload
                                // bytes are copied to offset 0 and parsing continues as for a
                                // plain hello.
                                int hdrlen = buf[7] + 8;
                                int b0 = buf[8 + 0] & 0xff;
                                int b1 = buf[8 + 1] & 0xff;
                                int b2 = buf[8 + 2] & 0xff;
                                int b3 = buf[8 + 3] & 0xff;
                                hostaddr = b0 + "." + b1 + "." + b2 + "." + b3;
                                num_read -= hdrlen;
                                System.arraycopy(buf, hdrlen, buf, 0, (int) num_read);
                            }


                            // Valid received Hello packet?
                            if (num_read >= 11 && buf[0] == MAGIC_CONTROLLER && buf[1] == CMD_CONTROLLER_HELLO_V8) {
                                boolean isAudiobox = false;

                                long snr = 0;
                                // Bytes 4 to 7 form a big-endian unsigned serial; adding 256
                                // undoes Java's signed bytes. The last two decimal digits are the
                                // adapter type, e.g. serial 1234525 gives hw 25, a MUSICCENTER.
                                snr = buf[4] >= 0 ? buf[4] : buf[4] + 256;
                                snr = snr << 8 | (buf[5] >= 0 ? buf[5] : buf[5] + 256);
                                snr = snr << 8 | (buf[6] >= 0 ? buf[6] : buf[6] + 256);
                                snr = snr << 8 | (buf[7] >= 0 ? buf[7] : buf[7] + 256);
                                int hw = (int) (snr % 100);
                                if (hw == ADAPTERTYPE_SNR_ACTUATOR1 ||
                                        hw == ADAPTERTYPE_SNR_ACTUATOR4 ||
                                        hw == ADAPTERTYPE_MUSICCENTER ||
                                        hw == ADAPTERTYPE_SLAVE_C4) {
                                    isAudiobox = true;
                                }
                                // Valid hello string inside?
                                if (isAudiobox && buf[8] == HELLO_ATTR_SOFTWARE_VERSION) {
                                    int product_id = 0;
                                    long software_version = 0;
                                    String hostname = "";
                                    int attribute_count = buf[10];
                                    int ofs = 11;
                                    for (int i = 0; i < attribute_count; i++, ofs++) {
                                        // Stops when the type and length-code bytes would not both
                                        // fit in the received data.
                                        if (ofs + 1 >= num_read)
                                            break;
                                        int type = buf[ofs];
                                        ofs++;
                                        int length = buf[ofs];
                                        ofs++;

                                        // A binary code c covers c minus 100 bytes: c minus 101
                                        // here plus the loop increment, e.g. code 104 skips 4
                                        // bytes.
                                        if (length >= HELLO_TYPE_BINARY_LENGTH_1 && length < HELLO_TYPE_BINARY_LENGTH_64) {
                                            length -= HELLO_TYPE_BINARY_LENGTH_1;
                                        } else if (length >= HELLO_TYPE_STRING_LENGTH_1 && length < HELLO_TYPE_STRING_LENGTH_64) {
                                            if (ofs + length - 1 > num_read)
                                                break;
                                            // Only the product name attribute is kept; it lands in
                                            // hostname and serves as a display fallback.
                                            if (type == HELLO_ATTR_PRODUCTNAME)
                                                hostname = new String(buf, ofs, length - 1, StandardCharsets.UTF_8);
                                            length--;
                                        } else if (length == HELLO_TYPE_UINT32) {
                                            if (ofs + 4 > num_read)
                                                break;
                                            long val0 = buf[ofs + 0] & 0xff;
                                            long val1 = buf[ofs + 1] & 0xff;
                                            long val2 = buf[ofs + 2] & 0xff;
                                            long val3 = buf[ofs + 3] & 0xff;
                                            long val = val0 << 8 | val1;
                                            val = val << 8 | val2;
                                            val = val << 8 | val3;

                                            if (type == HELLO_ATTR_PRODUCT) {
                                                product_id = mapProduct((int) val);
                                            } else if (type == HELLO_ATTR_SOFTWARE_VERSION) {
                                                software_version = val;
                                            }
                                            length = 3;	// 4 value bytes, the loop increment skips the last one
                                        } else {
                                            // An unknown code leaves the value width unknown, so
                                            // parsing stops; values already gathered are still
                                            // used.
                                            System.out.println("unknown attr data type " + length);
                                            break;
                                        }

                                        ofs += length;
                                    }

                                    // A product attribute overrides the adapter-type digits of the
                                    // serial, e.g. serial 1234525 with product 6 maps to 26 and
                                    // becomes 1234526.
                                    if (product_id != 0)
                                        snr = (snr / 100) * 100 + (product_id % 100);

                                    // With no known name and no product-name attribute, the serial
                                    // is shown split, e.g. 1234526 becomes "12345.26".
                                    String prod_name = productAsString(product_id);
                                    if (prod_name == "") {
                                        if (hostname.length() > 0) {
                                            prod_name = hostname;
                                        } else {
                                            prod_name = (snr / 100) + "." + twoDigits(snr % 100);
                                        }
                                    }

                                    // Check if device is already in the list
									String snr_txt = "" + snr;
                                    int i;
                                    // Matches on serial text; a hit refreshes address, version and
                                    // ping time without reporting again unless the entry had timed
                                    // out.
                                    for (i = 0; i < aClDeviceList.size(); i++) {
                                        DeviceEntry entry = aClDeviceList.get(i);
                                        if (entry.name.equals(snr_txt)) {
                                            entry.addr = hostaddr;
                                            entry.version = software_version;
                                            entry.lastPingTime = System.currentTimeMillis();
                                            if (entry.bValid == false) {
                                                trace("Re-added V8Hello " + entry.name);
                                                clHandler.gotNewServerHello(entry.name, hostaddr, "" + software_version, prod_name);
                                            }
                                            entry.bValid = true;
                                            break;
                                        }
                                    }
                                    // Not already in the list, add it
                                    if (i == aClDeviceList.size()) {
                                        DeviceEntry entry = new DeviceEntry();
                                        entry.name = snr_txt;
                                        entry.addr = hostaddr;
                                        entry.version = software_version;
                                        entry.lastPingTime = System.currentTimeMillis();
                                        aClDeviceList.add(entry);
                                        clHandler.gotNewServerHello(entry.name, entry.addr, "" + entry.version, prod_name);
                                    }
                                }
                            }
                        }

                        // The sweep runs at most about once a second and reports each device once
                        // per timeout, since only entries still valid are checked.
                        if (System.currentTimeMillis() - time_lastDeviceCheck > 1000) {
                            // Get current time
                            long curr_time = System.currentTimeMillis();
                            time_lastDeviceCheck = System.currentTimeMillis();

                            // Check all servers in list
                            for (int i = 0; i < aClDeviceList.size(); i++) {
                                DeviceEntry entry = aClDeviceList.get(i);
                                if (entry.bValid == true) {
                                    int last_ping = (int) (curr_time - entry.lastPingTime);
                                    if (last_ping > 10000) {
                                        entry.bValid = false;
                                        trace("# Timeout for server: SNR=" + entry.name + " IP=" + entry.addr + " (" + last_ping + " msec)");
                                        clHandler.gotTimeout(entry.name, entry.addr);
                                    }
                                }
                            }
                        }
                    }
                    // Reached only after dostop; the break leaves the outer loop too, so the
                    // thread ends rather than waiting for another scan().
                    System.out.println("### Multicast thread exits ###");
                    break;
                }
            } catch (IOException e) {
                // Socket and join errors end the thread; finally still closes the socket and
                // releases the lock.
                Log.w("MulticastListener", "IOException");
            } finally {
                if (node_ms != null)
                    node_ms.close();
                ml.release();
            }
        }
        else
        {
            error("Could not access wifi manager");
        }
    }

    /**
     * Builds a 100-byte zeroed buffer but sends only its first 43 bytes to the second multicast
     * group; send failures are printed and otherwise ignored.
     */
    void sendHelloRequest(MulticastSocket node, boolean bSendV7)
    {
        int i;
        byte[] HelloBuffer = new byte[100];

        for (i = 0; i < HelloBuffer.length; i++)	/* Clear buffer */
            HelloBuffer[i] = 0;

        // Create message header for Hello
        HelloBuffer[0] = MAGIC_CONTROLLER;
        HelloBuffer[1] = CMD_CONTROLLER_HELLO_WITH_INFORMATION;
        // The Android adapter type tells receivers what kind of controller is asking.
        HelloBuffer[2] = ADAPTERTYPE_SNR_ANDROID;    // cAdapterType

        // Written low byte first by uint32ToBytes, whereas incoming serials are decoded high byte
        // first.
        uint32ToBytes(HelloBuffer, 3, getOwnSerialNumber());		// uint32_t ControllerSerialNumber
        // getVersionFromString turns "1.2.0" into 120, which fits in one byte.
        HelloBuffer[11] = (byte)getVersionFromString("1.2.0");		// Version

        uint32ToBytes(HelloBuffer, 14, getOwnSerialNumber());	// own serial number again
        // run always passes true, so offset 34 is set on every request it sends.
        if (bSendV7 == true)
            HelloBuffer[34] = (byte)96;

        DatagramPacket helloRequest = new DatagramPacket(HelloBuffer, 0, 43);

        try {
            helloRequest.setAddress(MCAST_GROUP_2);
            helloRequest.setPort(4002);
            node.send(helloRequest);
        } catch (Throwable e) {
            System.out.println("failed to send helloRequest");
        }
    }

    public void setOwnSerialNumber(long ownSerialNumber) {
        clOwnSNR = ownSerialNumber;
    }


    long getOwnSerialNumber() { return clOwnSNR; }

    /**
     * Stores the low 32 bits little-endian, e.g. 0x01020304 becomes bytes 04 03 02 01 at ofs to
     * ofs+3; higher bits are dropped.
     */
    void uint32ToBytes(byte buffer[], int ofs, long val)
    {
        buffer[ofs + 3] = (byte)((val >> 24) & 0xff);
        buffer[ofs + 2] = (byte)((val >> 16) & 0xff);
        buffer[ofs + 1] = (byte)((val >> 8) & 0xff);
        buffer[ofs + 0] = (byte)((val >> 0) & 0xff);
    }

    /**
     * Pads one digit with a zero, e.g. 5 becomes "05"; run only passes a remainder mod 100, so
     * callers there get exactly two digits.
     */
    String twoDigits(long num)
    {
        if (num < 10)
            return("0"+num);
        return(""+num);
    }

    /**
     * Drops the dots and parses the rest, e.g. "1.2.0" becomes 120; any parse failure yields 0.
     */
    int getVersionFromString(String version)
    {
        int val = 0;
        try {
            val = Integer.parseInt(version.replaceAll("\\.", ""));
        } catch (Throwable e) {}
        return(val);
    }


    /**
     * Translates the older hardware codes 1, 2, 4, 5 and 6 to their adapter-type numbers, e.g. 6
     * becomes 26; any other value, including the newer hardware codes, is returned unchanged.
     */
    int mapProduct(int hw)
    {
        switch (hw)
        {
            case AUDIOHARDWARE_ACTUATOR_1ZONE:	hw = ADAPTERTYPE_SNR_ACTUATOR1; break;
            case AUDIOHARDWARE_ACTUATOR_4ZONE:	hw = ADAPTERTYPE_SNR_ACTUATOR4; break;
            case AUDIOHARDWARE_AUDIOBOX_1ZONE:	hw = ADAPTERTYPE_SNR_AUDIOBOX1; break;
            case AUDIOHARDWARE_COMBI6426:		hw = ADAPTERTYPE_SNR_COMBI6426; break;
            case AUDIOHARDWARE_C4:				hw = ADAPTERTYPE_SLAVE_C4; break;
        }
        return(hw);
    }

    /**
     * Accepts both adapter types and raw hardware codes, because mapProduct passes newer hardware
     * codes through; an empty string for unknown values is what makes run fall back to the product
     * name or the split serial.
     */
    String productAsString(int hw)
    {
        switch (hw)
        {
            case ADAPTERTYPE_WIRELESS: return "WirelessHub";
            case ADAPTERTYPE_RS232: return "RS232";
            case ADAPTERTYPE_SLAVE_C3: return "CardHost";
            case ADAPTERTYPE_SLAVE_X3: return "X3";
            case ADAPTERTYPE_KEYPAD_TOUCH: return "KeypadTouch";
            case ADAPTERTYPE_ETHKPC: return "KeypadHub";
            case ADAPTERTYPE_CARD_STREAMSOURCE: return "StreamSource";
            case ADAPTERTYPE_IR_RS232: return "IR+RS232";
            case ADAPTERTYPE_IR: return "RS232/2";
            case ADAPTERTYPE_IPHONE: return "IPhone";
            case ADAPTERTYPE_SNR_ACTUATOR1: return "Actuator1";
            case ADAPTERTYPE_SNR_ACTUATOR4: return "Actuator4";
            case ADAPTERTYPE_SNR_AUDIOBOX1: return "AudioBox1";
            case ADAPTERTYPE_SNR_COMBI6426: return "SC6426";
            case ADAPTERTYPE_SNR_ANDROID: return "Android";
            case ADAPTERTYPE_MUSICCENTER: return "MusicCenter";
            case ADAPTERTYPE_DUMMY: return "Temporary";
            case ADAPTERTYPE_VDR: return "GarvetecVDR";
            case ADAPTERTYPE_INSTREAMER: return "Instreamer";
            case ADAPTERTYPE_RTI_DRIVER: return "RTI-Driver";
            case ADAPTERTYPE_SLAVE_C4: return "C4";

            case AUDIOHARDWARE_RP010: return "RP010";
            case AUDIOHARDWARE_RP310: return "RP310";
            case AUDIOHARDWARE_RP311: return "RP311";
            case AUDIOHARDWARE_RP340: return "RP340";
            case AUDIOHARDWARE_RP341: return "RP341";
            case AUDIOHARDWARE_SC340: return "SC340";
            case AUDIOHARDWARE_SC344: return "SC344";
            case AUDIOHARDWARE_SC344V2: return "SC344v2";
            case AUDIOHARDWARE_SC344M: return "SC344m";
            case AUDIOHARDWARE_SC348: return "SC348";
            case AUDIOHARDWARE_SC040: return "SC040";
            case AUDIOHARDWARE_SC044: return "SC044";
            case AUDIOHARDWARE_AUDIOBOX_150: return "AudioBox P150";
            case AUDIOHARDWARE_RP32X: return "RP32X";
            case AUDIOHARDWARE_RP341V2: return "RP341v2";
            case AUDIOHARDWARE_RP311V2: return "RP311v2";
            case AUDIOHARDWARE_RP321: return "RP321";
            case AUDIOHARDWARE_SC311M: return "SC311m";
            case AUDIOHARDWARE_CT3_INST: return "CT3";

        }
        return("");
    }
}
