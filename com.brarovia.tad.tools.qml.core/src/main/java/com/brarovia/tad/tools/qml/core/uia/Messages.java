package com.brarovia.tad.tools.qml.core.uia;

import org.eclipse.osgi.util.NLS;

/**
 * this class is responsible for converting the values in messages.properties to
 * fields in this class, for example, "AssetMonitor_No_Default_Asset_Msg" in
 * messages.properties corresponds to the field
 * "AssetMonitor_No_Default_Asset_Msg" in this class.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.core.uia.messages"; //$NON-NLS-1$

	/**
	 * Each field is filled from the key of the same name in the bundle, so renaming a field
	 * requires renaming its key; values are NLS.bind patterns.
	 */
	public static String AssetMonitor_No_Default_Asset_Msg;


	public static String AssetMonitor_Asset_Name_Too_Long_Msg;
	
	public static String AssetMonitor_Asset_Has_Too_Many_Entries_Msg;
	
	public static String AssetMonitor_Qml_Not_In_Assets_Msg;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
