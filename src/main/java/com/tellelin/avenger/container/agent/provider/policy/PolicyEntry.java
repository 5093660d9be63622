/*
 * Holds one policy in memory: its identifiers, names, a description and six privilege flags that
 * parallel the integer privilege columns of the POLICY table.
 */
package com.tellelin.avenger.container.agent.provider.policy;

/**
 * No fields exist for the table's LAST_MODIFIED or UPLOAD_TO_SP columns, so an entry does not
 * carry those values.
 */
public class PolicyEntry {

	private long id;
	private String name;
	private long rid;
	private String app_name;
	private String description;
	/**
	 * Every flag starts false, matching the POLICY_PRIV_OFF_VALUE default of 0 that the table
	 * gives rows inserted without these columns.
	 */
	private boolean wipe_on_jailbreak = false;
	private boolean copy_paste = false;
	private boolean email_link = false;
	private boolean email_doc = false;
	private boolean print = false;
	private boolean open_in = false;

	/**
	 * Accessors only store and return values; no range or null checks are applied.
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getRid() {
		return rid;
	}

	public void setRid(long rid) {
		this.rid = rid;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isWipe_on_jailbreak() {
		return wipe_on_jailbreak;
	}

	public void setWipe_on_jailbreak(boolean wipe_on_jailbreak) {
		this.wipe_on_jailbreak = wipe_on_jailbreak;
	}

	public boolean isCopy_paste() {
		return copy_paste;
	}

	public void setCopy_paste(boolean copy_paste) {
		this.copy_paste = copy_paste;
	}

	public boolean isEmail_link() {
		return email_link;
	}

	public void setEmail_link(boolean email_link) {
		this.email_link = email_link;
	}

	public boolean isEmail_doc() {
		return email_doc;
	}

	public void setEmail_doc(boolean email_doc) {
		this.email_doc = email_doc;
	}

	public boolean isPrint() {
		return print;
	}

	public void setPrint(boolean print) {
		this.print = print;
	}

	public boolean isOpen_in() {
		return open_in;
	}

	public void setOpen_in(boolean open_in) {
		this.open_in = open_in;
	}

}
