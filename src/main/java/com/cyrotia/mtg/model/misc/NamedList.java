package com.cyrotia.mtg.model.misc;

import java.util.List;

/**
 * A named attachment: its title, the short name of its file and the list of its file entries.
 */
public class NamedList {

	private String name;
	private String fileShortcut;
	private List<String> list;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileShortcut() {
		return fileShortcut;
	}

	public void setFileShortcut(String fileShortcut) {
		this.fileShortcut = fileShortcut;
	}

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}
}
