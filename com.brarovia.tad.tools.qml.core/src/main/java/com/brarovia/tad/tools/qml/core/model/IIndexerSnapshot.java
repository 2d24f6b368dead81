package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * An immutable state of an indexer.
 */
public interface IIndexerSnapshot {

	UIAResolver getUIAResolver();

	Collection<? extends IResource> getQMLFiles();

	/**
	 * The problems the indexer found, per file.
	 */
	Map<IFile, List<ISemanticAnnotation>> getAnnotations();

	Set<IFile> getImageFiles();
}
