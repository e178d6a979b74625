/*
 * A wizard page that collects settings for a new entity class depending one-to-one on a master
 * entity, then passes them to a code generator that writes into sibling pojo and dao module
 * projects. The constructor finds those modules from the current project's name prefix and fixes
 * the source root. createControl builds the form, and the nested adapter keeps masterEntityType in
 * step with the master field. Every browse or edit of the master field rewrites the superclass as
 * AbstractEntity parameterised by the master's simple name. The owning wizard calls createType,
 * which runs the generator with the checkbox states and opens the first generated unit.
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
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.corext.refactoring.StubTypeContext;
import org.eclipse.jdt.internal.ui.dialogs.FilteredTypesSelectionDialog;
import org.eclipse.jdt.internal.ui.dialogs.TextFieldNavigationHandler;
import org.eclipse.jdt.internal.ui.refactoring.contentassist.CompletionContextRequestor;
import org.eclipse.jdt.internal.ui.refactoring.contentassist.ControlContentAssistHelper;
import org.eclipse.jdt.internal.ui.refactoring.contentassist.JavaTypeCompletionProcessor;
import org.eclipse.jdt.internal.ui.wizards.SuperInterfaceSelectionDialog;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.IStringButtonAdapter;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.LayoutUtil;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.StringButtonDialogField;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import tg.codegen.OutputGenerator;
import tg.codegen.SourceGenUtils;

public class NewOne2OneEntityWizardPage extends NewTypeWizardPage {

    private Button fPropertyDesc;
    private Button fPersisted;
    private Button fActivatable;
    private Button fSupportDelete;
    private Button fSaveExecuteToken;
    private Button fDeleteToken;

    /**
     * The src/main/java folder of the pojo module, resolved once in the constructor and forced
     * onto the page in createControl whatever the initial selection was.
     */
    private final IPackageFragmentRoot root;

    private final IPackageFragment selectedPackage;

    private final IProject pojoModuleProject;
    private final IProject daoModuleProject;

    // the master entity type, on which the new entity depends
    private IType masterEntityType;
    /**
     * Text-plus-button field naming the master entity; one adapter handles both its Browse button
     * and its text edits.
     */
    private final StringButtonDialogField fMasterEntityClassDialogField;

    /**
     * Throws ExecutionException when either module is missing. For example, project
     * "shop-web-server" gives artifactId "shop", so "shop-pojo-bl" and "shop-dao" must exist; a
     * name without a hyphen is used whole as the prefix.
     */
    public NewOne2OneEntityWizardPage(final IProject project, final IPackageFragment selectedPackage, final IType masterEntityType) throws Exception {
	super(true, "NewOne2OneEntityWizardPage");

	setTitle("New Dependent Entity Wizard (One-2-One)");
	this.masterEntityType = masterEntityType;
	this.selectedPackage = selectedPackage;

	// determine project names
	final String artifactId = project.getName().split("-")[0]; 
	final String pojoModuleProjectName = artifactId + "-pojo-bl";
	// The workspace root hands back a project handle even for a project that does not exist, so
	// the exists() check is what actually guards this.
	pojoModuleProject = project.getWorkspace().getRoot().getProject(pojoModuleProjectName);
	if (pojoModuleProject == null || !pojoModuleProject.exists()) {
	    throw new ExecutionException(String.format("Project module %s does not exist, but is required to hold domain model.", pojoModuleProjectName));
	}
	final String daoModuleProjectName = artifactId + "-dao";
	daoModuleProject = project.getWorkspace().getRoot().getProject(daoModuleProjectName);
	if (daoModuleProject == null || !daoModuleProject.exists()) {
	    throw new ExecutionException(String.format("Project module %s does not exist, but is required to hold DAO implementation of companion objects.", daoModuleProjectName));
	}
	// extract the application domain
	SourceGenUtils.extractApplicationDomain(pojoModuleProject, true);

	final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);
	final IFolder  sourceFolder = pojoModuleProject.getFolder("src/main/java");
	root = pojoModuleJavaProject.getPackageFragmentRoot(sourceFolder);

	// A single adapter instance serves as both button adapter and field listener, so browsing and
	// typing update the same masterEntityType.
	final TypeFieldsAdapter adapter = new TypeFieldsAdapter();
	fMasterEntityClassDialogField = new StringButtonDialogField(adapter);
	fMasterEntityClassDialogField.setDialogFieldListener(adapter);
	fMasterEntityClassDialogField.setLabelText("Master Entity Type:");
	fMasterEntityClassDialogField.setButtonLabel("Browse...");
    }

    public void init(final IStructuredSelection selection) {
	final IJavaElement jelem = getInitialJavaElement(selection);
	initContainerPage(jelem);
	initTypePage(jelem);
	doStatusUpdate();
    }

    /**
     * Combines the container status, the enclosing-type or package status (whichever applies), and
     * the type name status, so the page message reflects these three.
     */
    private void doStatusUpdate() {
	// status of all used components
	final IStatus[] status = new IStatus[] {
		fContainerStatus,
		isEnclosingTypeSelected() ? fEnclosingTypeStatus : fPackageStatus,
		fTypeNameStatus,
	};
	// update message
	updateStatus(status);
    }

    @Override
    protected void handleFieldChanged(final String fieldName){
	super.handleFieldChanged(fieldName);
	// Runs after the superclass has refreshed its own status fields, so the combined status sees
	// their new values.
	doStatusUpdate();
    }

    public void createControl(final Composite parent) {
	initializeDialogUnits(parent);
	final Composite composite = new Composite(parent, SWT.NONE);
	GridLayout layout = new GridLayout();
	// Four columns matches the nColumns passed to every control group and the horizontalSpan of
	// each checkbox, so each checkbox fills a whole row.
	layout.numColumns = 4;
	composite.setLayout(layout);

	setDescription("Please specify an entity class name.");
	setMessage("Please specify an entity class name.");

	createContainerControls(composite, 4);
	// Setting the root before the package controls makes the package field resolve against the
	// pojo module's source folder.
	setPackageFragmentRoot(root, false);
	createPackageControls(composite, 4);
	if (selectedPackage != null) {
	    setPackageFragment(selectedPackage, true);
	}
	createMasterEntityTypeNameControls(composite, 4);
	if (masterEntityType != null) { // show the given master entity type
	    fMasterEntityClassDialogField.setText(masterEntityType.getFullyQualifiedName());
	} else {
	    fMasterEntityClassDialogField.setFocus();
	}
	createTypeNameControls(composite, 4);
	// When the master is already known, focus moves to the type name; otherwise the master field
	// keeps the focus set above.
	if (masterEntityType != null) { // master entity type is known, so focus the type name
	    setFocus();
	}
	createSuperClassControls(composite, 4);
	// Seeds the superclass text; with no master yet it is plain AbstractEntity.
	updateSupertypeInfo(masterEntityType);
	createSeparator(composite, 4);

	fPropertyDesc = new Button(composite, SWT.CHECK);
	fPropertyDesc.setText("should have property 'desc'");
	fPropertyDesc.setSelection(true);
	final GridData propertyDescData = new GridData();
	propertyDescData.horizontalSpan = 4;
	fPropertyDesc.setLayoutData(propertyDescData);

	fPersisted = new Button(composite, SWT.CHECK);
	fPersisted.setText("should be persistent");
	fPersisted.setSelection(true);
	final GridData persistedData = new GridData();
	persistedData.horizontalSpan = 4;
	fPersisted.setLayoutData(persistedData);

	fActivatable = new Button(composite, SWT.CHECK);
	fActivatable.setText("should be activatable");
	fActivatable.setSelection(false);
	final GridData activatableData = new GridData();
	activatableData.horizontalSpan = 4;
	fActivatable.setLayoutData(activatableData);

	fSupportDelete = new Button(composite, SWT.CHECK);
	fSupportDelete.setText("support deletion");
	fSupportDelete.setSelection(false);
	final GridData supportDeleteData = new GridData();
	supportDeleteData.horizontalSpan = 4;
	fSupportDelete.setLayoutData(supportDeleteData);

	// Which token this produces depends on the persistence checkbox, as its label states; the
	// choice is made by the generator.
	fSaveExecuteToken = new Button(composite, SWT.CHECK);
	fSaveExecuteToken.setText("create _CanSave_ (if persistent) / _CanExecute_ (if not) token");
	fSaveExecuteToken.setSelection(true);
	final GridData saveExecuteTokenData = new GridData();
	saveExecuteTokenData.horizontalSpan = 4;
	fSaveExecuteToken.setLayoutData(saveExecuteTokenData);

	fDeleteToken = new Button(composite, SWT.CHECK);
	fDeleteToken.setText("create _CanDelete_ token (if deletion supported)");
	fDeleteToken.setSelection(true);
	final GridData deleteTokenData = new GridData();
	deleteTokenData.horizontalSpan = 4;
	fDeleteToken.setLayoutData(deleteTokenData);

	setControl(composite);
    }

    /** Updates supertype information depending on the type of subtyped entity. */
    private void updateSupertypeInfo(final IType entityType) {
	// For a master type com.x.Order this gives
	// "ua.com.fielden.platform.entity.AbstractEntity<Order>", using the simple name only. The
	// false argument leaves the superclass field non-editable.
	final String superEntityClass = "ua.com.fielden.platform.entity.AbstractEntity" + (entityType != null ? ("<" + entityType.getElementName() + ">") : "");
	setSuperClass(superEntityClass, false);
    }

    protected void createMasterEntityTypeNameControls(final Composite composite, final int nColumns) {
	fMasterEntityClassDialogField.doFillIntoGrid(composite, nColumns);
	final Text text = fMasterEntityClassDialogField.getTextControl(null);
	LayoutUtil.setWidthHint(text, getMaxFieldWidth());
	// Content assist for the master field. The stub context places the completion point inside an
	// extends clause of a placeholder class in the currently selected package, so proposals are
	// types visible from there.
	final JavaTypeCompletionProcessor superClassCompletionProcessor= new JavaTypeCompletionProcessor(false, false, true);
	superClassCompletionProcessor.setCompletionContextRequestor(new CompletionContextRequestor(){
	    @Override
	    public StubTypeContext getStubTypeContext() {
		// Falls back to the placeholder name "$$__$$" when the field is empty.
		final String typeName = !"".equals(text.getText()) && text.getText() != null ? 
			text.getText() :
			    "$$__$$";
			final String prolog = "class " + typeName + " extends ";
			final ICompilationUnit cu= getPackageFragment().getCompilationUnit("$$__$$.java");
			return new StubTypeContext(cu, "package " + getPackageFragment().getElementName() + ";" + prolog ," {} ");
	    }
	});
	ControlContentAssistHelper.createTextContentAssistant(text, superClassCompletionProcessor);
	TextFieldNavigationHandler.install(text);
    }

    /**
     * The wizard owning this page can call this method to create the new Type
     * using the settings made on this page.
     */
    public void createType(final IProgressMonitor monitor) throws CoreException, InterruptedException {
	// Failures are not propagated. Any exception shows an error dialog and is printed, and the
	// method then returns normally to the wizard.
	try {
	    createOutput(monitor);
	} catch (final Exception e) {
	    MessageDialog.openError(getShell(), "TG Error", e.getMessage());
	    e.printStackTrace();
	}
    }

    private void createOutput(final IProgressMonitor monitor) throws Exception {
	// The checkbox states are passed in the order shown. The literal nulls and falses are fixed
	// here and are not taken from any control on this page.
	final ICompilationUnit[] units = OutputGenerator.generateEntityCompanionAndDao(
		pojoModuleProject,
		getTypeName(), 
		null, 
		"One-2-One",
		root, 
		getPackageFragment(), 
		null, 
		masterEntityType, 
		null,
		fPropertyDesc.getSelection(), 
		fPersisted.getSelection(), 
		fActivatable.getSelection(), 
		fSupportDelete.getSelection(),
		fSaveExecuteToken.getSelection(),
		fDeleteToken.getSelection(),
		false,
		false,
		pojoModuleProject, 
		daoModuleProject,
		null,
		null,
		monitor);
	// Opens only the first returned unit. An empty result would throw here, and createType would
	// report that error.
	SourceGenUtils.openInEditor(units[0]);
    }


    //////////////////////////////////////////////////////
    /////// PAGE LOGIC TO ADJUST MASTER ENTITY EXTENSION
    //////////////////////////////////////////////////////
    private class TypeFieldsAdapter implements IStringButtonAdapter, IDialogFieldListener {
	public void changeControlPressed(final DialogField field) {
	    if (field == fMasterEntityClassDialogField) {
		// A cancelled dialog returns null, which leaves the master, its text and the superclass as
		// they were.
		final IType chosenType = chooseDependentTypeClass();
		if (chosenType != null) {
		    masterEntityType = chosenType;
		    fMasterEntityClassDialogField.setText(SuperInterfaceSelectionDialog.getNameWithTypeParameters(masterEntityType));
		    setPageComplete(true);
		}
		// Runs even when the dialog was cancelled, so the superclass always matches the current
		// master.
		updateSupertypeInfo(masterEntityType);
	    }
	}

	public void dialogFieldChanged(final DialogField field) {
	    if (field == fMasterEntityClassDialogField) {
		final IJavaProject project = getJavaProject();
		try {
		    // Resolves the typed text as a type name in the page's Java project. An unknown name
		    // yields null, which marks the page incomplete.
		    masterEntityType = project.findType(fMasterEntityClassDialogField.getText());
		    setPageComplete(masterEntityType != null);
		} catch (final JavaModelException e) {
		    masterEntityType = null;
		    setPageComplete(false);
		    setErrorMessage(e.getMessage());
		    e.printStackTrace();
		} finally{
		    // The finally block refreshes the superclass on both paths. After an exception the
		    // master is null, so the superclass reverts to plain AbstractEntity.
		    updateSupertypeInfo(masterEntityType);
		}
	    }
	}
    }

    /**
     * Lists classes in the AbstractEntity hierarchy. Returns null when there is no Java project,
     * the type lookup fails, or the dialog is cancelled.
     */
    protected IType chooseDependentTypeClass() {
	final IJavaProject project = getJavaProject();
	if (project == null) {
	    return null;
	}
	final IJavaSearchScope scope;
	try {
	    final IType superType = project.findType("ua.com.fielden.platform.entity.AbstractEntity");
	    scope = SearchEngine.createHierarchyScope(superType);
	} catch (final JavaModelException e) {
	    e.printStackTrace();
	    return null;
	}

	final FilteredTypesSelectionDialog dialog = new FilteredTypesSelectionDialog(getShell(), false, getWizard().getContainer(), scope, IJavaSearchConstants.CLASS);
	dialog.setTitle("Select master entity type");
	dialog.setMessage("Select master entity type, which will be used for creation of the dependent entity type.");
	// The package name plus a dot, e.g. "com.shop.model.", opens the list already filtered to that
	// package.
	dialog.setInitialPattern(getPackageFragment().getElementName() + ".");
	final IType selectedType = dialog.open() == Window.OK ? (IType) dialog.getFirstResult() : null;
	// Updates the superclass from the selection itself; changeControlPressed then repeats the
	// update with the resulting master.
	updateSupertypeInfo(selectedType);
	return selectedType;
    }

    /**
     * May return null until a master has been given, chosen or resolved.
     */
    public IType getMasterEntityType() {
	return masterEntityType;
    }
}
