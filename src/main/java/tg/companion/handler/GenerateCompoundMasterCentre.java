/*
 * Handles the compound master and centre command. It takes the first element of the active menu
 * selection and requires a compilation unit whose primary type descends from AbstractEntity. It
 * then builds the wizard page for that type and opens it through SinglePageWizard. Each refusal or
 * failure before the wizard shows a warning dialog and returns without opening anything.
 */
package tg.companion.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

import tg.codegen.SourceGenUtils;
import tg.companion.wizard.NewCompoundMasterCentreWizardPage;

/**
 * Command handler that opens a wizard for a compound master and centre of a selected entity. Only
 * a compilation unit whose primary type descends from AbstractEntity is accepted.
 */
public class GenerateCompoundMasterCentre extends AbstractHandler implements IHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final Shell shell = HandlerUtil.getActiveShell(event);
        final ISelection sel = HandlerUtil.getActiveMenuSelection(event);
        final IStructuredSelection selection = (IStructuredSelection) sel;
        final Object firstElement = selection.getFirstElement();
        // A null first element, as from an empty selection, also fails this test and gets the
        // warning.
        if (!(firstElement instanceof ICompilationUnit)) {
            MessageDialog.openWarning(shell, "Compound Master / Centre Creation Warning", "Please select a master entity type to proceed.");
            return null;
        }

        final ICompilationUnit selectedMasterEntity = (ICompilationUnit) firstElement;
        final IJavaProject javaProject = selectedMasterEntity.getJavaProject();
        // The primary type may be null; isAbstractEntityDescendant then gives false, so such a
        // unit gets the entity warning instead of failing later.
        final IType masterEntity = selectedMasterEntity.findPrimaryType();
        try {
            if (!SourceGenUtils.isAbstractEntityDescendant(masterEntity, javaProject)) {
                MessageDialog.openWarning(shell, "Compound Master / Centre Creation Warning", "Please select an AbstractEntity descendant to be used for master / centre generation.");
                return null;
            }
        } catch (final JavaModelException e) {
            MessageDialog.openWarning(shell, "Compound Master / Centre Creation Warning", e.getMessage());
            e.printStackTrace();
            return null;
        }

        final NewCompoundMasterCentreWizardPage wiz;
        // Any exception while building the page becomes a warning carrying its message, and no
        // wizard opens.
        try {
            wiz = new NewCompoundMasterCentreWizardPage(javaProject.getProject(), masterEntity.getPackageFragment(), masterEntity);
        } catch (final Exception e) {
            MessageDialog.openWarning(shell, "Compound Master / Centre Creation Warning", e.getMessage());
            e.printStackTrace();
            return null;
        }

        // The Finish check reads the master type from the page, not from the selection, and
        // repeats both tests on it. Returning null lets SinglePageWizard go on to run createType.
        SinglePageWizard.open(shell, "Create Compound Master / Centre...", wiz, () -> {
            if (wiz.getMasterEntityType() == null) {
                return "Master entity type must be specified.";
            }
            if (!SourceGenUtils.isAbstractEntityDescendant(wiz.getMasterEntityType(), javaProject)) {
                return "Master entity type must be a descendant from AbstractEntity.";
            }
            return null;
        });
        return null;
    }

}
