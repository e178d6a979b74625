/*
 * Handles the master entity command. The first element of the active menu selection must be a
 * package or a Java project, and the wizard page is built from it and opened through
 * SinglePageWizard. Any other selection, or a failure to build the page, shows a warning and opens
 * nothing.
 */
package tg.companion.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

import tg.companion.wizard.NewMasterEntityWizardPage;

/**
 * Command handler that opens a wizard for a master entity and its companion. The selection may be
 * a package, which is then preset on the page, or a Java project.
 */
public class GenerateMasterEntityObjectAndCompanion extends AbstractHandler implements IHandler {

    @Override
    public Object execute(final ExecutionEvent event) {
        final Shell shell = HandlerUtil.getActiveShell(event);
        final ISelection sel = HandlerUtil.getActiveMenuSelection(event);
        final IStructuredSelection selection = (IStructuredSelection) sel;
        final Object firstElement = selection.getFirstElement();
        // A null first element fails both tests and gets the warning.
        if (!(firstElement instanceof IPackageFragment || firstElement instanceof IJavaProject)) {
            MessageDialog.openWarning(shell, "Master Entity Object/Companion Creation Warning", "Please select a package or a project to proceed.");
            return null;
        }

        final NewMasterEntityWizardPage wiz;
        try {
            if (firstElement instanceof IPackageFragment) {
                final IPackageFragment selectedPackage = (IPackageFragment) firstElement;
                wiz = new NewMasterEntityWizardPage(selectedPackage.getJavaProject().getProject(), selectedPackage);
            } else {
                // A project selection passes a null package, so the page starts with no package
                // set.
                wiz = new NewMasterEntityWizardPage(((IJavaProject) firstElement).getProject(), null);
            }
        } catch (final Exception e) {
            MessageDialog.openWarning(shell, "Master Entity Object/Companion Creation Warning", e.getMessage());
            e.printStackTrace();
            return null;
        }
        // This Finish check never reports an error, so Finish depends only on the page's own state
        // and on createType.
        SinglePageWizard.open(shell, "Create Master Entity/Companion Objects...", wiz, () -> null);
        return null;
    }

}
