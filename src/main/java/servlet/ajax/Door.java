/*
 * Text endpoint for door status and door commands. It answers with lines terminated by "\r":
 * "S;sn;image;fault" for a status and "C;sn;card;type" for a badge read. GET reports every door of
 * an entity that the user may view, or a single door of the current entity by serial. It uses
 * either the Server6000 web service or a binary request sent in batches. POST sends
 * open/relock/unlock through the web service or a DOOR_CTRL packet and replies with the door's
 * status. With "card", it fetches the last unknown badge, either from the web service or by
 * querying the door directly over UDP and decoding it in badgeToString. Failures are printed as
 * text with status 202.
 */
package servlet.ajax;

import Utils.Connection;
import Utils.Parse;

import app.DoorStatus;
import app.DoorStatusUDP;
import app.DoorStatusWS;
import app.LoggedUser;
import app.READER;
import app.RIGHT;

import com.fasterxml.jackson.annotation.JsonInclude;

import data.G;
import data.GeneralOptions;

import dbm.Server6000;
import dbm.WsDoorResult;
import dbm.WsStatusResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns door status
 * and last badge reads
 */
public class Door extends HttpServlet {

    /**
     * The constant name is the "cmd" value in the web-service JSON, and udpCode is the byte placed
     * in the DOOR_CTRL packet.
     */
    enum Cmd {
        Unlock (5), Relock (6), Allowed (2);

        byte udpCode;

        Cmd (int udpCode) {
            this.udpCode = (byte)udpCode;
        }
    }
    
    /**
     * Target of the lastUnknown web-service reply; a null card is treated as "no badge read".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class CardResult {
        String card;
        int type;
        public void setCard (String card) {
            this.card = card;
        }
        public void setType (int type) {
            this.type = type;
        }        
    }
    
    /**
     * Parameters are checked in this order: open, relock, unlock, card. relock and unlock count
     * only for doors with lock control; otherwise the request falls through to the card check, or
     * to "Invalid command".
     */
    @Override protected void doPost (HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        // getSession(false) never creates a session, so a request without one gets 401.
        LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
        if (loggedUser == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // Without the UNLOCK right the request ends with no body and the default status.
        if (!loggedUser.checkRight(loggedUser.getCurEntityId(), RIGHT.UNLOCK)) {
            return;
        }
        
        response.setCharacterEncoding("utf-8");
        response.setContentType("text/plain");
        
        final PrintWriter out = response.getWriter();
        
        // The lookup is limited to the current entity, so a serial from another entity yields null
        // and the reply is 401.
        int doorSN = Parse.getInt(request.getParameter("sn"));
        Connection con = null;
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());
            data.Door door = data.Door.getEntityDoorBySN(con, doorSN, loggedUser.getCurEntityId());
            if (door != null) {
                Cmd cmd = null;
                if (request.getParameter("open") != null) {
                    cmd = Cmd.Allowed;
                } else if (request.getParameter("relock") != null && door.isLockControl()) {
                    cmd = Cmd.Relock;
                } else if (request.getParameter("unlock") != null && door.isLockControl()) {
                    cmd = Cmd.Unlock;
                }                
                if (cmd != null) {
                    if (Server6000.isWebService()) {
                        // Backslashes are doubled first and quotes escaped afterwards, so the
                        // backslashes added for quotes are not doubled again. For example, a\"b
                        // becomes a\\\"b inside the JSON string.
                        String operator = loggedUser.getName().replace("\\", "\\\\").replace("\"", "\\\"");
                        Server6000.httpPutRequest("/ws/doors/" + door.getId() + "/cmd", String.class, "{\"cmd\":\"" + cmd.name() + "\",\"operator\":\"" + operator + "\"}");
                    } else {
                        // Packet layout, little-endian: int serial, command byte, a zero byte, a
                        // zero short, the operator name in Cp1252, then a 0 terminator. The whole
                        // 400-byte array is sent, padded with zeros. Names over 391 bytes overflow
                        // the buffer, and the exception text is returned with 202.
                        ByteBuffer bb = ByteBuffer.allocate(400);
                        bb.order(ByteOrder.LITTLE_ENDIAN);

                        // send the command for the door
                        bb.putInt(door.getSN());

                        bb.put(cmd.udpCode); // allowed command (2) or  unlock/relock (5 or 6)
                        bb.put((byte)0);
                        bb.putShort((short)0);
                        bb.put(loggedUser.getName().getBytes("Cp1252")); // name of operator
                        bb.put((byte)0); // end of name

                        Server6000.send(Server6000.DOOR_CTRL, bb.array());
                    }
                    // The status is read and printed right after the command is sent, in both the
                    // web-service and packet cases.
                    DoorStatus st = door.getStatus();
                    out.print("S;" + door.getSN() + ";" + st.getImage(true) + ";" + (st.isFault() ? "1" : "0") + "\r");
                    response.setStatus(HttpServletResponse.SC_OK);
                    return;
                } else if (request.getParameter("card") != null) { // fetch memory badge (card read)
                    if (Server6000.isWebService()) {
                        // With "rst", only the current status line is printed, and no status code
                        // is set explicitly.
                        if (request.getParameter("rst") != null) {                            
                            DoorStatus ds = door.getStatus();
                            out.print("S;" + door.getSN() + ";" + ds.getImage(true) + ";" + (ds.isFault() ? "1" : "0") + "\r");
                        } else { // see last read badge
                            CardResult result = Server6000.httpGetRequest("/ws/doors/" + door.getId() + "/lastUnknown", CardResult.class);
                            String s;
                            if (result != null && result.card != null) {
                                s = "C;" + door.getSN() + ";" + result.card + ";" + result.type + "\r";
                            } else {
                                // Zeros for both card and type signal that no unknown badge is
                                // recorded.
                                s = "C;" + door.getSN() + ";0;0\r";
                            }                            
                            out.print(s);
                            response.setStatus(HttpServletResponse.SC_OK);
                        }
                    } else if (door.IsIP()) {
                        // A two-byte query, 'A' followed by 2. Older databases (version below 40)
                        // are sent only the first byte, as the packet length below shows.
                        byte bb[] = {(byte)'A', (byte)2};
                        final int UDP_MAXLEN = 20;
                        DatagramSocket socket = null;
                        
                        try {
                            // The first port in W_DoorsUdpPort that can be bound is used, and a
                            // SocketException is thrown when none can. Without that option an
                            // ephemeral port is taken.
                            final Iterator<Integer> it = GeneralOptions.getIntListIterator("W_DoorsUdpPort");
                            if (it != null) {
                                // loop through configured ports
                                while (it.hasNext()) {
                                    try {
                                        socket = new DatagramSocket(it.next());
                                        break;
                                    } catch (SocketException e) {
                                    }
                                }
                                if (socket == null) {
                                    throw new SocketException("No more UDP ports available ");
                                }
                            } else {
                                socket = new DatagramSocket();
                            }
                            // If no reply arrives within 2000 ms, receive throws. The outer catch
                            // then prints the exception with 202.
                            socket.setSoTimeout(2000);
                            DatagramPacket packetTx = new DatagramPacket(bb, G.getDBVersion() < 40 ? 1 : 2, InetAddress.getByName(door.getIP()), 6200);
                            socket.send(packetTx);
                            byte[] buf = new byte[UDP_MAXLEN];
                            DatagramPacket packet = new DatagramPacket(buf, buf.length);
                            socket.receive(packet);
                            // A reply is awaited even for "rst", although its bytes are not used
                            // then.
                            if (request.getParameter("rst") != null) {
                                // door status
                                DoorStatus ds = door.getStatus();
                                out.print("S;" + door.getSN() + ";" + ds.getImage(true) + ";" + (ds.isFault() ? "1" : "0") + "\r");
                            } else if (G.getDBVersion() < 40) {
                                // see last read badge
                                if (packet.getLength() >= 4) {
                                    ByteBuffer bbRx = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                                    bbRx.order(ByteOrder.LITTLE_ENDIAN);
                                    if (bbRx.get() == 'A') {
                                        byte cInfo = bbRx.get();
                                        READER r = READER.LB_TYPE_UNKNOWN;
                                        if (cInfo >= 0 && cInfo <= 1) {
                                            r = READER.get(con, door.getId(), (byte)(cInfo + 1));
                                        } else if ((cInfo & 0x80) > 0) {
                                            r = READER.get(cInfo & 0x7f);
                                        }
                                        // Only the low 16 bits of the serial are compared. A reply
                                        // for a different door prints nothing.
                                        if (bbRx.getShort() == (short)door.getSN()) {
                                            String s = "C;" + door.getSN() + ";" + badgeToString(bbRx, r) + ";" + r.getDbValue()  + "\r";
                                            out.print(s);
                                            response.setStatus(HttpServletResponse.SC_OK);
                                        }
                                    }
                                }                        
                            } else {
                                // see last read badge
                                if (packet.getLength() >= 14) {
                                    ByteBuffer bbRx = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                                    bbRx.order(ByteOrder.LITTLE_ENDIAN);
                                    if (bbRx.get() == 'A') {
                                        byte cInfo = bbRx.get();
                                        READER r = READER.get(cInfo & 0x7f);
                                        bbRx.getShort();
                                        String s = "C;" + door.getSN() + ";" + badgeToString(bbRx, r) + ";" + r.getDbValue()  + "\r";
                                        if (bbRx.getChar() == door.getId()) {
                                            out.print(s);
                                            response.setStatus(HttpServletResponse.SC_OK);
                                        }                                
                                    }
                                }
                            }
                        } finally {
                            // The socket is closed whether the exchange succeeded, timed out or
                            // failed to parse.
                            if (socket != null) {
                                socket.close();
                            }
                        }
                    }                    
                    return;
                } else {
                    // Caught below and returned as text with status 202.
                    throw new Exception("Invalid command");
                }
            } else {
                // An unknown door, or a door of another entity, gets 401 with an empty body.
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } catch (Exception e) {
            // Callers get the exception text itself as the body, with 202 rather than an error
            // status.
            out.print(e);
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
        } finally {
            if (con != null) {
                con.release();
            }
        }
        out.close();
    }
    
    /**
     * Always consumes exactly 8 bytes from the buffer's current position. Wiegand and Dallas
     * badges are printed in uppercase hex.
     */
    String badgeToString (ByteBuffer bb, READER reader) {
        switch (reader) {
            case LB_TYPE_WIEGAND:
            case LB_TYPE_DALLAS:
                return String.format("%X", bb.getLong());
            // Ten 6-bit characters, taken from the lowest bits upward; each becomes 32 plus its
            // value, so 0 is a space. Only leading spaces are dropped, e.g. 17L << 54 gives "1".
            // The top 4 bits are ignored, and an all-space badge gives "0".
            case LB_TYPE_BARCODE:
                final char bufTemp[] = new char[10];
                int iStart = -1;
                long v = bb.getLong();
                for (int i = 0; i < bufTemp.length; i++, v >>>= 6) {
                    bufTemp[i] = (char)(32 + (v & 0x3f));
                    if (iStart < 0 && bufTemp[i] > ' ') {
                        iStart = i;
                    }
                }
                return iStart >= 0 ? new String(bufTemp, iStart, bufTemp.length - iStart) : "0";
            default:                    
                v = bb.getLong();
                // Other reader types print decimal from database version 32 onward, and hex before
                // it.
                if (G.getDBVersion() >= 32) {
                    return String.format("%d", v);
                } else {
                    return String.format("%X", v);
                }
        }
    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // If both are present, the "entity" parameter wins over "sn". Without either, the reply is
        // an empty 200.
        LoggedUser loggedUser = LoggedUser.get(request.getSession(false));
        if (loggedUser == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        response.setCharacterEncoding("utf-8");
        response.setContentType("text/plain");
        
        final PrintWriter out = response.getWriter();
        
        int entityId = Parse.getInt(request.getParameter("entity"));
        int doorSN = Parse.getInt(request.getParameter("sn"));
        
        Connection con = null;
        
        try {
            con = G.getDB6000().getConnection(loggedUser.getName());

            if (entityId > 0) {
                // At most 63 serials per GET_DOOR_STATUS request; for example, 130 doors are sent
                // as batches of 63, 63 and 4.
                int MAX = 63;
                if (loggedUser.checkRight(entityId, RIGHT.VIEW)) {
                    data.Door  doors[] = data.Door.getDoors(con, entityId);

                    if (Server6000.isWebService()) {
                        StringBuilder sb = new StringBuilder(400);
                        // Produces "/ws/status?&d=1&d=2…", with an "&" before the first id. A null
                        // reply, or one without doors, prints nothing.
                        sb.append("/ws/status?");
                        for (data.Door door : doors) {
                            sb.append("&d=").append(door.getId());                            
                        }
                        WsStatusResult result = Server6000.httpGetRequest(sb.toString(), WsStatusResult.class);
                        if (result != null && result.getDoors() != null) {
                            for (WsDoorResult dInfo : result.getDoors()) {
                                DoorStatus dStatus = new DoorStatusWS(dInfo);
                                // Lines carry the serial reported by the service, not one taken
                                // from the local door list.
                                out.print("S;" + dInfo.getSn() + ";" + dStatus.getImage(true) + ";" + (dStatus.isFault() ? "1" : "0") + "\r");                                
                            }
                        }
                    } else {
                        // select doors by list of MAX doors
                        for (int index = 0; index < doors.length;) {
                            final ByteBuffer bb = ByteBuffer.allocate(4 * Math.min(doors.length - index, MAX));
                            bb.order(ByteOrder.LITTLE_ENDIAN);
                            for (int n = 0; index < doors.length && n < MAX; n++, index++) {
                                    data.Door d = doors[index];
                                    bb.putInt(d.getSN());
                            }
                            // request the status of this set of selected doors
                            ByteBuffer bbStatus = Server6000.send(Server6000.GET_DOOR_STATUS, bb.array());
                            // Starts at -1 for every batch and only moves forward, so reply
                            // serials are expected in the same order as the doors array. The
                            // buffer is handed to DoorStatusUDP positioned just after the matched
                            // serial.
                            int nDoor = -1;
                            while (bbStatus.hasRemaining()) {
                                int sn = bbStatus.getInt();
                                while (++nDoor < doors.length) {
                                    data.Door d = doors[nDoor];
                                    if (d.getSN() == sn) {
                                        DoorStatus ds = new DoorStatusUDP(d.GetType(), bbStatus);
                                        out.print("S;" + sn + ";" + ds.getImage(true) + ";" + (ds.isFault() ? "1" : "0") + "\r");

                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // An entity the user may not view gets 401 with an empty body.
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                }
            } else if (doorSN > 0) {
                // A single door is looked up in the current entity, not in the "entity" parameter.
                data.Door door = data.Door.getEntityDoorBySN(con, doorSN, loggedUser.getCurEntityId());
                if (door != null) {
                    DoorStatus st = door.getStatus();

                    out.print("S;" + door.getSN() + ";" + st.getImage(true) + ";" + (st.isFault() ? "1" : "0") + "\r");
                    response.setStatus(HttpServletResponse.SC_OK);
                } else {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                }
            }
        } catch (Exception e) {
            out.print(e);
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
        } finally {                        
            if (con != null) {
                con.release();
            }
        }
        out.close();
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
