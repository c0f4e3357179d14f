/*
 * Lists reader types as stored in the database. Lookups work from a raw value or from a door's
 * reader column, and the display label comes from a Language.
 */
package app;

import Utils.Connection;
import Utils.Language;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public enum READER {
    LB_TYPE_UNKNOWN(-1),
    LB_TYPE_NONE(0),
    LB_TYPE_DALLAS(1),
    LB_TYPE_ISO2(2),
    LB_TYPE_STID(3),
    LB_TYPE_AEB_IR(4),
    LB_TYPE_WIEGAND(5),
    LB_TYPE_BARCODE(6),        /* Barcode  reader */
    LB_TYPE_HF(7),
    LB_TYPE_CONFIG1(28), /* these three types are displayed as one numbered config type */
    LB_TYPE_CONFIG2(29),
    LB_TYPE_CONFIG3(30);
    

    int dbValue;
    
    READER( int dbValue ) {
        this.dbValue = dbValue;
    }
    
    public int getDbValue() { return dbValue; }

    public static READER get( int dbValue ) {
        for( READER r: values() ) {
            if( r.dbValue == dbValue ) return r;
        }
        // Any value not listed, for example 10, maps to LB_TYPE_UNKNOWN.
        return LB_TYPE_UNKNOWN;
    }
    
    public static READER get( Connection con, int doorId, byte side ) throws SQLException{
        Statement stmt = con.createStatement();
        // side picks the column, so side 1 reads Reader1Reader; a missing door gives
        // LB_TYPE_UNKNOWN.
        ResultSet rs = stmt.executeQuery( "SELECT Reader"+ side +"Reader FROM Doors WHERE ID="+ doorId  );
        try {
            if( rs.next() ) {
                return get( rs.getInt(1) );
            }
            return LB_TYPE_UNKNOWN;
        } finally {
            stmt.close();
        }
    }
    

 
    public String toString( Language lng )   {
        switch( this ) {
            case LB_TYPE_UNKNOWN:    return "?";
            case LB_TYPE_NONE: return "-";
            case LB_TYPE_CONFIG1: case LB_TYPE_CONFIG2: case LB_TYPE_CONFIG3:
                // The number is the distance from LB_TYPE_CONFIG1 in declaration order, so
                // LB_TYPE_CONFIG3 shows as config 3.
                return lng.get("LB_TYPE_CONFIG")+" "+(1+this.compareTo( LB_TYPE_CONFIG1) );
            default:
                // Other types use their constant name as the language key.
                return lng.get(name());
        }
    }

}
