/*
 * Enumerates supported database products and builds dialect-specific SQL fragments. getDBMS
 * matches the JDBC product name case-insensitively against each constant's name and falls back to
 * TEXT. Each constant overrides modulo, row-limit and last-inserted-id generation. The shared
 * helpers (caseWhen, coalesce, length, substring, position, fromDummy) branch on the constant.
 * Callers pass SQL text in, and it is embedded as given.
 */
package Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

public enum DBMS
{

	/**
	 * The arguments are the product name, rollbackTable, dateDelimiter, clusteredIndex and
	 * descOnIndex; the name must equal getDatabaseProductName exactly, ignoring case, for the
	 * constant to be chosen.
	 */
	SQLSERVER("Microsoft SQL Server", true, '\'', true, true)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			// %% in a format string emits a literal %, so "a" and "b" give "(a%b)".
			return String.format("(%s%%%s)", d1, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			// Inserts TOP after the first SELECT, or after SELECT DISTINCT: "SELECT DISTINCT a
			// FROM t" with 5 becomes "SELECT DISTINCT TOP 5 a FROM t".
			return sel.replaceFirst("(?i)(\\bSELECT\\b(\\s+\\bDISTINCT\\b)?)", "$1 TOP " + n);
		}

		@Override
		public String getInsertedID(String table)
		{
			return "SELECT @@IDENTITY";
		}
	},
	/**
	 * Access is the only constant that delimits dates with '#'; the others use a single quote.
	 */
	ACCESS("Access", true, '#', false, true)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("%s Mod %s", d1, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			return sel.replaceFirst("(?i)(\\bSELECT\\b(\\s+\\bDISTINCT\\b)?)", "$1 TOP " + n);
		}

		@Override
		public String getInsertedID(String table)
		{
			return "SELECT @@IDENTITY";
		}
	},
	POSTGRES("PostgreSQL", true, '\'', false, false)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("MOD(%s,%s)", d1, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			// The limit is appended after the whole statement, so sel must not already end with a
			// clause that has to follow it.
			return String.format("%s LIMIT %d", sel, n);
		}

		@Override
		public String getInsertedID(String table)
		{
			// The sequence name is derived from the table: "users" gives currval('users_ID_SEQ').
			return String.format("SELECT currval('%s_ID_SEQ')", table);
		}
	},
	MYSQL("MySQL", false, '\'', false, true)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("(%s%%%s)", d1, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			return String.format("%s LIMIT %d", sel, n);
		}

		@Override
		public String getInsertedID(String table)
		{
			return "SELECT @@IDENTITY";
		}
	},
	ORACLE("Oracle", false, '\'', false, true)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("MOD(%s,%s)", d1, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			// With a WHERE and no ORDER BY, the condition is wrapped and rownum is added. For
			// example "SELECT a FROM t WHERE x=1" with 2 becomes "SELECT a FROM t WHERE( x=1) AND
			// rownum <= 2".
			if (sel.matches("(?i)^.*\\bWHERE\\b.*$") && !sel.matches("(?i)^.*\\bORDER BY\\b.*$"))
			{
				// The lookahead stops the captured condition before any ORDER BY.
				return sel.replaceFirst("(?i)\\bWHERE\\b((.(?!ORDER BY))*)", "WHERE($1) AND rownum <= " + n + "");
			}
			// Otherwise the query is wrapped as a subselect, so rownum counts the sorted rows.
			return String.format("SELECT * FROM (%s) WHERE rownum <= %d", sel, n);
		}

		@Override
		public String getInsertedID(String table)
		{
			// The sequence is expected to be named after the table with a _SEQ suffix.
			return String.format("SELECT %s_SEQ.currval from DUAL", table);
		}
	},
	SYBASE("Adaptive Server Anywhere", false, '\'', true, false)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("MOD(%s,%s)", d1, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			return sel.replaceFirst("(?i)(\\bSELECT\\b(\\s+\\bDISTINCT\\b)?)", "$1 TOP " + n);
		}

		@Override
		public String getInsertedID(String table)
		{
			return "SELECT @@IDENTITY";
		}
	},
	DB2("DB2/NT", true, '\'', false, true)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			// The remainder is computed through integer division: "7" and "3" give
			// "(7-(Int(7/3)*3))", which evaluates to 1.
			return String.format("(%s-(Int(%s/%s)*%s))", d1, d1, d2, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			return String.format("%s FETCH FIRST %d ROWS ONLY", sel, n);
		}

		@Override
		public String getInsertedID(String table)
		{
			return String.format("SELECT identity_val_local() as identity_val from %s", table);
		}
	},
	INFORMIX("Informix", true, '\'', false, false)
	{

		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("(%s%%%s)", d1, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			// Informix and Firebird put FIRST n after SELECT instead of TOP n.
			return sel.replaceFirst("(?i)(\\bSELECT\\b(\\s+\\bDISTINCT\\b)?)", "$1 FIRST " + n);
		}

		@Override
		public String getInsertedID(String table)
		{
			return String.format("SELECT unique DBINFO('sqlca.sqlerrd1') from %s", table);
		}
	},
	MIMER("Mimer SQL Engine", true, '\'', false, true)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("MOD(%s,%s)", d1, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			return sel.replaceFirst("(?i)(\\bSELECT\\b(\\s+\\bDISTINCT\\b)?)", "$1 TOP " + n);
		}

		@Override
		public String getInsertedID(String table)
		{
			return String.format("SELECT CURRENT_VALUE OF %s_SEQ from %s", table, table);
		}
	},
	Firebird("Firebird 1.5", true, '\'', false, false)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("(%s%%%s)", d1, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			return sel.replaceFirst("(?i)(\\bSELECT\\b(\\s+\\bDISTINCT\\b)?)", "$1 FIRST " + n);
		}

		@Override
		public String getInsertedID(String table)
		{
			// Reads the generator TABLE_GEN at increment 0, which returns its current value
			// without advancing it.
			return String.format("SELECT gen_id(%s_GEN,0) from rdb$database", table);
		}
	},
	TEXT("TEXT", true, '\'', false, false)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("(%s-(Int(%s/%s)*%s))", d1, d1, d2, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			return sel.replaceFirst("(?i)(\\bSELECT\\b(\\s+\\bDISTINCT\\b)?)", "$1 TOP " + n);
		}

		@Override
		public String getInsertedID(String table)
		{
			return "SELECT @@IDENTITY";
		}
	},
	EXCEL("Excel", true, '\'', false, false)
	{
		@Override
		public String getModulo(String d1, String d2)
		{
			return String.format("(%s-(Int(%s/%s)*%s))", d1, d1, d2, d2);
		}

		@Override
		public String getTop(String sel, int n)
		{
			return sel.replaceFirst("(?i)(\\bSELECT\\b(\\s+\\bDISTINCT\\b)?)", "$1 TOP " + n);
		}

		@Override
		public String getInsertedID(String table)
		{
			return "SELECT @@IDENTITY";
		}
	};
	private String name;
	private boolean rollbackTable;
	private char dateDelimiter;
	private boolean clusteredIndex;
	private boolean descOnIndex;

	private DBMS(String name, boolean rollbackTable, char dateDelimiter, boolean clusteredIndex, boolean descOnIndex)
	{
		this.name = name;
		this.clusteredIndex = clusteredIndex;
		this.dateDelimiter = dateDelimiter;
		this.descOnIndex = descOnIndex;
		this.rollbackTable = rollbackTable;
	}

	/**
	 * d1 and d2 are SQL expressions inserted verbatim.
	 */
	public abstract String getModulo(String d1, String d2);

	/**
	 * n is inserted as a literal row count into sel.
	 */
	public abstract String getTop(String sel, int n);

	public abstract String getInsertedID(String table);

	/**
	 * Runs the dialect's id query on a read-only statement and returns column 1 of the first row
	 * as an int.
	 */
	public int getInsertedID(Connection con, String table) throws SQLException
	{
		ResultSet rs = con.createStatementReadOnly().executeQuery(getInsertedID(table));
		rs.next();
		int id = rs.getInt(1);
		rs.close();
		return id;
	}

	/**
	 * An unrecognised or null name yields TEXT.
	 */
	static DBMS getDBMS(String name)
	{
		for (DBMS sgbd : values())
			if (sgbd.getName().equalsIgnoreCase(name))
				return sgbd;
		return DBMS.TEXT;
	}

	public boolean isRollbackTable()
	{
		return rollbackTable;
	}

	public char getDateDelimiter()
	{
		return dateDelimiter;
	}

	public boolean isClusteredIndex()
	{
		return clusteredIndex;
	}

	public boolean isDescOnIndex()
	{
		return descOnIndex;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Access has no CASE expression, so IIF with the same three parts is used.
	 */
	public String caseWhen(String clauseWhen, String clauseThen, String clauseElse)
	{
		if (ACCESS.equals(this))
		{
			return String.format(" IIF(%s,%s,%s) ", clauseWhen, clauseThen, clauseElse);
		}
		else
		{
			return String.format(" CASE WHEN %s THEN %s ELSE %s END ", clauseWhen, clauseThen, clauseElse);
		}
	}

	public String coalesce(String field, String defaultValue)
	{
		if (ACCESS.equals(this))
		{
			// The field text appears twice, so it is evaluated in both the test and the else
			// branch.
			return String.format(" IIF(ISNULL(%s),%s,%s) ", field, defaultValue, field);
		}
		else
		{
			return String.format(" COALESCE(%s,%s) ", field, defaultValue);
		}
	}

	public String length(String field)
	{
		// LEN is used for Access and SQL Server, CHAR_LENGTH for Mimer, and LENGTH elsewhere.
		if (EnumSet.of(ACCESS,SQLSERVER).contains(this))
			return String.format(" LEN(%s)", field);
		else if (EnumSet.of(MIMER).contains(this))
			return String.format(" CHAR_LENGTH(%s)", field);
		else
			return String.format(" LENGTH(%s)", field);
	}

	public String substring(String text, int from, int to)
	{
		// from and to are passed unchanged as the second and third arguments.
		if (EnumSet.of(ORACLE, DB2, MYSQL).contains(this))
			return String.format(" SUBSTR(%s,%d,%d)", text, from, to);
		else
			return String.format(" SUBSTRING(%s,%d,%d)", text, from, to);
	}

	public String position(String text, String pattern)
	{
		if (ORACLE.equals(this))
			return String.format(" INSTR(%s,%s)", text, pattern);
		if (EnumSet.of(MYSQL,DB2).contains(this))
			return String.format(" LOCATE(%s,%s)", pattern, text);
		if (SQLSERVER.equals(this))
		{
			// Quotes are stripped so the pattern can sit inside a LIKE-style literal: "'ab'"
			// becomes PATINDEX('%ab%',text).
			pattern = pattern.replace("'", "");
			return String.format(" PATINDEX('%%%s%%',%s)", pattern, text);
		}
		return String.format(" POSITION(%s,%s)", text, pattern);
	}

	/**
	 * Oracle needs FROM DUAL for a SELECT with no table; the others need nothing.
	 */
	public String fromDummy()
	{
		if (ORACLE.equals(this))
			return " FROM DUAL";
		else
			return "";
	}
}
