/*
 * Rewrites each typed or pasted editor command for QML text before it reaches the document.
 * customizeDocumentCommand picks one handler for each command. Pastes are re-parsed and
 * reformatted or reindented. Enter keeps the line's indentation and may indent one more level or
 * insert a closing bracket, brace or block-comment end. Tab and closing tokens adjust leading
 * whitespace, and Backspace inside leading whitespace removes up to one indent level. Enter
 * handling scans the line backwards for an opener or closer, then looks up AST elements in the
 * editor's model under readInSyncAccess, with results carried between helpers through instance
 * fields.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTBranch;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;
import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MissingTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.UnwantedTokenException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.swt.SWT;

/**
 * Adjusts typed text, Enter, Tab, backspace and pastes for the QML editor. Helpers hand results to
 * each other through the fields position, isSkipped, element, elementType and blockCommentPosType
 * within one command, so they must run in the order shown.
 */
public class QMLAutoEditStrategy implements IAutoEditStrategy
{
    public static final String SYSTEM_LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$

    private static final char[] CHARS_WHITESPACE = new char[] { ' ', '\t' };
    /**
     * When one of these is the last opener on the line before the caret, the new line gets one
     * extra indent level, unless the element there is a string or comment.
     */
    private static final char[] CHARS_TO_INDENT_TO_RIGHT = new char[] { '{', '(', '[',
            ':' };
    /**
     * A ':' indents only when nothing but whitespace or comment characters follows it before the
     * caret, so "width:" indents and "width: 10" does not.
     */
    private static final char[] CHARS_TO_INDENT_TO_RIGHT_WITHOUT_OTHER_ONLY = new char[] {':'};
    /**
     * Closers and quotes that, when met first in the backward scan, stop it with a BLOCKED result
     * instead of indenting.
     */
    private static final char[] CHARS_TO_BLOCK_INDENT_TO_RIGHT = new char[] { '}', ')',
            ']', '"', '\'' };
    /**
     * A closer typed right after only leading whitespace removes up to one indent level first.
     */
    private static final String[] STRINGS_TO_INDENT_TO_LEFT_ON_EMPTY_LINE = new String[] {
            "}", ")", "]" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    private static final String STRING_BREAK = "break"; //$NON-NLS-1$
    /**
     * Stored as opener then closer, so even indexes hold openers and the following odd index holds
     * their partner; the loops in autoIndentAfterNewLine step through it by these pairs.
     */
    private static final char CHARS_TO_CLOSE_MATCH[] = { '{', '}', '[', ']', '(', ')',
            '"', '\"' };
    private static final char[] CHARS_OF_COMMENT = new char[] { '/', '*' };
    /**
     * Set by isBlockComment and read by autoIndentBlockComment to decide how the new comment line
     * is built.
     */
    private static final int BLOCK_COMMENT_POS_NONE = 0;
    private static final int BLOCK_COMMENT_POS_HEAD = 1;
    private static final int BLOCK_COMMENT_POS_BODY = 2;
    private static final int BLOCK_COMMENT_POS_END = 3;
    private final QMLEditor editor;
    /**
     * Offset passed from one helper to the next; depending on the last writer it is a comment
     * marker, an element start, a switch start or the clamped caret.
     */
    private int position;
    /**
     * True only when the last skipToElementStart or skipToSwitchStartAfterBreak moved position
     * onto an AST element's start.
     */
    private boolean isSkipped;
    private int elementType;
    /**
     * Element found by resolveElementAndElementType; needsCloseToken and isNewComment read it
     * afterwards, so it must be resolved first.
     */
    private ASTElement element;
    /**
     * One of the BLOCK_COMMENT_POS_* values for the caret's line.
     */
    private int blockCommentPosType;
    private IPreferenceStore store;

    public QMLAutoEditStrategy(QMLEditor editor)
    {
        this.editor = editor;
        this.store = QMLCorePlugin.getDefault().getPreferenceStore();
    }

    /**
     * Only one branch runs for each command, and the paste check comes first, so text longer than
     * one character that is neither a bare line delimiter nor only whitespace never reaches the
     * Enter, Tab or closer handling.
     */
    @Override
    public void customizeDocumentCommand(IDocument document, DocumentCommand command)
    {
        try
        {
            // check for smart paste first
            if ((command.text.length() > 1) && TextUtilities.equals(TextUtilities.DELIMITERS, command.text) < 0 && !ASTUtils.onlyWhiteSpaces(command.text))
            {
                // The preference value picks formatting, reindenting, or, for any other value, no
                // change to the pasted text.
                smartPaste(document, command, this.store.getString("editor.typing.pasting.action")); //$NON-NLS-1$
                return;
            }

            int indentLength = QMLFormatterPreferences.getIndentLength();

            // Only pure insertions with non-empty text get here; replacements of a selection fall
            // through to the Tab check below.
            if ((command.length == 0) && !TypeUtil.isEmptyOrNull(command.text))
            {
                if ("\t".equals(command.text)) //$NON-NLS-1$
                {
                    autoIndentOnTabOnEmptyLine(document, command);
                }
                else if (TextUtilities.equals(STRINGS_TO_INDENT_TO_LEFT_ON_EMPTY_LINE, command.text) >= 0)
                {
                    // The typed text is exactly one of "}", ")" or "]".
                    autoUnindentOnCloseToken(document, command, indentLength);
                }
                else if (command.text != null)
                {
                    String[] legalLineDelimiters = document.getLegalLineDelimiters();
                    int[] delimInfo = TextUtilities.indexOf(legalLineDelimiters, command.text, 0);
                    // delimInfo[0] is where the first delimiter starts in the text and
                    // delimInfo[1] indexes which legal delimiter matched; -1 means the text has
                    // none.
                    if (delimInfo[0] >= 0)
                    {
                        // True when the delimiter is the last thing in the text, as with a single
                        // "\n" from Enter; "\nfoo" instead goes to autoIndentMultiLine.
                        if ((delimInfo[0] + legalLineDelimiters[delimInfo[1]].length()) >= command.text.length())
                        {
                            // line delimiter is at the end of cmd text -> e.g carriage return is hit

                            if (isBlockComment(document, command))
                            {
                                // isBlockComment has already set blockCommentPosType and position,
                                // which autoIndentBlockComment depends on.
                                autoIndentBlockComment(document, command);
                            }
                            else
                            {
                                autoIndentAfterNewLine(document, command);
                            }

                        }
                        else
                        {
                            // delimiter is not at the end, hence line delimiter is in multi-line text -> paste
                            autoIndentMultiLine(document, command);
                        }
                    }
                }
            }
            else if (TypeUtil.isEmptyOrNull(command.text) && (command.length == 1))
            {
                // Deletion of one character: only a space or tab reached by Backspace is handled,
                // since the last key code excludes the Delete key.
                if (isOneOf(CHARS_WHITESPACE, document.getChar(command.offset))
                        && editor.getLastKeyCode() != SWT.DEL)
                {
                    autoUnindentOnBackspace(document, command, indentLength);
                }
            }
            else if ("\t".equals(command.text)) //$NON-NLS-1$
            {
                // Tab over a selection is replaced by the selected text itself, so the document
                // content stays unchanged.
                command.text = document.get().substring(command.offset, command.offset
                        + command.length);
            }
        }
        catch (BadLocationException e)
        {
            // A bad offset leaves the command with whatever fields were already changed; nothing
            // is rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Only when nothing but spaces and tabs precedes the caret on its line and the previous line
     * is indented deeper is the gap filled from that line; otherwise one indent string is
     * inserted.
     */
    private void autoIndentOnTabOnEmptyLine(IDocument document, DocumentCommand command)
            throws BadLocationException
    {
        int lineStart = findLineStartOffset(document, command);
        int wsLen = findWhiteSpaceLength(document, lineStart, command.offset);

        // we are inside an empty line and pressed Tab
        if ((lineStart + wsLen) == command.offset)
        {
            if (lineStart > 0)
            {
                // look at the previous line
                int endOfPreviousLine = lineStart - 1;
                int previousLineStart = findLineStartOffset(document, endOfPreviousLine);
                int previousLineWSLen = findWhiteSpaceLength(document, previousLineStart,
                        endOfPreviousLine);
                // if the upper line (previous line) has more white space characters, then fill up to its
                // indentation
                if (wsLen < previousLineWSLen)
                {
                    // Example: previous line "        foo" (8 spaces), current line "    " with
                    // caret at its end, so wsLen 4 and the four characters at columns 4 to 7 of
                    // the previous line are inserted; tabs there are copied as tabs.
                    command.text = document.get(previousLineStart + wsLen, previousLineWSLen - wsLen);
                    return;
                }
            }
        }

        command.text = QMLFormatterPreferences.getIndentString();
    }

    /**
     * Builds the text for Enter as delimiter plus the current line's indentation, then may add a
     * level, close a bracket, outdent to an element or switch line, and finally replaces
     * command.text.
     */
    private void autoIndentAfterNewLine(IDocument document, DocumentCommand command)
            throws BadLocationException
    {
        int len = document.getLength();
        int cmdOffset = command.offset;
        int offset = command.offset;

        if (offset >= len)
        {
            // At or past the end the offset is clamped to the last character so
            // getLineInformationOfOffset gets a valid position.
            offset = Math.max(len - 1, 0);
        }

        IRegion info = document.getLineInformationOfOffset(offset);
        int lineStart = info.getOffset();
        int lineEnd = info.getOffset() + info.getLength();
        // contentStart is the first non-blank character after the caret, or the caret itself when
        // only blanks or nothing follow.
        int contentStart = findEndOfWhiteSpace(document, cmdOffset, lineEnd);

        // WS after line pos
        int wsLen = findWhiteSpaceLength(document, lineStart, contentStart);
        // Swallows blanks right after the caret: in "foo(  bar)" with the caret after "(", length
        // becomes 2 and "bar)" starts the new line without them.
        command.length = Math.max(contentStart - cmdOffset, 0);

        // number of spaces
        StringBuffer sb = new StringBuffer(command.text);

        if (wsLen > 0)
        {
            sb.append(document.get(lineStart, wsLen));
        }

        String stringIndent = QMLFormatterPreferences.getIndentString();
        // Scans only the current line, from the caret back to its start.
        SearchResult searchResult = backwardFind(document, lineStart, command.offset,
                CHARS_TO_INDENT_TO_RIGHT, CHARS_TO_BLOCK_INDENT_TO_RIGHT);
        switch (searchResult.type)
        {
            case SPECIFIED_WITH_OTHER:
                // Falls through to SPECIFIED for the brackets, which indent even with text after
                // them on the line.
                if (isOneOf(CHARS_TO_INDENT_TO_RIGHT_WITHOUT_OTHER_ONLY, searchResult.specifiedChar)) break;
            case SPECIFIED:
                // Looks up the AST element at the opener, which sets element and elementType for
                // the string/comment test and for needsCloseToken.
                resolveElementAndElementType(document, searchResult.offset);

                // no extra indentation inside these element types
                if ((elementType == QMLParser.STRING)
                        || (elementType == QMLParser.COMMENT)) break;

                sb.append(stringIndent);
                
                // check if char of match must be closed
                for (int i = 0; i < (2 * 3); i += 2)
                {
                    // i runs 0, 2, 4, so only the three bracket pairs can be auto-closed.
                    if (searchResult.specifiedChar == CHARS_TO_CLOSE_MATCH[i])
                    {
                        char closeChar = CHARS_TO_CLOSE_MATCH[i + 1];

                        // Brackets and parentheses follow the bracket preference, braces the brace
                        // preference, and in both cases the parse must report the closer missing.
                        if ((((closeChar == ']') || (closeChar == ')'))
                                && this.store.getBoolean("editor.typing.close.brackets") || (closeChar == '}') //$NON-NLS-1$
                                && this.store.getBoolean("editor.typing.close.braces")) //$NON-NLS-1$
                                && needsCloseToken(document, closeChar))
                        {
                            // The caret goes to innerLineEnd, the end of the new indented inner
                            // line, before the added delimiter and closing token.
                            int innerLineEnd = sb.length();
                            sb.append(TextUtilities.getDefaultLineDelimiter(document));

                            if (wsLen > 0)
                            {
                                sb.append(document.get(lineStart, wsLen));
                            }

                            sb.append(closeChar);
                            // Example: "    Item {" with a 4-space indent becomes "Item {" then
                            // "\n" + 8 spaces + "\n" + 4 spaces + "}", with the caret on the
                            // 8-space line.
                            command.caretOffset = command.offset + innerLineEnd;
                            command.shiftsCaret = false;
                            break;
                        }
                    }
                }

                // now check if char after the caret position is matching the previous
                if (command.offset > lineStart && contentStart < lineEnd)
                {
                    // i runs 1 and 3, so only '}' and ']' right after the caret are split onto
                    // their own line, not ')'.
                    for (int i = 1; i < (2 * 2); i += 2)
                    {
                        if (CHARS_TO_CLOSE_MATCH[i] == document.getChar(contentStart))
                        {
                            char openChar = CHARS_TO_CLOSE_MATCH[i - 1];

                            // only when a matching char is not already return
                            int contentEnd = ASTUtils.findLastNonWS(document.get(), lineStart, command.offset);

                            // Only when the non-blank text before the caret ends with the matching
                            // opener, as in "{|}", is the closer pushed to a line of its own at
                            // the original indentation.
                            if ((contentEnd != -1) && document.getChar(contentEnd - 1) == openChar)
                            {
                                command.caretOffset = command.offset + sb.length();
                                command.shiftsCaret = false;

                                // compensate the just removed line breaks
                                sb.append(TextUtilities.getDefaultLineDelimiter(document));

                                if (wsLen > 0)
                                {
                                    sb.append(document.get(lineStart, wsLen));
                                }
                            }
                            break;
                        }
                    }
                }

                break;
            case BLOCKED:
                // For ')' and quotes the current line's indentation is kept as already built.
                if ((searchResult.specifiedChar == ']') || searchResult.specifiedChar == '}')
                {
                    skipToElementStart(document, searchResult);
                    if (isSkipped)
                    {
                        // Restarts from the delimiter alone, dropping the current line's
                        // indentation in favour of the line where the closed element starts.
                        sb = new StringBuffer(command.text);
                        sb.append(getLeadingWhitespace(document, position));
                    }
                }
                break;
            case BLOCKCOMMENT:
                sb.append(stringIndent);
                break;
            case OTHER:
                // Sets isSkipped and position; a line starting with "break" indents one level past
                // the enclosing element's line.
                skipToSwitchStartAfterBreak(document, command);

                if (isSkipped)
                {
                    // Indentation becomes the switch line's plus one level, as the comment above
                    // says.
                    sb = new StringBuffer(command.text);
                    sb.append(getLeadingWhitespace(document, position));
                    sb.append(QMLFormatterPreferences.getIndentString());
                }
                break;
        }

        if (sb != null)
        {
            command.text = sb.toString();
        }
    }

    /**
     * Returns the first specified or block character found before offset; hasOther records whether
     * non-blank, non-comment text lay between it and offset. Example: "foo(a, b" returns '(' as
     * SPECIFIED_WITH_OTHER.
     */
    private SearchResult backwardFind(IDocument document, int start, int offset, char[] specified, char[] block)
            throws BadLocationException
    {
        boolean hasOther = false;

        String commentSignalBuffer = "";

        while (offset > start)
        {

            offset--;

            char c = document.getChar(offset);

            // Comment characters are skipped entirely, so "{ //" still yields SPECIFIED for '{'.
            if (isOneOf(CHARS_OF_COMMENT, c))
            {
                commentSignalBuffer = c + commentSignalBuffer;
                continue;
            }

            // Specified characters are tested before block characters, though the arrays passed in
            // share none.
            if (isOneOf(specified, c)) return new SearchResult(hasOther
                    ? SearchResult.Type.SPECIFIED_WITH_OTHER : SearchResult.Type.SPECIFIED, c, offset);

            if (isOneOf(block, c)) return new SearchResult(SearchResult.Type.BLOCKED, c, offset);

            if (!isOneOf(CHARS_WHITESPACE, c)) hasOther = true;
        }

        // With no match the result carries char 0 and the offset where the scan stopped, which is
        // start when the scan ran.
        return new SearchResult(SearchResult.Type.OTHER, (char) 0, offset);
    }

    /**
     * Must run after resolveElementAndElementType, since it starts from the element field. Walks
     * up the parents, stopping at the first verdict or the first ASTBlock reached. False when the
     * editor has no context.
     */
    private boolean needsCloseToken(IDocument doc, final char ct)
    {
        final IQMLModelContext ctx = editor.getContext();
        // With no context the answer is false without consulting any parse; with none found,
        // element null gives false too since the loop never runs.
        return ctx != null && ctx.readInSyncAccess(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                NeedsCloseTokenASTVisitor closeTokenVisitor = new NeedsCloseTokenASTVisitor(ct);
                // The same visitor is reused for each ancestor, so its flag reflects the last
                // verdict reached.
                for (ASTElement parentElement = element; parentElement != null; parentElement = parentElement.getParent())
                {
                    parentElement.accept(closeTokenVisitor);

                    if (closeTokenVisitor.isCloseTokenNeeded())
                    {
                        break;
                    }

                    if (parentElement instanceof ASTBlock)
                    {
                        break;
                    }
                }

                return closeTokenVisitor.isCloseTokenNeeded();
            }
        });
    }
    

    /**
     * Keeps the first line as given and prefixes every following line with the caret line's
     * leading whitespace, each line keeping its own delimiter.
     */
    private void autoIndentMultiLine(IDocument document, DocumentCommand command)
            throws BadLocationException
    {
        // get the legal delim
        String[] legalLineDelimiters = document.getLegalLineDelimiters();

        // set what to dup as white spaces
        String text = command.text;

        // line delimiters in the text to dup
        int[] firstDelimInfo = TextUtilities.indexOf(legalLineDelimiters, text, 0);

        int firstDelimIndex = firstDelimInfo[0];

        if (firstDelimIndex < 0)
        {
            // no delimiter, no multi-line
            return;
        }

        int lineStart = findLineStartOffset(document, command);

        // where white spaces ends
        int wsLen = findWhiteSpaceLength(document, lineStart, command.offset);
        // Only the whitespace before the caret is used, so a caret placed deep in the indentation
        // gives a shorter prefix.
        String wsString = document.get(lineStart, wsLen);

        StringBuffer sb = new StringBuffer(text.substring(0, firstDelimIndex));

        String firstDelimString = legalLineDelimiters[firstDelimInfo[1]];
        sb.append(firstDelimString);

        int secondStartIndex = firstDelimIndex + firstDelimString.length();

        // append the rest of the lines with line delimiter + wsString

        int[] secondDelimInfo;

        while (true)
        {
            secondDelimInfo = TextUtilities.indexOf(legalLineDelimiters, text, secondStartIndex);

            int secondDelimIndex = secondDelimInfo[0];

            // Added before each line after a delimiter, including an empty last line when the text
            // ends with a delimiter. Example: "a\nb" on a "    " line gives "a\n    b".
            sb.append(wsString);

            if (secondDelimIndex < 0)
            {
                // no more line delimiters, get the tail
                sb.append(text.substring(secondStartIndex));
                command.text = sb.toString();
                return;
            }

            // get the segment
            sb.append(text.substring(secondStartIndex, secondDelimIndex));

            String secondDelimString = legalLineDelimiters[secondDelimInfo[1]];
            sb.append(secondDelimString);

            secondStartIndex = secondDelimIndex + secondDelimString.length();
        }
    }

    /**
     * Runs when Backspace would delete one blank inside the leading whitespace; it widens the
     * deletion back to the previous indent stop.
     */
    private void autoUnindentOnBackspace(IDocument document, DocumentCommand command,
            int maxLengthToDelete) throws BadLocationException
    {
        int lineStart = findLineStartOffset(document, command);
        int offset = command.offset;

        int wsLen = findWhiteSpaceLength(document, lineStart, offset) + 1;

        // Holds only when every character from the line start through the deleted one is blank.
        if ((lineStart + wsLen) == (offset + 1))
        {
            String wsString = document.get().substring(lineStart, offset + 1);

            int indentLength = QMLFormatterPreferences.getIndentLength();
            int spaceCount = computeSpaceCount(wsString, indentLength);
            // Visual width modulo indent, or a full indent when already aligned: with indent 4,
            // six spaces delete 2 and eight spaces delete 4.
            int spaceToDelete = spaceCount % indentLength == 0 ? indentLength
                    : spaceCount % indentLength;

            if (spaceToDelete > 0)
            {
                int spaceBeDelete = 0;
                int charBeDelete = 0;
                // Walks back from the deleted blank, counting a tab as a full indent, until enough
                // width is covered.
                for (int i = 0; i < wsString.length(); i++)
                {
                    charBeDelete = i + 1;
                    char ch = wsString.charAt(wsString.length() - i - 1);

                    if (ch == '\t')
                    {
                        spaceBeDelete += indentLength;
                    }
                    else
                    {
                        spaceBeDelete++;
                    }

                    if (spaceBeDelete >= spaceToDelete) break;
                }

                StringBuffer sb = new StringBuffer(command.text);
                // Pads with spaces when a tab overshoots: "  \t" (width 6, delete 2) removes the
                // tab, which covers 4, and inserts 2 spaces.
                for (int i = 0; i < spaceBeDelete - spaceToDelete; i++)
                {
                    sb.append(' ');
                }

                command.doit = true;
                // Replaces charBeDelete characters ending at the original deleted one, never
                // reaching before the line start, and leaves the caret after any padding.
                command.offset = Math.max(offset - charBeDelete + 1, lineStart);
                command.length = charBeDelete;
                command.text = sb.toString();
                command.caretOffset = command.offset;
                if (command.text != null)
                {
                    command.caretOffset += command.text.length();
                }
            }
        }
    }

    /**
     * Handles "}", ")" or "]" typed after only leading whitespace: up to one indent level before
     * the caret is removed as an extra command, and the closer is typed in its place.
     */
    private void autoUnindentOnCloseToken(IDocument document, DocumentCommand command,
            int maxLengthToDelete) throws BadLocationException
    {
        int lineStart = findLineStartOffset(document, command);
        int offset = command.offset;

        int wsLen = findWhiteSpaceLength(document, lineStart, offset);

        if ((lineStart + wsLen) == offset)
        {
            // Never more than the characters actually before the caret on the line, and never more
            // than one indent.
            int lenToDelete = Math.min(offset - lineStart, maxLengthToDelete);
            String stringToDelete = document.get(offset - lenToDelete, lenToDelete);
            int charLenToDelete = 0;
            int visualLenToDelete = 0;
            int indentLength = QMLFormatterPreferences.getIndentLength();
            // Counts back from the caret, a tab weighing a full indent: with indent 4 and "\t\t"
            // before the caret, lenToDelete is 2 but one tab already covers it, so one character
            // goes.
            for (int i = stringToDelete.length() - 1; i >= 0; i--)
            {
                charLenToDelete++;
                if (stringToDelete.charAt(i) == '\t')
                {
                    visualLenToDelete += indentLength;
                }
                else
                {
                    visualLenToDelete++;
                }
                if (visualLenToDelete >= lenToDelete) break;
            }
            if (lenToDelete > 0)
            {
                command.doit = false;
                // The deletion is queued with addCommand on the same owner, at the characters just
                // before the caret.
                command.addCommand(offset - charLenToDelete, charLenToDelete, null,
                        command.owner);
                // Caret ends after the closer at the shortened indentation.
                command.caretOffset = Math.max(offset - charLenToDelete, lineStart);
                if (command.text != null)
                {
                    command.caretOffset += command.text.length();
                }
            }
        }
    }

    /**
     * Looks only at lines whose text before the caret, trimmed, starts with "break".
     */
    private void skipToSwitchStartAfterBreak(IDocument document, DocumentCommand command) throws BadLocationException
    {
        int len = document.getLength();
        int cmdOffset = command.offset;
        int offset = command.offset;

        if (offset >= len)
        {
            offset = Math.max(len - 1, 0);
        }
        IRegion info = document.getLineInformationOfOffset(offset);
        int lineStart = info.getOffset();
        int lineEnd = info.getOffset() + info.getLength();
        // First non-blank of the whole line, so contentStart + 3 below lands inside the word
        // "break".
        final int contentStart = findEndOfWhiteSpace(document, lineStart, lineEnd);
        isSkipped = false;
        position = offset;
        // Text from the line start to the caret; a clamped offset at document end still uses the
        // original caret here.
        String s = document.get(lineStart, cmdOffset - lineStart);
        s = s.trim();
        if (s.startsWith(STRING_BREAK))
        {
            final IQMLModelContext ctx = editor.getContext();
            if (ctx != null)
            {

                ctx.readInSyncAccess(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The element at that offset must be a branch for the switch lookup to
                        // happen.
                        ASTElement el = ASTUtils.getElementAtIndex(
                                ctx.getASTElementFor(ctx.getModel()), contentStart + 3);
                        if (el instanceof ASTBranch)
                        {
                            // Only when an enclosing switch exists is the indent taken from
                            // that switch's line.
                            ASTElement switchElement = ASTElement.getParent(el, QMLParser.SWITCH);
                            if (switchElement != null)
                            {
                                isSkipped = true;
                                position = switchElement.getStartCharIndex();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Applies the edits to a parse of the document as it would be after the paste, then widens the
     * command to cover every edited range so one replacement does it all.
     */
    private void smartPaste(IDocument document, DocumentCommand command, String type)
    {
        int cmdOffset = command.offset;
        String cmdText = command.text;
        int cmdTextLength = cmdText.length();
        int cmdLength = command.length;
        int stopOffset = cmdOffset + cmdTextLength;

        TextRange pasteRange = TextRange.forOffsetLength(cmdOffset, cmdTextLength);

        try
        {
            final String textBeforePaste = document.get();
            // Whole document text with the pasted text already in place, in which the edit offsets
            // are expressed.
            final String textAfterPaste = textBeforePaste.substring(0, cmdOffset) + command.text
                    + textBeforePaste.substring(cmdOffset + cmdLength, textBeforePaste.length());

            ASTQML qml = ASTUtils.dummyQMLParse(textAfterPaste);
            List<DocumentEdit> edits = null;

            // Format produces edits for the paste range only; indent uses the editor's viewer to
            // compute indentation.
            if (type.equals("editor.typing.pasting.format")) //$NON-NLS-1$
            {
                edits = ASTUtils.getFormatEdits(qml, pasteRange);
            }
            else if (type.equals("editor.typing.pasting.indent")) //$NON-NLS-1$
            {
                IQMLParserContext context = qml.getContext();
                context.assertWriteAccess();

                edits = ASTUtils.getIndentEdits(context, qml,
                        new IndentCallbackImpl(editor.getTextViewer(), context.getText()), pasteRange);
            }

            // No edits, or an unknown preference, leaves the command as the user pasted it.
            if (edits != null && !edits.isEmpty())
            {
                int newCmdOffset = cmdOffset;
                int newCmdLength = cmdLength;

                // Span taken from the first edit's offset and the last edit's end, so edits are
                // expected in ascending order.
                int startIndexForShifting = edits.get(0).getOffset();
                int stopIndexForShifting = edits.get(edits.size() - 1).getEnd();

                // Edits before the paste pull the command start back and add the skipped document
                // characters to the replaced length.
                if (startIndexForShifting < cmdOffset)
                {
                    newCmdOffset = startIndexForShifting;
                    newCmdLength = newCmdLength - startIndexForShifting + cmdOffset;
                }

                // Example: paste of 5 characters at 10 with no selection, edits spanning 8 to 17;
                // offset becomes 8, length 2 + 2 = 4, and text is the post-paste characters 8 to
                // 17.
                if (stopIndexForShifting > stopOffset)
                {
                    newCmdLength = newCmdLength + stopIndexForShifting - stopOffset;
                    stopOffset = stopIndexForShifting;
                }

                // Post-paste text covering the whole widened span, which the rebased edits then
                // modify.
                String newStrToPaste = textAfterPaste.substring(newCmdOffset, stopOffset);

                StringBuffer sb = new StringBuffer(newStrToPaste);

                List<DocumentEdit> newEdits = new ArrayList<DocumentEdit>();

                // create positions relative to the new command offset for edits
                for (DocumentEdit edit : edits)
                {
                    newEdits.add(new DocumentEdit(edit.getOffset() - newCmdOffset, edit.getLength(), edit.getText()));
                }

                // Applied from last to first so earlier offsets stay valid while later text
                // changes length.
                for (int i = edits.size() - 1; i >= 0; i--)
                {
                    DocumentEdit edit = newEdits.get(i);
                    sb.replace(edit.getOffset(), edit.getOffset() + edit.getLength(), edit.getText());
                }

                command.text = sb.toString();
                command.offset = newCmdOffset;
                command.length = newCmdLength;
            }
        }
        catch (Exception e)
        {
            // Any failure is logged at info level and leaves the paste unchanged, since the
            // command is only modified after all edits are applied.
            IStatus status = new Status(IStatus.INFO, QMLCorePlugin.ID_PLUGIN, "Exception while formatting pasted code", e); //$NON-NLS-1$
            QMLCorePlugin.getDefault().getLog().log(status);
        }
    }

    /**
     * Visual width of the text: each tab counts tabLength, or nothing when tabLength is 0, and any
     * other character counts 1.
     */
    private int computeSpaceCount(CharSequence seq, int tabLength)
    {
        int size = 0;
        for (int i = 0; i < seq.length(); i++)
        {
            char ch = seq.charAt(i);
            if (ch == '\t')
            {
                if (tabLength != 0)
                {
                    size += tabLength;
                }
            }
            else
            {
                size++;
            }
        }
        return size;
    }

    private int findLineStartOffset(IDocument document, DocumentCommand command)
            throws BadLocationException
    {
        return findLineStartOffset(document, command.offset);
    }

    private int findLineStartOffset(IDocument document, int offset) throws BadLocationException
    {
        int len = document.getLength();
        // At the document end the offset is pulled back to the last character, so the line found
        // is the one holding it.
        if (offset >= len)
        {
            offset = Math.max(len - 1, 0);
        }

        IRegion info = document.getLineInformationOfOffset(offset);

        return info.getOffset();
    }

    /**
     * Counts spaces and tabs from start, stopping at the first other character or at end.
     */
    private int findWhiteSpaceLength(IDocument document, int start, int end)
            throws BadLocationException
    {
        int offset = start;

        while (offset < end)
        {
            char c = document.getChar(offset);

            if (!isOneOf(CHARS_WHITESPACE, c)) break;

            offset++;
        }

        return offset - start;
    }

    // returns the first non white space position, or the start offset when there is none
    private int findEndOfWhiteSpace(IDocument document, int offset, int end)
            throws BadLocationException
    {
        int index = offset;

        while (index < end)
        {
            char c = document.getChar(index);
            if (!isOneOf(CHARS_WHITESPACE, c)) return index;

            index++;
        }

        return offset;
    }

    private boolean isOneOf(char[] chars, char c)
    {
        for (int i = 0; i < chars.length; i++)
        {
            if (c == chars[i]) return true;
        }

        return false;
    }

    /**
     * Resets isSkipped and position first, so a missing context or element leaves position at the
     * found character. For ']' on an array the position is the array parent's start; for '}' it is
     * the element's own start when its parent is an ASTBlock, else the parent's start.
     */
    private void skipToElementStart(IDocument doc, final SearchResult searchResult)
    {
        isSkipped = false;
        position = searchResult.offset;
        final IQMLModelContext ctx = editor.getContext();
        if (ctx != null)
        {
            ctx.readInSyncAccess(new Runnable()
            {
                @Override
                public void run()
                {
                    ASTElement el = ASTUtils.getElementAtIndex(ctx.getASTElementFor(ctx.getModel()),
                            searchResult.offset);
                    // No element, or a comment, leaves position at the closer found on the line.
                    if (el == null || el instanceof ASTComment) return;

                    ASTElement parent = el.getParent();
                    if (searchResult.specifiedChar == ']' && el instanceof ASTArray)
                    {
                        isSkipped = true;
                        position = parent.getStartCharIndex();
                    }
                    else if (searchResult.specifiedChar == '}' && parent instanceof ASTElement)
                    {
                        // parent instanceof ASTElement also rules out a null parent.
                        isSkipped = true;
                        if (parent instanceof ASTBlock)
                        {
                            position = el.getStartCharIndex();
                        }
                        else
                        {
                            position = parent.getStartCharIndex();
                        }
                    }
                }
            });
        }
    }

    /**
     * Moves position to the start of the element covering offset, or leaves it at offset when
     * there is no context or element.
     */
    private void skipToElementStart(IDocument doc, final int offset)
    {
        isSkipped = false;
        position = offset;
        final IQMLModelContext ctx = editor.getContext();
        if (ctx != null)
        {
            ctx.readInSyncAccess(new Runnable()
            {
                @Override
                public void run()
                {
                    ASTElement el = ASTUtils.getElementAtIndex(ctx.getASTElementFor(ctx.getModel()), offset);
                    if (el != null)
                    {
                        isSkipped = true;
                        position = el.getStartCharIndex();
                    }
                }
            });
        }
    }

    /**
     * Returns the blanks at the start of the line holding offset, limited to those before offset,
     * or an empty buffer on a bad offset.
     */
    private StringBuffer getLeadingWhitespace(IDocument doc, int offset)
    {
        StringBuffer indent = new StringBuffer();
        try
        {
            int lineStart = findLineStartOffset(doc, offset);
            int wsLen = findWhiteSpaceLength(doc, lineStart, offset);
            indent.append(doc.get(lineStart, wsLen));
            return indent;
        }
        catch (BadLocationException e)
        {
            return indent;
        }
    }

    /**
     * elementType is reset to 0 each call, but element is only overwritten when a context exists.
     */
    private void resolveElementAndElementType(IDocument doc, final int offset)
    {
        elementType = 0;
        final IQMLModelContext ctx = editor.getContext();
        if (ctx != null)
        {
            ctx.readInSyncAccess(new Runnable()
            {
                @Override
                public void run()
                {
                    element = ASTUtils.getElementAtIndex(ctx.getASTElementFor(ctx.getModel()), offset);

                    if (element != null)
                    {
                        elementType = element.getType();
                    }
                }
            });
        }
    }

    /**
     * Relies on isBlockComment having set blockCommentPosType and position for this command; with
     * POS_NONE only the delimiter is inserted.
     */
    private void autoIndentBlockComment(IDocument document, DocumentCommand command)
    {
        StringBuffer sb = new StringBuffer(command.text);
        int offset = command.offset;

        try
        {
            if (blockCommentPosType == BLOCK_COMMENT_POS_END)
            {
                // Moves position to the start of the element at the comment end, so the new line
                // takes that element's line indentation instead of the comment's.
                skipToElementStart(document, position);
                sb.append(getLeadingWhitespace(document, position));
            }
            else if (blockCommentPosType == BLOCK_COMMENT_POS_HEAD || blockCommentPosType == BLOCK_COMMENT_POS_BODY)
            {
                // At document end the line is looked up from the previous character.
                int p = (offset == document.getLength() ? offset - 1 : offset);
                IRegion line = document.getLineInformationOfOffset(p);
                int lineOffset = line.getOffset();
                int firstNonWS = findEndOfWhiteSpace(document, lineOffset, offset);

                // Prefix of the caret's line: its indentation plus a leading '*' and the spaces
                // after it.
                IRegion prefix = findBlockCommentPrefixRange(document, line);
                String indentation = document.get(prefix.getOffset(), prefix.getLength());
                // Copies only the part of the prefix before the caret, so Enter inside the
                // indentation does not duplicate it.
                int lengthToAdd = Math.min(offset - prefix.getOffset(), prefix.getLength());
                sb.append(indentation.substring(0, lengthToAdd));

                if (firstNonWS < offset && document.getChar(firstNonWS) == '/' && document.getChar(firstNonWS + 1) != '/')
                {
                    sb.append(" * "); //$NON-NLS-1$

                    if (isNewComment(document, position) && this.store.getBoolean("editor.typing.close.block.comments")) //$NON-NLS-1$
                    {
                        command.shiftsCaret = false;
                        command.caretOffset = command.offset + sb.length();

                        String lineDelimiter = TextUtilities.getDefaultLineDelimiter(document);
                        String endTag = lineDelimiter + indentation + " */"; //$NON-NLS-1$

                        document.replace(offset, 0, endTag);
                    }
                }

                // When the caret sat inside the prefix, the caret is moved past the prefix part
                // that was not copied.
                if (lengthToAdd < prefix.getLength())
                {
                    command.caretOffset = (offset + prefix.getLength()) - lengthToAdd;
                }
            }

            command.text = sb.toString();
        }
        catch (BadLocationException e)
        {
            return;
        }
    }

    private boolean isBlockComment(IDocument document, DocumentCommand command)
            throws BadLocationException
    {
        int cmdOffset = command.offset;
        int len = document.getLength();
        int offset = command.offset;

        if (offset >= len)
        {
            offset = Math.max(len - 1, 0);
        }

        IRegion info = document.getLineInformationOfOffset(offset);
        int lineStart = info.getOffset();
        String lineStr = document.get(lineStart, info.getLength());
        int headPos = lineStr.indexOf("/*");
        int endPos = lineStr.indexOf("*/");
        // Any '*' counts, so a line holding only "a * b" is taken as a comment body.
        int bodyPos = lineStr.indexOf("*");
        blockCommentPosType = BLOCK_COMMENT_POS_NONE;

        if ((headPos > -1) & (endPos > -1))
        {
            if ((endPos + lineStart + 1) < cmdOffset)
            {
                blockCommentPosType = BLOCK_COMMENT_POS_END;
                position = endPos + lineStart;
            }
            else
            {
                blockCommentPosType = BLOCK_COMMENT_POS_HEAD;
                position = headPos + lineStart;
            }

            return true;
        }

        // An opener with no end on the line is a comment head.
        if (headPos > -1)
        {
            blockCommentPosType = BLOCK_COMMENT_POS_HEAD;
            position = headPos + lineStart;
            return true;
        }
        if (endPos > -1)
        {
            // An end marker with the caret before or inside it counts as body, with position at
            // the first '*'.
            if ((endPos + lineStart + 1) < cmdOffset)
            {
                blockCommentPosType = BLOCK_COMMENT_POS_END;
                position = endPos + lineStart;
            }
            else
            {
                blockCommentPosType = BLOCK_COMMENT_POS_BODY;
                position = bodyPos + lineStart;
            }
            return true;
        }
        if (bodyPos > -1)
        {
            blockCommentPosType = BLOCK_COMMENT_POS_BODY;
            position = bodyPos + lineStart;
            return true;
        }

        return false;
    }

    private boolean isNewComment(IDocument document, int offset)
    {
        // get current element and element type at offset
        resolveElementAndElementType(document, offset);

        if (elementType == QMLParser.UNTERMINATED_COMMENT)
        {
            return true;
        }

        // for a comment element, check if its content starts a new block comment with /*
        if (elementType == QMLParser.COMMENT)
        {
            // One-element array so the Runnable can hand its result back to this method.
            final boolean[] ret = new boolean[1];

            final IQMLModelContext ctx = editor.getContext();
            if (ctx != null)
            {
                ctx.readInSyncAccess(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ASTComment comment = (ASTComment) element;

                        ret[0] = comment.getCommentContent().contains("/*");
                    }
                });

                return ret[0];
            }

        }

        return false;
    }

    // determine the prefix of the block comment
    private IRegion findBlockCommentPrefixRange(IDocument document, IRegion line) throws BadLocationException
    {
        // Example: "     * text" gives a region of 7 characters covering the blanks, '*' and one
        // space; a line without a leading '*' yields only its indentation.
        int lineOffset = line.getOffset();
        int lineEnd = lineOffset + line.getLength();
        int indentEnd = findEndOfWhiteSpace(document, lineOffset, lineEnd);

        if (indentEnd < lineEnd && document.getChar(indentEnd) == '*')
        {
            indentEnd++;

            while (indentEnd < lineEnd && document.getChar(indentEnd) == ' ')
            {
                indentEnd++;
            }
        }

        return new Region(lineOffset, indentEnd - lineOffset);
    }

    private static final class SearchResult
    {
        private enum Type
        {
            SPECIFIED, SPECIFIED_WITH_OTHER, BLOCKED, BLOCKCOMMENT, OTHER
        }

        final Type type;

        final char specifiedChar;

        /**
         * Position of the found character, or for OTHER where the scan stopped.
         */
        final int offset;

        /**
         * Constructs new SearchResult
         */
        public SearchResult(Type type, char specifiedChar, int offset)
        {
            this.type = type;
            this.specifiedChar = specifiedChar;
            this.offset = offset;
        }
    }

    /**
     * Decides from parse errors whether the closing character ct is missing; a verdict aborts the
     * traversal and is read through isCloseTokenNeeded.
     */
    private class NeedsCloseTokenASTVisitor extends ASTVisitor.Adapter
    {
        protected boolean needsCloseToken;
        protected final char ct;

        NeedsCloseTokenASTVisitor(char ct)
        {
            this.needsCloseToken = false;
            this.ct = ct;
        }

        boolean isCloseTokenNeeded()
        {
            return this.needsCloseToken;
        }

        /**
         * True when the parser expected exactly the token for ct.
         */
        private boolean matchExpectedToken(int expectedToken)
        {
            if ((expectedToken == QMLParser.RBRACE && this.ct == '}')
                    || (expectedToken == QMLParser.RBRACK && this.ct == ']')
                    || (expectedToken == QMLParser.RPAREN && this.ct == ')'))
            {
                return true;
            }

            return false;
        }

        private char matchWantedToken()
        {
            switch (this.ct)
            {
                case '}':
                    return '{';
                case ']':
                    return '[';
                case ')':
                    return '(';
            }

            return 0;
        }

        /**
         * Number of times c occurs in txt: "a{b{" with '{' gives 2, since each match restarts the
         * search one past it and a miss ends the loop.
         */
        private int countChar(String txt, char c)
        {
            int idx = 0;
            int sz = txt.length();
            int count = 0;

            while (idx < sz && (idx = txt.indexOf(c, idx) + 1) > 0)
            {
                count++;
            }

            return count;
        }

        /**
         * Matches the parser's recovery messages by substring, only for ')' and '}'.
         */
        private boolean matchRecoveryMessage(String msg)
        {
            if ((this.ct == ')' && msg.contains("not complete"))
                    || (this.ct == '}' && msg.contains("the '}' is missing"))
                    || (this.ct == '}' && msg.contains("missing '}'")))
            {
                return true;
            }

            return false;
        }

        @Override
        public ASTVisitor.State visit(ASTError astError)
        {
            RecognitionException except = astError.getError();
            if (except instanceof MissingTokenException)
            {
                MissingTokenException exception = (MissingTokenException) except;

                if (matchExpectedToken(exception.expecting))
                {
                    this.needsCloseToken = true;
                    return ASTVisitor.State.ABORT;
                }
            }
            else if (except instanceof UnwantedTokenException
                    || except instanceof NoViableAltException)
            {
                // c is the opener for ct; a result of 0 means ct is not one of the three closers
                // and no verdict is made.
                char c = matchWantedToken();

                if (c > 0)
                {
                    String qmlText = ASTElement.getText(astError.getQML());
                    // Needed when the whole QML text has more openers than closers, for example
                    // three '{' and two '}'.
                    this.needsCloseToken = countChar(qmlText, c) > countChar(qmlText, this.ct);
                    return ASTVisitor.State.ABORT;
                }
            }
            else if (except instanceof MismatchedTokenException)
            {
                MismatchedTokenException exception = (MismatchedTokenException) except;

                if (matchExpectedToken(exception.expecting))
                {
                    this.needsCloseToken = true;
                    return ASTVisitor.State.ABORT;
                }
            }
            else if (except instanceof QMLParser.ErrorRecoveryException)
            {
                QMLParser.ErrorRecoveryException exception = (QMLParser.ErrorRecoveryException) except;

                if (matchRecoveryMessage(exception.msg))
                {
                    this.needsCloseToken = true;
                    return ASTVisitor.State.ABORT;
                }
            }

            return ASTVisitor.State.CONTINUE;
        }

        @Override
        public ASTVisitor.State leave(ASTElement element)
        {
            // For '}', leaving an ASTBlock decides from the whole QML text: more '{' than '}'
            // means a close token is needed.
            if (this.ct == '}' && element instanceof ASTBlock)
            {
                String qmlText = ASTElement.getText(element.getQML());
                this.needsCloseToken = countChar(qmlText, '{') > countChar(qmlText, this.ct);
                return ASTVisitor.State.ABORT;
            }

            return ASTVisitor.State.CONTINUE;
        }
    }

}
