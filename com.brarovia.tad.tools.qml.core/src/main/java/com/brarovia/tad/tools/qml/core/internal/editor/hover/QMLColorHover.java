/*
 * Shows a colour swatch when the pointer rests on a colour value in a QML editor. getHoverInfo2
 * calls resolveColor, which reads the AST inside context.readInSyncAccess. It recognises a string
 * literal, a two-part Color.X name, or a number or argument list inside a Color.create call, and
 * turns the extracted text into a Paint. The hover control creator wraps the presenter creator, so
 * the tooltip control can pass control to a toolbar-bearing presenter control. Both controls show
 * the Paint in a PaintSwatch.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.internal.ui.paint.ColorUtil;
import com.brarovia.tad.tools.qml.core.internal.ui.paint.Paint;
import com.brarovia.tad.tools.qml.core.internal.ui.paint.PaintSwatch;
import com.brarovia.tad.tools.qml.core.model.ColorHolder;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTNumber;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.AbstractReusableInformationControlCreator;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IInformationControlExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;

public class QMLColorHover extends DefaultQMLEditorHover {

    /**
     * Created lazily by getHoverControlCreator and then reused for every later hover.
     */
    IInformationControlCreator informationControlCreator;    
    IInformationControlCreator presenterControlCreator;
    
    @Override
    public String getID() {	
	    return QMLCorePlugin.ID_QML_COLOR_HOVER;
    }


	@Override
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		// The text form is unused; the colour travels as the Paint returned by getHoverInfo2.
		return "";
	}
		
	@Override
	public IInformationControlCreator getHoverControlCreator() {
		if(informationControlCreator == null)
            informationControlCreator = new HoverControlCreator(getInformationPresenterControlCreator());
        return informationControlCreator;
	}

	private IInformationControlCreator getInformationPresenterControlCreator(){
		if(presenterControlCreator == null)
			presenterControlCreator = new PresenterControlCreator();
		return presenterControlCreator;
	}
	
	/**
	 * Returns null when there is no compilation unit, when the element at the offset is not a
	 * recognised colour form, or when ColorUtil cannot parse the extracted text.
	 */
	public static Paint resolveColor(final IQMLModelContext context, final int caretOffset){
		return context.readInSyncAccess(new Callable<Paint>(){
			@Override
			public Paint call() {
				ASTQML qml = context.getCompilationUnit();
				if(qml != null){
					ASTElement elem = ASTUtils.getElementAtIndex(qml, caretOffset);
					String colorStringValue = null;
					ColorHolder colorHolder = null;
					
					if (elem instanceof ASTString){
						colorStringValue = ((ASTString)elem).getValue();
						colorHolder = ColorUtil.parseColorHolder(colorStringValue);    	
					}else if (elem instanceof ASTQualifiedName){
						// only two-part names such as Color.White are handled
						ASTQualifiedName qualifiedName = (ASTQualifiedName)elem;
						// Names with a different part count, or whose first part is not Color,
						// yield no colour.
						if (qualifiedName.getPartNum() == 2 && "Color".equals(qualifiedName.getPartAsString(0))){
							colorStringValue = qualifiedName.getPartAsString(1);
							colorHolder = ColorUtil.parseColorHolder(colorStringValue);
						}
					}else if(elem instanceof ASTNumber){   
						// A number counts only when its list's direct parent is the method
						// invocation itself.
						ASTMethodInvocation methodInvocation = getASTMethodInvocation((ASTNumber)elem);
						if(methodInvocation != null){
							colorStringValue = getColorString(methodInvocation);
							colorHolder = ColorUtil.parseColorHolder(colorStringValue);
						}
					}else if (elem instanceof ASTList) { 	
						ASTMethodInvocation methodInvocation = getASTMethodInvocation((ASTList<?>)elem);
						if(methodInvocation != null){
							colorStringValue = getColorString(methodInvocation);
							colorHolder = ColorUtil.parseColorHolder(colorStringValue);
						}
					}

					if (colorHolder != null) {
						return new Paint(colorHolder);
					}				
				}
				return null;
			}
		});
	}
		
	/**
	 * Builds the argument text for ColorUtil: each argument's value in order, separated by commas,
	 * so three numeric arguments give "a,b,c". Returns null for any call other than "Color.create"
	 * (matched by its full dotted ID) or for any non-number argument. A call with no arguments
	 * gives an empty string.
	 */
	private static String getColorString(ASTMethodInvocation invocation){
		ASTExpression method = invocation.getMethod();
		if(!(method instanceof ASTQualifiedName))
			return null;
		ASTQualifiedName qualifiedName = (ASTQualifiedName)method;
		if(!"Color.create".equals(qualifiedName.getID()))
			return null;
		ASTList<ASTExpression> args = invocation.getArgs();
		ASTExpression arg = null;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < args.size(); i++){
			arg = args.get(i);
			if(!(arg instanceof ASTNumber))
				return null;
			buffer.append(((ASTNumber)arg).getValue());
			// Keeps a comma off the last argument.
			if(i < args.size() - 1)
				buffer.append(",");
		}
		return buffer.toString();
	}

	private static ASTMethodInvocation getASTMethodInvocation(ASTNumber number){
		// returns the method invocation whose argument list contains the number, if any
		if(number == null)
			return null;
		ASTElement parent = number.getParent();
		if(!(parent instanceof ASTList))
			return null;
		return getASTMethodInvocation((ASTList<?>)parent);
	}
	
	/**
	 * Only the direct parent is checked, so a list nested deeper inside a call's arguments does
	 * not match.
	 */
	private static ASTMethodInvocation getASTMethodInvocation(ASTList<?> list){
		if(list == null)
			return null;
		ASTElement parent = list.getParent();
		if(!(parent instanceof ASTMethodInvocation))
			return null;
		return (ASTMethodInvocation)parent;
	}
	
	public static final class HoverControlCreator extends AbstractReusableInformationControlCreator {
		
        IInformationControlCreator fInformationPresenterControlCreator;
        
        /**
         * Constructor for HoverControlCreator
         * @param informationPresenterControlCreator 
         */
        public HoverControlCreator(IInformationControlCreator informationPresenterControlCreator) {        
        	fInformationPresenterControlCreator= informationPresenterControlCreator;
        }

		/*
		 * @see org.eclipse.jface.text.AbstractReusableInformationControlCreator#doCreateInformationControl(org.eclipse.swt.widgets.Shell)
		 */
        @Override
        public IInformationControl doCreateInformationControl(Shell parent) {
        		// Each control reports the presenter creator held by this factory, which links the
        		// tooltip to its presenter form.
        		ColorInformationControl control = new ColorInformationControl(parent, EditorsUI.getTooltipAffordanceString()) {
				
				@Override
				public IInformationControlCreator getInformationPresenterControlCreator() {
					return fInformationPresenterControlCreator;
				}
			};
        		control.setStatusText(EditorsUI.getTooltipAffordanceString());
        		return control;
		}
        
        /*
         * @see org.eclipse.jface.text.AbstractReusableInformationControlCreator#canReuse(org.eclipse.jface.text.IInformationControl)
         */
        @Override
		public boolean canReuse(IInformationControl control) {
        	// A control the base class rejects is not reused. An accepted control gets its status
        	// text set again before it is shown.
        	if (!super.canReuse(control)) {
        		return false;
        	}
        	
        	if (control instanceof IInformationControlExtension4) {
        		((IInformationControlExtension4)control).setStatusText(EditorsUI.getTooltipAffordanceString());
        	}
        	
        	return true;
        }
	}
	
	private static final class PresenterControlCreator extends AbstractReusableInformationControlCreator {
        /*
         * @see org.eclipse.jface.text.AbstractReusableInformationControlCreator#doCreateInformationControl(org.eclipse.swt.widgets.Shell)
         */
        @Override
        public IInformationControl doCreateInformationControl(Shell parent) {
			// The toolbar constructor builds the presenter variant instead of the status-text
			// variant.
			return new ColorInformationControl(parent,
                    new ToolBarManager(SWT.FLAT));
		}
	}

	public static class ColorInformationControl extends QMLHoverInformationControl implements
	IInformationControlExtension2 {

		private PaintSwatch paintSwatch;

		public ColorInformationControl(Shell parentShell, String statusFieldText) {
			super(parentShell, statusFieldText);
			create();
		}

		public ColorInformationControl(Shell parentShell, ToolBarManager toolBarManager) {
			super(parentShell, toolBarManager);
			create();
		}  


		@Override
		protected void createInformationContent() {
			// The swatch starts with Paint.UNDEFINED_PAINT until setInput supplies a colour. It
			// fills and grabs space in both directions.
			paintSwatch = new PaintSwatch(getParentComposite(), SWT.NONE, Paint.UNDEFINED_PAINT);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 0, 0);
			paintSwatch.setLayoutData(layoutData);
		}
		
		@Override
		public void setInput(Object input) {
			// Only Paint inputs are accepted here.
			Assert.isLegal(input instanceof Paint);
			super.setInput(input);
			if (input != null) {
				paintSwatch.setPaint((Paint)input);   
			}
		}    
		
	}    
	
	@Override
	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		// The start of the hover region is the offset of the element to inspect. A null result
		// means there is no colour at that offset.
		int caretOffset = hoverRegion.getOffset();

		IQMLModelContext context = QMLEditor.getContextFor(textViewer);
		return resolveColor(context,caretOffset);
	}
	
}
