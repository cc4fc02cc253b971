package com.cyrotia.model.data;

import java.util.List;

/**
 * What a list request asks for: a filter, an order (field names, "-" in front for descending),
 * a page (limit, offset) and, in the answer, the total number of matches.
 */
public class Rlist {

	private Rcond filter;
	private List<String> order;
	private int limit;
	private int offset;
	private int total;

	public Rcond getFilter() {
		return filter;
	}

	public void setFilter(Rcond filter) {
		this.filter = filter;
	}

	public List<String> getOrder() {
		return order;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
