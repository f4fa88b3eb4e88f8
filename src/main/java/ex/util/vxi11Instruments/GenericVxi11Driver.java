/*
 * Talks to an instrument through ONC RPC calls on a VXI-11 core channel, built on GpibEnetDriver.
 * openDevice gets a controller from the factory for the core channel port, opens a TCP RPC client
 * and creates a link whose id, maximum receive size and abort port are kept. write, read and
 * readStatus all go through call, which recreates the client and link once if an RPC fails. query
 * is a write followed by a read, and closeDevice destroys the link and closes the client, leaving
 * linkOpen false so the next call reconnects. discoverDevices probes numbered device names with a
 * short-lived driver for each.
 */
package ex.util.vxi11Instruments;

import jGpibEnet.GpibEnetDriver;
import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerFactory;
import jGpibEnet.controllers.ControllerIfc;
import jGpibEnet.controllers.ControllerType;
import jGpibEnet.dataTypes.ParamsIfc;
import jGpibEnet.dataTypes.TypeLinkParams;
import jGpibEnet.dataTypes.TypeLinkResp;
import jGpibEnet.dataTypes.TypeReadParams;
import jGpibEnet.dataTypes.TypeReadResp;
import jGpibEnet.dataTypes.TypeWriteParams;
import jGpibEnet.dataTypes.TypeWriteResp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcTcpClient;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.acplt.oncrpc.XdrInt;

public class GenericVxi11Driver extends GpibEnetDriver{
	/* VXI-11 core channel procedure numbers */
	static class RequestID {
		static final int VXI_CREATE_LINK    =10;
		static final int VXI_DEVICE_WRITE   =11;
		static final int VXI_DEVICE_READ    =12;
		static final int VXI_DEVICE_READSTB =13;
		static final int VXI_DESTROY_LINK   =23;
	}

	/**
	 * Bits of a device read's reason word; read keeps reading until any of them (mask 7) is set.
	 */
	static class ReasonFlags {
		static final int REQCNT           = 1;
		static final int END              = 4;
		static final int TERMCHR          = 2;
	}

    /**
     * RPC program number given to the TCP client, together with version 1.
     */
    private final int coreChanProgNumber = 0x607AF;
    /**
     * Set by createLink and copied into every request by call, so a recreated link's id is used on
     * retry.
     */
    private int linkId;
    private OncRpcClient client;
    private ControllerIfc controller;
    /**
     * Maximum receive size from the link response; it limits both the length of a write and the
     * count of each read request.
     */
    private int maxLenOfWrite;
    private int abortPort;
    /**
     * I/O timeout sent with writes, reads and status reads; openDevice replaces it with its
     * timeout argument.
     */
    private int timeoutms = 30000;
    /**
     * Lock timeout in milliseconds, sent with create link, write and read requests.
     */
    private int lockTimeout = 10000;
    private boolean lock = false;
    /**
     * Newline terminator sent with reads; it only takes effect because read sets the termchar
     * flag.
     */
    private byte readTermChar = 0x0A;
    /**
     * Kept so call can recreate the same link after a closed link or a failed RPC.
     */
    private String deviceStr = "";
    /**
     * False until createLink succeeds and again after destroyLink; call reconnects whenever it is
     * false.
     */
    private boolean linkOpen = false;
    private static Logger logger = Logger.getLogger("GenericVxi11Driver");

	/**
	 * Identity fields left empty here and filled by subclasses such as F5700A.
	 */
	public String manufacturer;
	public String model;
	public String serial;
	public String version;

    public GenericVxi11Driver() {
        super(null);
    }

    public GenericVxi11Driver(String ipAddress) {
        super(ControllerType.ICS8065, ipAddress);
    }

    public GenericVxi11Driver(ControllerType type, String ipAddress) {
      super(type, ipAddress);
    }

    /**
     * Each open builds a fresh controller. The overloads differ only in the lock flag sent with
     * create link and in how the device name is given.
     */
    public void openDevice(String device, int timeout, boolean lock) throws GpibEnetException {
    	controller = new ControllerFactory().getController(getControllerType(), getIpAddress(), getCommTimeoutParam());
        timeoutms = timeout;
        this.lock = lock;
        openNewClient();
        createLink(device);
    }
    
    public void openDevice(String device, int timeout) throws GpibEnetException {
    	controller = new ControllerFactory().getController(getControllerType(), getIpAddress(), getCommTimeoutParam());
        timeoutms = timeout;
        this.lock = false;
        openNewClient();
        createLink(device);
    }
    
    /**
     * The name becomes "<interface>,<addr>": for example "gpib0" and 7 give "gpib0,7"; addresses
     * outside 0 to 30 are rejected by createLink.
     */
    public void openDevice(int gpibAddr, int timeout) throws GpibEnetException {
    	controller = new ControllerFactory().getController(getControllerType(), getIpAddress(), getCommTimeoutParam());
        timeoutms = timeout;
        this.lock = false;
        openNewClient();
        createLink(gpibAddr);
    }
    
    private void openNewClient() throws GpibEnetException {
        int coreChanPortNum = controller.getCoreChanPortNum();
        try {
            // A client left by an earlier open or a lost link is closed first; its link ends with it.
            if ( client != null )
                client.close();
            // Arguments are host, program, version 1, the controller's core channel port, 0 for
            // the buffer size and 5000 for the timeout.
            client = new OncRpcTcpClient(InetAddress.getByName(getIpAddress()), coreChanProgNumber, 1, coreChanPortNum, 0, 5000);
            
            logger.fine("Client Open - Prog Num:" + Integer.toString(coreChanProgNumber)
                        + "  PortNum:" + Integer.toString(coreChanPortNum) );
            
        } catch (Exception e) {
            // Any failure, including an unknown host, is wrapped so callers deal with a single
            // exception type.
            throw new GpibEnetException("Error Connecting To Interface " + e.getMessage());
        }
    }
    
    /* Wrapper For CreateLink */
    private void createLink(int gpibAddress) throws GpibEnetException {
        if ( gpibAddress < 0 || gpibAddress > 30)
            throw new GpibEnetException("GpibAddres Is out of Range");
        
        deviceStr = controller.getInterfaceName() + "," + gpibAddress;
        createLink(deviceStr);
    }
    
    /* Takes DeviceName as paramater */
    // Ex. GPIB0,7
	private void createLink(String device) throws GpibEnetException {
        deviceStr = device;
        // Client id 0; lockDevice comes from the last openDevice call.
        TypeLinkParams createParams = new TypeLinkParams( 0,  // clientID
                                                          lock, // lockDevice
                                                          lockTimeout,
                                                          device );
        TypeLinkResp createResp = new TypeLinkResp();
        try {
          client.call(RequestID.VXI_CREATE_LINK, createParams, createResp);
        } catch (OncRpcException e) {
          throw new GpibEnetException("Error Creating Link " + e.getMessage());
        }
        // Any error code above 0 fails; only on success are the link id, size limit and abort port
        // stored and the link marked open.
        if ( createResp.getError() > 0 ) {
            throw new GpibEnetException("Error Creating Link - ErrorCode:" + createResp.getError());
        }
        else
        {
        	logger.fine("Create Link");
            linkOpen = true;
            linkId=createResp.getLinkId();
            maxLenOfWrite=createResp.getMaxRecvSize();
            abortPort=createResp.getAbortPort();
        }
    }
	
	public void write(String cmd) throws GpibEnetException {
		
        TypeWriteParams writeReq;
        TypeWriteResp writeResp;
        
        // Flag value 8: only the eoi bit, with no lock and no terminator.
        int createDeviceFlags = createDeviceFlags(false, true, false);
        
        // Compares the character count, so "*IDN?\n" counts as 6.
        if ( cmd.length() > maxLenOfWrite ) {
            throw new GpibEnetException("Length Of Data Exceeds Maximum Write Length Of " + maxLenOfWrite);
        }
        writeReq = new TypeWriteParams(linkId, timeoutms, lockTimeout, createDeviceFlags, cmd);

        writeResp=new TypeWriteResp();
        call(RequestID.VXI_DEVICE_WRITE, writeReq, writeResp);
        
        logger.fine("WRITE:" + cmd);
        
        if ( writeResp.getError() > 0 ) {
           throw new GpibEnetException("Error Writing To Device - ErrorCode:" + writeResp.getError());
        }
	}

	public String read(int maxBytesToRead) throws GpibEnetException {
		String readData = "";
		
        boolean done = false;
        TypeReadParams readReq;
        TypeReadResp readResp;
        
        // Flag value 128 turns on the readTermChar terminator for this read.
        int createDeviceFlags = createDeviceFlags(false, false, true);

        // A request larger than the link allows is cut down to maxLenOfWrite.
        if ( maxBytesToRead > maxLenOfWrite )
            maxBytesToRead = maxLenOfWrite;

        readReq = new TypeReadParams(linkId, maxBytesToRead, timeoutms, lockTimeout, createDeviceFlags, readTermChar);
        
        // A reply can come in several chunks, each appended in order; the loop ends on the first
        // chunk whose reason has REQCNT, TERMCHR or END set. For example, reason 0 continues and
        // reason 4 stops. Because REQCNT ends it, a reply longer than the requested count is
        // returned cut.
        do {
            readResp = new TypeReadResp();
            call(RequestID.VXI_DEVICE_READ, readReq, readResp);
            readData+=readResp.getData();
            
            logger.finest("Bytes Read:" + readResp.getNumByteRec() + "  Reason:" + readResp.getReason() );

            if ( readResp.getError() > 0 ) {
              throw new GpibEnetException("Error Reading From Device - ErrorCode:" + readResp.getError());
            }
            if ( (readResp.getReason() & (ReasonFlags.REQCNT|ReasonFlags.END|ReasonFlags.TERMCHR)) != 0 ) {
                done = true;
            }
        } while (!done);
        
        logger.fine("READ:" + readData);

        
		return( readData );
	}

    /**
     * A closed link is reopened first. An RPC failure then recreates the client and link and tries
     * once more, so there are at most two attempts, and a second failure throws.
     */
    private void call(int requestType, ParamsIfc parms, XdrAble result) throws GpibEnetException {
      int count = 0;

      if ( linkOpen == false ) {
          openNewClient();
          createLink(deviceStr);
      }
      do {
        try {
          // Set on every attempt because createLink may have produced a new link id after a
          // failure.
          parms.setLinkId(linkId);
          client.call(requestType, parms, result);
          return;
        } catch (OncRpcException ex) {
          if ( count>0 )
            throw new GpibEnetException("Error Communication With Deivice " + ex.getMessage());

          openNewClient();
          createLink(deviceStr);
          count++;
        }
      } while (count<2);
    }

    /**
     * Examples: (false, true, false) gives 8, (false, false, true) gives 128, and all true gives
     * 137.
     */
    private int createDeviceFlags(boolean lock, boolean eoi, boolean termcharEnabled) {
      int flag = 0;
      if (lock) {
        flag++;
      }
      if (eoi) {
        flag += 8;
      }
      if (termcharEnabled) {
        flag += 128;
      }
      return flag;
    }

	public String ident() throws Exception {
		return query("*IDN?\n");
	}

    /**
     * The default reply limit is 80 bytes; callers expecting longer replies must pass a larger
     * count.
     */
    public String query(String requestStr) throws Exception {
    	return query(requestStr, 80);
    }

	/**
	 * No lock is held between the write and the read, so they are two separate calls, each able to
	 * reconnect on its own.
	 */
	public String query(String requestStr, int maxreply) throws Exception {
		write(requestStr);
		return read(maxreply);
	}
	
	public void closeDevice() {
		destroyLink();
	}

    private void destroyLink() {
        XdrInt linkResp = new XdrInt();
        XdrInt destroyLink = new XdrInt(linkId);
        try {
            // Errors here are only logged and the link is still marked closed, so closing never
            // throws. Only a link that was made is destroyed; the client is closed either way.
            try {
                if ( linkOpen )
                    client.call(RequestID.VXI_DESTROY_LINK, destroyLink, linkResp);
            } finally {
                if ( client != null )
                    client.close();
            }
        } catch (OncRpcException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        logger.fine("Destroy Link");
        linkOpen = false;
    }
    
    /**
     * Sends flags 0 with both lock and I/O timeouts set to timeoutms, fails on any error code
     * above 0, and returns the status byte widened to int, so values above 127 come out negative.
     */
    private int readStatus() throws GpibEnetException, OncRpcException {
        StatusParams	parms = new StatusParams( linkId, 0, timeoutms, timeoutms );
        StatusResult result= new StatusResult();

        call(RequestID.VXI_DEVICE_READSTB, parms, result);
        logger.fine("Read STB");
        if (result.error > 0) {
            throw new GpibEnetException(String.format(Locale.US, "Failed to read STB: %d", result.error));
        }
        return result.stb;
	}
    
    /**
     * For prefix "gpib0," and range 31, tries "gpib0,0" through "gpib0,30". Each name gets a new
     * unlocked driver with a 100 ms I/O timeout and counts as present if a status read succeeds.
     * Each driver is closed in finally whether the probe worked or not.
     */
    public static Collection<String> discoverDevices(String address, String connectionPrefix, int addressRange) {
    	Collection<String> addresses = new ArrayList<String>();

    	for (int i = 0; i < addressRange; ++i) {
        	GenericVxi11Driver driver = new GenericVxi11Driver(ControllerType.AglientE5810A, address);

        	try {
				driver.openDevice(String.format(Locale.US, "%s%d", connectionPrefix, i), 100, false);
				driver.readStatus();
				addresses.add(String.format(Locale.US, "%s%d", connectionPrefix, i));
			} catch (GpibEnetException e) {
				// no device answering at this address
			} catch (OncRpcException e) {
				// no device answering at this address
			} finally {
				driver.closeDevice();
			}
    	}

    	return addresses;
    }

    /**
     * Encoded in the order lid, flags, lock_to, io_to; xdrDecode reads the same order, and call
     * overwrites lid through setLinkId before sending.
     */
    private class StatusParams implements XdrAble, ParamsIfc {
        public int lid;
        public int flags;
        public int lock_to; // lock timeout in ms
        public int io_to; // I/O timeout in ms
   
  
        public StatusParams(int lid, int flags, int lock_to, int io_to) {
            this.lid = lid;
            this.flags = flags;
            this.lock_to = lock_to;
            this.io_to = io_to;
        }
  
        @Override
        public void xdrDecode(XdrDecodingStream xdrDecodingStream) throws OncRpcException, IOException {
            lid         = xdrDecodingStream.xdrDecodeInt();
            flags         = xdrDecodingStream.xdrDecodeInt();
            lock_to     = xdrDecodingStream.xdrDecodeInt();
            io_to= xdrDecodingStream.xdrDecodeInt();
        }

        @Override
        public void xdrEncode(XdrEncodingStream xdrEncodingStream) throws OncRpcException, IOException {
            xdrEncodingStream.xdrEncodeInt(lid);
            xdrEncodingStream.xdrEncodeInt(flags);
            xdrEncodingStream.xdrEncodeInt(lock_to);
            xdrEncodingStream.xdrEncodeInt(io_to);
        }

        @Override
        public int getLinkId() {
            return lid;
        }
  
        @Override
        public void setLinkId(int nLinkId) {
            this.lid = nLinkId;
        }
    }
    
    /**
     * Decoded as an int error followed by a byte status; both start at 0, so an RPC that fails
     * before decoding leaves error at 0.
     */
    private class StatusResult implements XdrAble {
      public int error;
      public byte stb;
  
      StatusResult() {
          error=0;
          stb=0;
      }

        @Override
        public void xdrDecode(XdrDecodingStream xdrDecodingStream) throws OncRpcException, IOException {
            error = xdrDecodingStream.xdrDecodeInt();
            stb= xdrDecodingStream.xdrDecodeByte();
        }

        @Override
        public void xdrEncode(XdrEncodingStream xdrEncodingStream) throws OncRpcException, IOException {
            xdrEncodingStream.xdrEncodeInt(error);
            xdrEncodingStream.xdrEncodeByte(stb);
        }
    }
}
