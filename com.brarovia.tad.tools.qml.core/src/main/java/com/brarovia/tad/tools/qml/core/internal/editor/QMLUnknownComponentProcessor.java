/*
 * Supplies quick-fix proposals that add an import for a component the model does not recognize,
 * for problem ids 1 and 3 only. getCorrections walks the problem locations and passes the first
 * location of each problem id to process. process requires a quick-assist context so it can reach
 * the source viewer and, through QMLEditor, its model context. Under the model's read access it
 * looks up export infos by the annotation's source text, reduces them to distinct namespace and
 * version pairs, and adds one QMLUnknownComponentProposal per pair to the list that getCorrections
 * returns.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.source.ISourceViewer;

public class QMLUnknownComponentProcessor implements IQuickFixProcessor {

    @Override
    public boolean hasCorrections(int problemId) {
        // Any id other than 1 or 3 returns false, and process then adds nothing for that location.
        if (problemId == 1 || problemId == 3) {
            return true;
        }
        return false;
    }

    @Override
    public ICompletionProposal[] getCorrections(IInvocationContext context, ProblemLocation[] locations)
            throws CoreException {

        // Returns null, not an empty array, when there are no locations; with locations but no
        // matching id the result is an empty array.
        if (locations == null || locations.length == 0) {
            return null;
        }

        ArrayList<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        HashSet<Integer> handledProblems = new HashSet<Integer>(locations.length);

        for (int i = 0; i < locations.length; i++) {
            ProblemLocation location = locations[i];
            Integer id = new Integer(location.getProblemId());
            // HashSet.add returns false for an id already seen, so each problem id is processed
            // once. For example, two locations both carrying id 1 produce proposals only for the
            // first one, even if their annotations differ.
            if (handledProblems.add(id)) { // if not already added
                process(context, location, proposals);
            }
        }
        return proposals.toArray(new ICompletionProposal[proposals.size()]);
    }

    private void process(IInvocationContext context, final ProblemLocation problem,
            Collection<ICompletionProposal> proposals) throws CoreException {

        if (hasCorrections(problem.getProblemId())) {
            // Any other kind of context yields no proposals without an error, because the source
            // viewer is only reachable through IQuickAssistInvocationContext.
            if (!(context instanceof IQuickAssistInvocationContext)) {
                return;
            }
            IQuickAssistInvocationContext invocationContext = (IQuickAssistInvocationContext) context;
            ISourceViewer sourceViewer = invocationContext.getSourceViewer();
            final IQMLModelContext modelContext = QMLEditor.getContextFor(sourceViewer);

            // The model info lookup and the filling of the proposals list both happen inside the
            // Runnable given to readInSyncAccess.
            modelContext.readInSyncAccess(new Runnable() {

                @Override
                public void run() {
                    IModelInfo modelInfo = modelContext.getModelInfo();

                    List<IExportInfo> exportInfoList = modelInfo.getExportInfoListForComponentName(problem
                            .getAnnotation().getSource(), true);

                    List<QMLUnknownComponentProposal.ImportDesc> imports = new ArrayList<QMLUnknownComponentProposal.ImportDesc>();
                    for (IExportInfo exportInfo : exportInfoList) {
                        QMLUnknownComponentProposal.ImportDesc newImport = new QMLUnknownComponentProposal.ImportDesc(exportInfo);
                        // contains uses ImportDesc.equals, which compares namespace and version
                        // only. Two exports from the same plugin at major 2, minor 0 give one
                        // proposal, and the list keeps first-seen order.
                        if (!imports.contains(newImport)) {
                            imports.add(newImport);
                        }
                    }
                    for (QMLUnknownComponentProposal.ImportDesc newImport : imports) {
                        proposals.add(new QMLUnknownComponentProposal(newImport, modelContext));
                    }
                }
            });
        }
    }
}
