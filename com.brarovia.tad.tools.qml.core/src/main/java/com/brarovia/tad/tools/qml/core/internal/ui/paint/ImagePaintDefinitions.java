/*
 * Collects, from a QML model context, each declared instance whose component is or derives from
 * the image paint definition component, and records its instance ID and image source URL. update
 * rebuilds the list from scratch, so it must be called again after the model changes; the other
 * methods only read or empty that list. Paint.isValid uses contains to check that an indirect
 * paint reference names a known definition.
 */
package com.brarovia.tad.tools.qml.core.internal.ui.paint;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.IValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public class ImagePaintDefinitions {

    private List<ImgPaintDefinition> defs = new ArrayList<ImgPaintDefinition>();


    public void update(IQMLModelContext ctx) {
        // Clearing first makes each call replace the list rather than append, so IDs removed from
        // the model drop out.
        defs.clear();

        final Map<String, List<? extends IComponent>> idMap = ctx.getModel().getIDResolver().getDeclaredInstanceIDMap();
        final IComponentInfo imagePaintDefinitionInfo = ctx.getModelInfo().getComponentInfoForComponentID("bb::cascades::ImagePaintDefinition");

        String url;
        IValue value;
        for (Map.Entry<String, List<? extends IComponent>> entry : idMap.entrySet()) {
            // Only the first component listed under each ID is examined.
            final IComponent component = entry.getValue().get(0);
            if (!component.getComponentInfo().isOrIsDerivedFrom(imagePaintDefinitionInfo)) {
                // not image paint definition component
                continue;
            }
            value = component.getPropertyFor("imageSource").getValue();
            // A value that is not simple gives an empty URL but still adds the entry, so its ID
            // still counts for contains.
            if (value instanceof ISimpleValue) {
                url = ((ISimpleValue) value).getValue().toString();
            }
            else {
                url = "";
            }
            // A null image makes the constructor use the shared default icon.
            defs.add(new ImgPaintDefinition(null, component.getInstanceID(), url));
        }
    }


    public void clear() {
        defs.clear();
    }


    public int size() {
        return defs.size();
    }


    public boolean isEmpty() {
        return defs.isEmpty();
    }


    public Object[] getDefinitions() {
        // toArray returns a new array, so changing it leaves the list untouched.
        return defs.toArray();
    }


    /**
     * Linear scan with equals; the first matching ID ends the search.
     */
    public boolean contains(String instanceId) {
        for (ImgPaintDefinition imgPaintDefinition : defs) {
            if (imgPaintDefinition.instanceId.equals(instanceId)) {
                return true;
            }
        }
        return false;
    }

    public static class ImgPaintDefinition {
        public final Image image;
        public final String instanceId;
        public final String url;

        /**
         * Loaded once when the nested class is initialised and shared by every definition built
         * without an image.
         */
        private static final Image IMAGE_VIEW = QMLCorePlugin.getImage("icons/ui/image-view-sml.png");

        public ImgPaintDefinition(Image image, String instanceId, String url) {
            if (image == null) {
                this.image = IMAGE_VIEW;
            }
            else {
                this.image = image;
            }
            this.instanceId = instanceId;
            this.url = url;
        }

        @Override
        public String toString() {
            return instanceId + ": " + url;
        }
    }
}
