package telrato;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders, so the user can move between them, and the files whose extension was added, in
 * any letter case.
 */
public class ExampleFileFilter extends FileFilter {
	private final List<String> extensions = new ArrayList<String>();

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
	}

	public String getDescription() {
		return "*." + String.join(", *.", extensions);
	}
}
