/*
 * A single-line filter field that shows a faded "Filter..." placeholder while it is empty and
 * unfocused, and reports edits and Enter presses to the listener. The placeholderShown flag
 * records whether the Text holds the placeholder rather than user input. Text set by the code goes
 * through setTextNoNotify, so swapping the placeholder in or out never reaches the listener.
 * Gaining focus removes the placeholder, and losing focus restores it if the field is empty. The
 * constructor ends by applying it to the new, empty field.
 */
package com.brarovia.tad.tools.qml.core.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public final class SearchForPanel extends Composite {

    private final Text text;
    private final Color fadedTextColor;
    private final Font fadedTextFont;
    /**
     * Set to false only inside setTextNoNotify; the modify listener checks it so that text changes
     * made by the code are not reported as searches.
     */
    private boolean allowTextModifiedEvents = true;
    /**
     * While true, text.getText() returns the placeholder, not user input, so getSearchFor and
     * clearSearchFor must check this first.
     */
    private boolean placeholderShown = false;
    private final ISearchForListener listener;

    public interface ISearchForListener {

        void notifySearchForModified(String searchFor);

        void notifySearchForConfirmed();

    };

    /**
     * Constructor
     * 
     * @param parent
     *            the parent composite
     * @param listener
     *            notified when the search text changes or is confirmed
     */
    public SearchForPanel(Composite parent, final ISearchForListener listener) {
        super(parent, SWT.NONE);
        this.listener = listener;
        FillLayout layout = new FillLayout();
        layout.marginHeight = 3;
        setLayout(layout);

        text = new Text(this, SWT.SINGLE | SWT.BORDER);

        ModifyListener modify = new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                if (allowTextModifiedEvents) {
                    notifySearchForTextModifiedListener();
                }
            }
        };

        text.addModifyListener(modify);

        text.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                notifyFocusLost();
            }

            @Override
            public void focusGained(FocusEvent e) {
                notifyFocusGained();
            }
        });

        text.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                // Escape empties the field; the listener hears of it only if there was text, and
                // doit is set to false so the key is not processed further.
                if (e.keyCode == SWT.ESC) {
                    clearSearchFor();
                    e.doit = false;
                }
            };
        });

        // Only Enter counts as confirmation. The event is not vetoed, so traversal still goes
        // ahead.
        text.addTraverseListener(new TraverseListener() {

            @Override
            public void keyTraversed(TraverseEvent e) {
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    listener.notifySearchForConfirmed();
                }
            }
        });

        fadedTextColor = SWTUtil.getFadedTextColor(text);
        FontData fontData = text.getFont().getFontData()[0];
        // Same face and height as the field's font but with normal style; this panel creates the
        // font, so the dispose listener below releases it.
        fadedTextFont = new Font(text.getDisplay(), new FontData(fontData.getName(), fontData.getHeight(), SWT.NORMAL));

        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (fadedTextFont != null) {
                    fadedTextFont.dispose();
                }
            }
        });

        // The new Text is empty, so this shows the placeholder straight away.
        notifyFocusLost();
    }

    public void clearSearchFor() {
        clearSearchFor(true);
    }

    public void clearSearchFor(boolean notify) {

        // With the placeholder shown the search is already empty, so there is nothing to clear or
        // report.
        if (!placeholderShown) {
            String value = text.getText();
            if (!TypeUtil.isEmptyOrNull(value)) {
                // Cleared silently so the listener is told at most once, and only when notify is
                // true; for example, "abc" with notify true ends in one
                // notifySearchForModified("") call.
                setTextNoNotify("");

                if (notify) {
                    notifySearchForTextModifiedListener();
                }
            }

            // A focused field stays blank for typing; an unfocused one gets the placeholder back.
            if (!text.isFocusControl()) {
                notifyFocusLost();
            }
        }
    }

    public String getSearchFor() {
        return placeholderShown
               ? ""
               : text.getText();
    }

    private void notifySearchForTextModifiedListener() {
        listener.notifySearchForModified(getSearchFor());
    }

    private void notifyFocusLost() {
        String value = text.getText();
        if (TypeUtil.isEmptyOrNull(value)) {
            placeholderShown = true;
            text.setForeground(fadedTextColor);
            text.setFont(fadedTextFont);
            setTextNoNotify("Filter...");
        }
    }

    private void notifyFocusGained() {
        if (placeholderShown) {
            placeholderShown = false;
            // Passing null restores the widget's default colour and font.
            text.setForeground(null);
            text.setFont(null);
            setTextNoNotify("");
        }
    }

    private void setTextNoNotify(String newText) {
        allowTextModifiedEvents = false;
        text.setText(newText);
        allowTextModifiedEvents = true;
    }

    @Override
    public boolean isFocusControl() {
        // Focus belongs to the inner Text, so the panel reports that widget's focus state.
        return text.isFocusControl();
    }
}
