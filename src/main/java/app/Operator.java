/*
 * Loads an operator account from the Operators table, together with its rights per entity.
 * getOperator builds one from a user number. reloadEntities must run before getRights, checkRight,
 * isManager or getEntities, because mapEntityRights is null until then. Rights come from entities
 * the operator administers, which get all rights, and from W_Operator rows decoded by RIGHT.get.
 * The static helpers work on a connection the caller passes in: they remove an operator, clear its
 * password, or unlink it from one entity, deleting the whole operator when that entity was its
 * only link.
 */
package app;

import Utils.Arrays;
import Utils.Connection;
import Utils.DinecException;
import Utils.Language;

import data.Entity;
import data.G;

import dbm.DBM_LNG;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.HashMap;

public class Operator  {

    String name;
    public String login;
    String password;          // null if no password

    /**
     * dbmRights -1 marks a DBM administrator and any non-zero value a DBM operator, so an
     * administrator also counts as an operator.
     */
    final int id, dbmRights;
    private Language lng;      // the language of the user
    protected HashMap<Integer,EnumSet<RIGHT>> mapEntityRights; // rights per entity id

    private boolean passwordValid = true;

    /**
     * Copies identity, language and the password flag, but not the rights map or the password, so
     * the copy must reload its entities.
     */
    Operator( Operator operator ) throws NullPointerException   {
        this( operator.name, operator.id, operator.login, operator.dbmRights, operator.lng, operator.passwordValid );
    }

    public static Operator getOperator( int userNb ) throws SQLException    {
        Connection con = null;
        String sql = null;
        try {
            con = G.getDB6000().getConnection("w/app.Operator");
            Statement stmt = con.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );

            // Column 5 is 1 when a password is stored and 0 when none is; it becomes
            // passwordValid.
            sql = "SELECT ID, Name, OperLng, Rights, CASE WHEN OperPassword IS NULL THEN 0 ELSE 1 END , OperLogin FROM Operators WHERE UserNb="+userNb;
            ResultSet rs = stmt.executeQuery( sql );
            if( rs.next() ) {
                int id = rs.getInt(1);
                String name = rs.getString(2);
                Language lng = new Language( DBM_LNG.getLocale( rs.getInt(3) ) );
                int dbmRights = rs.getInt(4);
                boolean isPassword = rs.getBoolean(5);
                String sLogin = rs.getString(6);
                rs.close();
                stmt.close();

                return new Operator( name, id, sLogin, dbmRights, lng, isPassword );
            }
            stmt.close();
            return null; // Unknwown user

        } finally {
            if( con != null ) con.release();
        }
    }


    Operator( String name, int id, String login, int dbmRights, Language lng, boolean passwordValid )   {
        this.name  = name;
        this.id    = id;
        this.dbmRights= dbmRights;
        this.login  = login;

        password  = null; // by default we initialize it without a password
        this.lng = lng;
        
        this.passwordValid = passwordValid;
    }


    public boolean isManager(int entityId) {
        return checkRight( entityId, RIGHT.MANAGER );
    }

    public boolean isAdminDbm() {
        return dbmRights == -1;
    }
    public boolean isOperatorDbm() {
        return dbmRights != 0;
    }


    public int getId() {
        return id;
    }

    public String getName() { return name; }

    public boolean checkRight( int entityId, RIGHT r ) {
        return getRights(entityId).contains( r );
    }

    public Language getLng() { return lng; }
    public void setLng( Language lng ) throws SQLException, DinecException {
        // The field is set before the update runs, so a failing update still leaves the new
        // language in memory.
        this.lng = lng;

        Connection con = null;
        try {
            con = G.getDB6000().getConnection( getClass().getName() );
            Statement stmt = con.createStatement();
            stmt.executeUpdate( "UPDATE Operators SET OperLng="+ DBM_LNG.getDbmValue( lng.getLocale() )+ " WHERE ID="+ getId() );
            stmt.close();
        } finally {
            if( con != null ) con.release();
        }
    }

    public int[] getEntities() { // returns the list of all entities the logged user has some rights
        // The ids are sorted ascending so callers can binary-search them; for example, keys {7, 2,
        // 5} give [2, 5, 7].
        int entityIds[] =  Arrays.toIntArray( mapEntityRights.keySet() );
        java.util.Arrays.sort( entityIds );
        return  entityIds;
    }

    public void reloadEntities() throws SQLException {  // called at the beginning to know the potential entities for the user
        HashMap<Integer, EnumSet<RIGHT>> map = new HashMap<Integer,EnumSet<RIGHT> >();

        for( Entity e : G.getEntities() ) {
            // Entity 0 is skipped; every other entity this operator administers gets every right.
            if( e.getId() == 0 ||e.getAdministratorId() != id ) continue;
            EnumSet<RIGHT> rights = EnumSet.allOf(RIGHT.class);
            map.put( e.getId(), rights );
        }


        Connection con = G.getDB6000().getConnection( getName() );
        try {
            Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery( "SELECT EntityID, Rights FROM W_Operator WHERE OperatorID = "+getId() );
                while( rs.next() ) {
                    int entityId = rs.getInt(1);
                    // Entities already granted through administration keep their full rights;
                    // W_Operator rows only add entities not yet in the map.
                    if( map.containsKey(entityId) ) continue;
                    map.put( entityId, RIGHT.get( rs.getInt(2) ) );
                }
                rs.close();
            stmt.close();
        } finally {
            con.release();
        }
        // The map is replaced only after the query has finished, so a failing query leaves the
        // previous rights in place.
        mapEntityRights = map;

    }

    public EnumSet<RIGHT> getRights( int entityID ) {
        EnumSet<RIGHT> rights = mapEntityRights.get(entityID);
        // The set stored in the map is returned itself, so changing it changes the operator's
        // rights.
        if( rights != null ) {
            return rights;
        }

        // For an entity with no entry, a DBM administrator still gets VIEW and EVENT; everyone
        // else gets an empty set.
        if(isAdminDbm()) return EnumSet.of(RIGHT.VIEW,RIGHT.EVENT);
        return EnumSet.noneOf(RIGHT.class);
    }

    public boolean isPasswordValid() { return passwordValid; }
    public void setPasswordValid() { passwordValid = true; }

    public static void delete( Connection con, int operatorId ) throws SQLException {
        Statement stmt = con.createStatement();

        // Entity links are removed before the operator row, and the deletion is then recorded
        // through ConLogger.
        stmt.executeUpdate( "DELETE FROM W_Operator WHERE OperatorID="+operatorId );
        stmt.executeUpdate( "DELETE FROM Operators WHERE ID="+operatorId );

        stmt.close();

        ConLogger.write( con, "Operators", operatorId, ConLogger.SQL_DELETE, null );
    }

    public static void clearPassword( Connection con, int operatorId ) throws SQLException {
        Statement stmt = con.createStatement();
        stmt.executeUpdate( "UPDATE Operators SET OperPassword=NULL WHERE ID="+ operatorId );
        stmt.close();
    }

    public static void deleteFromEntity( Connection con, int operatorId, int entityId ) throws SQLException {
        Statement stmt = con.createStatement();
        // The operator counts as local when it has no W_Operator row for any other entity and its
        // DBM rights are 0. A local operator is deleted entirely; otherwise only the link to this
        // entity is removed.
        ResultSet rs = stmt.executeQuery( "SELECT COUNT(*) FROM W_Operator WHERE OperatorID="+operatorId+" AND EntityID<>"+entityId );
        boolean bLocalOperator = rs.next() && rs.getInt(1) == 0;
        rs.close();
        stmt.close();
        if( bLocalOperator ) {
            stmt = con.createStatement();
            rs = stmt.executeQuery( "SELECT Rights FROM Operators WHERE ID="+operatorId );
            bLocalOperator = rs.next() && rs.getInt(1) == 0;
            rs.close();
            stmt.close();
        }
        if( bLocalOperator ) {
            delete( con, operatorId );
        } else {
            ConLogger logger = new ConLogger();
            try {

                // The logger captures the row before the delete and compares it afterwards.
                // release runs even when the delete fails.
                logger.setQuery( "SELECT ID, Rights FROM W_Operator WHERE OperatorID="+operatorId+" AND EntityID="+entityId, "W_Operator" );
                logger.checkBeforeUpdate();
                stmt  = con.createStatement();
                stmt.executeUpdate( "DELETE FROM W_Operator WHERE OperatorID="+operatorId+" AND EntityID="+entityId );
                stmt.close();
                logger.checkAfterUpdate(con);
            } finally {
                logger.release();
            }
        }
    }
}
