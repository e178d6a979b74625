/*
 * Opens a single-page wizard for creating a dependent entity with its companion objects, starting
 * from the element a menu was invoked on. execute accepts a package, a Java project or a
 * compilation unit as the first selected element. A compilation unit must hold a persistent-entity
 * descendant whose MapEntityTo and KeyType annotations exist and whose key type names String,
 * Integer or DynamicEntityKey. The chosen element seeds the page through createPage, and the
 * wizard opens with a check that reads the master type back through getMasterEntityType. kind,
 * createPage and getMasterEntityType are the overridable points that set the dialog wording and
 * the page.
 */
package tg.companion.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

import tg.codegen.SourceGenUtils;
import tg.companion.wizard.NewOne2OneEntityWizardPage;

public class GenerateOne2OneEntityObjectAndCompanion extends AbstractHandler implements IHandler {

    /** The kind of dependent entity, as the dialogs name it. */
    protected String kind() {
        return "One-2-One";
    }

    /**
     * Package and master type may each be null: a project selection passes neither, and a package
     * selection passes no master type.
     */
    protected NewTypeWizardPage createPage(final IProject project, final IPackageFragment selectedPackage, final IType masterEntityType) throws Exception {
        return new NewOne2OneEntityWizardPage(project, selectedPackage, masterEntityType);
    }

    /**
     * The cast ties this method to the page built by createPage, so an override of createPage that
     * returns a different page type needs a matching override here.
     */
    protected IType getMasterEntityType(final NewTypeWizardPage page) {
        return ((NewOne2OneEntityWizardPage) page).getMasterEntityType();
    }

    public Object execute(final ExecutionEvent event) {
        final Shell shell = HandlerUtil.getActiveShell(event);
        final ISelection sel = HandlerUtil.getActiveMenuSelection(event);
        final IStructuredSelection selection = (IStructuredSelection) sel;
        final Object firstElement = selection.getFirstElement();
        // The empty branch means the element is usable; an empty selection gives a null element,
        // which falls to the warning.
        if (firstElement != null && (firstElement instanceof IPackageFragment || firstElement instanceof IJavaProject || firstElement instanceof ICompilationUnit)) { // ok
        } else {
            MessageDialog.openWarning(shell, kind() + " Entity Object/Companion Creation Warning", "Please select a package, a project or a master entity type to proceed.");
            return null;
        }

        final NewTypeWizardPage wiz;
        try {
            // if user selected a master entity object then we will use it as a default
            if (firstElement instanceof ICompilationUnit) {
                final ICompilationUnit selectedMasterEntity = (ICompilationUnit) firstElement;
                final IJavaProject javaProject = selectedMasterEntity.getJavaProject();
                try {
                    final IType entityObject = selectedMasterEntity.findPrimaryType();
                    // The checks run from broadest to narrowest, and the first one that fails
                    // shows its own warning and ends the command.
                    if (SourceGenUtils.isAbstractPersistentEntityDescendant(entityObject, javaProject)) {
                        if (entityObject.getAnnotation("MapEntityTo").exists()) {
                            if (entityObject.getAnnotation("KeyType").exists()) {
                                // Only the first member-value pair is read, and its value is
                                // matched as text: for a KeyType naming Long the text contains
                                // none of the three names and the warning follows, while
                                // DynamicEntityKey passes.
                                final Object keyTypeValue = entityObject.getAnnotation("KeyType").getMemberValuePairs()[0].getValue();
                                if (!keyTypeValue.toString().contains("String") &&
                                    !keyTypeValue.toString().contains("Integer") &&
                                    !keyTypeValue.toString().contains("DynamicEntityKey")) {
                                    MessageDialog.openWarning(shell, kind() + " Entity Object/Companion Creation Warning", "The selected for master entity is not of a master kind due to unexpected key type.");
                                    return null;
                                }
                            } else {
                                MessageDialog.openWarning(shell, kind() + " Entity Object/Companion Creation Warning", "The selected for master entity is missing KeyType annotation.");
                                return null;
                            }
                        } else {
                            MessageDialog.openWarning(shell, kind() + " Entity Object/Companion Creation Warning", "The selected for master entity is not a persistent entity.");
                            return null;
                        }
                    } else {
                        MessageDialog.openWarning(shell, kind() + " Entity Object/Companion Creation Warning", "Please select an AbstractPersistentEntity descendant to be used as a master entity for dependent " + kind().toLowerCase() + " entity.");
                        return null;
                    }
                } catch (final JavaModelException e) {
                    // A Java model failure during validation is shown as a warning, and no wizard
                    // is opened.
                    MessageDialog.openWarning(shell, kind() + " Entity Object/Companion Creation Warning", e.getMessage());
                    e.printStackTrace();
                    return null;
                }

                final IProject project = javaProject.getProject();
                // The primary type is looked up again because the one found during validation is
                // scoped to the inner try block; its own package becomes the page's default
                // package.
                final IType masterEntity = selectedMasterEntity.findPrimaryType();
                wiz = createPage(project, masterEntity.getPackageFragment(), masterEntity);
            } else if (firstElement instanceof IPackageFragment) {
                final IPackageFragment selectedPackage = (IPackageFragment) firstElement;
                final IJavaProject javaProject = selectedPackage.getJavaProject();
                final IProject project = javaProject.getProject();
                wiz = createPage(project, selectedPackage, null);
            } else {
                final IJavaProject project = (IJavaProject)firstElement;
                // A project alone gives the page no default package and no master type.
                wiz = createPage(project.getProject(), null, null);
            }
        } catch (final Exception e) {
            MessageDialog.openWarning(shell, kind() + " Entity Object/Companion Creation Warning", e.getMessage());
            e.printStackTrace();
            return null;
        }
        // The dialog blocks until the wizard closes. The handler result is always null.
        SinglePageWizard.open(shell, "Create " + kind() + " Entity/Companion Objects...", wiz, () -> {
            // The check reads the master type from the page, so the type held by the page is the
            // one validated rather than the menu selection; it returns a message to reject the
            // input or null to accept it.
            if (getMasterEntityType(wiz) == null) {
                return "Master entity type must be specified.";
            }
            // Ancestry is resolved against the page's Java project.
            if (!SourceGenUtils.isAbstractPersistentEntityDescendant(getMasterEntityType(wiz),wiz.getJavaProject())) {
                return "Master entity type must be a descendant from AbstractPersistentEntity.";
            }
            return null;
        });
        return null;
    }


}
