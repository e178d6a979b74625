/*
 * Wizard page that collects a name, a package and option checkboxes for a new master entity, then
 * generates the entity, its companion and DAO, plus an optional locator entity. The constructor
 * finds the sibling domain-model and DAO projects from the selected project's name and fixes the
 * source root in the domain-model project. createControl builds the controls over that root, and
 * init and handleFieldChanged keep the page status current. createType reads the checkboxes and
 * hands them to OutputGenerator through createOutput, which then opens the generated entity.
 * Construction must succeed before createControl runs, since root and both module projects are set
 * only in the constructor.
 */
package tg.companion.wizard;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import tg.codegen.OutputGenerator;
import tg.codegen.SourceGenUtils;

public class NewMasterEntityWizardPage extends NewTypeWizardPage {
    /**
     * Option checkboxes are created in createControl and are null until then; createOutput reads
     * their selection state.
     */
    private Button fCompositeKey, fPropertyDesc, fPersisted, fLocator, fActivatable, fSupportDelete, fSaveExecuteToken, fDeleteToken;

    /**
     * Source folder src/main/java of the domain-model project; createControl installs it as the
     * page's fixed container.
     */
    private final IPackageFragmentRoot root;

    /**
     * May be null, in which case createControl presets no package.
     */
    private final IPackageFragment selectedPackage;
    private final IProject pojoModuleProject;
    private final IProject daoModuleProject;

    public NewMasterEntityWizardPage(final IProject project, final IPackageFragment selectedPackage) throws Exception {
        super(true, "NewMasterEntityWizardPage");

        setTitle("New Master Entity Wizard");

        this.selectedPackage = selectedPackage;

        // The artifact id is the name up to the first hyphen, so a project named shop-web-ui gives
        // shop, and the modules shop-pojo-bl and shop-dao are looked up; a name with no hyphen is
        // used whole.
        final String artifactId = project.getName().split("-")[0];
        final String pojoModuleProjectName = artifactId + "-pojo-bl";
        pojoModuleProject = project.getWorkspace().getRoot().getProject(pojoModuleProjectName);
        // A missing module aborts construction with ExecutionException, so no page object is
        // returned to the caller.
        if (pojoModuleProject == null || !pojoModuleProject.exists()) {
            throw new ExecutionException("Project module " + pojoModuleProjectName + " does not exist, but is required to hold domain model.");
        }


        final String daoModuleProjectName = artifactId + "-dao";
        daoModuleProject = project.getWorkspace().getRoot().getProject(daoModuleProjectName);
        if (daoModuleProject == null || !daoModuleProject.exists()) {
            throw new ExecutionException("Project module " + daoModuleProjectName + " does not exist, but is required to hold DAO implementation of companion objects.");
        }

        // extract the application domain from the domain model module
        SourceGenUtils.extractApplicationDomain(pojoModuleProject, true);
        final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);

        // The path is relative to the domain-model project, whichever project was selected.
        final IFolder sourceFolder = pojoModuleProject.getFolder("src/main/java");
         root = pojoModuleJavaProject.getPackageFragmentRoot(sourceFolder);

    }

    /**
     * Seeds the container and type fields from the selection's Java element, then computes the
     * initial status.
     */
    public void init(final IStructuredSelection selection) {
        final IJavaElement jelem = getInitialJavaElement(selection);
        initContainerPage(jelem);
        initTypePage(jelem);
        doStatusUpdate();
    }

    /**
     * Combines the container status, the enclosing-type status when an enclosing type is selected
     * or else the package status, and the type-name status; updateStatus reports the most severe
     * of them, which decides whether the page can finish.
     */
    private void doStatusUpdate() {
        // status of all used components
        final IStatus[] status = new IStatus[] { fContainerStatus, isEnclosingTypeSelected() ? fEnclosingTypeStatus : fPackageStatus, fTypeNameStatus };
        // update status of the wizard
        updateStatus(status);
    }

    @Override
    protected void handleFieldChanged(final String fieldName) {
        // The superclass updates the changed field's own status first, so the combined status must
        // be rebuilt afterwards.
        super.handleFieldChanged(fieldName);
        doStatusUpdate();
    }

    public void createControl(final Composite parent) {
        initializeDialogUnits(parent);
        final Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        composite.setLayout(layout);

        setDescription("Please specify an entity class name.");
        setMessage("Please specify an entity class name.");
        createContainerControls(composite, 4);

        // The root is set after the container controls exist and is not editable, so the user
        // cannot choose another source folder.
        setPackageFragmentRoot(root, false);
        createPackageControls(composite, 4);

        // A selected package is preset and stays editable; without one, this method leaves the
        // package field as it is.
        if (selectedPackage != null) {
            setPackageFragment(selectedPackage, true);
        }

        createTypeNameControls(composite, 4);
        setFocus();
        createSuperClassControls(composite, 4);
        // The superclass is preset and not editable in the page.
        setSuperClass("ua.com.fielden.platform.entity.AbstractEntity<String>", false);

        createSeparator(composite, 4);

        // Composite key, desc, persistence, locator and both token options start selected;
        // activatable and deletion support start cleared.
        fCompositeKey = new Button(composite, SWT.CHECK);
        fCompositeKey.setText("composite key");
        fCompositeKey.setSelection(true);
        GridData gd0 = new GridData();
        // Each checkbox spans the full four-column row, each with its own copy of this layout data.
        gd0.horizontalSpan = 4;
        fCompositeKey.setLayoutData(gd0);

        fPropertyDesc = new Button(composite, SWT.CHECK);
        fPropertyDesc.setText("should have property 'desc'");
        fPropertyDesc.setSelection(true);
        fPropertyDesc.setLayoutData(GridDataFactory.copyData(gd0));

        fPersisted = new Button(composite, SWT.CHECK);
        fPersisted.setText("should be persistent");
        fPersisted.setSelection(true);
        fPersisted.setLayoutData(GridDataFactory.copyData(gd0));

        fLocator = new Button(composite, SWT.CHECK);
        fLocator.setText("create entity locator");
        fLocator.setSelection(true);
        fLocator.setLayoutData(GridDataFactory.copyData(gd0));

        fActivatable = new Button(composite, SWT.CHECK);
        fActivatable.setText("should be activatable");
        fActivatable.setSelection(false);
        fActivatable.setLayoutData(GridDataFactory.copyData(gd0));

        fSupportDelete = new Button(composite, SWT.CHECK);
        fSupportDelete.setText("support deletion");
        fSupportDelete.setSelection(false);
        fSupportDelete.setLayoutData(GridDataFactory.copyData(gd0));

        fSaveExecuteToken = new Button(composite, SWT.CHECK);
        fSaveExecuteToken.setText("create _CanSave_ (if persistent) / _CanExecute_ (if not) token");
        fSaveExecuteToken.setSelection(true);
        GridData gd = new GridData();
        gd.horizontalSpan = 4;
        fSaveExecuteToken.setLayoutData(gd);

        fDeleteToken = new Button(composite, SWT.CHECK);
        fDeleteToken.setText("create _CanDelete_ token (if deletion supported)");
        fDeleteToken.setSelection(true);
        fDeleteToken.setLayoutData(GridDataFactory.copyData(gd0));

        setControl(composite);
    }

    /**
     * Creates the entity type with its companion and DAO using the settings in this page and opens the entity in an editor.
     * Any failure is reported in an error dialog.
     *
     * @param monitor
     *            the progress monitor
     */
    public void createType(final IProgressMonitor monitor) throws CoreException, InterruptedException {
        try {
            final IType compositeKeyType;
            // DynamicEntityKey is resolved through the page's Java project, which is the
            // domain-model project once root is the container; with the box cleared, a null key
            // type goes to the generator.
            if (fCompositeKey.getSelection()) {
                compositeKeyType = getJavaProject().findType("ua.com.fielden.platform.entity.DynamicEntityKey");
            } else {
                compositeKeyType = null;
            }
            createOutput(compositeKeyType, monitor);
        } catch (final Exception e) {
            // Because this catch takes every Exception, the declared CoreException and
            // InterruptedException never leave this method.
            MessageDialog.openError(getShell(), "TG Error", e.getMessage());
            e.printStackTrace();
        }
    }

    private void createOutput(final IType keyType, final IProgressMonitor monitor) throws Exception {
        // The flag arguments come from the checkboxes in their on-screen order, followed by two
        // fixed false values; units[0] is treated as the entity's compilation unit both below and
        // when opening the editor.
        final ICompilationUnit units[] = OutputGenerator.generateEntityCompanionAndDao(
                pojoModuleProject, getTypeName(), null,
                "Master", root, getPackageFragment(), null, keyType, null,
                fPropertyDesc.getSelection(), fPersisted.getSelection(), fActivatable.getSelection(),
                fSupportDelete.getSelection(),
                fSaveExecuteToken.getSelection(),
                fDeleteToken.getSelection(),
                false, false,
                pojoModuleProject,
                daoModuleProject,
                null,
                null,
                monitor);
        // The locator reuses the same generator with the name suffixed by Locator, so Vehicle
        // yields VehicleLocator. It takes AbstractFunctionalEntityWithCentreContext as super type
        // and NoKey as key type, and the new master entity's type goes in the slot left null for
        // the master. Its option flags are fixed and ignore the checkboxes.
        if (fLocator.getSelection()) {
            final IType abstractFunctionalEntityWithCentreContextType = getJavaProject().findType("ua.com.fielden.platform.entity.AbstractFunctionalEntityWithCentreContext");
            final IType noKeyType = getJavaProject().findType("ua.com.fielden.platform.entity.NoKey");

            OutputGenerator.generateEntityCompanionAndDao(
                    pojoModuleProject,
                    getTypeName() + "Locator", null,
                    "Locator", root, getPackageFragment(), abstractFunctionalEntityWithCentreContextType, noKeyType, units[0].findPrimaryType(), false, false, false, false, false, false, false, true,
                    pojoModuleProject,
                    daoModuleProject,
                    null,
                    null,
                    monitor);
        }
        // Only the master entity's unit is opened; the locator's units are not kept.
        SourceGenUtils.openInEditor(units[0]);
    }
}
