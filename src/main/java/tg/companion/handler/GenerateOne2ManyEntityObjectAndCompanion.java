package tg.companion.handler;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;

import tg.companion.wizard.NewOne2ManyEntityWizardPage;

/**
 * Command handler that opens a wizard for a one-to-many entity and its companion. It takes the
 * same selections and makes the same checks as the one-to-one handler.
 */
public class GenerateOne2ManyEntityObjectAndCompanion extends GenerateOne2OneEntityObjectAndCompanion {

    @Override
    protected String kind() {
        return "One-2-Many";
    }

    @Override
    protected NewTypeWizardPage createPage(final IProject project, final IPackageFragment selectedPackage, final IType masterEntityType) throws Exception {
        return new NewOne2ManyEntityWizardPage(project, selectedPackage, masterEntityType);
    }

    @Override
    protected IType getMasterEntityType(final NewTypeWizardPage page) {
        return ((NewOne2ManyEntityWizardPage) page).getMasterEntityType();
    }
}
