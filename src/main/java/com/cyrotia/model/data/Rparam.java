package com.cyrotia.model.data;

/**
 * The value bound to one placeholder of a condition made by Rtable.makeRelConds, with the
 * column's type and the operation it is used in.
 */
public class Rparam {

	private Object value;
	private Rtfield.DBTYPES type;
	private Rcond.OPERATIONS operation;

	public Rparam(Object value, Rtfield.DBTYPES type, Rcond.OPERATIONS operation) {
		this.value = value;
		this.type = type;
		this.operation = operation;
	}

	public Object getValue() {
		return value;
	}

	public Rtfield.DBTYPES getType() {
		return type;
	}

	public Rcond.OPERATIONS getOperation() {
		return operation;
	}
}
