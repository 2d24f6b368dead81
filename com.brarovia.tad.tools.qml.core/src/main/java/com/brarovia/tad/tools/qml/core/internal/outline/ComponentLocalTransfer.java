package com.brarovia.tad.tools.qml.core.internal.outline;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drag and drop transfer of components within the outline. It carries the component ID of the
 * dragged component as a String; the drop moves the outline's selection. The type name is unique
 * to this session, so nothing can be dropped from another one.
 */
public class ComponentLocalTransfer extends ByteArrayTransfer {

	private static final String TYPE_NAME = "com.brarovia.tad.tools.qml.core.componentLocal" + System.currentTimeMillis();
	private static final int TYPE_ID = registerType(TYPE_NAME);
	private static final ComponentLocalTransfer INSTANCE = new ComponentLocalTransfer();

	private ComponentLocalTransfer() {
	}

	public static ComponentLocalTransfer getInstance() {
		return INSTANCE;
	}

	@Override
	public void javaToNative(Object object, TransferData transferData) {
		if (object instanceof String && isSupportedType(transferData)) {
			super.javaToNative(((String) object).getBytes(StandardCharsets.UTF_8), transferData);
		}
	}

	@Override
	public Object nativeToJava(TransferData transferData) {
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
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
