/*
 * Offers one "Add to whitelist" proposal for problem ids 1, 2, 3, 6 and 9. getCorrections
 * processes only the first location of each problem id, using a HashSet of ids already seen.
 * process wraps that location's annotation in a QMLWhitelistProposal.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class QMLWhitelistProcessor implements IQuickFixProcessor {

    @Override
    public boolean hasCorrections(int problemId) {
        return problemId == 1
                || problemId == 3
                || problemId == 2
                || problemId == 6
                || problemId == 9;
    }

    @Override
    public ICompletionProposal[] getCorrections(IInvocationContext context, ProblemLocation[] locations)
            throws CoreException {

        // Returns null for no locations, and an empty array when none of the given ids is
        // supported.
        if (locations == null || locations.length == 0) {
            return null;
        }

        HashSet<Integer> handledProblems = new HashSet<Integer>(locations.length);
        ArrayList<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();

        for (int i = 0; i < locations.length; i++) {
            ProblemLocation location = locations[i];
            Integer id = new Integer(location.getProblemId());
            // A repeated problem id is skipped, so at most one whitelist proposal is produced per
            // id.
            if (handledProblems.add(id)) { // if not already added
                process(context, location, proposals);
            }
        }
        return proposals.toArray(new ICompletionProposal[proposals.size()]);
    }

    private void process(IInvocationContext context, ProblemLocation problem, Collection<ICompletionProposal> proposals)
            throws CoreException {

        if (hasCorrections(problem.getProblemId())) {
            // The proposal keeps the annotation; the project and identifier are resolved later, in
            // apply.
            proposals.add(new QMLWhitelistProposal(problem.getAnnotation()));
        }
    }
}
