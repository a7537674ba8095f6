/*
 * Plain holder for an update check result: whether a newer version exists, its name, a url and a
 * description, with getters and setters and no logic.
 */
package com.talvifen.doorapp.bean;

/**
 * 版本信息
 */
public class VersionInfo {

	private boolean hasNewVersion;
	private String versionName;
	private String url;
	private String versionDesc;

	public boolean isHasNewVersion() {
		return hasNewVersion;
	}

	public void setHasNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersionDesc() {
		return versionDesc;
	}

	public void setVersionDesc(String versionDesc) {
		this.versionDesc = versionDesc;
	}
}
