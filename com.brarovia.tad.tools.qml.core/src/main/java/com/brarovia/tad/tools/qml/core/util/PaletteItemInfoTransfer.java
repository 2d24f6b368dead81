package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.model.PaletteItemID;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag and drop transfer of a palette item, as a {@link PaletteItemID}. The ID travels as the UTF-8
 * bytes of its string.
 */
public class PaletteItemInfoTransfer extends ByteArrayTransfer {

    private static final String TYPE_NAME = "com.brarovia.tad.tools.qml.core.paletteItemID"; //$NON-NLS-1$
    private static final int TYPE_ID = registerType(TYPE_NAME);
    private static final PaletteItemInfoTransfer INSTANCE = new PaletteItemInfoTransfer();

    private PaletteItemInfoTransfer() {
    }

    public static PaletteItemInfoTransfer getInstance() {
        return INSTANCE;
    }

    /**
     * Writes a PaletteItemID with a non-null ID; any other object is not transferred.
     */
    @Override
    public void javaToNative(Object object, TransferData transferData) {
        if (object instanceof PaletteItemID && ((PaletteItemID) object).getID() != null && isSupportedType(transferData)) {
            super.javaToNative(((PaletteItemID) object).getID().getBytes(StandardCharsets.UTF_8), transferData);
        }
    }

    /**
     * @return the transferred PaletteItemID, or null when there is no data
     */
    @Override
    public Object nativeToJava(TransferData transferData) {
        byte[] bytes = (byte[]) super.nativeToJava(transferData);
        return bytes == null ? null : new PaletteItemID(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    @Override
    protected int[] getTypeIds() {
        return new int[] { TYPE_ID };
    }
}
