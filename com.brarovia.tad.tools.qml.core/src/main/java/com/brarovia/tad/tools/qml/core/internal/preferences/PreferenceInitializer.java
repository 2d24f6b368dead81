/*
 * Registers default values for the QML editor's preferences in the plug-in's preference store:
 * text colours and font styles per token kind, code-folding flags, typing auto-close options,
 * bracket matching, and the semantic validator's per-key defaults. initializeDefaultPreferences is
 * the AbstractPreferenceInitializer hook for filling in defaults. Each setDefault writes only the
 * default layer, so a value the user has saved still wins, and restoring defaults falls back to
 * these. Content-assist defaults are delegated to ContentAssistPreference, which receives the same
 * store.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.contentassistant.ContentAssistPreference;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializeDefaultPreferences() {
        // All defaults go into the one store owned by the core plug-in's shared instance, so code
        // reading these keys must query that same store.
        final IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();

        // StringConverter turns an RGB into the comma-separated text the store keeps, so gray
        // becomes "127,127,127"; readers convert it back the same way.
        final String black = StringConverter.asString(new RGB(0, 0, 0));
        final String gray = StringConverter.asString(new RGB(127, 127, 127));
        final String red = StringConverter.asString(new RGB(255, 0, 0));

        final String green = StringConverter.asString(new RGB(73, 114, 25));
        final String purple = StringConverter.asString(new RGB(121, 1, 123));
        final String brown = StringConverter.asString(new RGB(122, 45, 10));
        final String blue = StringConverter.asString(new RGB(0, 117, 133));

        // Default font color preference values 
        store.setDefault("comment.color", gray);
        store.setDefault("error.color", red);
        store.setDefault("others.color", black);
        store.setDefault("whitspace.color", black);
        store.setDefault("brace.color", black);
        store.setDefault("operator.color", black);
        store.setDefault("number.color", black);

        store.setDefault("signal.color", purple);
        store.setDefault("function.color", purple);
        store.setDefault("keyword.color", blue);
        store.setDefault("string.color", brown);
        store.setDefault("object.color", blue);
        store.setDefault("type.color", blue);

        store.setDefault("member.color", green);
        store.setDefault("invokable.color", purple);

        // Font styles are saved as the decimal text of SWT style constants (NORMAL is 0, BOLD and
        // ITALIC are separate bits), and every default here uses a single style rather than a
        // combination.
        final String AS_IS = String.valueOf(SWT.NORMAL);
        final String BOLD = String.valueOf(SWT.BOLD);
        final String ITALIC = String.valueOf(SWT.ITALIC);

        store.setDefault("comment.font", AS_IS);
        store.setDefault("error.font", AS_IS);
        store.setDefault("others.font", AS_IS);
        store.setDefault("whitspace.font", AS_IS);
        store.setDefault("brace.font", AS_IS);
        store.setDefault("operator.font", AS_IS);
        store.setDefault("number.font", AS_IS);

        store.setDefault("string.font", ITALIC);
        store.setDefault("object.font", BOLD);
        store.setDefault("type.font", AS_IS);
        store.setDefault("member.font", AS_IS);
        store.setDefault("keyword.font", AS_IS);
        store.setDefault("function.font", AS_IS);
        store.setDefault("signal.font", AS_IS);
        store.setDefault("invokable.font", AS_IS);

        store.setDefault("code.folding.enable", true);
        store.setDefault("code.folding.initial.header.comment", true);
        store.setDefault("code.folding.initial.comment", false);
        store.setDefault("code.folding.initial.object", false);
        store.setDefault("code.folding.initial.function", false);

        store.setDefault("editor.typing.close.strings", true);
        store.setDefault("editor.typing.close.brackets", true);
        store.setDefault("editor.typing.close.braces", true);
        store.setDefault("editor.typing.close.block.comments", true);
        // The pasting-action default is itself a key-like string naming the indent choice, so code
        // comparing the stored value must use this exact text.
        store.setDefault("editor.typing.pasting.action",
                "editor.typing.pasting.indent");

        // Annotation stuff
        store.setDefault("handleTemporaryProblems", true);

        // Editor stuff
        store.setDefault("matchingBrackets", true);
        // Written directly in the same "r,g,b" form that StringConverter produces for the colours
        // above.
        store.setDefault("matchingBracketsColor", "128,128,128");

        // Whitelisted identifiers
        store.setDefault("whitelit.identifiers", "");

        // Content assistance preferences stuff
        ContentAssistPreference.initializeDefaultValues(store);

        // Semantic validator preferences stuff
        for (final String key : QMLSemanticValidatorConstants.getAllKeys()) {
            // Every key reported by the validator constants gets its own default from
            // getDefaultValue, so a key added there receives a default here without changing this
            // loop.
            store.setDefault(key, QMLSemanticValidatorConstants.getDefaultValue(key));
        }

        // preprocess preview
        store.setDefault(QMLCorePlugin.PREF_PREPROCESS_PREVIEW, true);
    }
}
