package com.cyrotia.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter condition: a field (name) compared with values (eq, like), or a group of conditions
 * (and) that must all hold.
 */
public class Rcond {

	public static enum OPERATIONS {
		eq, like, and
	}

	private String name;
	private OPERATIONS type;
	private List<String> values;
	private List<Rcond> conds;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OPERATIONS getType() {
		return type;
	}

	public void setType(OPERATIONS type) {
		this.type = type;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	/**
	 * Never null: an empty list is created on first access, so conditions can be added to it.
	 */
	public List<Rcond> getConds() {
		if (conds == null) {
			conds = new ArrayList<Rcond>();
		}
		return conds;
	}

	public void setConds(List<Rcond> conds) {
		this.conds = conds;
	}
}
