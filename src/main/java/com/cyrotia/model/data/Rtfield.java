package com.cyrotia.model.data;

/**
 * A field of an Rtable: the name a filter uses, its title, its kind and the database column
 * (dbfield) it is stored in.
 */
public class Rtfield {

	public static enum FTYPES {
		stri
	}

	public static enum DBTYPES {
		stri
	}

	private String name;
	private String title;
	private FTYPES ftype;
	private DBTYPES dbtype;
	private String dbfield;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public FTYPES getFtype() {
		return ftype;
	}

	public void setFtype(FTYPES ftype) {
		this.ftype = ftype;
	}

	public DBTYPES getDbtype() {
		return dbtype;
	}

	public void setDbtype(DBTYPES dbtype) {
		this.dbtype = dbtype;
	}

	public String getDbfield() {
		return dbfield;
	}

	public void setDbfield(String dbfield) {
		this.dbfield = dbfield;
	}
}
