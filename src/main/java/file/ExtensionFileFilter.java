/*
 * Accepts every directory, and accepts files whose name ends with a listed extension in
 * all-lowercase or all-uppercase; a null or empty array accepts all.
 */
package file;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFileFilter implements FileFilter {

	private String[] extensionName;

	public ExtensionFileFilter(String[] extensionName) {
		this.extensionName = extensionName;
	}

	@Override
	public boolean accept(File pathname) {
		if (pathname.isDirectory())
			return true;

		if (extensionName != null && extensionName.length > 0) {
			for (int i = 0; i < extensionName.length; i++) {
				// With {"jpg"}, "a.JPG" and "a.jpg" pass but "a.Jpg" does not.
				if (pathname.getName().endsWith(
						extensionName[i].toLowerCase())
						|| pathname.getName().endsWith(extensionName[i].toUpperCase())) {
					return true;
				}
			}
		} else
			return true;

		return false;
	}

}
