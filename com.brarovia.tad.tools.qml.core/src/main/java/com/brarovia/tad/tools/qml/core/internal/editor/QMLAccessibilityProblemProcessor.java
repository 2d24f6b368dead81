/*
 * Offers quick fixes for problem id 11, a component that has no accessibility property set. For
 * each distinct problem id among the locations, it adds a proposal that turns this check off. It
 * then walks the current QML tree under read access to find the object whose id name starts at the
 * problem offset, and looks up that object's component info. It adds one proposal to insert each
 * accessibility property name that the component lists.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.HardCodedModelData;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.source.ISourceViewer;

public class QMLAccessibilityProblemProcessor implements IQuickFixProcessor {
	    
    public boolean hasCorrections(int problemId) {
    	// problem id of a component without any accessibility property set
    	if (problemId == 11) {
    		return true;
    	}
    	
		return false;
    }
    
    public ICompletionProposal[] getCorrections(IInvocationContext context, ProblemLocation[] locations) throws CoreException {
    	if (locations == null || locations.length == 0) {
    		return null;
    	}
    	
    	// Only the first location of each problem id is processed. For example, ids 11, 11 and 4
    	// process the first 11 and the 4, and the 4 adds nothing. A second id-11 marker at another
    	// offset therefore gets no property proposals of its own.
    	HashSet<Integer> handledProblems= new HashSet<Integer>(locations.length); // mark all problems for which we have evaluated the quick assist
    	ArrayList<ICompletionProposal> proposals= new ArrayList<ICompletionProposal>();
    	for (int i= 0; i < locations.length; i++) {
    		ProblemLocation location= locations[i];
    		Integer id= new Integer(location.getProblemId());
    		if (handledProblems.add(id)) { // if problem not yet handled
    			process(context, location, proposals);
    		}
    	}
    	return proposals.toArray(new ICompletionProposal[proposals.size()]);
    }

    private void process(IInvocationContext context, ProblemLocation problem, Collection<ICompletionProposal> proposals) throws CoreException {
        if (hasCorrections(problem.getProblemId())) {
        	proposals.add(new DisableAccessibilityProblemCheckingProposal());
        	
        	// The context is cast, so callers must pass an object that also implements
        	// IQuickAssistInvocationContext.
        	IQuickAssistInvocationContext invocationContext = (IQuickAssistInvocationContext)context;
        	ISourceViewer sourceViewer = invocationContext.getSourceViewer();
            final IQMLModelContext modelContext = QMLEditor.getContextFor(sourceViewer);
            
            final List<String> propertyNames = new ArrayList<String>();
            // The tree is walked inside the context's read access, and the loop below uses
            // whatever names the runnable added to the list.
            modelContext.readAccess(new Runnable() {
				public void run() {
		        	ASTQML qml = modelContext.getCompilationUnit();
		        	qml.accept(new ASTVisitor.Adapter() {
		    			public ASTVisitor.State visit(ASTQMLObject element) {
		    				final ASTName id = element.getObjectID();
		    				// An object matches when its id name starts exactly at the marker
		    				// offset. The first match ends the walk, and a component unknown to
		    				// the model info ends it without adding any names.
		    				if (id.getStartCharIndex() == problem.getOffset()) {
		    					String idStr = id.getAsString();
		    					IBaseComponentInfo componentInfo = modelContext.getModelInfo().getComponentInfoOrNullForQMLName(idStr);
		    					if (componentInfo == null) {
		    						return ASTVisitor.State.ABORT;
		    					}
		    					String[] properties = HardCodedModelData.getAccessibilityPropertyNames(componentInfo);
		    					for (int i = 0; i < properties.length; i++) {
									propertyNames.add(properties[i]);
								}
		    					return ASTVisitor.State.ABORT;
		    				}
		    				return ASTVisitor.State.CONTINUE;
		    			}    				
		        	});
				}
            });
           
            for (String propName : propertyNames) {
        		AddAccessibilityPropertyProposal.Type type = null;
        		// Names containing "labelledBy" get an ID-type proposal, and all other names get a
        		// STRING-type proposal.
        		if (propName.contains("labelledBy")) {
        			type = AddAccessibilityPropertyProposal.Type.ID;
        		} else {
        			type = AddAccessibilityPropertyProposal.Type.STRING;
        		}
            	
                proposals.add(new AddAccessibilityPropertyProposal(modelContext, problem, propName, type));            	
            }
            
        }
    }
}
