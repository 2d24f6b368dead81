/*
 * Static helpers for an outline view of a component model: they move selected outline nodes into a
 * target component's properties or reorder them among siblings of one array value, select a newly
 * created object in the text viewer, and map folded editor offsets back to the full document. Both
 * move methods act only on the selected nodes at the shallowest depth. When insertionAction is not
 * CHECK_AND_ADD they only report whether the move is possible and leave the model unchanged.
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLProjectionViewer;
import com.brarovia.tad.tools.qml.core.internal.outline.semantic.SemanticOutlineNode;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionAction;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils.InsertionResult;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocumentInformationMapping;
import org.eclipse.jface.text.IDocumentInformationMappingExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;

public class SemanticModelUISupport {

	/**
	 * Returns true once any shallowest selected node finds a property of targetComponent whose
	 * type accepts its component info. Array-backed properties count only when their type is an
	 * array or they are the default property. In check mode the scan of a node's properties stops
	 * at the first match; CHECK_AND_ADD goes on through the target's remaining properties.
	 */
	public static final boolean moveToComponent(
		      IComponent targetComponent, List<?> selection, InsertionAction insertionAction) {
		    boolean result = false;
		    // Deeper nodes are skipped below: with depths 3, 2 and 2, only the two depth-2 nodes
		    // are handled.
		    int minComponents = getMinComponentsNumber(selection);
		    for (Iterator<?> i=selection.iterator(); i.hasNext(); ) {
		      SemanticOutlineNode<?> objectToMove = (SemanticOutlineNode<?>)i.next();
		      List<IComponent> components = SemanticModelUtils.gatherComponentsUpToRoot(objectToMove.getRelatedComponent());
		      if (components == null) {
		        continue;
		      }
		      int curCompNumber = components.size();
		      if (curCompNumber != minComponents) {
		        continue;
		      }
		      IComponent compToMove = objectToMove.getRelatedComponent();
		      IComponentInfo compInfo = compToMove.getComponentInfo();
		      for (IProperty property: targetComponent.getPropertyList()) {
		        if (property.getPropertyInfo().getTypeInfo().isComponentInfoAllowed(compInfo)) {
		          IValue value = property.getValue();
		          if (property.isArrayValueBased()) {
		            IArrayValue arrayValue = (IArrayValue)value;
		            if (!property.getPropertyInfo().getTypeInfo().isArray() && !property.isDefaultProperty()) {
		              continue;
		            }
		            result = true;
		            if (insertionAction == InsertionAction.CHECK_AND_ADD) {
		              // The component is detached from its current parent first, and then its
		              // component info is added to the array.
		              compToMove.removeFromParent();
		              arrayValue.addComponentValue(compInfo);
		            } else {
		              // Check mode: a fitting property is found, so only this node's property scan
		              // stops; the outer loop moves on to the next node.
		              break;
		            }
		          } else {
		            result = true;
		            if (insertionAction == InsertionAction.CHECK_AND_ADD) {
		              property.setComponentValue(compInfo);
		            } else {
		              break;
		            }
		          }
		        }
		      }
		    }
		    return result;
		  }

	/**
	 * Reorders siblings inside one array value. location LOCATION_BEFORE inserts before target,
	 * LOCATION_AFTER inserts after it, and any other value leaves the order unchanged.
	 */
	public static final boolean moveComponentInfoToArrayValue(
		      IArrayValue arrayValue, IComponent target, List<?> selection, int location, InsertionAction insertionAction) {
		    if (arrayValue == null || target == null) {
		      return false;
		    }
		    int minComponents = getMinComponentsNumber(selection);
		    boolean result = false;
		    IComponentOwner targetOwner = target.getOwner();
		    // The cast requires target to sit directly inside a component value; that value's
		    // owner is the container whose children may be reordered.
		    IValueOwner targetValueOwner = ((IComponentValue)targetOwner).getOwner();
		    // Moves are made on this copy and written back through reorder only at the end, so
		    // check mode never changes arrayValue.
		    List<IValue> list = new ArrayList<IValue>(arrayValue.getValueList());
		    int targetIndex = list.indexOf(targetOwner);
		    if (targetIndex < 0) {
		      return false;
		    }
		    // Counts the nodes already placed, so successive nodes land one after another in
		    // selection order.
		    int i=0;
		    for (Iterator<?> j=selection.iterator(); j.hasNext(); ) {
		      SemanticOutlineNode<?> objectToMove = (SemanticOutlineNode<?>)j.next();
		      IComponent compToMove = objectToMove.getRelatedComponent();
		      List<IComponent> components = SemanticModelUtils.gatherComponentsUpToRoot(objectToMove.getRelatedComponent());
		      if (components == null) {
		        continue;
		      }
		      int curCompNumber = components.size();
		      if (curCompNumber == minComponents && compToMove != null) {
		        IComponentOwner compToMoveOwner = compToMove.getOwner();
		        if (!(compToMoveOwner instanceof IComponentValue)) {
		          continue;
		        }
		        IComponentValue compToMoveValue = (IComponentValue)compToMoveOwner;
		        IValueOwner compToMoveValueOwner = compToMoveValue.getOwner();
		        // A selected node from another container makes the whole call return false, even
		        // if earlier nodes matched.
		        if (compToMoveValueOwner != targetValueOwner) {
		          return false;
		        } else {
		          int sourceIndex = list.indexOf(compToMoveOwner);
		          if (sourceIndex < 0) {
		            continue;
		          } else {
		            result = true;
		            if (insertionAction == InsertionAction.CHECK_AND_ADD) {
		              // With [A,B,C,D], target D at 3 and A at 0 dropped before it: removing A
		              // gives [B,C,D], and since 3 is not below 0, A goes in at index 2, giving
		              // [B,C,A,D].
		              switch (location) {
		                case ViewerDropAdapter.LOCATION_BEFORE: // insert before target
		                  list.remove(sourceIndex);
		                  if (targetIndex < sourceIndex) {
		                    list.add(targetIndex + i, compToMoveValue);
		                  } else {
		                    list.add((targetIndex > 0 ? targetIndex-1 : 0), compToMoveValue);
		                  }
		                  i++; // insert one by one
		                  break;
		                // With [A,B,C,D], target B at 1 and D at 3 dropped after it: removing D
		                // gives [A,B,C], and since 1 is below 3, D goes in at 1+1+0 = 2, giving
		                // [A,B,D,C].
		                case ViewerDropAdapter.LOCATION_AFTER: // insert after target
		                  list.remove(sourceIndex);
		                  if (targetIndex < sourceIndex) {
		                    list.add(targetIndex+1+i, compToMoveValue);
		                  } else {
		                    list.add(targetIndex, compToMoveValue);
		                  }
		                  i++; // insert one by one
		                  break;
		              }
		            } else {
		              break;
		            }
		          }
		        }
		      }
		    }
		    if (result && insertionAction == InsertionAction.CHECK_AND_ADD) {
		      arrayValue.reorder(list);
		    }
		    return result;
		  }

	/**
	 * Returns the smallest count of components from any selected node up to the root. It returns 0
	 * for a null or empty selection, and Integer.MAX_VALUE when no node's chain could be gathered,
	 * in which case no node matches in the callers.
	 */
	private static int getMinComponentsNumber(List<?> selection) {
	    if (selection == null || selection.size() == 0) {
	      return 0;
	    }
	    int minComponents = Integer.MAX_VALUE;
	    for (Iterator<?> i=selection.iterator(); i.hasNext(); ) {
	      SemanticOutlineNode<?> objectToMove = (SemanticOutlineNode<?>)i.next();
	      List<IComponent> components = SemanticModelUtils.gatherComponentsUpToRoot(objectToMove.getRelatedComponent());
	      if (components == null) {
	        continue;
	      }
	      int curCompNumber = components.size();
	      if (curCompNumber < minComponents) {
	        minComponents = curCompNumber;
	      }
	    }
	    return minComponents;
	  }

	/**
	 * Asks the insertion result which AST element to select for this source ID and, if there is
	 * one, selects its span in the viewer of the created object's model context; a start of 10 and
	 * a stop of 25 select 15 characters from offset 10.
	 */
	public static void selectCreatedObject(InsertionResult result, String selectionSourceID) {
        ASTElement astElementToSelect = result.selectCreatedObject(selectionSourceID);
        if (astElementToSelect != null) {
          IQMLModelContext context = result.getCreatedObject().getModel().getContext();
          SWTUtil.selectInTextViewer(context, TextRange.forOffsetLength(
                  astElementToSelect.getStartCharIndex(), astElementToSelect.getStopCharIndex() - astElementToSelect.getStartCharIndex()), false);
        }
  }
	
	/**
	 * Maps an offset in the viewer's visible, possibly folded text back to the full document; with
	 * 20 folded characters before it, image offset 50 becomes 70. In every other case imageOffset
	 * is returned unchanged: another viewer type, projection mode off, a mapping without image
	 * length, an offset outside [0, image length), or a BadLocationException.
	 */
	public static int getUnfoldedOffset(ITextViewer viewer, int imageOffset) {
	      int offset = imageOffset;
	      if (viewer != null && viewer instanceof QMLProjectionViewer) {
	        QMLProjectionViewer projectionViewer = (QMLProjectionViewer)viewer;
	        if (projectionViewer.isProjectionMode()) {
	          IDocumentInformationMapping mapping = projectionViewer.getDocumentMapping();
	          if (mapping != null && mapping instanceof IDocumentInformationMappingExtension) {
	            int len = ((IDocumentInformationMappingExtension)mapping).getImageLength();
	            if (imageOffset >= 0 && imageOffset < len) {
	              try {
					offset = mapping.toOriginOffset(imageOffset);
				} catch (BadLocationException e) {
					QMLCorePlugin.warning(e);
				}
	            }
	          }
	        }
	      }        
	      return offset;
	}
}
