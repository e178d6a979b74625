package tg.companion.handler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The wizard that every command handler opens: one type page, whose Finish first asks the handler's check for an error and then runs
 * the page's createType. An error, or a failure of either, is shown on the page and keeps the dialog open.
 */
class SinglePageWizard extends Wizard {

    /** The handler's condition for Finish. */
    interface FinishCheck {
        /** Returns the message that stops Finish, or null to go on. */
        String error() throws CoreException;
    }

    private final NewTypeWizardPage page;
    private final FinishCheck check;

    private SinglePageWizard(final NewTypeWizardPage page, final FinishCheck check) {
        this.page = page;
        this.check = check;
    }

    /**
     * Opens the wizard for the page in a dialog without help, and returns once the dialog is closed.
     */
    static void open(final Shell shell, final String title, final NewTypeWizardPage page, final FinishCheck check) {
        final WizardDialog dialog = new WizardDialog(shell, new SinglePageWizard(page, check));
        dialog.setBlockOnOpen(true);
        dialog.setHelpAvailable(false); // no help available
        dialog.setTitle(title);
        dialog.open();
    }

    @Override
    public void addPages() {
        super.addPages();
        addPage(page);
    }

    @Override
    public boolean performFinish() {
        try {
            // Returning false keeps the dialog open with the error, so the user can correct the
            // page.
            final String error = check.error();
            if (error != null) {
                page.setErrorMessage(error);
                return false;
            }
            page.createType(null);
        } catch (CoreException | InterruptedException e) {
            // A generation failure keeps the dialog open with its message.
            e.printStackTrace();
            page.setErrorMessage(e.getMessage());
            return false;
        }
        return true;
    }
}
