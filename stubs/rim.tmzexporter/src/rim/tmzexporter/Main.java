/*
 * Stand-in for the theme exporter: a .tmz theme is a zip archive; its files, other than XML
 * descriptors, are the resources, and the generated QML shows each image resource.
 */
package rim.tmzexporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Main {
	public enum ExportTypes {
		QML
	}

	/**
	 * Returns the relative paths of the resources in the theme.
	 */
	public static String[] listAvailableResources(File tmz) throws IOException, SAXException, ParserConfigurationException {
		try (ZipFile zip = new ZipFile(tmz)) {
			List<String> names = new ArrayList<>();
			for (ZipEntry entry : resources(zip)) {
				names.add(entry.getName());
			}
			return names.toArray(new String[names.size()]);
		}
	}

	/**
	 * Hands each resource to the output and returns a snippet that refers to them with the prefix.
	 */
	public static String generateSnippet(ExportTypes type, File tmz, String uriPrefix, OutputDescriptor out) throws IOException, SAXException, ParserConfigurationException {
		try (ZipFile zip = new ZipFile(tmz)) {
			StringBuilder snippet = new StringBuilder("Container {\n");
			for (ZipEntry entry : resources(zip)) {
				out.createFile(entry.getName(), zip.getInputStream(entry));
				snippet.append("    ImageView {\n        imageSource: \"").append(uriPrefix).append(entry.getName()).append("\"\n    }\n");
			}
			return snippet.append("}\n").toString();
		}
	}

	private static List<ZipEntry> resources(ZipFile zip) {
		List<ZipEntry> result = new ArrayList<>();
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			if (!entry.isDirectory() && !entry.getName().toLowerCase().endsWith(".xml")) {
				result.add(entry);
			}
		}
		return result;
	}
}
