/*
 * Mutable bean of four string fields, each with a getter and setter. Nothing is checked, so any
 * field may be null. The example and tests read them in the order accessIdentifer,
 * affiliatedGroupName, role, group.
 */
package com.alvivel.va.vo;

/**
 * 属性证书中的一项授权
 */
public class AttributeCertAuthVo {
	private String accessIdentifer;
	private String affiliatedGroupName;
	private String role;
	private String group;

	public String getAccessIdentifer() {
		return accessIdentifer;
	}

	public void setAccessIdentifer(String accessIdentifer) {
		this.accessIdentifer = accessIdentifer;
	}

	public String getAffiliatedGroupName() {
		return affiliatedGroupName;
	}

	public void setAffiliatedGroupName(String affiliatedGroupName) {
		this.affiliatedGroupName = affiliatedGroupName;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
