/*
 * Reads and writes rows of the Categories table, each holding an id, a name, an entity and the
 * COLUMN options kept in an EnumMap. Every read goes through one helper that maps result columns
 * by position: ID, Name, EntityID, then COLUMN values in declaration order, so each SELECT list
 * must follow that order. Update and delete snapshot the row through ConLogger before and after
 * the change, and insert logs its new row when asked. After a change the category's Pos is passed
 * to Server6000.sendCateg. Insert places a new category in the first free Pos slot below MAXCOUNT.
 */
package data;

import Utils.Connection;
import Utils.DbColumn;
import Utils.DbID;
import Utils.DinecException;
import Utils.DinecRS;
import Utils.ParamException;
import Utils.Parse;
import Utils.SqlFormat;

import app.ConLogger;
import app.LoggedUser;

import dbm.Server6000;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Category implements DbID {

	/**
	 * These columns are only written, always as 0, when a row is inserted, and are never read
	 * here.
	 */
	public enum UNUSED_COLUMN implements DbColumn {
		Crisis(Types.BIT),
		GuardTour(Types.BIT),
		Resident(Types.BIT);

		int sqlType;

		private UNUSED_COLUMN(int sqlType) {
			this.sqlType = sqlType;
		}

		@Override
		public int getSQLType() {
			return sqlType;
		}
	}

	/**
	 * The declaration order is the column order used in every SELECT and INSERT built here.
	 */
	public enum COLUMN implements DbColumn {
		AllowedWhenClosed(Types.BIT),
		NoAPBControlled(Types.BIT),
		PCOperator(Types.BIT),
		DinClock(Types.BIT),
		Pos(Types.SMALLINT);

		int sqlType;

		private COLUMN(int sqlType) {
			this.sqlType = sqlType;
		}

		@Override
		public int getSQLType() {
			return sqlType;
		}

		/**
		 * These are the options that update takes from request checkboxes. Pos is left out, so
		 * update never moves a category.
		 */
		public static EnumSet<COLUMN> getCheckBoxOptions() {
			return EnumSet.of(AllowedWhenClosed, NoAPBControlled, PCOperator, DinClock);
		}

	}

	/**
	 * Pos values must stay below this limit: 1000 from database version 41 on, otherwise 500.
	 */
	public static int MAXCOUNT() {
		return G.getDBVersion() >= 41 ? 1000 : 500;
	}

	public Category(int id, String name, int entityId, EnumMap<COLUMN, Object> map) {
		super();
		this.id = id;
		this.name = name;
		this.entityId = entityId;
		// A null map is replaced by an empty one, so getOption and getObject can still look up
		// keys.
		this.map = (map != null) ? map : new EnumMap<COLUMN, Object>(COLUMN.class);
	}

	/**
	 * The name stays null here, and getName reports it as "".
	 */
	public Category() {
		super();
		id = 0;
		map = new EnumMap<COLUMN, Object>(COLUMN.class);
	}

	private final int id;
	private String name;
	private int entityId;
	protected EnumMap<COLUMN, Object> map; // option
	/**
	 * Loaded on first use by update or getCategoryProg and reused afterward.
	 */
	protected List<CategoryProg> progs;

	@Override
	public int getId() {
		return id;
	}

	public String getName() {
		if (name == null) return "";
		else return name;
	}

	private static String getSqlSelectEntity(int entityId) {
		// Entity 0 stands for rows with a NULL EntityID.
		String sqlEntity = (entityId != 0) ? "EntityID=" + entityId : "EntityID IS NULL";
		return "SELECT ID, RTRIM(Name) AS Name, EntityID, " + SqlFormat.list(COLUMN.values()) +
						" FROM Categories WHERE " + sqlEntity + " ORDER BY Name";
	}

	private static String getSqlSelectCat(int categoryId) {
		return "SELECT ID, RTRIM(Name) AS Name, EntityID, " + SqlFormat.list(COLUMN.values()) +
						" FROM Categories WHERE ID = " + categoryId;
	}

	public int getEntityId() {
		return entityId;
	}

	protected static List<Category> getCategories(Connection con, String sql) throws SQLException {
		ArrayList<Category> categories = new ArrayList<Category>();
		Statement stmt = con.createStatementReadOnly();
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			int id = rs.getInt(1);
			String name = rs.getString(2);
			int entityId = rs.getInt(3);
			EnumMap<COLUMN, Object> map = new EnumMap<COLUMN, Object>(COLUMN.class);
			// The options start at result column 4. With the five COLUMN values, Pos is read from
			// column 8.
			int i = 4;
			for (COLUMN e : COLUMN.values()) {
				map.put(e, rs.getObject(i++));
			}
			Category cat = new Category(id, name, entityId, map);
			categories.add(cat);
		}
		stmt.close();
		return categories;
	}

	public static List<Category> getCategories(Connection con, int entityId) throws SQLException {
		// Categories are refused in company mode with IllegalStateException.
		if (G.isModeCompany()) throw new IllegalStateException("Accessing categories in company mode");
		return getCategories(con, getSqlSelectEntity(entityId));
	}

	/**
	 * @param con
	 * @return All categories, ordered by name.
	 * @throws SQLException
	 */
	public static List<Category> getCategories(Connection con) throws SQLException {
		return getCategories(con, "SELECT ID, RTRIM(Name) AS Name, EntityID, " + SqlFormat.list(COLUMN.values()) + " FROM Categories ORDER BY Name");
	}

	public static Category get(Connection con, int categoryId) throws SQLException {
		List<Category> v = getCategories(con, getSqlSelectCat(categoryId));
		// Returns null when no row has that id.
		return v.size() > 0 ? v.get(0) : null;
	}

	public static String getName(int catId) throws SQLException {
		Connection con = null;
		try {
			con = G.getDB6000().getConnection("w/cat");
			Statement stmt = con.createStatement();
			String sql = "SELECT RTRIM(Name) FROM Categories WHERE ID =" + catId;
			ResultSet rs = stmt.executeQuery(sql);
			String name;
			if (rs.next())
				name = rs.getString(1);
			else name = "cat " + catId + " ?";
			rs.close();
			stmt.close();
			return name;
		} finally {
			if (con != null) con.release();
		}
	}

	/**
	 * Takes the name and the four checkbox options from the request; a missing checkbox parameter
	 * counts as false. The logger compares after the update only when a row changed. sendCateg
	 * runs if the row or any of the category's programs changed, using the Pos already held in
	 * this object's map.
	 */
	public void update(Connection con, HttpServletRequest request, LoggedUser loggedUser) throws SQLException, DinecException {
		ConLogger logger = null;
		try {
			logger = new ConLogger();
			logger.setQuery(getSqlSelectCat(getId()), "Categories");
			logger.checkBeforeUpdate();
			String sName = request.getParameter("name");
			if (sName.trim().length() == 0) sName = loggedUser.getName(); // by default!!
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE Categories SET Name=").append(SqlFormat.quote(sName));
			for (COLUMN c : COLUMN.getCheckBoxOptions())
				sb.append(",").append(c.name()).append("=").append(Parse.getBoolean(request.getParameter(c.name()), false) ? "1" : "0");
			sb.append(" WHERE ID=").append(this.getId());
			Statement stmt = con.createStatement();
			boolean bLoadAC = false;
			if (stmt.executeUpdate(sb.toString()) > 0) {
				logger.checkAfterUpdate(con);
				bLoadAC = true;
			}
			stmt.close();

			if (progs == null) progs = CategoryProg.getCategoryProgs(con, getId());
			for (CategoryProg prog : progs)
				bLoadAC |= prog.update(con, request);
			if (bLoadAC)
				Server6000.sendCateg(con, DinecRS.getInt(this.getObject(COLUMN.Pos)));

		} finally {
			if (logger != null) logger.release();
		}
	}

	public static int insert(Connection con, Category cat, boolean bLogOperation) throws SQLException, DinecException {
		Statement stmt = con.createStatement();
		// Finds the first free position. If no row has Pos 0 the query yields -1, so pos becomes
		// 0. Otherwise it takes the smallest Pos whose successor is unused; with positions
		// {0,1,2,5} that is 2, so pos becomes 3.
		ResultSet rs = stmt.executeQuery(
						"SELECT CASE " +
										"WHEN (SELECT ID FROM  Categories WHERE Pos = 0) IS NULL THEN - 1 " +
										" ELSE ( " +
										"SELECT MIN(Cat1.pos) FROM Categories Cat1 " +
										"LEFT JOIN Categories Cat2 " +
										" ON (Cat2.Pos = Cat1.Pos+1) " +
										" WHERE (Cat2.Pos IS NULL) " +
										") " +
										"END " + con.getDBMS().fromDummy()
		);
		// Stays at MAXCOUNT when the query returns no row, which makes the check below throw.
		int pos = MAXCOUNT();
		if (rs.next()) {
			pos = rs.getInt(1) + 1;
		}
		rs.close();
		// The statement is closed before the ParamException is thrown.
		if (pos >= MAXCOUNT()) {
			stmt.close();
			throw new ParamException("Maximum number of DBM-6000 categories reached : " + MAXCOUNT());
		}

		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO Categories (Name, ");
		// EntityId is written only for a positive entity and is otherwise left out of the insert.
		if (cat.getEntityId() > 0) sb.append("EntityId, ");
		sb.append(SqlFormat.list(COLUMN.values()));
		sb.append(',').append(SqlFormat.list(UNUSED_COLUMN.values()));
		sb.append(")");
		sb.append(" VALUES (").append(SqlFormat.quote(cat.getName()));
		if (cat.getEntityId() > 0) sb.append(", ").append(cat.getEntityId());

		for (COLUMN c : COLUMN.values())
			if (c == COLUMN.Pos) sb.append(",").append(pos);
			else sb.append(",").append(cat.getOption(c) ? "1" : "0");
		for (UNUSED_COLUMN c : UNUSED_COLUMN.values())
			sb.append(",0");
		sb.append(")");
		int inserted = stmt.executeUpdate(sb.toString());
		stmt.close();
		if (inserted > 0) {
			int id = G.getDB6000().getDbms().getInsertedID(con, "Categories");
			if (bLogOperation) {
				ConLogger logger = new ConLogger();
				logger.setQuery(getSqlSelectCat(id), "Categories");
				logger.setInsertMode(true);
				logger.checkAfterUpdate(con);
			}
			return id;
		} else return 0;

	}

	public static Category insert(Connection con, HttpServletRequest request, int entityId) throws SQLException, DinecException {
		String name = request.getParameter("name");
		if (name.trim().length() == 0) {
			name = G.getEntity(entityId).getName();
		}

		EnumMap<COLUMN, Object> map = new EnumMap<COLUMN, Object>(COLUMN.class);
		for (COLUMN col : COLUMN.values()) {
			String value = request.getParameter(col.name());
			try {
				// BIT columns parse with Boolean.valueOf, so any text other than "true" in any
				// case is false. Other columns parse as integers, and a bad number becomes a
				// ParamException naming the column. A Pos sent in the request is replaced by the
				// computed slot.
				if (value != null) map.put(col, col.getSQLType() == Types.BIT ? Boolean.valueOf(value) : Integer.valueOf(value));
			} catch (NumberFormatException ex) {
				throw new ParamException(col.name(), value);
			}
		}

		Category cat = new Category(0, name, entityId, map);
		int catid = Category.insert(con, cat, true);
		List<CategoryProg> progs = CategoryProg.getCategoryProgs(con, catid);
		for (CategoryProg prog : progs)
			prog.update(con, request);

		// The row is read back so that the Pos the database now holds is the one sent.
		cat = get(con, catid);

		Server6000.sendCateg(con, DinecRS.getInt(cat.getObject(COLUMN.Pos)));

		return cat;
	}

	public void delete(Connection con, LoggedUser loggedUser) throws DinecException {
		ConLogger logger = null;
		try {
			logger = new ConLogger();
			logger.setQuery("SELECT ID FROM Categories WHERE ID=" + this.getId(), "Categories");
			logger.checkBeforeUpdate();
			Statement stmt = con.createStatement();
			stmt.executeUpdate("DELETE FROM Categories WHERE ID = " + this.getId());
			stmt.close();
			logger.checkAfterUpdate(con);
			Server6000.sendCateg(con, DinecRS.getInt(this.getObject(COLUMN.Pos)));
		} catch (SQLException ex) {
			// Any SQL failure, including the delete itself, is rethrown as this keyed
			// DinecException.
			throw new DinecException("Category_can_not_be_deleted", ex);
		} finally {
			if (logger != null) logger.release();
		}
	}

	public boolean getOption(COLUMN column) {
		return DinecRS.getBoolean(map.get(column));
	}

	public Object getObject(DbColumn c) throws IndexOutOfBoundsException {
		Object o = map.get((COLUMN) c);
		// A key stored with a null value returns null, while a column missing from the map throws.
		// Any DbColumn that is not a COLUMN fails the cast.
		if (o == null && !map.containsKey((COLUMN) c))
			throw new IndexOutOfBoundsException("COLUMN " + c + " NOT INCLUDED IN ResultSet");
		return o;

	}

	public void setObject(DbColumn c, Object value) {
		map.put((COLUMN) c, value);
	}

	public CategoryProg getCategoryProg(Connection con, int n) throws SQLException {
		if (progs == null)
			progs = CategoryProg.getCategoryProgs(con, getId());
		// n counts from 0, and an index past the end gives null.
		if (n >= progs.size())
			return null;
		return progs.get(n);
	}

	@Override
	public String toString() {
		// For example, category 12 prints as "cat12".
		return "cat" + this.getId();
	}


}
