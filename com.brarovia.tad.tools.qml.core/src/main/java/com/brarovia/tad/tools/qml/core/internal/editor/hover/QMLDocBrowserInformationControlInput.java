/*
 * Holds HTML and a URL for a browser information control and has no previous input. Missing HTML
 * reads as an empty string, and the input element falls back to the URL.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import org.eclipse.jface.internal.text.html.BrowserInformationControlInput;

public class QMLDocBrowserInformationControlInput extends
		BrowserInformationControlInput {
	
	private final String html;
	private final String url;

	public QMLDocBrowserInformationControlInput(String html, String url) {
		super(null);
		this.html = html;
		this.url = url;
	}
	@Override
	public String getHtml() {
		return html != null ? html : "";
	}
	
	public String getUrl(){
		return url;
	}
	
	@Override
	public Object getInputElement() {
		return html != null ? html : url;
	}
	
	@Override
	public String getInputName() {
		return "";
	}

}
