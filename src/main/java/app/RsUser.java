/*
 * Holds rows of the Users table as typed column values and turns edits of those values into logged
 * UPDATE statements. A caller lists users (a constructor with entity ids, then executeQuery and
 * repeated next), loads one user by number, or loads one MIN or MAX row over a WHERE. next()
 * copies the current row into map in the iteration order of cols, so every SELECT list is built
 * from that same EnumSet. setObject records edits in modifieds; update, updateGroup, delete and
 * the migrate methods drop the columns getReadonlys() locks, write the rest, log before and after
 * values and reset modifieds. The HTML helpers render each column by SQL type and hide category
 * names the operator may not see.
 */
package app;

import Utils.Connection;
import Utils.DbColumn;
import Utils.DinecDate;
import Utils.DinecException;
import Utils.DinecRS;
import Utils.Language;
import Utils.Parse;
import Utils.SqlFormat;

import data.Category;
import data.Entity;
import data.G;
import data.GeneralOptions;
import data.Label;

import dbm.DBM_LNG;
import dbm.Server6000;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public final class RsUser extends DinecRS {
	/**
	 * Underlying JDBC rows read by next(); held open until close().
	 */
	private ResultSet thisRs;
	/**
	 * Columns selected and read back. They always include UserNb and Name, and their ordinal order
	 * fixes the JDBC column index used in next().
	 */
	protected EnumSet<COLUMN> cols;
	/**
	 * The first key also decides which rows sort last in executeQuery, so this array must not be
	 * empty.
	 */
	protected COLUMN[] orderBy = { COLUMN.Name };
	/**
	 * Values of the current row. A key mapped to null means SQL NULL; a missing key means the
	 * column was never loaded.
	 */
	protected EnumMap<COLUMN, Object> map;
	List<Category> cats;
	List<Label> labels;
	/**
	 * Built lazily by getReadonlys() and then cached, so later value changes do not recompute it.
	 */
	protected EnumSet<COLUMN> readonlys;
	/**
	 * Columns changed since the last write; null means nothing is pending. The write methods set
	 * it back to null even when they fail.
	 */
	protected EnumSet<COLUMN> modifieds;
	private boolean viewSpares = false;
	/**
	 * 0 means no entity. The single-user constructor and update() may reassign it.
	 */
	int userEntityId;
	private final int operatorEntityId;
	/**
	 * Set for users of another entity and for common users; executeQuery refuses to list when it
	 * is true.
	 */
	private boolean external = false;
	private boolean common = false;
	/**
	 * Set by checkRight or by an editable category select that matched the current value; cleared
	 * for every row by next().
	 */
	private boolean bEntityEnabled = false;
	/**
	 * Row limit passed to the DBMS getTop wrapper; null leaves the listing unlimited.
	 */
	Integer sqlTop = null;
	String search = null;
	/**
	 * FastDateFormat instances are thread-safe, so these shared statics format the hour and minute
	 * boxes of ValidFrom and ValidTo.
	 */
	static final FastDateFormat sdfHH = FastDateFormat.getInstance("HH");
	static final FastDateFormat sdfMM = FastDateFormat.getInstance("mm");

	public static enum UNUSED_COLUMN {
		UserLng,
		CntUp, CntUpMax, CntDown, UnitsUp, UnitsDown, Visit, TmpName, TmpCateg,
		UserPassword,
		CompanyID,
		DinLinkID, DinLinkCHK,
		BioQuality1, BioImg1, BioQuality2, BioImg2, BioQuality3, BioImg3, BioTemplate, BioNotUsable,
		SpecialRights, Zone, ZoneTime
	}

	/**
	 * Each constant is a Users column (or a joined operator column) with its java.sql.Types code.
	 * That code picks the getter in next(), the parameter type in the UPDATE bindings and the HTML
	 * widget. Declaration order matters: getReadonlys finds AuxCategFromN and AuxCategToN at
	 * ordinal+1 and +2 of AuxCategN, and EnumSet.range depends on it.
	 */
	public static enum COLUMN implements DbColumn {
		UserNb(Types.INTEGER), PhotoFile(Types.BLOB), Name(Types.VARCHAR), // common fields
		CardType1(Types.TINYINT), Badge1(Types.VARCHAR), CardType2(Types.TINYINT), Badge2(Types.VARCHAR), Keypad(Types.INTEGER), // CODE
		CategoryNb(Types.INTEGER), // VALIDITY
		ValidAlways(Types.BIT), ValidFrom(Types.TIMESTAMP), ValidTo(Types.TIMESTAMP), Disabled(Types.BIT), // CATEGORIES
		AuxCateg1(Types.INTEGER), AuxCategFrom1(Types.TIMESTAMP), AuxCategTo1(Types.TIMESTAMP),
		AuxCateg2(Types.INTEGER), AuxCategFrom2(Types.TIMESTAMP), AuxCategTo2(Types.TIMESTAMP),
		AuxCateg3(Types.INTEGER), AuxCateg4(Types.INTEGER), AuxCateg5(Types.INTEGER), AuxCateg6(Types.INTEGER), // SUBSET.AuxCateg starts at 1
		AuxCateg7(Types.INTEGER), AuxCateg8(Types.INTEGER), AuxCateg9(Types.INTEGER), AuxCateg10(Types.INTEGER),
		AuxCateg11(Types.INTEGER), AuxCateg12(Types.INTEGER), // INFO 1/4
		Free1(Types.VARCHAR), Free2(Types.VARCHAR), Free3(Types.VARCHAR), Free4(Types.VARCHAR), // INFO 1/4, SUBSET.Free starts at 1
		Free5(Types.VARCHAR), Free6(Types.VARCHAR), Free7(Types.VARCHAR), Free8(Types.VARCHAR), // INFO 2/4
		Free9(Types.VARCHAR), Free10(Types.VARCHAR), Free11(Types.VARCHAR), Free12(Types.VARCHAR), // INFO 3/4
		Free13(Types.VARCHAR), Free14(Types.VARCHAR), Free15(Types.VARCHAR), Free16(Types.VARCHAR), // INFO 4/4
		Free17(Types.VARCHAR), Free18(Types.VARCHAR), Free19(Types.VARCHAR), Free20(Types.VARCHAR),
		PhotoDate(Types.TIMESTAMP), EntityId(Types.INTEGER), CompanyID(Types.INTEGER),
		OperatorID(Types.INTEGER), OperLogin(Types.VARCHAR), Rights(Types.INTEGER), // ACCESS RIGHTS
		BadgeLost(Types.TINYINT), TmpBadge1(Types.VARCHAR), TmpBadge2(Types.VARCHAR);

		/**
		 * Families of numbered columns. The COLUMN constructor puts a constant in the first family
		 * whose name is its prefix and whose remaining suffix parses as an integer.
		 */
		public static enum SUBSET {
			AuxCategFrom, AuxCategTo, AuxCateg, CardType, Badge, Free;

			/**
			 * From and To columns get a bare localized "from" or "to". Others get the localized
			 * family name plus the number, e.g. Free3 gives lng.get("Free") + " 3".
			 */
			String getTitle(Language lng, int number) {
				if (this == AuxCategFrom) {
					return lng.get("from");
				}
				if (this == AuxCategTo) {
					return lng.get("to");
				}
				return lng.get(name()) + ' ' + number;
			}

			/**
			 * Scans every constant, so the result follows ordinal order; Free gives Free1 to
			 * Free20.
			 */
			public EnumSet<COLUMN> getColumns() {
				EnumSet<COLUMN> cols = EnumSet.noneOf(COLUMN.class);
				for (COLUMN c : COLUMN.values()) {
					if (c.isSubset(this)) {
						cols.add(c);
					}
				}
				return cols;
			}
		}

		/**
		 * Null for columns outside every family, e.g. Name or TmpBadge1.
		 */
		SUBSET subset = null; // A special set of columns with the same features
		int subsetIndex = 0;
		int sqlType;

		/**
		 * Tries the families in declaration order. "AuxCategFrom1" matches AuxCategFrom with index
		 * 1 before AuxCateg is tried. "BadgeLost" matches the Badge prefix, but "Lost" throws
		 * NumberFormatException, which is swallowed, so it stays outside every family.
		 */
		private COLUMN(int _sqlType) {
			sqlType = _sqlType;
			for (SUBSET a : SUBSET.values()) {
				if (name().startsWith(a.name())) {
					try {
						subsetIndex = Integer.parseInt(name().substring(a.name().length()));
						subset = a;
						return;
					} catch (NumberFormatException ex) {
					}
				}
			}
		}

		@Override
		public int getSQLType() {
			return sqlType;
		}

		/**
		 * Gives the qualified SQL expression placed straight into SELECT lists and MIN/MAX calls.
		 * OperatorID, Rights and OperLogin come from the Operators and W_Operator join, everything
		 * else from Users.
		 */
		@Override
		public String toString() {
			if (this.equals(OperatorID)) {
				return "Operators.ID";
			}
			if (this.equals(Rights)) {
				return "W_Operator.Rights";
			}
			if (this.equals(OperLogin)) {
				return "Operators.OperLogin";
			}
			return "Users." + this.name();
		}

		/**
		 * Inverse of toString for Users columns and Rights: "Users.Free3" gives Free3. Any other
		 * text, e.g. "Operators.ID", throws IllegalArgumentException, as does an unknown name
		 * after "Users.".
		 */
		public static COLUMN valueOfFull(String name) {
			if (name.startsWith("Users.")) {
				return valueOf(name.substring(6));
			}
			if (name.equals(Rights.toString())) {
				return Rights;
			}
			throw new IllegalArgumentException();
		}

		/**
		 * Numbered columns take their family title. Rights is looked up by its bare name.
		 * Everything else uses the qualified toString as the key, e.g. "Users.Name".
		 */
		public String getTitle(Language lng) {
			if (subset != null) {
				return subset.getTitle(lng, subsetIndex);
			}
			if (this == Rights) {
				return lng.get("Rights");
			}
			return lng.get(this.toString());
		}

		public static EnumSet<COLUMN> getTabGeneral() {
			return EnumSet.of(Name, Free1, Free2, Free3, Free4);
		}

		public static EnumSet<COLUMN> getTabValidity() {
			return EnumSet.of(ValidAlways, ValidFrom, ValidTo, Disabled);
		}

		public static EnumSet<COLUMN> getTabCode() {
			return EnumSet.of(CardType1, Badge1, CardType2, Badge2, Keypad);
		}

		/**
		 * The range runs by ordinal, so besides AuxCateg1 to AuxCateg12 it also holds
		 * AuxCategFrom1, AuxCategTo1, AuxCategFrom2 and AuxCategTo2.
		 */
		public static EnumSet<COLUMN> getTabCategory() {
			EnumSet<COLUMN> es = EnumSet.range(AuxCateg1, AuxCateg12);
			es.add(CategoryNb);
			return es;
		}

		public static EnumSet<COLUMN> getTabInfo() {
			return EnumSet.range(Free5, Free20);
		}

		/**
		 * Only the category id columns, without the From and To dates; used wherever a value is
		 * read as a category id.
		 */
		public static EnumSet<COLUMN> getCategories() {
			return EnumSet.of(CategoryNb, AuxCateg1, AuxCateg2, AuxCateg3, AuxCateg4, AuxCateg5, AuxCateg6, AuxCateg7, AuxCateg8, AuxCateg9, AuxCateg10, AuxCateg11, AuxCateg12);
		}

		public static EnumSet<COLUMN> getFreeFields() {
			return EnumSet.range(Free1, Free20);
		}

		public int getSubsetIndex() {
			return subsetIndex;
		}

		public boolean isSubset(SUBSET subset) {
			return this.subset == subset;
		}
	}

	/**
	 * Separates a loaded SQL NULL, returned as null, from a column missing from the result, which
	 * throws.
	 */
	@Override
	public Object getObject(DbColumn c) throws IndexOutOfBoundsException {
		Object o = map.get(c);
		if (o == null && !map.containsKey(c)) {
			throw new IndexOutOfBoundsException("COLUMN " + c + " NOT INCLUDED IN ResultSet");
		}
		return o;
	}

	/**
	 * The first call creates modifieds and, if needed, map; later calls only add. The casts accept
	 * COLUMN values only.
	 */
	@Override
	public void setObject(DbColumn c, Object value) {
		if (modifieds == null) {
			modifieds = EnumSet.of((COLUMN) c);
			if (map == null) {
				map = new EnumMap<>(COLUMN.class);
			}
		} else {
			modifieds.add((COLUMN) c);
		}
		map.put((COLUMN) c, value);
	}

	/**
	 * Rewrites the hour and minute of the stored Timestamp object in place, using a
	 * default-time-zone Calendar; seconds and millis are kept. E.g. 00:00:00 with (23, 59) becomes
	 * 23:59:00 on the same day. A null value is left alone, and the column is not added to
	 * modifieds.
	 */
	public void addHoursMinutesOfDay(DbColumn c, int hours, int minutes) {
		Timestamp ts = (Timestamp) map.get((COLUMN) c);
		if (ts != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ts.getTime());
			cal.set(Calendar.HOUR_OF_DAY, hours);
			cal.set(Calendar.MINUTE, minutes);
			ts.setTime(cal.getTimeInMillis());
			map.put((COLUMN) c, ts);
		}
	}

	/**
	 * Reads userEntityId, so constructors must assign it before calling this.
	 */
	private void setColumns(EnumSet<COLUMN> cols, boolean secure) throws SQLException {
		this.cols = EnumSet.of(COLUMN.UserNb, COLUMN.Name);
		if (cols != null) {
			this.cols.addAll(cols);
		}
		if (this.cols.contains(COLUMN.PhotoFile)) { // Replace expensive PhotoFile with inexpensive PhotoDate
			this.cols.remove(COLUMN.PhotoFile);
			this.cols.add(COLUMN.PhotoDate);
		}
		// With secure set and entity 0, drops every column that is neither disclosable nor shared
		// for entity 0.
		if (secure && userEntityId == 0) {
			EnumSet<COLUMN> confidentials = EnumSet.complementOf(GeneralOptions.getDisclosableUserFields());
			confidentials.removeAll(GeneralOptions.getSharedUserFields(0));
			this.cols.removeAll(confidentials);
		}
	}

	//
	// PUBLIC
	//
	public void setOrderBy(COLUMN[] orderByColumns) {
		// The array is kept as given; executeQuery reads element 0.
		orderBy = orderByColumns;
	}

	public void setSqlTop(Integer sqlTop) {
		this.sqlTop = sqlTop;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	/**
	 * Uses a fresh map for each row, so values from the previous row never leak. i advances in the
	 * same cols order the SELECT list was built from. Name is always read with getString,
	 * timestamps with getTimestamp, and the rest as the driver's object type.
	 */
	public boolean next() throws SQLException {
		if (!thisRs.next()) {
			return false;
		}
		bEntityEnabled = false;
		map = new EnumMap<>(COLUMN.class);
		int i = 1;
		for (COLUMN e : cols) {
			if (e.getSQLType() == Types.TIMESTAMP) {
				map.put(e, thisRs.getTimestamp(i++));
			} else if (e.equals(COLUMN.Name)) {
				map.put(e, thisRs.getString(i++));
			} else {
				map.put(e, thisRs.getObject(i++));
			}
		}
		return true;
	}

	public void close() throws SQLException {
		if (thisRs != null) {
			close(thisRs);
		}
	}

	/**
	 * Get editable EnumSet of disabled columns.
	 * 
	 * @return EnumSet of disabled columns
	 */
	public EnumSet<COLUMN> getReadonlys() throws SQLException {
		// For local users, ids, entity, photo and operator columns are locked. With entity 0,
		// every loaded column is locked and the category checks are skipped. External users lock
		// everything except the unlocked fields. Needs cats to be loaded by a constructor or
		// executeQuery.
		if (readonlys == null) {
			if (!isExternal()) {
				readonlys = EnumSet.of(COLUMN.UserNb, COLUMN.EntityId, COLUMN.PhotoFile, COLUMN.OperatorID, COLUMN.Rights, COLUMN.OperLogin);
				if (userEntityId == 0) { // All loaded columns are read-only
					readonlys.addAll(cols);
					return readonlys;
				}
			} else { // External user (common or from other entity)
				readonlys = EnumSet.complementOf(GeneralOptions.getUnlockedUserFields(userEntityId, getUserNb()));
			}
			// A category is editable only when it belongs to the operator's entity, or to the
			// user's entity when there is no operator entity.
			int adminEntity = (operatorEntityId > 0) ? operatorEntityId : userEntityId;
			for (COLUMN c : COLUMN.getCategories()) {
				if (!cols.contains(c) || c == COLUMN.CategoryNb) {
					continue;
				}
				// A zero id means no category is assigned, so nothing is locked.
				int catId = getInt(c);
				if (catId == 0) {
					continue;
				}
				boolean bLocal = false;
				for (Category cat : cats) {
					if (cat.getId() == catId) {
						bLocal = adminEntity == cat.getEntityId(); // Locally administered category
						break;
					}
				}
				if (bLocal) {
					continue; // can edit
				}
				// Only AuxCateg1 and AuxCateg2 have From and To dates; the other foreign
				// categories are locked alone.
				if (c != COLUMN.AuxCateg1 && c != COLUMN.AuxCateg2) {
					readonlys.add(c);
					continue;
				}
				// E.g. AuxCateg2 is followed by AuxCategFrom2 at +1 and AuxCategTo2 at +2.
				COLUMN colDateTo = COLUMN.values()[c.ordinal() + 2];
				// A null To counts as open-ended and falls through to locking. A To date before
				// now leaves all three columns editable.
				if (getDate(colDateTo) != null && !getDate(colDateTo).afterOrEq(new DinecDate())) {
					continue; // expired
				}
				// Category, its From and its To are locked together
				readonlys.add(c);
				readonlys.add(COLUMN.values()[c.ordinal() + 1]);
				readonlys.add(colDateTo);
			}
		}
		return readonlys;
	}

	/**
	 * Edits are written in a fixed order: read-only filter, entity assignment, SET clause,
	 * bindings, before snapshot, update, after snapshot, optional send.
	 */
	private void update(Connection con, boolean loadCtrl, boolean bMigrateToSystem) throws SQLException, DinecException {
		Entity userEntity = getEntity();
		if (modifieds == null) {
			return;
		}
		StringBuilder sb = new StringBuilder("UPDATE Users SET ");
		// This is the cached set itself, so the EntityId removal below persists for later
		// getReadonlys calls.
		EnumSet<COLUMN> _readOnlys = getReadonlys();
		if (bMigrateToSystem) { // We override EntityId and allow setting CategoryNb regardless current values
			_readOnlys.remove(COLUMN.EntityId);
			setObject(COLUMN.EntityId, null);
			setObject(COLUMN.CategoryNb, userEntity.getMigrationCategoryId());
			// Being external also skips the entity reassignment below, so the NULL EntityId is the
			// value written.
			setExternal(true); // To force inclusion of CategoryNb
		}
		modifieds.removeAll(_readOnlys);
		if (modifieds.size() == 0) {
			return;
		}
		// Added after the filter, so EntityId is written for local users even though it is
		// normally read-only.
		if (!isExternal() && operatorEntityId > 0) { // Local user is assigned to the operator's entity
			setObject(COLUMN.EntityId, operatorEntityId);
			userEntityId = operatorEntityId;
		}

		// Now modify columns that are allowed
		for (COLUMN c : modifieds) {
			if (map.get(c) != null) {
				sb.append(c.name()).append("=?,");
			} else {
				sb.append(c.name()).append("=NULL,");
			}
		}
		// Removes the trailing comma left by the last column.
		sb.setLength(sb.length() - 1);
		if (modifieds.size() == 0) {
			return;
		}
		sb.append(" WHERE UserNb = ").append(getUserNb());

		PreparedStatement pstmt = con.prepareStatement(sb.toString());
		int i = 1;
		for (COLUMN c : modifieds) {
			Object o = map.get(c);
			if (o == null) {
				continue;
			}
			pstmt.setObject(i++, o, c.getSQLType());
		}

		// Save a log of the changes prior to executing the UPDATE
		ConLogger logger = null;
		try {
			logger = new ConLogger();
			// The logger snapshots the same row and columns before the update so it can compare
			// them afterwards.
			logger.setQuery("SELECT UserNb, " + SqlFormat.list(modifieds.toArray()) + " FROM Users WHERE UserNb = " + getUserNb() + " ORDER BY UserNb", "Users");
			logger.checkBeforeUpdate();
			// The after snapshot is taken only when a row was actually changed.
			if (pstmt.executeUpdate() > 0) {
				logger.checkAfterUpdate(con);
			}
			if (loadCtrl) {
				// Name changes send DTS_ALL; other changes send DTS_USER.
				Server6000.sendUser(con, getUserNb(), modifieds.contains(COLUMN.Name) ? Server6000.DTS_ALL : Server6000.DTS_USER, getName());
			}
		} finally {
			pstmt.close();
			modifieds = null;
			if (logger != null) {
				logger.release();
			}
		}
	}

	public void update(Connection con, boolean loadCtrl) throws SQLException, DinecException {
		update(con, loadCtrl, false);
	}

	public void migrateToSystem(Connection con) throws SQLException, DinecException {
		update(con, true, true);
	}

	/**
	 * Uses this object's entity migration category for every matched user. No read-only filter
	 * runs here, because updateGroup applies none.
	 */
	public void migrateGroupToSystem(Connection con, String sqlWhere) throws SQLException, DinecException {
		Entity userEntity = getEntity();
		setObject(COLUMN.EntityId, null);
		setObject(COLUMN.CategoryNb, userEntity.getMigrationCategoryId());
		setExternal(true); // To force inclusion of CategoryNb
		// The WHERE is first turned into an explicit UserNb list, as the note on getUsersWhere
		// explains.
		updateGroup(con, getUsersWhere(con, sqlWhere), true);
	}

	/**
	 * The users of a WHERE by their numbers, a WHERE that still holds them once their entity or
	 * name is cleared.
	 */
	private static String getUsersWhere(Connection con, String sqlWhere) throws SQLException {
		// sqlWhere is appended after "FROM Users ", so it must be empty or begin with WHERE.
		ArrayList<Integer> userNbs = new ArrayList<>();
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT UserNb FROM Users " + sqlWhere);
		while (rs.next()) {
			userNbs.add(rs.getInt(1));
		}
		rs.close();
		stmt.close();
		return " WHERE UserNb IN (" + SqlFormat.list(userNbs) + ")";
	}

	//
	// Group update
	//
	public void updateGroup(Connection con, String sqlWhere, boolean loadCtrl) throws SQLException, DinecException {
		// Unlike update(), this writes every modified column with no read-only filter, and it
		// never reassigns EntityId.
		if (modifieds == null || modifieds.size() == 0) {
			return;
		}

		// Prepare list of changes
		StringBuilder sb = new StringBuilder("UPDATE Users SET ");
		for (COLUMN c : modifieds) {
			if (map.get(c) != null) {
				sb.append(c.name()).append("=?,");
			} else {
				sb.append(c.name()).append("=NULL,");
			}
		}
		sb.setLength(sb.length() - 1);
		// sqlWhere is appended verbatim, so it must carry its own WHERE keyword. The same text
		// drives the log query and the send.
		sb.append(' ').append(sqlWhere);
		PreparedStatement pstmt = con.prepareStatement(sb.toString());
		int i = 1;
		for (COLUMN c : modifieds) {
			Object o = map.get(c);
			if (o == null) {
				continue;
			}
			pstmt.setObject(i++, o, c.getSQLType());
		}

		// Save a log of the changes prior to executing the UPDATE
		ConLogger logger = null;
		try {
			logger = new ConLogger();
			sb = new StringBuilder();
			sb.append("SELECT UserNb, ").append(SqlFormat.list(modifieds.toArray())).append(" FROM Users ");
			sb.append(sqlWhere);
			sb.append(" ORDER BY UserNb");
			logger.setQuery(sb.toString(), "Users");

			// Apply new values
			logger.checkBeforeUpdate();
			if (pstmt.executeUpdate() > 0) {
				// Users are sent only when the logger reports changed rows and loadCtrl is set.
				if (logger.checkAfterUpdate(con) > 0) {
					if (loadCtrl) {
						Server6000.sendUsers(con, sqlWhere);
					}
				}
			}
		} finally {
			pstmt.close();
			modifieds = null;
			if (logger != null) {
				logger.release();
			}
		}
	}

	/**
	 * Blanks the row rather than removing it; update() keeps locked columns at their stored
	 * values.
	 */
	public void delete(Connection con, boolean loadCtrl) throws SQLException, DinecException {
		boolean bWasAutoCommit = con.getAutoCommit();
		try {
			// Builds the read-only cache from the loaded category values and dates before the
			// setObject calls below overwrite them.
			getReadonlys();
			// Auto-commit is off so the row change and the operator removal commit or roll back
			// together.
			con.setAutoCommit(false);
			setObject(COLUMN.Disabled, 0);
			setObject(COLUMN.Name, null);
			setObject(COLUMN.PhotoFile, null);
			setObject(COLUMN.PhotoDate, null);
			setObject(COLUMN.Badge1, null);
			setObject(COLUMN.Badge2, null);
			setObject(COLUMN.TmpBadge1, null);
			setObject(COLUMN.TmpBadge2, null);
			setObject(COLUMN.Keypad, 0);
			setObject(COLUMN.CategoryNb, null);
			for (COLUMN c : COLUMN.SUBSET.Free.getColumns()) {
				setObject(c, null);
			}
			for (COLUMN c : COLUMN.getCategories()) {
				setObject(c, null);
			}
			DinecDate cal = new DinecDate();
			Timestamp from = new Timestamp(cal.getTimeInMillis());
			// From is now; To is a fixed end date, the same default toHtmlInput shows for empty To
			// columns.
			cal.set(2050, Calendar.DECEMBER, 31);
			Timestamp to = new Timestamp(cal.getTimeInMillis());
			for (COLUMN c : COLUMN.SUBSET.AuxCategFrom.getColumns()) {
				setObject(c, from);
			}
			for (COLUMN c : COLUMN.SUBSET.AuxCategTo.getColumns()) {
				setObject(c, to);
			}
			setObject(COLUMN.ValidFrom, from);
			setObject(COLUMN.ValidTo, to);
			// loadCtrl is false here; the send happens only after the commit below.
			update(con, false);
			int operatorId = getInt(COLUMN.OperatorID);
			if (operatorId > 0) {
				// Operator rows follow the user kind: external users are only unlinked from the
				// operator's entity, local users are removed.
				if (isExternal()) { // External user: the operator is removed from this entity only
					Operator.deleteFromEntity(con, operatorId, operatorEntityId);
				} else {
					Operator.delete(con, operatorId);
				}
			}
			con.commit();
			con.setAutoCommit(bWasAutoCommit);
			if (loadCtrl) {
				Server6000.sendUser(con, getUserNb(), isExternal() ? Server6000.DTS_USER : Server6000.DTS_ALL, getName());
			}
		} catch (Exception e) {
			if (!con.getAutoCommit()) {
				con.rollback();
				con.setAutoCommit(bWasAutoCommit);
			}
			throw new DinecException(e);
		}
	}

	/**
	 * Removes every operator linked to a matched user outright, with no entity check, then blanks
	 * the users the same way delete() does. sqlWhere is appended directly after the join.
	 */
	public void deleteGroup(Connection con, String sqlWhere) throws SQLException, DinecException {
		try {
			con.setAutoCommit(false);
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT Operators.ID FROM Operators JOIN Users ON (Operators.UserNb=Users.UserNb)" + sqlWhere);
			ArrayList<Integer> operators = new ArrayList<>();
			while (rs.next()) {
				operators.add(rs.getInt(1));
			}
			rs.close();
			stmt.close();
			for (int operatorId : operators) {
				Operator.delete(con, operatorId);
			}
			setObject(COLUMN.Disabled, 0);
			setObject(COLUMN.Name, null);
			setObject(COLUMN.PhotoFile, null);
			setObject(COLUMN.PhotoDate, null);
			setObject(COLUMN.Badge1, null);
			setObject(COLUMN.Badge2, null);
			setObject(COLUMN.TmpBadge1, null);
			setObject(COLUMN.TmpBadge2, null);
			setObject(COLUMN.Keypad, 0);
			setObject(COLUMN.CategoryNb, null);
			for (COLUMN c : COLUMN.SUBSET.Free.getColumns()) {
				setObject(c, null);
			}
			for (COLUMN c : COLUMN.getCategories()) {
				setObject(c, null);
			}
			DinecDate cal = new DinecDate();
			Timestamp from = new Timestamp(cal.getTimeInMillis());
			cal.set(2050, Calendar.DECEMBER, 31);
			Timestamp to = new Timestamp(cal.getTimeInMillis());
			for (COLUMN c : COLUMN.SUBSET.AuxCategFrom.getColumns()) {
				setObject(c, from);
			}
			for (COLUMN c : COLUMN.SUBSET.AuxCategTo.getColumns()) {
				setObject(c, to);
			}
			setObject(COLUMN.ValidFrom, from);
			setObject(COLUMN.ValidTo, to);
			// Resolved to UserNb values before the update, because the blanking clears the Name
			// and entity the original WHERE may test.
			String usersWhere = getUsersWhere(con, sqlWhere);
			updateGroup(con, usersWhere, false);
			con.commit();
			// Auto-commit is set back to true whatever it was before, both here and after a
			// rollback.
			con.setAutoCommit(true);
			Server6000.sendUsers(con, usersWhere);
		} catch (Exception e) {
			if (!con.getAutoCommit()) {
				con.rollback();
				con.setAutoCommit(true);
			}
			throw new DinecException(e);
		}
	}

	//
	// CONSTRUCTORS
	//
	public RsUser(int userEntityId, int operatorEntityId) throws SQLException {
		// userEntityId is assigned first because setColumns reads it for the confidentiality
		// filter.
		this.userEntityId = userEntityId;
		this.operatorEntityId = operatorEntityId;
		setColumns(null, true);
	}

	public RsUser(EnumSet<COLUMN> cols, int userEntityId, int operatorEntityId) throws SQLException {
		this.userEntityId = userEntityId;
		this.operatorEntityId = operatorEntityId;
		setColumns(cols, true);
	}

	/**
	 * Loads one aggregate row, the MIN or MAX of each column over the matched users, into map via
	 * next(), then closes the result. E.g. Disabled values 0 and 1 give 1 with MAX and 0 with MIN.
	 */
	public RsUser(Connection con, int userEntityId, int operatorEntityId, boolean bMax, EnumSet<COLUMN> cols, String sqlWhere, List<Label> labels, List<Category> cats) throws SQLException, DinecException {
		this.userEntityId = userEntityId;
		this.operatorEntityId = operatorEntityId;
		setColumns(cols, true);
		this.cats = cats;
		this.labels = labels;
		setExternal(operatorEntityId != userEntityId);
		Statement stmt = con.createStatementReadOnly();
		StringBuilder sb = new StringBuilder("SELECT ");
		String sqlFun = bMax ? "MAX(" : "MIN(";
		for (COLUMN c : this.cols) {
			// BIT is cast to INT so it can be aggregated. INTEGER and VARCHAR are coalesced to 0
			// and '' so NULLs count as the lowest value.
			if (c.getSQLType() == Types.BIT) {
				sb.append(sqlFun).append("CAST(").append(c).append(" AS INT) ),");
			} else if (c.getSQLType() == Types.INTEGER) {
				sb.append(sqlFun).append(con.getDBMS().coalesce(c.toString(), "0")).append("),");
			} else if (c.getSQLType() == Types.VARCHAR) {
				sb.append(sqlFun).append(con.getDBMS().coalesce(c.toString(), "''")).append("),");
			} else {
				sb.append(sqlFun).append(c.toString()).append("),");
			}
		}
		// The trailing constant closes the list after the last comma; next() reads only cols, so
		// it is never read back.
		sb.append(bMax ? '1' : '0');
		sb.append(" FROM Users ").append(sqlWhere);
		// The appended " AND" requires sqlWhere to already hold a WHERE. It limits entity-0
		// aggregates to users without a category or with one from cats.
		if ((userEntityId == 0)) {
			sb.append(" AND (Users.CategoryNb IS NULL OR Users.CategoryNb IN (").append(SqlFormat.listIds(cats)).append("))");
		}
		thisRs = stmt.executeQuery(sb.toString());
		next();
		close();
		stmt.close();
	}

	/**
	 * Load one row from Users. Category data will include the user's owner only, not the one who queries the row.
	 * 
	 * @param con open connection
	 * @param UserNb the desired user
	 * @param cols requested columns
	 */
	public RsUser(Connection con, int operatorEntityId, int UserNb, EnumSet<COLUMN> cols) throws SQLException, DinecException {
		// secure is false here, so the still-unset userEntityId is not read by setColumns.
		this.operatorEntityId = operatorEntityId;
		setColumns(cols, false);
		// EntityId is always loaded because the classification below depends on it.
		this.cols.add(COLUMN.EntityId);
		Statement stmt = con.createStatementReadOnly();
		StringBuilder sb = new StringBuilder("SELECT ").append(SqlFormat.list(this.cols.toArray())).append(" FROM Users");
		if (this.cols.contains(COLUMN.Rights) || this.cols.contains(COLUMN.OperatorID)) {
			// W_Operator is joined only for this operator entity, so Rights is NULL when the
			// operator has no rights there; setRights tests exactly that.
			sb.append(" LEFT JOIN (Operators LEFT JOIN W_Operator ON (W_Operator.OperatorID=Operators.ID AND W_Operator.EntityID=").append(operatorEntityId).append(")) ON Operators.UserNb=Users.UserNB ");
		}
		sb.append(" WHERE Users.UserNb=").append(UserNb);
		thisRs = stmt.executeQuery(sb.toString());
		if (!next()) {
			close();
			throw new DinecException("User " + UserNb + " not found");
		}
		// EntityId set: external when it differs from the operator's. NULL with a name: common.
		// NULL without a name but in the operator's range: a spare the operator's entity adopts.
		// Otherwise the load fails.
		userEntityId = getInt(COLUMN.EntityId);
		if (!isNull(COLUMN.EntityId)) {
			// Belongs to an entity, possibly a different one
			setExternal(operatorEntityId != userEntityId);
		} else if (getName() != null) {
			// Common user with personal data
			setCommon(true);
		} else if (G.getEntity(operatorEntityId).isUserInRange(getUserNb())) {
			// Spare user in the operator's range
			userEntityId = operatorEntityId;
		} else {
			close();
			throw new DinecException("user_out_of_range");
		}
		close();
		if (userEntityId == 0 && GeneralOptions.isCommonUsersAllowed()) {
			cats = Category.getCategories(con);
			// Resets cols to the requested set plus UserNb and Name, so EntityId stays in cols
			// only if it was requested; map keeps every loaded value.
			setColumns(cols, false);
		} else {
			cats = Category.getCategories(con, userEntityId);
		}
		labels = Label.getLabels(con, G.getEntity(userEntityId));
	}

	public int getEntityId() {
		return userEntityId;
	}

	public Entity getEntity() {
		return G.getEntity(userEntityId);
	}

	/**
	 * Loads cats and labels first, because getReadonlys and the HTML helpers read them, then opens
	 * the listing that next() walks.
	 */
	public void executeQuery(Connection con) throws SQLException {
		if (userEntityId == 0 && GeneralOptions.isCommonUsersAllowed()) {
			cats = Category.getCategories(con);
		} else {
			cats = Category.getCategories(con, userEntityId);
		}
		labels = Label.getLabels(con, G.getEntity(userEntityId));
		Statement stmt = con.createStatementReadOnly();
		String sqlEntity = ((userEntityId != 0) ? "EntityID=" + userEntityId : "EntityID IS NULL");
		COLUMN firstKey = orderBy[0];
		if (!isExternal()) {
			Entity en = G.getEntity(userEntityId);
			StringBuffer sb = new StringBuffer("SELECT ").append(SqlFormat.list(cols.toArray()));
			sb.append(" FROM Users ");
			if (cols.contains(COLUMN.Rights) || cols.contains(COLUMN.OperatorID)) {
				sb.append(" LEFT JOIN (Operators LEFT JOIN W_Operator ON (W_Operator.OperatorID=Operators.ID AND W_Operator.EntityID=").append(operatorEntityId).append(")) ON Operators.UserNB=Users.UserNB ");
			}
			// With spares shown and a range set, also lists unnamed rows with no entity and no
			// DinLinkID inside the entity's range.
			if (isViewSpares() && en.isRange()) {
				sb.append(" WHERE (Users.").append(sqlEntity);
				sb.append(" OR (Users.Name IS NULL AND Users.EntityID IS NULL AND DinLinkID IS NULL ").append(en.getRange().andSql()).append(")) ");
			} else {
				// Does not display "common" users unless they belong to this entity
				sb.append(" WHERE (Users.").append(sqlEntity).append(" AND Users.Name IS NOT NULL )");
			}
			// The connection is switched to case-insensitive matching before the comparisons are
			// added.
			if (search != null && !search.isEmpty()) {
				con.setCaseInsensitive();
				// Digit-only searches match a prefix of the user number as text: "12" finds 12,
				// 120 and 1234.
				if (cols.contains(COLUMN.UserNb) && search.matches("^(\\d)+$")) {
					sb.append(" AND ").append(con.getDBMS().substring("CAST (Users.UserNb AS VARCHAR(6))", 1, search.length()));
					sb.append("=").append(SqlFormat.quote(search));
				} else {
					// Name must start with search term
					sb.append(" AND (").append(con.getDBMS().substring("Users.Name", 1, search.length())).append('=');
					sb.append(SqlFormat.quote(search));
					// ... or any later word of the name
					sb.append("     OR ").append(con.getDBMS().position("Users.Name", SqlFormat.quote(' ' + search))).append(">0 )");
				}
			}
			// Rows whose first order key is NULL sort after all others, then the full orderBy list
			// applies.
			sb.append(" ORDER BY CASE WHEN ").append(firstKey).append(" IS NULL THEN 1 ELSE 0 END, ");
			sb.append(SqlFormat.list(orderBy));

			if (sqlTop != null) {
				thisRs = stmt.executeQuery(con.getDBMS().getTop(sb.toString(), sqlTop));
			} else {
				thisRs = stmt.executeQuery(sb.toString());
			}
		} else {
			throw new UnsupportedOperationException("external user ???");
		}
	}

	public int getUserNb() {
		return getInt(COLUMN.UserNb);
	}

	public String getName() {
		return getString(COLUMN.Name);
	}

	/**
	 * Zero or negative codes show as an empty string: 0 gives "", 1234 gives "1234".
	 */
	public String getKeypad() {
		int k = getInt(COLUMN.Keypad);
		return (k > 0) ? String.valueOf(k) : "";
	}

	/**
	 * Decodes the Rights bitmask through RIGHT.get. A match sets bEntityEnabled; a miss never
	 * clears it.
	 */
	public boolean checkRight(RIGHT r) {
		EnumSet<RIGHT> rights = RIGHT.get(getInt(COLUMN.Rights));
		if (rights.contains(r)) {
			bEntityEnabled = true;
			return true;
		}
		return false;
	}

	public boolean isViewSpares() {
		return viewSpares;
	}

	public void setViewSpares(boolean viewSpares) {
		this.viewSpares = viewSpares;
	}

	public boolean isExternal() {
		return external;
	}

	private void setExternal(boolean external) {
		this.external = external;
	}

	public boolean isCommon() {
		return common;
	}

	/**
	 * Common users are always external as well.
	 */
	void setCommon(boolean common) {
		this.setExternal(true);
		this.common = common;
	}

	/**
	 * Web application only
	 * 
	 * @param col column to render as an input field
	 */
	public String toHtmlInput(COLUMN col) throws SQLException {
		// Without an operator entity no widget is built, only "?".
		if (operatorEntityId == 0) { // No operator entity
			return "?";
		}
		Object fieldValue = getObject(col);
		switch (col.getSQLType()) {
			case Types.BIT: {
				boolean bfieldValue = getBoolean(fieldValue);
				StringBuilder sb = new StringBuilder();
				sb.append("<input name='").append(col.name()).append("' type='checkbox' value='true'");
				if (bfieldValue) {
					sb.append(" checked");
				}
				if (getReadonlys().contains(col)) {
					sb.append(" disabled");
				}
				// SPECIAL CASE: Javascript will toggle visibility of valid from/to
				if (col == COLUMN.ValidAlways) {
					sb.append(" id='").append(col.name()).append("' onclick='if (self.displayValidFromTo)displayValidFromTo(this)'");
				}
				sb.append(">");
				return sb.toString();
			}
			case Types.INTEGER: {
				// The value becomes an Integer, so equals against a category id compares by value.
				fieldValue = getInt(fieldValue);
				boolean bReadOnly = getReadonlys().contains(col);
				if (COLUMN.getCategories().contains(col)) {
					boolean bOptGroup = false;
					StringBuffer sb = new StringBuffer("<select name='").append(col.name()).append("'");
					if (bReadOnly) {
						sb.append(" disabled ");
					} else if (col == COLUMN.AuxCateg1 || col == COLUMN.AuxCateg2) {
						sb.append(" onchange='displayFromTo(this)'"); // Make From/To visible
					} else if (col == COLUMN.CategoryNb && getEntity().getMigrationCategoryId() > 0) {
						// CategoryNb supports an indirect call of migrateToSystem
						sb.append(" onchange='displayWarning(this)'");
						bOptGroup = true;
					}
					sb.append("style='width:32ex'>");
					// A read-only select shows only the current category. Its name appears only
					// for a system category (entity 0) in a disclosable column; otherwise "***".
					if (bReadOnly) {
						if (fieldValue != null) {
							// Show only the selected category
							for (Category cat : cats) {
								if (fieldValue.equals(cat.getId())) {
									sb.append("<option selected value='").append(cat.getId()).append("'>");
									if (cat.getEntityId() == 0 && GeneralOptions.getDisclosableUserFields().contains(col)) {
										sb.append(escapeHtml(cat.getName()));
									} else {
										sb.append("***");
									}
									break;
								}
							}
						} else {
							sb.append("<option selected value=''>-");
						}
					} else {
						sb.append("<option value=''>-");
						if (bOptGroup) {
							sb.append("<optgroup label=\"").append(escapeHtml(getEntity().getName())).append("\">");
						}
						// The editable list offers only the operator entity's categories.
						for (Category cat : cats) {
							if (operatorEntityId != cat.getEntityId()) {
								continue; // EntityID must match
							}
							sb.append("<option value='").append(cat.getId()).append("'");
							if (fieldValue != null && fieldValue.equals(cat.getId())) {
								sb.append(" selected ");
								bEntityEnabled = true;
							}
							sb.append(">");
							sb.append(escapeHtml(cat.getName()));
						}
						// The extra "migrate" option in the system group lets choosing the
						// migration category start a migration.
						if (bOptGroup) {
							sb.append("</optgroup>");
							sb.append("<optgroup label=\"").append(escapeHtml(GeneralOptions.getSystemEntityName())).append("\">");
							sb.append("<option value='migrate'>").append(escapeHtml(Category.getName(getEntity().getMigrationCategoryId())));
							sb.append("</optgroup>");
						}
					}
					sb.append("</select>");
					return sb.toString();
				}
				break;
			}
			case Types.VARCHAR:
				if (col.isSubset(COLUMN.SUBSET.Free)) {
					if (getReadonlys().contains(col)) {
						return "<input name='" + col.name() + "' disabled size='40' type='text' value='" + ((fieldValue == null) ? "" : escapeHtml(fieldValue)) + "'>";
					}
					// The first label with this column's number decides the widget. A label with
					// options gives a select whose blank choice appears only when the label is
					// optional; a label without options gives a text box marked 'must' when
					// mandatory.
					for (Label l : labels) {
						if (l.getNumber() == col.getSubsetIndex()) {
							if (l.getOptions() != null) {
								StringBuffer sb = new StringBuffer("<select name='").append(col.name()).append("'>");
								if (!l.isMandatory()) {
									sb.append("<option value=''>-");
								}
								for (String option : l.getOptions()) {
									sb.append("<option");
									if (fieldValue != null && fieldValue.equals(option)) {
										sb.append(" selected ");
									}
									sb.append(">");
									sb.append(escapeHtml(option));
								}
								sb.append("</select>");
								return sb.toString();
							}
							String value = (fieldValue == null ? "" : escapeHtml(fieldValue));
							StringBuilder sb = new StringBuilder("<input name='" + col.name() + "' type='text' value='" + value + "' maxlength='40'");
							if (l.isMandatory()) {
								sb.append(" class='must' ");
							}
							sb.append('>');
							return sb.toString();
						}
					}
					// Free columns without a label fall through to the plain text input at the
					// end.
					break; // write standard input text field
				}
				break;
			case Types.TIMESTAMP: {
				String value;
				// Empty dates default to now for From columns and to a fixed end date for To
				// columns; others stay blank.
				if (fieldValue != null) {
					value = new DinecDate((Timestamp) fieldValue).toString();
				} else if (col.isSubset(COLUMN.SUBSET.AuxCategFrom)) {
					value = new DinecDate().toString();
				} else if (col.isSubset(COLUMN.SUBSET.AuxCategTo)) {
					value = new DinecDate("31/12/2050").toString();
				} else {
					value = "";
				}
				StringBuilder sb = new StringBuilder("<input name='" + col.name() + "' type='text' value='" + value + "' size='10' style='font-size:smaller;'");
				if (getReadonlys().contains(col)) {
					sb.append(" disabled>");
				} else {
					sb.append(" id='").append(col.name()).append("' onchange='formatDate(this, false)' ><a href='#' onclick=\"show_calendar(oPopupCalendar, '").append(col.name()).append("')\"><img src='images/show-calendar.gif' width=16 height=16 border=0 ></a>");
				}
				// ValidFrom and ValidTo get hour and minute boxes, defaulting to 00:00 and 23:59,
				// plus a fixed seconds box of 00 or 59.
				if (col == COLUMN.ValidFrom || col == COLUMN.ValidTo) {
					String hh, mm;
					if (fieldValue != null) {
						hh = sdfHH.format((Timestamp) fieldValue);
						mm = sdfMM.format((Timestamp) fieldValue);
					} else {
						hh = (col == COLUMN.ValidFrom ? "00" : "23");
						mm = (col == COLUMN.ValidFrom ? "00" : "59");
					}
					sb.append("<input name='").append(col.name()).append("HH' id='").append(col.name()).append("HH' type='text' value='").append(hh) //
							.append("' size='1' style='font-size:smaller;width:1.5em;text-align:center'>");
					sb.append(":<input name='").append(col.name()).append("mm' id='").append(col.name()).append("mm' type='text' value='").append(mm) //
							.append("' size='1' style='font-size:smaller;width:1.5em;text-align:center'>");
					sb.append(":<input type='text' readonly value=").append(col == COLUMN.ValidFrom ? "'00'" : "'59'") //
							.append(" size='1' style='width:1.5em;font-size:smaller;text-align:center'>");
				}
				return sb.toString();
			}
			default:
				break;
		}
		// Integers outside the category columns, non-Free text and other types end up here.
		// Read-only uses readonly rather than disabled, and by the HTML standard readonly fields
		// are still submitted with the form.
		String value = (fieldValue == null ? "" : escapeHtml(fieldValue));
		StringBuilder sb = new StringBuilder("<input name='" + col.name() + "' type='text' value='" + value + "' maxlength='40'");
		sb.append(getReadonlys().contains(col) ? " readonly>" : ">");
		return sb.toString();
	}

	/**
	 * Web application only
	 * 
	 * @param col column to render as text
	 */
	public String toHtmlText(COLUMN col) throws SQLException {
		// Null values give a non-breaking space.
		Object value = getObject(col);
		if (value == null) {
			return "&nbsp";
		}
		switch (col.getSQLType()) {
			case Types.BIT:
				value = getBoolean(value);
				return "<input disabled type='checkbox' " + ((Boolean) value ? "checked" : "") + ">";
			case Types.INTEGER:
				value = getInt(value);
				if (col == COLUMN.Keypad) {
					return getKeypad();
				}
				// A category name is shown when the category belongs to the operator's entity, or
				// when it is a system category and the column is disclosable; otherwise "***". Ids
				// not found in cats fall through to the number as text.
				if (COLUMN.getCategories().contains(col)) {
					for (Category cat : cats) {
						if (value.equals(cat.getId())) {
							if (cat.getEntityId() != operatorEntityId
									&& (cat.getEntityId() != 0 || !GeneralOptions.getDisclosableUserFields().contains(col))) {
								return "***";
							}
							return escapeHtml(cat.getName());
						}
					}
				}
				break;
			case Types.TIMESTAMP:
				return new DinecDate((Timestamp) value).toString();
		}
		String s = value.toString().trim();
		if (s.length() > 0) {
			return escapeHtml(s);
		}
		return "&nbsp;";
	}

	/**
	 * Web application only
	 */
	public String getColumnTitle(COLUMN c, Language lng) {
		// An administrator's label name overrides the built-in title for Free columns.
		Label l = getFreeFieldLabel(c);
		if (l != null) {
			return l.getName();
		}
		return c.getTitle(lng);
	}

	/**
	 * Know if a column is tagged with label name Web application only
	 * 
	 * @return title entered by administrator or null if column not in Label list
	 */
	public Label getFreeFieldLabel(COLUMN c) {
		// Returns the first label whose number equals the Free index; any other column gives null.
		if (c.isSubset(COLUMN.SUBSET.Free)) {
			for (Label l : labels) {
				if (l.getNumber() == c.getSubsetIndex()) {
					return l;
				}
			}
		}
		return null;
	}

	/**
	 * Assign OperatorID and/or Rights to a user from a web GUI.
	 * 
	 * @param con open connection
	 * @param values selected rights
	 * @throws SQLException
	 */
	public void setRights(Connection con, String[] values, Language lng) throws SQLException {
		// Does nothing unless all three operator columns were loaded.
		if (!cols.containsAll(EnumSet.of(COLUMN.Rights, COLUMN.OperatorID, COLUMN.OperLogin))) {
			return;
		}
		int operatorId = getInt(COLUMN.OperatorID);
		int dwRights = 0;
		if (values != null) {
			// "clearpw" clears the password at once, even when the rights end up unchanged. Other
			// values are OR'd as integers: {"1", "4"} gives 5.
			for (String s : values) {
				if (s.equals("clearpw")) {
					Operator.clearPassword(con, operatorId);
				} else {
					dwRights |= Parse.getInt(s);
				}
			}
		}
		if (dwRights == getInt(COLUMN.Rights)) {
			return;
		} else if (dwRights == 0) {
			// User rights have been zeroed out
			Operator.deleteFromEntity(con, operatorId, operatorEntityId);
			return;
		}

		ConLogger logger = new ConLogger();
		try {
			if (operatorId == 0) {
				// If this operator doesn't exist, create DB entry in Operators
				String[] nameWords = getName().trim().split("\\s+");
				StringBuilder sbLogin = new StringBuilder();
				if (nameWords.length == 0) {
					sbLogin.append(getName().trim());
				}
				if (nameWords.length == 1) {
					sbLogin.append(nameWords[0]);
				} else if (nameWords[0].length() > 3) {
					sbLogin.append(nameWords[0]);
				} else {
					for (String s : nameWords) {
						sbLogin.append(s.charAt(0));
					}
				}
				String login = sbLogin.toString().toUpperCase();
				PreparedStatement stmt = con.prepareStatement("SELECT COUNT(*) FROM Operators WHERE OperLogin=?");
				// Tries the base, then base2, base3 and so on, and stops by setting i to -1 once a
				// free login is found. E.g. ACE and ACE2 taken gives ACE3.
				for (int i = 2; i > 0; i++) {
					// Find a unique login
					stmt.setString(1, login);
					ResultSet rs = stmt.executeQuery();
					if (rs.next() && rs.getInt(1) > 0) {
						login = sbLogin.toString().toUpperCase() + i;
					} else {
						i = -1;
					}
					rs.close();
				}
				stmt.close();
				// The operator row is created with Rights 0; the real rights go to W_Operator
				// below.
				stmt = con.prepareStatement("INSERT INTO Operators (UserNb, OperLogin, Rights, Name, OperLng, AutoLogoffTime,DefUserValidity) VALUES (?,?,0,?,?,15,0)");
				stmt.setInt(1, getUserNb());
				stmt.setString(2, login);
				stmt.setString(3, getName());
				stmt.setInt(4, DBM_LNG.getDbmValue(lng.getLocale()));
				stmt.executeUpdate();
				stmt.close();
				operatorId = con.getInsertedID("Operators");
				logger.setQuery("SELECT ID, UserNb, OperLogin, Name, Rights FROM Operators WHERE ID=" + operatorId, "Operators");
				logger.setInsertMode(true);
				logger.checkAfterUpdate(con);
				setObject(COLUMN.OperatorID, operatorId);
				setObject(COLUMN.OperLogin, login);
				stmt.close();
			}
			// A NULL Rights means no W_Operator row exists for this entity, so one is inserted;
			// otherwise the existing row is updated under the logger.
			if (isNull(COLUMN.Rights)) {
				// If this operator doesn't have rights on this entity, create DB entry in W_Operator
				PreparedStatement stmt = con.prepareStatement("INSERT INTO W_Operator (EntityID,OperatorID, Rights) VALUES (?,?,?)");
				stmt.setInt(1, operatorEntityId);
				stmt.setInt(2, operatorId);
				stmt.setInt(3, dwRights);
				stmt.executeUpdate();
				stmt.close();
				ConLogger.write(con, "W_Operator", con.getInsertedID("W_Operator"), ConLogger.SQL_INSERT, "OperatorID=" + operatorId + ",Rights=" + dwRights);
			} else {
				// .. else update existing rights
				logger.setQuery("SELECT ID, Rights FROM W_Operator WHERE OperatorID=" + operatorId + " AND EntityID=" + operatorEntityId, "W_Operator");
				logger.checkBeforeUpdate();
				PreparedStatement stmt = con.prepareStatement("UPDATE W_Operator SET Rights=? WHERE EntityID=? AND OperatorID=?");
				stmt.setInt(1, dwRights);
				stmt.setInt(2, operatorEntityId);
				stmt.setInt(3, operatorId);
				stmt.executeUpdate();
				stmt.close();
				logger.checkAfterUpdate(con);
			}
			// Also adds Rights to modifieds, so the new value is in memory for the rest of this
			// object's use.
			setObject(COLUMN.Rights, dwRights);
		} finally {
			logger.release();
		}
	}

	private static String escapeHtml(Object o) {
		if (o == null) {
			return "";
		}
		// escapeHtml4 leaves apostrophes as they are. They are replaced because these widgets
		// quote attributes with single quotes. null gives "".
		return StringEscapeUtils.escapeHtml4(o.toString()).replace("'", "&#39;");
	}

	public boolean isPhoto() {
		// Works because setColumns loads PhotoDate instead of the PhotoFile blob; a PhotoDate that
		// was never loaded also gives false.
		return map.get(COLUMN.PhotoDate) != null;
	}

	public boolean isEntityEnabled() {
		return bEntityEnabled;
	}
}
