package com.mitavio.util;

import java.io.Serializable;

/**
 * One disk: its name, and its total and free space in bytes.
 */
public class DiskInfo implements Serializable {

	/**
	 * The fixed serial id keeps serialized instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 5290394710928376410L;
	private String name;
	private long total;
	private long free;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getFree() {
		return free;
	}

	public void setFree(long free) {
		this.free = free;
	}
}
