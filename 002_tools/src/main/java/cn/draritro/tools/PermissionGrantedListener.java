/*
 * Callback contract receiving requested permission names together with their result strings.
 */
package cn.draritro.tools;

public interface PermissionGrantedListener {
	void onPermissionsResult(String[] permissions, String[] grantResults);
}
