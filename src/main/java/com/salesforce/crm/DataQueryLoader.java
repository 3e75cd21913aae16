/*
 * Runs one SQL query on a background loader and hands back the resulting cursor. A QueryProvider
 * supplies the database, SQL text and bind values, and is read on each load. SimpleQueryProvider
 * holds fixed values, and the convenience constructors wrap their arguments in it. close releases
 * a delivered cursor unless it is null or already closed.
 */
package com.salesforce.crm;

import android.content.Context;

import com.salesforce.crm.datastore.Database;
import com.salesforce.crm.db.CursorHelper;
import com.salesforce.crm.util.AsyncLoader;

import java.util.Collection;

/**
 * The DataQueryLoader allows for direct SQL queries to a database 
 * to be asynchronously executed and the results returned as a CursorHelper. 
 *
 */
public class DataQueryLoader extends AsyncLoader<CursorHelper> {
	
	public interface QueryProvider {
		
		Database getDb();
		
		String getSql();
		
		String[] getBinds();
		
	}
	
	public static class SimpleQueryProvider implements QueryProvider {
		
		private final Database db;
		private final String sql;
		private final String[] binds;
		
		public SimpleQueryProvider(Database db, String sql, Collection<String> binds) {
			// A null collection becomes a null bind array; otherwise the values keep the
			// collection's iteration order.
			this(db, sql, binds == null ? null : binds.toArray(new String[binds.size()])); 
		}
		
		/**
		 * Called with no binds, Java passes an empty array here, not null.
		 */
		public SimpleQueryProvider(Database db, String sql, String... binds) {
			this.db = db;
			this.sql = sql;
			this.binds = binds;
		}

		@Override
		public Database getDb() {
			return db;
		}
		@Override
		public String getSql() {
			return sql;
		}
		@Override
		public String[] getBinds() {
			return binds;
		}
		
	}
	
	private final QueryProvider provider; 
	
	public DataQueryLoader(Context context, Database db, String sql, Collection<String> binds) {
		this(context, new SimpleQueryProvider(db, sql, binds));
	}

	public DataQueryLoader(Context context, Database db, String sql, String... binds) {
		this(context, new SimpleQueryProvider(db, sql, binds));
	}
	
	public DataQueryLoader(Context context, QueryProvider p) {
		super(context);
		this.provider = p;
	}
	
	public QueryProvider getQueryProvider() {
		return provider;
	}

	@Override
	public CursorHelper loadInBackground() {
		String sql = provider.getSql();
		String[] binds = provider.getBinds();
		// The provider is asked on every load, so a custom provider can change the query between
		// loads.
		return provider.getDb().query(sql, binds);
	}

	@Override
	protected void close(CursorHelper c) {
		if (c != null && !c.isClosed()) c.close();
	}
}
