/*
 * Data model for the server's firmware version reply: a list of VersionInfo entries, each tying a
 * project string to a Version. A Version holds the code, download URI, checksum and the local file
 * path and size. Equality is layered. VersionInfo compares project and Version, and Version
 * compares only version_code and file_uri. Local fields such as id, file_path and file_size
 * therefore never affect matching, and the manager's list merge and the downloader's duplicate
 * checks depend on this.
 */
package com.welvetec.qdaccess.firmware;

import android.text.TextUtils;

import com.welvetec.opendoor.server.model.BaseResponse;

import java.io.File;
import java.util.List;

public class CheckVersionResult extends BaseResponse {

	private List<VersionInfo> version_info_list;

	/**
	 * Returns the stored list itself, so changes made by the caller reach this object.
	 */
	public List<VersionInfo> getVersion_info_list() { return version_info_list; }

	@Override
	public String toString() {
		return "CheckVersionResult{"+"version_info_list="+version_info_list+'}';
	}

	public static final class VersionInfo {
		/**
		 * Database id. It stays null until set and is not part of equals or hashCode.
		 */
		private Long id;
		private String project;	// 项目名称
		private Version version_info; //  版本信息

		public final Version getVersionInfo() {
			return version_info;
		}

		public final String getProject() {
			return project;
		}

		public final void setProject(String project) {
			this.project = project;
		}

		public final void setVersion_info(Version version) {
			version_info = version;
		}

		public final Long getId() {
			return id;
		}

		public final void setId(long id) {
			this.id = id;
		}

		/**
		 * Checks the file system on every call. The result is true only if version_info is set,
		 * file_path is non-empty and that file exists right now.
		 */
		public final boolean isEnable() {
			return version_info != null && !TextUtils.isEmpty(version_info.getFile_path()) && new File(version_info.getFile_path()).exists();
		}

		@Override
		public final boolean equals(Object o) {
			if(this == o) {
				return true;
			} else if(o != null && this.getClass() == o.getClass()) {
				VersionInfo that = (VersionInfo)o;
				if(this.project != null?!this.project.equals(that.project):that.project != null) {
					return false;
				}
				return this.version_info != null?this.version_info.equals(that.version_info):that.version_info == null;
			} else {
				return false;
			}
		}

		@Override
		public final int hashCode() {
			// Built from the same two fields as equals, so equal entries hash alike.
			int result = this.project != null?this.project.hashCode():0;
			result = 31 * result + (this.version_info != null?this.version_info.hashCode():0);
			return result;
		}

		@Override
		public final String toString() {
			return "VersionInfo{id=" + id + ", project='" + project + '\'' + ", version_info=" + version_info + '}';
		}
	}

	public static final class Version {
		private int version_code;
		private String file_uri;
		private String md5sum;
		private String version; // 版本号
		private String file_path;// 文件路径
		private int file_size;// 文件大小

		private int lowest_version_code;

		public final int getVersion_code() {
			return version_code;
		}

		public final void setVersion_code(int version_code) {
			this.version_code = version_code;
		}

		public final String getFile_uri() {
			return file_uri;
		}

		public final void setFile_uri(String file_uri) {
			this.file_uri = file_uri;
		}

		public final String getMd5sum() {
			return md5sum;
		}

		public final void setMd5sum(String md5sum) {
			this.md5sum = md5sum;
		}

		public final String getVersion() {
			return version;
		}

		public final void setVersion(String version) {
			this.version = version;
		}

		public final String getFile_path() {
			return file_path;
		}

		public final void setFile_path(String file_path) {
			this.file_path = file_path;
		}

		public final int getFile_size() {
			return file_size;
		}

		public final void setFile_size(int file_size) {
			this.file_size = file_size;
		}

		public final int getLowest_version_code() {
			return lowest_version_code;
		}

		public final void setLowest_version_code(int lowest_version_code) {
			this.lowest_version_code = lowest_version_code;
		}

		@Override
		public final boolean equals(Object o) {
			if(this == o) {
				return true;
			} else if(o != null && this.getClass() == o.getClass()) {
				Version version1 = (Version)o;
				if(this.version_code != version1.version_code) {
					return false;
				} else {
					return this.file_uri != null?this.file_uri.equals(version1.file_uri):version1.file_uri == null;
				}
			} else {
				return false;
			}
		}

		@Override
		public final int hashCode() {
			// Uses the same fields as equals.
			int result = this.version_code;
			result = 31 * result + (this.file_uri != null?this.file_uri.hashCode():0);
			return result;
		}

		@Override
		public final String toString() {
			return "Version{" + "version_code=" + version_code + ", lowest_version_code=" + lowest_version_code + ", file_uri='" + file_uri + '\'' + ", md5sum='" + md5sum + '\'' + ", version='" + version + '\'' + ", file_path='" + file_path + '\'' + ", file_size=" + file_size + '}';
		}
	}
}
