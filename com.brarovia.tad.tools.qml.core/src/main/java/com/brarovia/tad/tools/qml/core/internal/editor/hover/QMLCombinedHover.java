/*
 * Merges the other registered QML hovers into one. getHoverRegion asks each hover, in sorted
 * descriptor order, for its region and info, and keeps the first hover that returns non-null info.
 * getHoverInfo2 and getHoverControlCreator then return that stored info and that hover's control
 * creator, so getHoverRegion must run first for each hover request. Each hover is handed this
 * hover's editor again before use.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLEditorHover;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;

public class QMLCombinedHover extends DefaultQMLEditorHover {
	private List<IQMLEditorHover> hoverList;
	/**
	 * Set by the last getHoverRegion call; null when no hover matched.
	 */
	private ITextHover selectedHover;
	private Object selectedInfo;
	
	public QMLCombinedHover(){
		hoverList = initializeHoverList();
	}
	
	@Override
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		checkTextHovers();
		return "";
	} 

	@Override
	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		return selectedInfo;
	}

	@Override
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		checkTextHovers();
		selectedHover = null;
		selectedInfo = null;
		
		for(IQMLEditorHover hover : hoverList){
			// Hovers without getHoverInfo2 cannot supply info and are never chosen.
			if(!(hover instanceof ITextHoverExtension2))
				continue;
			IRegion hoverRegion = hover.getHoverRegion(textViewer, offset);
			Object info = ((ITextHoverExtension2)hover).getHoverInfo2(textViewer, hoverRegion);
			if(info != null){
				selectedHover = hover;
				selectedInfo = info;
				return hoverRegion;
			}
		}
		
		// When no hover matches, the stored choice stays null, so getHoverInfo2 and
		// getHoverControlCreator both return null.
		return super.getHoverRegion(textViewer, offset);
	}

	@Override
	public String getID() {
		return QMLCorePlugin.ID_QML_COMBINED_HOVER;
	}

	@Override
	public IInformationControlCreator getHoverControlCreator() {
		if(selectedHover instanceof ITextHoverExtension){
			return ((ITextHoverExtension)selectedHover).getHoverControlCreator();
		}else
			return null;
	}
	
	
	private ArrayList<IQMLEditorHover> initializeHoverList() {
		ArrayList<IQMLEditorHover> hoverList = new ArrayList<IQMLEditorHover>();
		QMLEditorHoverDescriptor[] hoverDescriptors = QMLEditorHoverDescriptor.getSortedHoverDescriptors();
		for (int i= 0; i < hoverDescriptors.length; i++) {		
			
			// skip the combined hover itself
			if (getID().equals(hoverDescriptors[i].getId()))
				continue;			

			IQMLEditorHover hover = hoverDescriptors[i].getHover();
			if(hover != null){
				hover.setEditor(getEditor());
				hoverList.add(hover);
			}
		}
		return hoverList;
	}

	private void checkTextHovers(){
		if(hoverList == null)
			return;
		for (IQMLEditorHover hover : hoverList){
			if(hover != null)
				hover.setEditor(getEditor());
		}
	}	
	
}
