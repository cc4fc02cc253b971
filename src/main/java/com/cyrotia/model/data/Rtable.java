package com.cyrotia.model.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A table that filters and orders may name fields of; turns an Rcond tree and an order into SQL
 * on the table's columns (alias "o"). Values never go into the SQL: each one becomes a "?" whose
 * Rparam is put under the next number.
 */
public class Rtable {

	private static final String ALIAS = "o.";

	private String name;
	private List<Rtfield> fields;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Never null: an empty list is created on first access, so fields can be added to it.
	 */
	public List<Rtfield> getFields() {
		if (fields == null) {
			fields = new ArrayList<Rtfield>();
		}
		return fields;
	}

	private Rtfield fieldByName(String fieldName) {
		if (fieldName == null) {
			return null;
		}
		for (Rtfield field : getFields()) {
			if (fieldName.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The SQL condition of filter on table, or null when nothing of it can be expressed (no
	 * condition, an unknown field, no values). Placeholders are numbered on from startIndex:
	 * the first value is put in params under startIndex + 1. An "and" joins the conditions it
	 * holds; "eq" with one value gives "col = ?", with several "col in (?,?)"; "like" gives
	 * "col like ?", several values joined by or. joins collects join fragments the conditions
	 * need; the fields of an Rtable are its own columns, so none is added.
	 */
	public static StringBuffer makeRelConds(Rcond filter, Rtable table, Map<Integer, Rparam> params, int startIndex,
			Map<String, String> joins) {
		if (filter == null || filter.getType() == null || table == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int index = startIndex;
		switch (filter.getType()) {
		case and: {
			for (Rcond cond : filter.getConds()) {
				StringBuffer part = makeRelConds(cond, table, params, index, joins);
				index = Math.max(index, params.size());
				if (part == null || part.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(" and ");
				}
				sb.append("(").append(part).append(")");
			}
			break;
		}
		case eq:
		case like: {
			Rtfield field = table.fieldByName(filter.getName());
			List<String> values = filter.getValues();
			if (field == null || field.getDbfield() == null || values == null || values.isEmpty()) {
				return null;
			}
			String column = ALIAS + field.getDbfield();
			if (filter.getType() == Rcond.OPERATIONS.eq) {
				if (values.size() == 1) {
					sb.append(column).append(" = ?");
				} else {
					sb.append(column).append(" in (");
					for (int i = 0; i < values.size(); i++) {
						sb.append(i == 0 ? "?" : ",?");
					}
					sb.append(")");
				}
			} else {
				for (int i = 0; i < values.size(); i++) {
					if (i > 0) {
						sb.append(" or ");
					}
					sb.append(column).append(" like ?");
				}
			}
			for (String value : values) {
				params.put(++index, new Rparam(value, field.getDbtype(), filter.getType()));
			}
			break;
		}
		default:
			return null;
		}
		return sb.length() > 0 ? sb : null;
	}

	/**
	 * The SQL order of the named fields of table, e.g. ["title", "-type"] gives
	 * "o.title asc, o.type desc"; names that are not fields of the table are left out. Null when
	 * nothing remains.
	 */
	public static StringBuffer makeRelOrder(List<String> order, Rtable table) {
		if (order == null || table == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (String item : order) {
			if (item == null || item.isEmpty()) {
				continue;
			}
			boolean desc = item.startsWith("-");
			Rtfield field = table.fieldByName(desc ? item.substring(1) : item);
			if (field == null || field.getDbfield() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(ALIAS).append(field.getDbfield()).append(desc ? " desc" : " asc");
		}
		return sb.length() > 0 ? sb : null;
	}
}
