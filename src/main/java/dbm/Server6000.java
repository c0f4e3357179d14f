/*
 * Keeps the link to the central DBM-6000 server and queues data changes for it to push to
 * controllers and doors. A background timer calls updateLicence about once a minute to identify
 * the server and read its licence limits. It talks either over a little-endian UDP command frame
 * or, when the database version is 51 or higher, over an HTTP(S) web service with JSON and basic
 * authentication. All of this shares static state: the server address and ports, the licence
 * counts, the connected flag and one UDP socket. The addDataToSend family writes rows into the
 * ToSend table and merges them with pending rows of the same kind, so nearby changes go out as one
 * range.
 */
package dbm;

import Utils.CLanguage;
import Utils.Connection;
import Utils.DinecException;
import Utils.SqlFormat;
import Utils.TEA;
import Utils.log.Debug;
import Utils.log.LOG;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import data.G;
import data.GeneralOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class Server6000 extends HttpServlet {

    /**
     * Size of the receive buffer in send; a reply longer than this is cut off at 1280 bytes.
     */
    public static final int UDP_MAXLEN = 1280;
    //------------------- TO DBM -------------------------
    //DBM commands (low level)
    public static final short GET_VERSION = 3;
    //DBM Commands (main server)
    
    public static final short[] SYS_COMMANDS = {GET_VERSION};

    //------------------- FROM DBM -------------------------
    //Messages to send to DBMs
    //DBM commands (main server)
    public static final short DOOR_CTRL = 11;
    /**
     * Used as the command of the immediate user load that sendUser sends over UDP.
     */
    public static final short LOAD_USER = 12;
    public static final short GET_DOOR_STATUS = 18;

    /**
     * Set by updateLicence on every check; send and httpRequest use it as the target.
     */
    static InetAddress dbmAddress;
    static int dbmUdpPort;

    /**
     * One UDP socket shared by every command; send opens it on first use, and it is closed and
     * nulled after any I/O failure so the next command opens a new one.
     */
    static DatagramSocket socket;

    //Lock to stop the port
    static final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Web service settings, refreshed by updateLicence from the general options when the web
     * service path is used.
     */
    static boolean dbmWebServiceEnabled;
    static boolean dbmWebServiceSSL;
    static int dbmWebServicePort;
    static String dbmWebServiceName;
    static String dbmWebServicePwd;
    /**
     * Built once, the first time SSL is turned on, and reused by every later HTTPS request.
     */
    static HostnameVerifier sslHostVerifier;
    static SSLSocketFactory sslSocketFactory;

    private static int nbEntities = 0;
    /**
     * Stays at the maximum int until a licence check has read the real user count.
     */
    private static int nbUsers = Integer.MAX_VALUE;
    private static boolean dinlink = true;
    private static String dbmName = null;
    //create the timer
    private static Timer timerCheck;

    /**
     * Checks start 15 seconds after the servlet starts, then the task ticks every second and
     * counts down to the next licence check.
     */
    @Override
    public void init() throws ServletException {
        super.init();
        timerCheck = new Timer("DAW-Server6000Timer");
        timerCheck.schedule(new Server6000.TimerTaskCheckup(), 15000, 1000); // Every second
    }

    // Method called when application shuts down
    @Override
    public void destroy() {
        // Stops the licence checks and frees the shared UDP port when the application shuts down.
        if (timerCheck != null) {
            timerCheck.cancel();
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        Debug.log("Finalize Server 6000");
    }

    /**
     * A countdown in seconds: each tick takes one off, and at zero it resets to 60 and runs
     * updateLicence. Any traffic through send or httpRequest calls reTrigger, so the check is put
     * off while commands are flowing.
     */
    static class TimerTaskCheckup extends TimerTask {

        private static int timeoutMinute = 60; //Check every minute

        static void reTrigger() {
            timeoutMinute = 60;
        }

        /**
         * Setting 1 makes the next one-second tick run the check.
         */
        static void triggerNow() {
            timeoutMinute = 1;
        }

        @Override
        public void run() {
            try {
                if (--timeoutMinute <= 0) {
                    timeoutMinute = 60;
                    updateLicence();
                }
            } catch (Exception e) {
                // Only the first failure after a working link is logged, and the link is then
                // marked down. Later failures are logged only while the server has never been
                // identified, so a server that stays down does not flood the log every minute.
                if (Server6000.isConnected()) {
                    Debug.log(e);
                    Server6000.setConnected(false);
                } else {
                    if (Server6000.getDbmName() == null) {
                        Debug.log(e);
                    }
                }
            }
        }
    }

    /**
     * The task byte sent in each frame is 0 for system commands (only GET_VERSION) and 1 for every
     * other command; the reply must echo the same byte.
     */
    public static byte getTask(short cmd) {
        for (short i : SYS_COMMANDS) {
            if (i == cmd) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Send a command to the default server
     *
     * @param cmd
     * @param data
     * @return the Byte Buffer answer
     * @throws SQLException
     * @throws DinecException
     */
    public static ByteBuffer send(short cmd, byte[] data) throws SQLException, DinecException {
        // Pushes back the next licence check. Returns null without sending when the link is down,
        // so callers must allow for a null answer.
        TimerTaskCheckup.reTrigger();
        if (!isConnected()) {
            return null;
        }
        return send(dbmAddress, dbmUdpPort, cmd, data);
    }

    /**
     * Send a command to a specific server and IP port
     *
     * @param address
     * @param port
     * @param cmd
     * @param data
     * @return the Byte Buffer answer
     * @throws SQLException
     * @throws DinecException
     */
    private static ByteBuffer send(InetAddress address, int port, short cmd, byte[] data) throws SQLException, DinecException {
        // Frame layout, little-endian: task byte, command short, then the payload. For example
        // GET_VERSION with no data is the three bytes 0, 3, 0.
        byte task = getTask(cmd);
        ByteBuffer bbRx;
        // If another thread holds the lock and the link is down, this fails at once instead of
        // queuing behind a command that will probably time out. Otherwise it waits its turn, so
        // only one request and reply are in flight on the shared socket at a time.
        if (!lock.tryLock()) {
            if (!isConnected()) {
                throw new DinecException("DBM-6000 is not connected");
            }
            //Wait the lock is down
            lock.lock();
        }
        try {
            synchronized (Server6000.class) {
                // On first use it binds the first free port from the W_Server6000UdpPort list, or
                // any free port when that option is not set.
                if (socket == null) {
                    // The Shared UDP port not already open
                    Iterator<Integer> it = GeneralOptions.getIntListIterator("W_Server6000UdpPort");
                    if (it != null) {
                        // Look the last UDP port number for Server6000 if it is defined
                        while (it.hasNext()) {
                            try {
                                socket = new DatagramSocket(it.next());
                                break; // => Port available
                            } catch (SocketException e) {
                            }
                        }
                        // Every listed port was taken. The SocketException is caught below, marks
                        // the link down and comes back as a DinecException.
                        if (socket == null) {
                            throw new SocketException("No more Server6000 UDP ports available ");
                        }
                    } else {
                        socket = new DatagramSocket();
                    }
                }
                // Receive timeout: 1 second for the version query that the checkup uses, 2 seconds
                // for other commands.
                socket.setSoTimeout(cmd != GET_VERSION ? 2000 : 1000);
                ByteBuffer bb = ByteBuffer.allocate(3 + (data != null ? data.length : 0));
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put(task);
                bb.putShort(cmd);
                if (data != null) {
                    bb.put(data);
                }
                DatagramPacket packetTx = new DatagramPacket(bb.array(), bb.array().length, dbmAddress, dbmUdpPort);
                //Blocking socket
                socket.send(packetTx);
                byte[] buf = new byte[UDP_MAXLEN];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                //Blocking socket
                socket.receive(packet);
                // A valid reply needs at least 4 bytes: the echoed task byte, the echoed command
                // short and a status byte. On success the buffer is returned with its position at
                // 4, just after the status byte, so the caller reads the payload straight away.
                if (packet.getLength() >= 4) {
                    bbRx = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                    bbRx.order(ByteOrder.LITTLE_ENDIAN);
                    if (bbRx.get() == task && bbRx.getShort() == cmd) {
                        if (bbRx.get() == 1) {
                            return bbRx;
                        }
                        //Not ACK
                        String msg = new String(packet.getData(), 4, packet.getLength() - 4, "Cp1252");
                        throw new DinecException("NACK from DBM6000: " + msg);
                    }
                }
                // The reply was too short or echoed a different task or command, so the link is
                // treated as broken.
                setConnected(false);
                throw new DinecException("Error decoding DBM-6000 answer");
            }
        } catch (IOException e) {
            // A timeout or socket error closes the shared socket so the next command starts on a
            // fresh one.
            if (socket != null) {
                socket.close();
                socket = null;
            }
            setConnected(false);
            throw new DinecException("Command to DBM-6000 failed.", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called by the timer about once a minute, or sooner after triggerNow. It reads the server
     * address and port from the options, identifies the server and stores its licence limits, and
     * sets connected only when every step works. Any exception leaves the old connected state to
     * the timer's handler.
     */
    public static void updateLicence() throws SQLException, DinecException, Comm6000Exception {

        // When the Running option is below 1, the link is marked down before anything is sent.
        if (GeneralOptions.getInt(null, "Running", 0) < 1) {
            setConnected(false);
            throw new DinecException("The DBM-6000 server is not running.");
        }

        try {
            dbmAddress = InetAddress.getByName(GeneralOptions.getOption(null, "ServerIP", "localhost"));
        } catch (UnknownHostException ex) {
            throw new DinecException(ex);
        }
        dbmUdpPort = GeneralOptions.getInt(null, "CmdUDP_Port", 5550);
        

        // This private send takes the connection lock but not the connected check, so it runs even
        // while the link is down. That is how a lost link is found again.
        if (!isWebService()) {
            // Get version
            ByteBuffer bb = send(dbmAddress, dbmUdpPort, GET_VERSION, null);
            StringBuilder sb = new StringBuilder();
            try {
                // The version reply is read in order as name, version, dongle string, licence type
                // byte, user count int, controller count short, entity count short, data count
                // int, two level bytes and the dinlink byte. The unused fields are still read so
                // that the later ones are found at the right position.
                String name = CLanguage.toString(bb);
                sb.append(name).append(" V").append(CLanguage.toString(bb));
                dbmName = sb.toString();

                //Get the main name
                if (!name.equals("DBM6000")) {
                    // dbmName has already been set, so the logs show the name of the server that
                    // was not recognized.
                    throw new DinecException("The DBM-6000 server is not recognized :" + dbmName);
                }

                CLanguage.toString(bb); //Dongle
                bb.get(); // Licence type
                nbUsers = bb.getInt();
                bb.getShort(); // nNbCtrl
                nbEntities = bb.getShort();
                bb.getInt(); // nNbData
                bb.get(); // nLicenceLevel
                bb.get(); // nCadLevel
                dinlink = bb.get() > 0; // nDinlink
            } catch (BufferUnderflowException e) {
                // The reply was shorter than the expected layout.
                throw new DinecException("DBM-6000 server version error");
            }
        } else {
            // In web service mode the check fails when the WebService option is not enabled.
            dbmWebServiceEnabled = GeneralOptions.getInt(null, "WebService", 0) >= 1;
            if (!dbmWebServiceEnabled) {
                throw new DinecException("The web services feature are not enabled on the Server6000");
            }
            try {
                dbmAddress = InetAddress.getByName(GeneralOptions.getOption(null, "ServerIP", "localhost"));
            } catch (UnknownHostException ex) {
                throw new Comm6000Exception(ex);
            }
            dbmWebServicePort = GeneralOptions.getInt(null, "WebServicePort", 8888);
            dbmWebServiceName = GeneralOptions.getOption(null, "WebServiceName", "WSAdmin");
            dbmWebServicePwd = GeneralOptions.getOption(null, "WebServicePwd", null);
            
            // ---- SSL WS Support ---
            if (!dbmWebServiceSSL && GeneralOptions.getInt(null, "WebServiceSSL", 0) >= 1) {
                // The SSL socket factory and host verifier are built only once. Turning SSL off
                // later just clears the flag and the verifier and leaves the factory in place.
                if (sslHostVerifier == null) {
                    try {
                        // Create a trust manager that only checks the issuer name of the server certificate
                        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                              return null;
                            }
                            @Override
                            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                            }
                            @Override
                            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                                if (!certs[0].getIssuerDN().getName().contains("Dinec")) {
                                    throw new CertificateException("No Acmetec SSL certificate");
                                }
                            }
                        } };
                        // Create our SSLContext, and assign our trust manager
                        SSLContext sslContextAllowsAllCertificates = SSLContext.getInstance("SSL");
                        sslContextAllowsAllCertificates.init(null, trustAllCerts, new SecureRandom());
                        sslSocketFactory = sslContextAllowsAllCertificates.getSocketFactory();
                        sslHostVerifier = (String hostname, SSLSession session) -> true;
                    } catch (NoSuchAlgorithmException|KeyManagementException e) {
                        throw new Comm6000Exception(e);
                    }
                }
                dbmWebServiceSSL = true;
            } else if (dbmWebServiceSSL && GeneralOptions.getInt(null, "WebServiceSSL", 0) < 1) {
                sslHostVerifier = null;
                dbmWebServiceSSL = false;
            }
            // ---- Get version through Webservice ---
            WsSystemResult infoSystem = httpGetRequest("/ws/system", WsSystemResult.class);

            // The web service reply is held to the same name check as the UDP path. Here dbmName
            // is only set after the check passes.
            if (!"DBM6000".equals(infoSystem.getName())) {
                throw new Comm6000Exception("The DBM-6000 server is not recognized :" + infoSystem.getName());
            }
            dbmName = infoSystem.getName() + "V" + infoSystem.getVersion();
            nbUsers = infoSystem.getUsers();
            // In web service mode the entity count comes from the DinAccessWeb field of the system
            // reply.
            nbEntities = infoSystem.getDinAccessWeb();
            dinlink = infoSystem.isDinLink();
        }
        // Reached only when identification worked. setConnected logs only when the state really
        // changes.
        setConnected(true);
    }
    
    /**
     * @return the nbEntities
     */
    public static int getNbEntities() {
        return nbEntities;
    }

    /**
     * @return the dbmName
     */
    public static String getDbmName() {
        return dbmName;
    }

    /**
     * @return the dbmUdpPort
     */
    public static int getDbmUdpPort() {
        return dbmUdpPort;
    }

    /**
     * @return the dbmWebServicePort
     */
    public static int getDbmWsPort() {
        return dbmWebServicePort;
    }

    /**
     * @return the dbmAddress
     */
    public static String getDbmAddress() {
        // Returns null until the first licence check has resolved an address.
        return dbmAddress != null ? dbmAddress.getHostName() : null;
    }

    /**
     * @return the nbUsers
     */
    public static int getNbUsers() {
        return nbUsers;
    }

    /**
     * @return the dinlink
     */
    public static boolean isDinlink() {
        return dinlink;
    }

    /**
     * Written only through setConnected. send and httpRequest read it to refuse traffic while the
     * link is down.
     */
    private static boolean connected = false;

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isWebService() {
        // The database version alone chooses the protocol: 51 and above use the web service, older
        // versions use UDP.
        return G.getDBVersion() >= 51;
    }

    /**
     * A message is logged only when the state flips, so repeated failures or successes add nothing
     * to the log.
     */
    private static void setConnected(boolean b) {
        if (connected != b) {
            connected = b;
            if (connected) {
                Debug.log("Connected to server " + getDbmName() + " on " + dbmAddress + ":" + dbmUdpPort);
            } else {
                Debug.log("Disconnected from server 6000.");
            }
        }
    }

    /**
     * Does nothing while connected. Otherwise it forces a check on the next tick and, when any
     * positive wait is given, sleeps a fixed 1.2 seconds, a little more than one tick. The count
     * passed in does not change how long it sleeps.
     */
    public static void triggerConnectionTest(int nWaitMillis) {
        if (!isConnected()) {
            try {
                TimerTaskCheckup.triggerNow();
                if (nWaitMillis > 0) {
                    Thread.sleep(1200);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    // DATA to SEND
    public static final int DTS_TZ = 1;
    /**
     * Kinds of data queued in ToSend; addDataToSend accepts 1 to 10 and 26.
     */
    public static final int DTS_WEEK = 2;
    public static final int DTS_CATEG = 3;
    public static final int DTS_CALENDAR = 4;
    public static final int DTS_PLANNING = 6;
    public static final int DTS_USER = 9;
    public static final int DTS_DOOR = 10;
    public static final int DTS_MAX_SRC = 11;
    public static final int DTS_USER_NAME = 26;

    // DEST from SEND
    public static final int DTS_TO_CTRL = 1;
    /**
     * Targets of a queued item. DTS_TO_CTRL and DTS_TO_DOORBIO get priority 5, every other target
     * gets 3.
     */
    public static final int DTS_TO_DOOR = 2;
    public static final int DTS_TO_DOORBIO = 3;
    public static final int DTS_TO_DOORARM = 6;

    /**
     * Means all items or all destinations when used as a range start or a destination ID.
     */
    public static final int DTS_ALL = -1;

    /**
     * Default delay of 10 seconds before the queued item is due.
     */
    static void addDataToSend(Connection con,
            int nToSend, int nFrom, int nTo, int nDest, int nDestID) throws SQLException {
        addDataToSend(con, nToSend, nFrom, nTo, nDest, nDestID, 10);
    }

    /**
     * Queues the range nFrom..nTo of one data kind for one target and merges it with pending rows
     * (InProgress=0) of the same kind and target. If a pending row already covers the new request,
     * that row only takes the higher priority and the earlier due time, and nothing is inserted.
     * Pending rows that the request covers are deleted. Rows next to it, within the regroup gap,
     * are joined into it. A negative delay means a 20-second delay with the attempt count starting
     * at 1.
     */
    static void addDataToSend(Connection con,
            int nToSend, int nFrom, int nTo, int nDest, int nDestID, int nDelay) throws SQLException {
        PreparedStatement pstmt;
        Timestamp odtToSend;
        int nID, nPriority, nAttempts;
        boolean bUpdate;
        int nFromDB, nToDB, nDestDB, nPriorDB, nRegroup;
        // The gap allowed between two ranges of the same kind before they are joined, indexed by
        // the data kind. For example users are joined across up to 10 numbers, doors only when
        // next to each other, and kinds with 0 only when they touch or overlap.
        int[] tblRegroup = {
            0,
            20,
            20,
            4, // Categories
            4, // Calendar
            0,
            0, // Planning
            0,
            0,
            10, // Users
            1 // Door
        };

        // A reversed range, unless nFrom is DTS_ALL, or an unknown data kind, queues nothing.
        if (nFrom == DTS_ALL || nTo >= nFrom) {
            if ((nToSend > 0 && nToSend < DTS_MAX_SRC) || nToSend == DTS_USER_NAME) {
                if (nDest == DTS_TO_CTRL || nDest == DTS_TO_DOORBIO) {
                    nPriority = 5;
                } else {
                    nPriority = 3;
                }
                // DTS_USER_NAME lies beyond the table, so it gets a gap of 0.
                nRegroup = nToSend < DTS_MAX_SRC ? tblRegroup[nToSend] : 0;
                nAttempts = 0;
                if (nDelay < 0) {
                    nAttempts = 1;
                    nDelay = 20;
                }

                odtToSend = new Timestamp(System.currentTimeMillis() + nDelay * 1000);
                ArrayList<Integer> arrToDelete = new ArrayList<>();
                pstmt = con.prepareStatement("SELECT TimeToSend,ID,DataFrom,DataTo,DestID,Priority FROM ToSend WHERE DataToSend=? AND Dest=? AND InProgress=0");
                pstmt.setInt(1, nToSend);
                pstmt.setInt(2, nDest);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    Timestamp tmToSendDB = rs.getTimestamp(1);
                    nID = rs.getInt(2);
                    nFromDB = rs.getInt(3);
                    nToDB = rs.getInt(4);
                    nDestDB = rs.getInt(5);
                    nPriorDB = rs.getInt(6);
                    // True when the pending row does not cover the new request: its range is
                    // narrower or it targets a different destination ID. The else branch is the
                    // covered case.
                    if ((nFromDB != DTS_ALL && (nFromDB > nFrom || nToDB < nTo)) || (nDestDB != nDestID && nDestDB != DTS_ALL)) { // All
                        // True when the new request does not cover the pending row either. The
                        // else branch deletes the pending row, because the inserted row will
                        // include it.
                        if ((nFrom != DTS_ALL && (nFrom > nFromDB || nTo < nToDB)) || (nDestDB != nDestID && nDestID != DTS_ALL)) { // New one is "All"
                            // Ranges are joined only for the same destination ID. Example with
                            // users (gap 10): pending 100..105 and new 110..110. The first test
                            // fails, and the second holds because 110 <= 105 + 10 and 110 > 105,
                            // so the new range becomes 100..110 and row 100..105 is deleted. A row
                            // may be added to the delete list twice, which only repeats an ID in
                            // the IN list.
                            if (nDestDB == nDestID) {
                                if (nFrom < nFromDB && nTo >= nFromDB - nRegroup) {
                                    nTo = nToDB;
                                    arrToDelete.add(nID);
                                }
                                if (nFrom <= nToDB + nRegroup && nTo > nToDB) {
                                    nFrom = nFromDB;
                                    arrToDelete.add(nID);
                                }
                            }
                        } else {
                            arrToDelete.add(nID);
                        }
                    } else {
                        // Covered case: the pending row keeps the higher of the two priorities and
                        // the earlier of the two due times, and it is updated only if one of them
                        // changed.
                        bUpdate = false;
                        if (nPriority > nPriorDB) {
                            //Priority change => update
                            bUpdate = true;
                        } else {
                            nPriority = nPriorDB;
                        }

                        if (odtToSend.before(tmToSendDB)) {
                            //Delay change => update
                            bUpdate = true;
                        } else {
                            odtToSend = tmToSendDB;
                        }
                        if (bUpdate) {
                            rs.close();
                            pstmt.close();
                            pstmt = con.prepareStatement("UPDATE ToSend SET Priority=?,TimeToSend=? WHERE ID=?");
                            pstmt.setInt(1, nPriority);
                            pstmt.setTimestamp(2, odtToSend);
                            pstmt.setInt(3, nID);
                            pstmt.execute();
                            pstmt.close();
                        }
                        // The request is fully absorbed by a pending row, so no delete or insert
                        // follows. The result set and statement are closed only on the update
                        // path.
                        return;
                    }
                }
                rs.close();
                pstmt.close();
                // Rows covered or joined above are removed before the merged range is inserted.
                if (!arrToDelete.isEmpty()) {
                    Statement stmt = con.createStatement();
                    stmt.executeUpdate("DELETE FROM ToSend WHERE ID IN (" + SqlFormat.list(arrToDelete) + ")");
                    stmt.close();
                }

                // The inserted row carries the range as widened by any joins and the priority
                // worked out above.
                pstmt = con.prepareStatement("INSERT INTO ToSend (DataToSend,DataFrom,DataTo,Dest,DestID,TimeTosend,Priority,Attempts) VALUES (?,?,?,?,?,?,?,?)");
                pstmt.setInt(1, nToSend);
                pstmt.setInt(2, nFrom);
                pstmt.setInt(3, nTo);
                pstmt.setInt(4, nDest);
                pstmt.setInt(5, nDestID);
                pstmt.setTimestamp(6, odtToSend);
                pstmt.setInt(7, nPriority);
                pstmt.setInt(8, nAttempts);
                pstmt.executeUpdate();
                pstmt.close();
            }
        }
    }

    /**
     * A time zone change is queued once for every controller and once for every door.
     */
    public static void sendTZ(Connection con, int nPos) throws SQLException {
        addDataToSend(con, DTS_TZ, nPos, nPos, DTS_TO_CTRL, DTS_ALL);
        addDataToSend(con, DTS_TZ, nPos, nPos, DTS_TO_DOOR, DTS_ALL);
    }

    public static void sendWeek(Connection con, int nPos) throws SQLException {
        addDataToSend(con, DTS_WEEK, nPos, nPos, DTS_TO_CTRL, DTS_ALL);
        addDataToSend(con, DTS_WEEK, nPos, nPos, DTS_TO_DOOR, DTS_ALL);
    }

    public static void sendCateg(Connection con, int nPos) throws SQLException {
        addDataToSend(con, DTS_CATEG, nPos, nPos, DTS_TO_CTRL, DTS_ALL);
        addDataToSend(con, DTS_CATEG, nPos, nPos, DTS_TO_DOOR, DTS_ALL);
    }

    public static void sendCalendar(Connection con, int nPos) throws SQLException {
        addDataToSend(con, DTS_CALENDAR, nPos, nPos, DTS_TO_CTRL, DTS_ALL);
        addDataToSend(con, DTS_CALENDAR, nPos, nPos, DTS_TO_DOOR, DTS_ALL);
    }

    /**
     * nDTS_USER picks what is sent: the user data, the user name, or both with DTS_ALL. A name
     * change is also queued for biometric doors and pushed to the server at once.
     */
    public static void sendUser(Connection con, int nUserNb, int nDTS_USER, String name) throws SQLException, DinecException {
        if (nDTS_USER == DTS_ALL || nDTS_USER == DTS_USER) {
            addDataToSend(con, DTS_USER, nUserNb, nUserNb, DTS_TO_CTRL, DTS_ALL);
            addDataToSend(con, DTS_USER, nUserNb, nUserNb, DTS_TO_DOOR, DTS_ALL);
        }
        if (nDTS_USER == DTS_ALL || nDTS_USER == DTS_USER_NAME) {
            addDataToSend(con, DTS_USER_NAME, nUserNb, nUserNb, DTS_TO_DOORBIO, DTS_ALL);
            //Special order for Dinsafe user
            if (isWebService()) {
                // Sends a JSON body of the form name: value. A null name is sent as the text
                // "null".
                try {
                    httpPutRequest("/ws/users/" + nUserNb, String.class,
                            new ObjectMapper().createObjectNode().put("name", String.valueOf(name)).toString());
                } catch (Comm6000Exception ex) {
                    throw new DinecException(ex);
                }
            } else {
                // UDP payload of 6 bytes: byte 4, the user number as a little-endian int, then
                // byte 1. If the link is down, send returns null and the push is quietly skipped.
                ByteBuffer bb = ByteBuffer.allocate(6);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put((byte) 4);
                bb.putInt(nUserNb);
                bb.put((byte) 1);
                send(LOAD_USER, bb.array());
            }
        }
    }

    /**
     * sqlWhere is added after the FROM clause as it stands, so it must start with WHERE or be
     * empty to select every user.
     */
    public static void sendUsers(Connection con, String sqlWhere) throws SQLException {
        Statement stmt;
        ResultSet rs;
        ArrayList<Integer> ids = new ArrayList<>();

        stmt = con.createStatement();
        rs = stmt.executeQuery("SELECT UserNb FROM Users " + sqlWhere);
        while (rs.next()) {
            ids.add(rs.getInt(1));
        }
        rs.close();
        stmt.close();

        // The IDs are collected and the result set closed first, because addDataToSend runs its
        // own statements on the same connection.
        for (int id : ids) {
            addDataToSend(con, DTS_USER, id, id, DTS_TO_CTRL, DTS_ALL);
            addDataToSend(con, DTS_USER, id, id, DTS_TO_DOOR, DTS_ALL);
        }
    }

    public static void sendPlanning(Connection con, int ctrlId) throws SQLException {
        // Queues the whole planning, range DTS_ALL..0, for one controller after 8 seconds.
        addDataToSend(con, DTS_PLANNING, DTS_ALL, 0, DTS_TO_CTRL, ctrlId, 8);
    }

    /**
     * A door ID that is not found queues nothing. Otherwise the door position is queued for the
     * door's own controller only.
     */
    public static void sendDoor(Connection con, int nDoorId) throws SQLException {
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT Pos, CtrlID FROM Doors WHERE ID=" + nDoorId);
        if (rs.next()) {
            int pos = rs.getInt(1);
            int nCtrlId = rs.getInt(2);         // ctrl_id
            addDataToSend(con, DTS_DOOR, pos, pos, DTS_TO_CTRL, nCtrlId);
        }
        rs.close();
        stmt.close();
    }

    public static void sendPrivateDoors(Connection con, int entityId) throws SQLException {
        ArrayList<Integer> refs = new ArrayList<>();
        Statement stmt = con.createStatement();
        // Private doors of the entity, read as position and controller ID pairs.
        ResultSet rs = stmt.executeQuery("SELECT Pos, CtrlID  FROM Doors "
                + "LEFT JOIN W_Entity_Doors ON (W_Entity_Doors.DoorID = Doors.ID) "
                + "WHERE W_Entity_Doors.PrivateFlag = 1 AND W_Entity_Doors.EntityID=" + entityId);
        while (rs.next()) {
            refs.add(rs.getInt(1));      // Pos
            refs.add(rs.getInt(2));     // ctrl_id
        }
        rs.close();
        stmt.close();

        // The list holds pairs laid out flat, so each pass takes a position and then its
        // controller ID.
        int i = 0;
        while (i < refs.size()) {
            int nPos = refs.get(i++);
            addDataToSend(con, DTS_DOOR, nPos, nPos, DTS_TO_CTRL, refs.get(i++));
        }
    }
    
    
    // ---------- Webservice UTILITIES ---------------
    public static <T> T httpGetRequest(String query, Class<T> valueType) throws Comm6000Exception {
        // Returns the JSON reply mapped onto valueType.
        return httpRequest(query, valueType, "GET", null);
    }
    
    public static <T> T httpPutRequest(String query, Class<T> valueType, String content) throws Comm6000Exception {
        // Always returns null; the reply body is not parsed.
        return httpRequest(query, valueType, "PUT", content);
    }
    
    public static <T> T httpRequest(String query, Class<T> valueType, String method, String content) throws Comm6000Exception {
        // Web service traffic also puts off the next licence check. While disconnected only
        // /ws/system is allowed, because updateLicence uses it to reconnect.
        TimerTaskCheckup.reTrigger();
        if (!isConnected() && !"/ws/system".equals(query)) {
            throw new Comm6000Exception("Access control system disconnected");
        }
        // The URL uses the resolved IP address, the configured port and the query path, with https
        // only while SSL is on.
        URL url = null; 
        try {
            url = new URL((dbmWebServiceSSL?"https://":"http://") + dbmAddress.getHostAddress()
                + ":" + dbmWebServicePort + query);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            TEA tea = new TEA();
            tea.setLittleEndian(true);
            int[] keyDA = new int[]{0, 0, 0, 0};
            tea.init(keyDA, 3);
            // The password option is a hex string that is decrypted here on every request and sent
            // with the user name as HTTP basic authentication.
            String userpass = dbmWebServiceName + ":" + tea.decryptString(TEA.hexToBB(dbmWebServicePwd));
            String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userpass.getBytes()));
            httpCon.setRequestProperty("Authorization", basicAuth);
            httpCon.setRequestMethod(method);
            // Connect timeout of 1 second for the system query and 2 seconds for everything else.
            httpCon.setConnectTimeout(query.equals("/ws/system")?1000:2000);  // Shorter time out for the system query
            // HTTPS connections use the socket factory and host verifier set up in updateLicence.
            if (dbmWebServiceSSL) {
                ((HttpsURLConnection) httpCon).setSSLSocketFactory(sslSocketFactory);
                ((HttpsURLConnection) httpCon).setHostnameVerifier(sslHostVerifier);
            }
            // A body, when given, is sent as UTF-8 JSON before the reply is read.
            if (content != null) {
                httpCon.setRequestProperty("Content-Type", "application/json");
                httpCon.setDoOutput(true);
                try (OutputStream os = httpCon.getOutputStream()) {
                    byte[] input = content.getBytes("utf-8");
                    os.write(input, 0, input.length);           
                }
            } 
            ObjectMapper mapper = new ObjectMapper();
            InputStream is;
            try {
                is = httpCon.getInputStream();
                // For PUT the reply is not mapped; one byte is read only to log roughly how long
                // the body was.
                if ("PUT".equals(method)) {
                    int c = is.read();
                    if (c >= 0) {
                        Debug.log("PUT" + query + " returned about " + (1 + is.available()) + " characters");
                    }
                    return null;
                }
                return mapper.readValue(is, valueType);
            } catch (IOException e) {
                // Debug on error log
                int errorCode = httpCon.getResponseCode();
                
                // An error status arrives here as an IOException from getInputStream. The status
                // and message are logged, and the error body is read as JSON.
                Logger.getLogger(LOG.STANDARD).error(url + " - HTTP " + errorCode + " " + httpCon.getResponseMessage(), e);
                is = httpCon.getErrorStream();
                JsonNode o = mapper.readTree(is);
                // Uses the error field of the JSON body if there is one, otherwise the whole body
                // as text. The server error and its code go to the caller without marking the link
                // down.
                String message = o==null?"":o.has("error")?o.get("error").asText():o.toString();
                throw new Comm6000Exception(errorCode, message);
            }
        } catch (IOException ex) {
            // A failure to connect, send or read the error body marks the link down until the next
            // successful licence check.
            setConnected(false);
            Debug.log(ex, url.toString());
            throw new Comm6000Exception(ex.getMessage());
        }
    }
    
}
