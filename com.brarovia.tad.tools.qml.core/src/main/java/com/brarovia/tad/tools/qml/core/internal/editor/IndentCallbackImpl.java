/*
 * Answers the QML parser's indentation queries against a JFace document: caret position, line
 * starts, blank lines, leading whitespace width, tab counts and line delimiters. The document
 * comes from a live source viewer, from a given document and range, or from a new document built
 * from a QML string. When no document is held, the queries return -1, an empty string, an empty
 * array or true instead of reading text.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.parser.IIndentCallBack;
import com.brarovia.tad.tools.qml.parser.TextRange;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;

public class IndentCallbackImpl implements IIndentCallBack{
	private ISourceViewer textViewer;
	private static final char[] CHARS_WHITESPACE = {' ', '\t'};
	private IDocument document;
	private TextRange textRange;

	public IndentCallbackImpl(ISourceViewer textViewer){
		this.textViewer = textViewer;
		if(textViewer != null){
			document = textViewer.getDocument();
		}
	}
	
	public IndentCallbackImpl(Document document, TextRange textRange){
		if(document != null){
			this.document = document;
		}
		if(textRange != null){
			this.textRange = textRange;
		}
	}
	public IndentCallbackImpl(ISourceViewer textViewer, String qmlString){
		this.textViewer = textViewer;
		if(textViewer != null){
			document = new Document(qmlString);
		}
	}
	/**
	 * The viewer's widget caret is used when a viewer is set; otherwise the start of the text
	 * range is used, and -1 means neither is set.
	 */
	public int getCurrentCursorPos(){	
		if(textViewer == null){
			if(textRange == null){
				return -1;
			}else{
				return textRange.getOffset();
			}
		}else{
			return textViewer.getTextWidget().getCaretOffset();
		}
	}

	public String getDocumentText(){
		String text = "";
		if(isDocumentExists()){
			text = document.get();
		}
		return text;
	}

	public boolean isDocumentExists(){
		boolean result = false;
		if(document != null){
			result = true;
		}
		return result;
	}
	
	/**
	 * An offset at or past the document length is returned unchanged, so the end of the text
	 * counts as its own line start. An offset the document rejects, such as a negative one, is
	 * logged and gives -1.
	 */
	public int findLineStartOffset(int offset){
		int result = -1;

		if(!isDocumentExists()){
			return result;
		}
		
		IRegion info = null;
		
		try {
			int len = document.getLength();
			if(offset >= len){
				return offset;
			}
			info = document.getLineInformationOfOffset(offset);
			result = info.getOffset();
		}catch(BadLocationException e){
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * A line holding only whitespace counts as empty, and with no document every line counts as
	 * empty.
	 */
	public boolean isEmptyLine(int offset){
		boolean result = false;

		if(!isDocumentExists()){
			return true;
		}
		
		IRegion info = null;
		
		try {
			int len = document.getLength();
			if(offset >= len){
				result = true;
			}
			info = document.getLineInformationOfOffset(offset);
			
			String s = document.get(info.getOffset(), info.getLength());

			if(s == null || s.trim().equals("")){
				result = true;
			}else{
				result = false;
			}
		}catch(BadLocationException e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Counts spaces and tabs from start until the first other character or end. For example, the
	 * text "\t  x" with start 0 and end 4 stops at offset 3 and gives 3. An unreadable offset
	 * reads as '\0', which also stops the count.
	 */
	public int findWhiteSpaceLength(int start, int end){
		if(!isDocumentExists()){
			return -1;
		}
		
		int offset=0;
		for (offset= start; offset < end; offset++) {
			char c= '\0';
			try {
				c = document.getChar(offset);
			}catch(BadLocationException e){
				e.printStackTrace();
			} 
			if (!isOneOf(CHARS_WHITESPACE, c))
				break;
		}
		return offset-start;
	}
	
	public int countTabsInDocument(int start, int end){
		if(!isDocumentExists()){
			return -1;
		}

		int numTabs = 0;
		for (int offset = start; offset < end; offset++) {
			char c= '\0';
			try {
				c = document.getChar(offset);
			} catch(BadLocationException e){
				e.printStackTrace();
			}

			if (c == '\t') {
				numTabs += 1;
			}
		}

		return numTabs;
	}
	
	/**
	 * Searches the given text, not the document, for the first of the document's legal line
	 * delimiters at or after start. The result is TextUtilities.indexOf's pair of delimiter index
	 * and position.
	 */
	public int[] getCurrentDelimiterIndex(String text, int start){
		if(!isDocumentExists()){
			return new int[0];
		}
		return TextUtilities.indexOf(document.getLegalLineDelimiters(), text, start);
	}
	
	private static boolean isOneOf(char[] chars, char character) {
		for (int i= 0; i < chars.length; i++)
			if (character == chars[i]) 
				return true;

		return false;
	}
}
