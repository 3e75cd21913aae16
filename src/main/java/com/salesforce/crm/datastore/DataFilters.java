/*
 * Builds SQL WHERE fragments out of DataFilter instances. And and Or join the non-empty clauses of
 * their parts with that keyword, and Not wraps one clause in NOT. Bind values are collected in the
 * same order as the clauses, so positional placeholders line up with them. For a compound filter,
 * getBinds reflects the last getWhereClause call, so the clause must be built before its binds are
 * read.
 */
package com.salesforce.crm.datastore;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DataFilters {
	
	public static class And extends CompoundJoiner {
		public And(DataFilter ... src) {
			this(Arrays.asList(src));
		}
		
		public And(Collection<DataFilter> src)
		{
			super(src, "AND");
		}
	}
	
	public static class Or extends CompoundJoiner {
		public Or(Collection<DataFilter> src)
		{
			super(src, "OR");
		}
	}
	
	public static class Not implements DataFilter
	{
		private final DataFilter src;
	
		public Not(DataFilter src) {
			this.src = src;
		}
		
		@Override
		public String getWhereClause(String alias) {
			return "(NOT "+src.getWhereClause(alias) +")";
		}
	
		@Override
		public List<String> getBinds() {
			return src.getBinds();
		}
		
	}
	
	/**
	 * binds stays null until getWhereClause has run once on this instance.
	 */
	static class CompoundJoiner implements DataFilter {
		private List<String> binds;
		private final Collection<DataFilter> src;
		private final String joinFunction;

		CompoundJoiner(Collection<DataFilter> src, String joinFunction)
		{
			this.src = src;
			this.joinFunction = joinFunction;
		}
		
		@Override
		public String getWhereClause(String alias) {
			List<String> built = Lists.newArrayList();
			
			StringBuilder w = new StringBuilder(64);
			for (DataFilter f : src) {
				String fwc = f.getWhereClause(alias);
				
				// A part whose clause is null or empty is skipped together with its binds, so it
				// leaves no stray keyword: parts "a=?", "" and "b=?" under AND give "a=? AND b=?".
				if(fwc == null || fwc.length() == 0) continue;
				
				if (w.length() > 0) {
					w.append(" ").append(joinFunction).append(" ");
				}
				
				w.append(fwc);
				
				List<String> b = f.getBinds();
				if(b != null && b.size() > 0) built.addAll(b);
			}
			// assigned once built, so loaders of one list view that run at once each bind their own
			binds = built;
			return w.toString();
		}
	
		@Override
		public List<String> getBinds() {
			return binds;
		}
		
	}
}
