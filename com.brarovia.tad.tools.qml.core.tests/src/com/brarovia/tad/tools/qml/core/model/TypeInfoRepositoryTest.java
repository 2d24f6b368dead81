/*
 * Checks how the type repository grades a value type against a required type, both for QML
 * bindings and for JavaScript. The types come from the bb.cascades components of a connected
 * project file. The single test connects the file and reads the model info once under read access.
 * It then compares component types, property types, built-in QML types and variant types through
 * getTypeMatch. assertMatch checks each grade pair in both scopes, with the QML result first.
 */
package com.brarovia.tad.tools.qml.core.model;

import static com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch.DIRECT;
import static com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch.FIRST_INDIRECT;
import static com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch.INDIRECT;
import static com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch.NONE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.core.IQMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch;
import com.brarovia.tad.tools.qml.core.tests.TestProjects;

public class TypeInfoRepositoryTest {

	private final IQMLDocumentProvider provider = QMLCoreAPI.getQMLDocumentProvider();
	private IProject project;
	private IFile file;
	private IModelInfo modelInfo;
	private ITypeInfoRepository types;

	@AfterEach
	public void tearDown() throws Exception {
		provider.disconnect(file);
		TestProjects.delete(project);
	}

	/**
	 * isArray true asks for the list form of the component type, the type a list property such as
	 * controls has.
	 */
	private ITypeInfo component(String id, boolean isArray) {
		return types.getTypeForComponentInfo(modelInfo.getComponentInfoForComponentID(id), isArray);
	}

	private ITypeInfo property(String componentID, String propertyID) {
		return modelInfo.getComponentInfoForComponentID(componentID).getPropertyInfoOrNullFor(propertyID).getTypeInfo();
	}

	/**
	 * Both scopes pass true as the third argument; the single check that passes false turns
	 * Control-for-Button from INDIRECT into NONE.
	 */
	private void assertMatch(TypeMatch qml, TypeMatch javascript, ITypeInfo required, ITypeInfo actual) {
		assertEquals(qml, types.getTypeMatch(required, actual, true, Scope.QML), required + " <- " + actual + " (QML)");
		assertEquals(javascript, types.getTypeMatch(required, actual, true, Scope.JAVASCRIPT), required + " <- " + actual);
	}

	/**
	 * How well values fit where the model's properties want them, graded as content assist ranks
	 * its proposals.
	 */
	@Test
	public void typesOfTheModelMatchAsContentAssistRanksThem() throws Exception {
		project = TestProjects.createQMLProject("typeMatch", "assets/main.qml");
		file = project.getFile("assets/main.qml");
		provider.connect(file);
		// The model info is fetched once inside readInSyncAccess and kept for the whole test.
		modelInfo = provider.getQMLModelContext(file).readInSyncAccess(() -> provider.getQMLModelContext(file)
				.getModelInfo());
		types = modelInfo.getTypeRepository();

		ITypeInfo control = component("bb::cascades::Control", false);
		ITypeInfo button = component("bb::cascades::Button", false);
		ITypeInfo label = component("bb::cascades::Label", false);
		ITypeInfo controls = property("bb::cascades::Container", "controls");
		ITypeInfo alignment = property("bb::cascades::Control", "horizontalAlignment");
		ITypeInfo imageSource = property("bb::cascades::Button", "imageSource");
		ITypeInfo text = property("bb::cascades::Label", "text");

		// The controls property type is the array form of Control, and its item type is Control
		// itself.
		assertEquals(component("bb::cascades::Control", true), controls);
		assertEquals(control, types.getArrayItemType(controls));
		// Arguments go required first, then actual: a Button where a Control is wanted fits
		// directly, the reverse only indirectly.
		assertMatch(DIRECT, DIRECT, control, button);
		assertMatch(INDIRECT, INDIRECT, button, control);
		assertEquals(NONE, types.getTypeMatch(button, control, false, Scope.QML));
		// A single object may be bound to a list property in QML only.
		assertMatch(DIRECT, INDIRECT, controls, button);
		assertMatch(DIRECT, DIRECT, controls, component("bb::cascades::Button", true));
		// An array of Buttons where one Button is wanted is refused in QML but indirect in
		// JavaScript.
		assertMatch(NONE, INDIRECT, button, component("bb::cascades::Button", true));
		// An object leads to a string through a string property.
		assertMatch(FIRST_INDIRECT, FIRST_INDIRECT, text, label);
		// A Label leads to a date only INDIRECT, while to a string it is FIRST_INDIRECT.
		assertMatch(INDIRECT, INDIRECT, ITypeInfoRepository.QML_DATE, label);

		// A string for imageSource fits directly in QML but only indirectly in JavaScript.
		assertMatch(DIRECT, INDIRECT, imageSource, ITypeInfoRepository.QML_STRING);
		assertMatch(DIRECT, DIRECT, ITypeInfoRepository.QML_INT, ITypeInfoRepository.QML_REAL);
		assertMatch(NONE, INDIRECT, ITypeInfoRepository.QML_INT, ITypeInfoRepository.QML_STRING);
		assertMatch(INDIRECT, INDIRECT, text, ITypeInfoRepository.QML_BOOL);
		// For the enum-typed alignment, an int fits indirectly, while a string or the other
		// alignment enum does not fit; the enum itself reads as a real directly but not as a bool.
		assertMatch(INDIRECT, INDIRECT, alignment, ITypeInfoRepository.QML_INT);
		assertMatch(NONE, NONE, alignment, ITypeInfoRepository.QML_STRING);
		assertMatch(NONE, NONE, alignment, property("bb::cascades::Control", "verticalAlignment"));
		assertMatch(DIRECT, DIRECT, ITypeInfoRepository.QML_REAL, alignment);
		assertMatch(NONE, NONE, ITypeInfoRepository.QML_BOOL, alignment);
		IEnumInfo alignmentEnum = alignment.getEnumInfoOrNull();
		// The type of an enum value is the enum property's own type.
		assertEquals(alignment, types.getTypeForAtomInfo(alignmentEnum.getEnumValueInfoList().get(0)));

		// A variant of bool and Control takes a Button directly; a string fits it only in
		// JavaScript.
		ITypeInfo boolOrControl = types.getVariantType(List.of(ITypeInfoRepository.QML_BOOL, control), false);
		assertMatch(DIRECT, DIRECT, boolOrControl, button);
		assertMatch(NONE, INDIRECT, boolOrControl, ITypeInfoRepository.QML_STRING);
		// VARIANT accepts a string directly, while a variant where a Control is wanted is only
		// indirect, and VOID fits no variant.
		assertMatch(DIRECT, DIRECT, ITypeInfoRepository.VARIANT, ITypeInfoRepository.QML_STRING);
		assertMatch(INDIRECT, INDIRECT, control, ITypeInfoRepository.VARIANT);
		assertMatch(NONE, NONE, ITypeInfoRepository.VARIANT, ITypeInfoRepository.VOID);
		// A null actual type is graded INDIRECT in both scopes.
		assertMatch(INDIRECT, INDIRECT, control, null);
	}
}
