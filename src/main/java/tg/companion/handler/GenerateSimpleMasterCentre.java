/*
 * Opens a wizard that generates a simple master and centre for an entity, starting from a
 * compilation unit chosen in a menu. execute stops with a warning unless the first selected
 * element is a compilation unit whose primary type descends from AbstractEntity. It then seeds the
 * page with that type and its package, and opens the page with a check that requires the page's
 * entity type to be set and to descend from AbstractEntity.
 */
package tg.companion.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IProject;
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
import tg.companion.wizard.NewSimpleMasterCentreWizardPage;

public class GenerateSimpleMasterCentre extends AbstractHandler implements IHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final Shell shell = HandlerUtil.getActiveShell(event);
        final ISelection sel = HandlerUtil.getActiveMenuSelection(event);
        final IStructuredSelection selection = (IStructuredSelection) sel;
        final Object firstElement = selection.getFirstElement();
        // Packages and projects are refused here; only a compilation unit can supply the entity.
        if (firstElement == null || !(firstElement instanceof ICompilationUnit)) {
            MessageDialog.openWarning(shell, "Simple Master / Centre Creation Warning", "Please select a master entity type to proceed.");
            return null;
        }

        final ICompilationUnit selectedMasterEntity = (ICompilationUnit) firstElement;
        final IJavaProject javaProject = selectedMasterEntity.getJavaProject();
        try {
            final IType entityObject = selectedMasterEntity.findPrimaryType();
            // Unlike the one-to-one handler, this tests for AbstractEntity ancestry rather than
            // AbstractPersistentEntity ancestry.
            if (!SourceGenUtils.isAbstractEntityDescendant(entityObject, javaProject)) {
                MessageDialog.openWarning(shell, "Simple Master / Centre Creation Warning", "Please select an AbstractEntity descendant to be used for master / centre generation.");
                return null;
            }
        } catch (final JavaModelException e) {
            // A Java model failure is shown as a warning, and the wizard is not opened.
            MessageDialog.openWarning(shell, "Simple Master / Centre Creation Warning", e.getMessage());
            // A Java model failure ends the command after the warning, so no page is built.
            e.printStackTrace();
            return null;
        }

        final IProject project = javaProject.getProject();
        final IType masterEntity = selectedMasterEntity.findPrimaryType();
        final NewSimpleMasterCentreWizardPage wiz = new NewSimpleMasterCentreWizardPage(project, masterEntity.getPackageFragment(), masterEntity);

        // The lambda returns a message to reject the page's input or null to accept it; the
        // command itself returns null on every path.
        SinglePageWizard.open(shell, "Create One-2-Many Entity/Companion Objects...", wiz, () -> {
            if (wiz.getEntityType() == null) {
                return "Master entity type must be specified.";
            }
            // The page's entity type is resolved against the Java project of the originally
            // selected unit, not against the page's own project.
            if (!SourceGenUtils.isAbstractEntityDescendant(wiz.getEntityType(), javaProject)) {
                return "Master entity type must be a descendant from AbstractEntity.";
            }
            return null;
        });
        return null;
    }

}
