/*
 * Reads and writes rows of the GeneralOption table, keyed by owner and name. The owner is null for
 * global options, "Entity" plus the id for entities, and the id as text for operators. Global
 * options whose name has the shared prefix are cached in a map that reload replaces whole, and
 * G.connect runs reload at startup. Reads of other options query the table, borrowing a pooled
 * connection when none is passed. setOption writes the row first and then updates the cache by
 * copy-on-write under the same lock as reload. The remaining methods turn options and licence
 * flags into integer iterators, user-field sets and keypad code bounds.
 */
package data;

import Utils.Connection;
import Utils.Parse;
import Utils.SqlFormat;
import Utils.log.Debug;
import Utils.log.LOG;

import app.ConLogger;
import app.RsUser;
import app.RsUser.COLUMN;

import dbm.Server6000;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GeneralOptions {
    /** Replaced whole, never changed in place, so readers need no lock. */
    static volatile TreeMap<String,String> map = new TreeMap<String, String>();
    /**
     * Walks a comma list of integers and inclusive ranges: "3, 7-9" yields 3, 7, 8, 9. hasNext
     * reads ahead in the tokenizer, so each next must follow a hasNext call; remove does nothing.
     */
    static class IntListIterator implements Iterator<Integer> {
        class IntRange {
              int iFrom, iTo, iCur;
              public IntRange (int iFrom, int iTo) {
                  // A backwards range such as "9-7" is swapped, so iteration always ascends.
                  if (iFrom <= iTo) {
                      this.iFrom = iFrom;
                      this.iTo = iTo;
                  } else {
                      this.iFrom = iTo;
                      this.iTo = iFrom;
                  }
                  iCur = this.iFrom;
              }
              public boolean hasNext () { return iCur <= iTo; }
              public int next () { return iCur++; }
        }
        StringTokenizer st;
        IntRange range;
        int iNext;
        public IntListIterator (String sOption) {
            st = new StringTokenizer(sOption,",");
        }
        @Override
        public boolean hasNext() {
            // Values left in the current range are used first; otherwise the range is dropped and
            // the next token is read.
            if (range != null && range.hasNext()) return true;
            range = null;
            if (!st.hasMoreElements()) return false;
            String s=st.nextToken();
            try {
                // A plain integer is tried first, so "-5" is read as one negative number, not a
                // range; only a NumberFormatException falls through to the range pattern.
                iNext = Integer.parseInt(s.trim());
                return true;
            } catch (NumberFormatException e) {
                // Spaces are allowed around the numbers and the dash; the numbers are unsigned
                // digits only.
                Pattern pattern=Pattern.compile("\\s*(\\d+)\\s*-\\s*(\\d+)\\s*");
                Matcher m=pattern.matcher(s);
                if (m.matches()) {
                    range = new IntRange(Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2)));
                    return true;
                }
                // A token that is neither form ends the iteration, so "1,x,5" yields only 1.
                return false;
            }
        }
        @Override
        public Integer next() {
            // The range has priority; hasNext clears it before reading a single value, so iNext is
            // returned only in that case.
            if (range != null) return range.next(); 
            return iNext;
        }
        public void remove() {}
    }
    /**
     * Reads the global option and returns null when it is missing, empty or the read fails, so
     * callers must check for null.
     */
    public static Iterator<Integer> getIntListIterator (String sOption) {
        try {
            String val = GeneralOptions.getOption(null, sOption, null);
            if (val == null || val.isEmpty()) return null;
            return new IntListIterator(val);
        } catch (SQLException e) { return null; }
    }

    /**
     * A missing option gives the default; an empty or non-numeric value throws
     * NumberFormatException, unlike getDawInt.
     */
    public static int getInt(Connection con, String owner, String sOption, int nDefault) throws SQLException {
        String val = getOption(con, owner, sOption, null);
        if (val == null) return nDefault;
        return Integer.parseInt(val);
    }

    public static int getInt(String owner, String sOption, int nDefault) throws SQLException {
        return getInt(null, owner, sOption, nDefault);
    }

    /**
     * Reads only the cache and treats an empty value like a missing one.
     */
    public static int getDawInt(String sOption, int nDefault)  {
       String val = getDawOption(sOption, null);
       if (val == null || val.isEmpty()) return nDefault;
       return Integer.parseInt(val);
    }

    /**
     * Prefixed names are answered from the cache; unprefixed names throw IllegalArgumentException.
     */
    public static String getDawOption(String sOption, String sDefault) {
       if (isDinAccessWebOption(sOption)) {
           if (map == null) {
               Debug.log("map is null");
               return null;
           }

           String val = map.get(sOption);
           if (val == null) return sDefault;
           return val;
       } else if (!G.isModeEntity()  && sOption.startsWith("W_")) { // Les option qui commencent par W_
                 try {
                      return getOption(null, sOption,sDefault);
                } catch (SQLException e) {
                  throw new IllegalStateException(e);
              }           
          } else {
               throw new IllegalArgumentException(sOption);
      }
    }
    
    /**
     * For example, entity 12 gives owner "Entity12", while operator 12 gives owner "12".
     */
    public static String getOwnerEntity (int entityId) {
      return "Entity"+entityId ;
    }
    public static String getOwnerOperator (int operatorId) {
      return String.valueOf(operatorId);
    }
      
    public static int getEntityInt (int entityId, String option, int nDefault) throws SQLException {
      return getInt(getOwnerEntity(entityId), option, nDefault);
    }
    public static void setEntityInt (Connection con, int entityId, String option, int nValue, boolean bLogChange) throws SQLException {
         setOption(con, getOwnerEntity(entityId), option, String.valueOf(nValue), bLogChange);     
    }
    /**
     * Only global prefixed options come from the cache; entity-owned options and unprefixed names
     * always run one query. RTRIM removes trailing blanks from stored values.
     */
    public static String getOption(Connection con, String owner, String sOption, String sDefault) throws SQLException {
        String value = null;
        boolean bLocalCon = con==null;

        if (owner == null && isDinAccessWebOption(sOption)) {
            if (map == null) {
                Debug.log("map is null");
                return null;
            }
            value = map.get(sOption);
        } else {
            // Owner and name are inserted as literals through SqlFormat.quote; a null owner
            // matches rows with no owner.
            String sql = "SELECT RTRIM(OptData) FROM GeneralOption WHERE "+(owner==null ? "Owner IS NULL" : "Owner ="+SqlFormat.quote(owner))+
                         " AND Name="+SqlFormat.quote(sOption) ;
            Statement stmt = null;
            try {
                // A connection is borrowed only when the caller passed none, and it is released in
                // the finally block.
                if (bLocalCon) con = G.getDB6000().getConnection("w/data.GeneralOptions");
                stmt = con.createStatementReadOnly();
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) value = rs.getString(1);
                rs.close();
            } finally {
                if (stmt != null) stmt.close();
                if (bLocalCon) con.release();
            }
        }
        // The default is returned when the row is missing or its value is NULL.
        return value == null ? sDefault : value;
    }
    public static String getOption(String owner, String sOption, String sDefault) throws SQLException {
        return getOption(null,owner,sOption,sDefault);
    }
    public static boolean isDinAccessWebOption(String option) {
        return option.startsWith(G.PREFIX);
    }

    /**
     * Returns true only when change logging ran and reported a changed row. With no connection
     * passed, one is borrowed and logging is turned off, so the result is then always false. A
     * null value deletes an existing row and writes nothing when there is none.
     */
    private static boolean setOption ( Connection con, String owner, String option, String value, boolean bLogAction) throws SQLException {
        boolean bLocalCon = con==null;
        boolean bChange = false;
        ConLogger logger = null;
        try {
            if (con == null) {
                con = G.getDB6000().getConnection("w/data.GeneralOptions");
                bLogAction=false;
            }
            String ownerSql = owner==null ? "Owner IS NULL" : "Owner ="+SqlFormat.quote(owner) ;
            String sql = "SELECT 1, RTRIM(Name) AS Name, OptData FROM GeneralOption WHERE "+ownerSql+" AND Name="+
                          SqlFormat.quote(option)+" ORDER BY Name";
            boolean bExist;
            // ConLogger takes a snapshot of the row before the write so that checkAfterUpdate can
            // compare and record the change.
            if (bLogAction) {
                logger = new ConLogger();
                logger.setQuery(sql, "GeneralOption");
                bExist = logger.checkBeforeUpdate();
            } else {
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                bExist = rs.next();
                rs.close();
                stmt.close();
            }

            if (bExist) {
                Statement stmt = con.createStatement();
                if (value==null) {
                   stmt.executeUpdate("DELETE FROM GeneralOption WHERE "+ownerSql+" AND Name="+SqlFormat.quote(option));
                } else {
                   stmt.executeUpdate("UPDATE GeneralOption SET OptData="+SqlFormat.quote(value)+" WHERE "+ownerSql+
                           " AND Name="+SqlFormat.quote(option));
                }
                stmt.close();
                if (bLogAction)
                    bChange = logger.checkAfterUpdate(con) > 0 ;
             } else if (value!=null) {
                Statement stmt = con.createStatement();
                // A global row is inserted with the Owner column left out of the insert.
                if (owner==null) {
                   stmt.executeUpdate("INSERT INTO GeneralOption (Name,OptData) VALUES ("+SqlFormat.quote(option)+
                                "," + SqlFormat.quote(value) + ")");
                } else {
                   stmt.executeUpdate("INSERT INTO GeneralOption (Owner,Name,OptData) VALUES (" +
                              SqlFormat.quote(owner) + "," + SqlFormat.quote(option) + "," + SqlFormat.quote(value) + ")");
                   }
                stmt.close();
                if (bLogAction)
                        bChange = logger.checkAfterUpdate(con) > 0 ;
            }
            // The cache is updated after the write so later reads see the new value. A null entry
            // makes getDawOption return its default. A copy is changed, under reload's lock.
            if (owner == null && isDinAccessWebOption(option))
                synchronized (GeneralOptions.class) {
                    TreeMap<String,String> options = new TreeMap<String, String>(map);
                    options.put(option,value);
                    map = options;
                }
            return bChange;
        } catch (SQLException ex) {
            // Every SQL error is rewrapped, and the cache is left untouched because the update
            // above is skipped.
            throw new SQLException("Error saving option: option was not mofified ",ex);
        } finally {
            // Only a borrowed connection is released; a connection passed in by the caller stays
            // with the caller.
            if (bLocalCon && con != null) con.release();
            if (logger != null) logger.release();
        }
    }
    public static boolean setOption (Connection con, String owner, String option, String value) throws SQLException {
      return setOption(con, owner, option, value,true);
    }
    public static boolean setOptionNoLog (Connection con, String owner, String option, String value) throws SQLException {
      return setOption(con, owner, option, value,false);
    }

    public static void setOption (Connection con, String owner, String option, int value) throws SQLException {
        setOption(con, owner, option, String.valueOf(value));
    }

    public static boolean isCommonUsersAllowed () { 
      // Reads only the cache: W_CommonUsersAllowed above 0 allows common users, and a missing
      // value counts as 0.
      return G.isModeCompany () ? false : Parse.getInt (map.get("W_CommonUsersAllowed"), 0) > 0;
    }

    public static String getSystemEntityName () throws SQLException {
        String s = map.get("W_SystemEntityName");
        return s == null ? "DBM6000" : s;
    }

    /** Returns the VersionDB value */
    public synchronized static int reload(Connection con) throws SQLException {
        int versionDB = 0;
        Statement stmt = con.createStatement(ResultSet. TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // Filled aside and put in place once read, so readers never see it empty or partial.
        TreeMap<String,String> options = new TreeMap<String, String>();
        String sql = "SELECT RTRIM(Name), RTRIM(OptData) FROM GeneralOption WHERE Owner IS NULL AND Name IS NOT NULL";
        try {
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
               String name = rs.getString(1);
               if (isDinAccessWebOption(name)) {
                   options.put(name,rs.getString(2));
               } else if (name.equals("VersionDB")) {
                   versionDB = Integer.parseInt(rs.getString(2));
               }
            }
            rs.close();
        } finally {
            stmt.close();
        }
        // The new map is published in one assignment to the volatile field.
        map = options;
        return versionDB;
    }
 
    public static boolean isDinlink (int userNb) throws SQLException {
        // The range options are unprefixed, so each call queries the table; the defaults make
        // users 0 to 10 inclusive link users, so user 5 qualifies.
        if (!Server6000.isDinlink()) return false;
        int dinLinkRangeFrom = GeneralOptions.getInt(null, "DinLink_RangeFrom", 0);
        int dinLinkRangeTo = GeneralOptions.getInt(null, "DinLink_RangeTo", 10);
        return userNb >= dinLinkRangeFrom && userNb <= dinLinkRangeTo;
    }

    /** S'il s'agit d'un utilisateur lié par DinLink, renvoie la liste des champs liés autorisés par la licence */
    public static EnumSet<COLUMN> getDinlinkFields () throws SQLException {
        // The option is split on '#' and only odd positions are taken, so "a#UserNb#b#Name" yields
        // UserNb and Name. An exact enum name is added; a known unused name is skipped silently; a
        // case-insensitive match is added with a warning; anything else is warned as not found.
        if (!Server6000.isDinlink()) return EnumSet.noneOf(RsUser.COLUMN.class);
        String sDinLink_Columns = GeneralOptions.getOption(null, "DinLink_Columns", "");
        String[] fields = sDinLink_Columns.split("#");
        EnumSet<COLUMN> dinlinks = EnumSet.noneOf(RsUser.COLUMN.class);
        for (int i=1 ; i < fields.length; i+=2) {
           String field = fields[i];
           try { // rechercher une correspondance exacte
               COLUMN c = RsUser.COLUMN.valueOf(field);
               if (c != null) // Ce champ est correctement orthographié: 
                   dinlinks.add(c);
           } catch (IllegalArgumentException e) {
               try { // Vérifier qu'il existe bien un champ non utilisé avec ce nom: 
                   RsUser.UNUSED_COLUMN.valueOf(field);
               } catch (IllegalArgumentException e2) {
                   // Ce champ n'existe pas: vérifier s'il existe malgré tout avec un autre style:
                   boolean bFound = false;
                   for (COLUMN c : COLUMN.values())
                       if (c.name().equalsIgnoreCase(field)) {
                           Logger.getLogger(LOG.JDBC).warn("Performance would be improved by typing Dinlink field '"+c.name()+"' instead of '" + field + "'");
                           dinlinks.add(c);
                           bFound = true;
                           break;
                       }
                   if (!bFound)
                       Logger.getLogger(LOG.JDBC).warn("Dinlink field '" + field + "' not found");
               }
           }
        }
        return dinlinks;
    }
  
  
  public static EnumSet<COLUMN> getDinlinkFields (int entityId, int userNb) throws SQLException {
      // Only entity ids of 0 or below can have linked fields; positive ids always get an empty
      // set.
      if (entityId > 0) return EnumSet.noneOf(RsUser.COLUMN.class);
      if (!isDinlink(userNb)) return EnumSet.noneOf(RsUser.COLUMN.class);
      return getDinlinkFields();
  }
  public static EnumSet<COLUMN> getSharedUserFields (int entityId) {
       // Entity 0 gets the enum range from AuxCateg1 to AuxCateg12 in declaration order; other
       // entities get none.
       if (entityId==0) return EnumSet.range(COLUMN.AuxCateg1,COLUMN.AuxCateg12);
       else return EnumSet.noneOf(RsUser.COLUMN.class);
  }  
  public static EnumSet<COLUMN> getUnlockedUserFields (int entityId, int userNb) throws SQLException {
      // Shared fields minus the fields linked by licence. For example, for entity 0, a user in the
      // link range with AuxCateg3 linked gets AuxCateg1 to AuxCateg12 without AuxCateg3.
      EnumSet<COLUMN> unlockeds = getSharedUserFields(entityId);
      unlockeds.removeAll(getDinlinkFields(entityId, userNb));
      return unlockeds;
  }
  public static EnumSet<COLUMN> getDisclosableUserFields () throws SQLException {
      // These three fields are always visible. The option adds more by comma split without
      // trimming, and invalid names are logged at debug level and skipped.
      EnumSet<COLUMN> visibles = EnumSet.of(RsUser.COLUMN.UserNb,RsUser.COLUMN.Name,RsUser.COLUMN.Rights);

      String fields = getDawOption("W_DisclosableUserFields", null);
      if (fields != null) {
          String[] tabField = fields.split(",");
          for (String field : tabField) {
              try {
                 COLUMN c = RsUser.COLUMN.valueOfFull(field);
                 visibles.add(c);
              } catch (IllegalArgumentException e) {
                 Logger.getLogger(LOG.STANDARD).debug("Disclosable user field is not valid:"+field);
              }
          }
      }
      return visibles;
  }

  public static int getMinKeypadCode () throws SQLException {
      // Returns the smallest code with the configured number of digits: a length of 4 gives 1000,
      // and a missing or non-positive length gives 0.
      int kpLen = getDawInt("W_MinKpCodeLen", 0);
      if (kpLen <= 0) return 0;
      int kpMin = 1;
      for (int i=1; i < kpLen; i++) kpMin *= 10;
      return kpMin;
  }
  public static int getMaxKeypadCode () throws SQLException {
      // The upper bound is a fixed eight-digit value that does not depend on any option.
      return 99999999;
  }

}
