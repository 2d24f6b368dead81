/*
 * Stand-in for the theme exporter's output callback: receives each exported resource.
 */
package rim.tmzexporter;

import java.io.InputStream;

public abstract class OutputDescriptor {
	public abstract void createFile(String relativePath, InputStream data);
}
