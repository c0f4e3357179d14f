/*
 * Keeps the operator for a web session, with the entity now selected and whether configuration
 * mode is on. The constructor copies the operator and runs reloadEntities at once. That fills the
 * rights map, from company links in company mode or from the inherited loader otherwise, then
 * picks the current entity from the stored preference. setCurEntityId checks a new choice against
 * those rights, saves it as the user's default option and swaps the current entity. isManager and
 * checkRight then answer for that current entity.
 */
package app;

import Utils.Connection;
import Utils.log.LOG;

import data.G;
import data.GeneralOptions;
import data.Organisation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class LoggedUser extends Operator {

    boolean bConfigMode = false;

    private Organisation curEntity; // can be null only if the logged user does not have any entity right;
    private int preferredEntityId = -1;

    public LoggedUser( Operator user )  throws NullPointerException, SQLException {
        super(user);
        reloadEntities();

    }
    public static LoggedUser get( HttpSession s )  {
        if( s == null )
            return null;
        // Returns null when the session holds no "User" attribute.
        return(LoggedUser) s.getAttribute("User");
    }

    public void setConfigMode( boolean bSet)  {
        // User must be in Admin Dbm mode in order to switch config mode
        if( !isAdminDbm() ) bSet = false;

        bConfigMode = bSet;
    }

    public boolean isConfigMode()  {
        return bConfigMode;
    }

    public int getCurEntityId() {
        // -1 means no current entity. That happens when the user has no entity rights and the
        // administrator fallback did not apply.
        if( curEntity == null ) return -1;
        return curEntity.getId();
    }

    public Organisation getCurEntity() { return curEntity; }

    /**
     * The option key is fixed once, when the class loads, from the mode G reports.
     */
    static String W_OPTION_DEFAULT_ORG = G.isModeEntity() ? "W_DefaultEntityId" : "W_DefaultOrgId";
    /**
     * Retrieve the user preferred organisation id
     * @return -1 if it could not be read
     */
    private int getPreferredEntityId() {
        // The value is cached after the first read; a negative value means it has not been read
        // yet. This is reached from reloadEntities only when the rights map is non-empty, so
        // entityIds[0] exists. getEntities returns the array sorted, which binarySearch requires.
        if( preferredEntityId < 0 ) {
            try {
                int entityIds[] = getEntities();

                preferredEntityId = GeneralOptions.getInt( String.valueOf( getId() ), W_OPTION_DEFAULT_ORG, entityIds[0]);
                // we check this entity is a valid preference for the user
                if( Arrays.binarySearch(entityIds, preferredEntityId ) < 0 ) {
                    // Falls back to the lowest entity id the user holds rights on.
                    preferredEntityId = entityIds[0];
                }
            } catch( java.sql.SQLException ex ) {
                Logger.getLogger( LOG.JDBC ).error( ex );
            }
        }
        return preferredEntityId;
    }

    private void setCurEntity(int entityId) {
        curEntity =  G.getOrg(entityId);
    }
    public void setCurEntityId(int entityId) {
        // Config mode accepts any id. Otherwise a positive id needs an entry in the rights map,
        // and 0 needs common users to be allowed; negative ids pass unchecked.
        if( !isConfigMode() ) {
            if( entityId > 0 && !mapEntityRights.containsKey( entityId )
                || entityId == 0 && !GeneralOptions.isCommonUsersAllowed() ) {
                throw new RuntimeException( "This entity is not a valid selection." );
            }
        }

        preferredEntityId = entityId;

        try {

                // A failed save is only logged, so the selection still changes for this session.
                GeneralOptions.setOption( null, String.valueOf( getId() ), W_OPTION_DEFAULT_ORG, preferredEntityId );
            } catch( java.sql.SQLException ex ) {
                Logger.getLogger( LOG.JDBC ).error( ex );
            }
        setCurEntity(entityId);
    }

    
    public boolean isManager() {
        return isManager( getCurEntityId() );
    }
    
    public boolean checkRight( RIGHT r  ) {
        return checkRight( getCurEntityId(), r );
    }
    
    @Override
    public EnumSet<RIGHT> getRights( int entityID ) {
        return super.getRights( entityID  );
        
    }
    @Override
    public final void reloadEntities() throws SQLException {    // the username is well set
        if( G.isModeCompany() ) { // In Company MODE
            // Every company linked to the operator gets VIEW and ENROL. The global entity list is
            // reloaded on the same connection first.
            mapEntityRights = new HashMap<Integer,EnumSet<RIGHT> >(1);
            Connection con = G.getDB6000().getConnection(getName());
            try {
                G.reloadEntities( con );

                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery( "SELECT ID FROM VisitorCompanies WHERE OperatorID = '"+getId()+"'" );
                while( rs.next() ) {
                    int companyId = rs.getInt(1);
                    mapEntityRights.put( companyId, EnumSet.of(RIGHT.VIEW,RIGHT.ENROL) );
                }
                rs.close();
                stmt.close();
            } finally {
                con.release();
            }
        } else {
            super.reloadEntities();
        }
        // With rights, the current entity follows the stored preference or the first entity. An
        // administrator without rights gets the first global entity, and no preference is saved.
        // In any other case curEntity keeps its previous value.
        if( mapEntityRights.size() > 0 ) {
            setCurEntity( getPreferredEntityId() );
        } else if( isAdminDbm() && G.getEntities().size() > 0 ) {   // we are an administrator without any entity rights and there is entities
            curEntity =  G.getEntities().get(0); 
        }
    }

}
