/*
 * Authenticates operators from an encoded identity string and lets a logged-in user change their
 * login and password. Base64.decode turns the input into text of the form login+++password, or
 * login+++new+++old for a change, and URL-decodes the result. Passwords are encrypted with TEA and
 * compared as hex with the stored OperPassword. Operators without a stored password are accepted
 * when the code given equals their UserNb.
 */
package app;

import Utils.Connection;
import Utils.DinecException;
import Utils.Language;
import Utils.Parse;
import Utils.SqlFormat;
import Utils.TEA;

import data.G;

import dbm.DBM_LNG;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Password  {

    static class Base64 {


        static String sKey = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+%;";


        /**
         * Each group of four symbols yields up to three characters: the symbols' sKey indexes form
         * 24 bits, which are split into 8-bit values. For example, indexes 16 and 32 in the first
         * two places give chr1 = (16<<2)|(32>>4) = 66. Index 64, the last symbol of sKey, marks
         * padding, so chr2 or chr3 is dropped; a zero chr1 is dropped too. Trailing symbols that
         * do not fill a group of four are ignored.
         */
        static String decode( String sIn ) throws DinecException {
            if( sIn == null ) return sIn;
            StringBuffer sbOut = new StringBuffer();
            int chr1, chr2, chr3;
            int enc1, enc2, enc3, enc4;
            int i = 0;
            while( i <= sIn.length()-4 ) {
                enc1 = sKey.indexOf( sIn.charAt(i++) );
                enc2 = sKey.indexOf( sIn.charAt(i++) );
                enc3 = sKey.indexOf( sIn.charAt(i++) );
                enc4 = sKey.indexOf( sIn.charAt(i++) );

                chr1 = (enc1 << 2) | (enc2 >> 4);
                chr2 = ((enc2 & 15) << 4) | (enc3 >> 2);
                chr3 = ((enc3 & 3) << 6) | enc4;

                if( chr1 != 0 )
                    sbOut.append( (char)chr1 );
                if( enc3 != 64 )
                    sbOut.append( (char)chr2 );
                if( enc4 != 64 )
                    sbOut.append( (char)chr3 );

            }
            
            try {
                // The decoded text is URL-decoded as UTF-8, so percent escapes in it become
                // characters.
                return URLDecoder.decode( sbOut.toString(), "UTF-8" );
            } catch( UnsupportedEncodingException ex ) {
                throw new DinecException( ex );
            }
        }

    }
    
    static Operator seek( String sLogin, String sPincode ) throws DinecException {
        Connection con = null;
        String sql = null;
        try {
            TEA tea = new TEA();
            tea.setLittleEndian(true );
            int keyDA[] = { 0x01234567, 0x89ABCDEF, 0xFEDCBA98, 0x76543210 }; // placeholder key
            tea.init(keyDA, 3 );

            // The pincode is encrypted with the same key and rounds as in changeLogin, so the hex
            // can be compared directly with OperPassword.
            String pw = TEA.bbToHex( tea.encrypt( sPincode.getBytes() ) );
            con = G.getDB6000().getConnection("w/app.Password");
            Statement stmt = con.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
            sql = "SELECT ID, Name, OperLng, Rights, CASE WHEN OperPassword IS NULL THEN 0 ELSE 1 END, UserNb FROM Operators WHERE OperLogin="+ SqlFormat.quote( sLogin ) +" AND (OperPassword='"+ pw +"' OR OperPassword IS NULL)";

            ResultSet rs = stmt.executeQuery( sql );
            if( rs.next() ) {
                int id = rs.getInt(1);
                String name = rs.getString(2);
                Language lng = new Language( DBM_LNG.getLocale( rs.getInt(3) ) );
                int dbmRights = rs.getInt(4);
                boolean isPassword = rs.getBoolean(5);
                int userNb = rs.getInt(6);
                rs.close();
                stmt.close();

                // A row with a stored password only came back because the encrypted pincode
                // matched it. A row without one is accepted only when the pincode equals UserNb.
                if( isPassword || userNb == Parse.getInt(sPincode) )
                    return new Operator( name, id, sLogin, dbmRights, lng, isPassword );
            }
            stmt.close();
            return null; // Unknwown user

        } catch( SQLException ex ) {
            throw new DinecException( sql, ex );
        } finally {
            if( con != null ) con.release();
        }
    }


    public static Operator getUser( String sB64 ) throws DinecException {
        if( sB64 == null  ) return null;

        String sIdentity = Base64.decode(sB64);
        String sLogin = "";
        String sPassword = "" ;

        if( sIdentity != null ) {
            final String REGEX_PASSWORD = "\\+\\+\\+"; // 3 caracteres: + + +
            // split drops trailing empty strings, so "bob+++" gives the login and an empty
            // password. Input with more than two parts leaves both login and password empty.
            String s[] = sIdentity.split( REGEX_PASSWORD );
            if( s.length == 2 ) {
                sLogin = s[0];
                sPassword = s[1];
            } else if( s.length == 1 ) { 
                sLogin = s[0]; 
            }
        }
        Operator op = seek( sLogin, sPassword );
        // A second attempt with the password upper-cased lets a code typed in the wrong case still
        // match.
        if( op == null ) op = seek( sLogin, sPassword.toUpperCase() );

        return op;
    }


    public static boolean changeLogin( LoggedUser loggedUser,  String sB64 ) throws DinecException {
        if( sB64 == null ) return false;

        String sIdentity = Base64.decode(sB64);
        String sLogin = "";
        String sNewPassword = "";
        String sOldPassword = "";
        boolean bResult = false;

        if( sIdentity != null ) {
            final String REGEX_PASSWORD = "\\+\\+\\+"; // 3 caracteres: + + +
            String s[] = sIdentity.split( REGEX_PASSWORD );
            
            // Three parts are the login, the new password and the old password. Because split
            // drops the trailing empty part, "bob+++new+++" yields two parts, and the endsWith
            // test accepts it as an empty old password.
            if( s.length == 3 || s.length == 2 && sIdentity.endsWith("+++") ) {
                sLogin = s[0];
                sNewPassword = s[1];
                if( s.length == 3 )
                    sOldPassword = s[2];

                // do change password
                Connection con = null;
                String sql = null;
                try {
                    TEA tea = new TEA();
                    tea.setLittleEndian(true );
                    int keyDA[] = { 0x01234567, 0x89ABCDEF, 0xFEDCBA98, 0x76543210 }; // placeholder key
                    tea.init(keyDA, 3 );

                    String oldCrypted = TEA.bbToHex( tea.encrypt( sOldPassword.getBytes() ) );
                    String oldCryptedUpper = TEA.bbToHex( tea.encrypt( sOldPassword.toUpperCase().getBytes() ) ); // upper-case variant, also accepted by getUser
                    String newCrypted = TEA.bbToHex( tea.encrypt( sNewPassword.getBytes() ) );

                    con = G.getDB6000().getConnection("w/app.Password");
                    Statement stmt = con.createStatement();
                    // The update applies only to the logged-in user's own row. It also requires
                    // the stored password, with null read as empty, to equal the encrypted old
                    // password or its upper-case variant. The returned row count tells whether
                    // that matched.
                    sql = "UPDATE Operators SET OperLogin="+ SqlFormat.quote( sLogin ) +", OperPassword="+ SqlFormat.quote(newCrypted) +" WHERE (ID="+ loggedUser.getId() +" AND "
                                    +" (COALESCE(OperPassword,'')="+ SqlFormat.quote(oldCrypted) +" OR COALESCE(OperPassword,'')="+ SqlFormat.quote(oldCryptedUpper) + "))" ;

                    bResult = stmt.executeUpdate( sql ) > 0;
                    if( bResult)
                        loggedUser.setPasswordValid();

                    stmt.close();
                } catch( SQLException ex ) {
                    throw new DinecException( sql, ex );
                } finally {
                    if( con != null ) con.release();
                }

            }
        }
        
        return bResult;
    }
}
