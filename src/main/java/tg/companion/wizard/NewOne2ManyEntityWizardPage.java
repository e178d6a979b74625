/*
 * Wizard page that collects the input for a dependent one-to-many entity, then passes it to
 * OutputGenerator to produce the entity, its companion and its DAO, and opens the first generated
 * unit in an editor. The constructor finds the sibling "-pojo-bl" and "-dao" projects from the
 * chosen project's name and fixes the source root to the pojo project's src/main/java.
 * createControl builds the form, and TypeFieldsAdapter keeps masterEntityType, the master type
 * text field, page completeness and the superclass text in step. createControl must run before
 * createType, because the option checkboxes it creates are read during generation.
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

public class NewOne2ManyEntityWizardPage extends NewTypeWizardPage {
	/**
	 * Option checkboxes stay null until createControl runs; createOutput reads their selection
	 * state.
	 */
	private Button fPropertyDesc;
	private Button fPersisted;
	private Button fActivatable;
	
	private Button fSupportDelete;
	private Button fSaveExecuteToken;
	private Button fDeleteToken;
	
	/**
	 * Source folder root of the pojo project; it is shown as the fixed container and passed to the
	 * generator.
	 */
	private final IPackageFragmentRoot root;

	private final IPackageFragment selectedPackage;
	private final IProject pojoModuleProject;
	private final IProject daoModuleProject;

	/**
	 * Starts as the constructor argument and is replaced by Browse or by typing; it may be null,
	 * which also changes the superclass text.
	 */
	private IType masterEntityType;
	private final StringButtonDialogField fMasterEntityClassDialogField;
	
	public NewOne2ManyEntityWizardPage(final IProject project, final IPackageFragment selectedPackage, IType masterEntityType) throws Exception {
		super(true, "NewOne2ManyEntityWizardPage");
		setTitle("New Dependent Entity Wizard (One-2-Many)");
		
		this.masterEntityType = masterEntityType;
		// resolve projects
		
		this.selectedPackage = selectedPackage;
		// Everything before the first hyphen is the prefix, e.g. "shop-web" gives "shop", so the
		// required siblings are "shop-pojo-bl" and "shop-dao"; a name without a hyphen is used
		// whole.
		final String artifactId = project.getName().split("-")[0];	
				
		// obtain and check pojoModuleProject
		final String pojoModuleProjectName = artifactId + "-pojo-bl"; 
		pojoModuleProject = project.getWorkspace().getRoot().getProject(pojoModuleProjectName);
		// getProject returns a handle even for a missing project, so exists() is the real check;
		// failing it aborts page construction.
		if( pojoModuleProject == null || !pojoModuleProject.exists() ){
			throw new ExecutionException("Project module " + pojoModuleProjectName + " does not exist, but is required to hold domain model." );
		}
		// daoModuleProject
		final String daoModuleProjectName = artifactId + "-dao"; 
		daoModuleProject = project.getWorkspace().getRoot().getProject(daoModuleProjectName);
		if( daoModuleProject == null || !daoModuleProject.exists() ){
			throw new ExecutionException("Project module " + daoModuleProjectName + " does not exist, but is required to hold DAO implementation of companion objects." );
		}
		
		// extract the application domain
		SourceGenUtils.extractApplicationDomain(pojoModuleProject, true);

		// populate root
		final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);
		// Maven-style layout is assumed; the root refers to this folder even if it is not a source
		// folder.
		final IFolder sourceFolder = pojoModuleProject.getFolder("src/main/java");
		root = pojoModuleJavaProject.getPackageFragmentRoot(sourceFolder);
		
		final TypeFieldsAdapter adapter= new TypeFieldsAdapter();
		
		// One adapter serves as both the Browse button handler and the text change listener, so
		// both paths update masterEntityType.
		fMasterEntityClassDialogField = new StringButtonDialogField(adapter);
		fMasterEntityClassDialogField.setDialogFieldListener(adapter); 
		fMasterEntityClassDialogField.setLabelText("Master Entity Type:");
		fMasterEntityClassDialogField.setButtonLabel("Browse...");
		
	}
	
	/**
	 * Seeds container and package from the workbench selection, then computes the initial status.
	 */
	public void init(final IStructuredSelection selection) {
		IJavaElement jelem = getInitialJavaElement(selection);
		initContainerPage(jelem);
		initTypePage(jelem);
		doStatusUpdate();
	}
	
	/**
	 * Only container, package or enclosing type, and type name statuses are combined; the master
	 * type check is not one of them and is handled by setPageComplete in TypeFieldsAdapter.
	 */
	private void doStatusUpdate() {
		// status of all used components
		IStatus[] status= new IStatus[] {
				fContainerStatus,
				isEnclosingTypeSelected() ? fEnclosingTypeStatus : fPackageStatus,
				fTypeNameStatus
		};
		
		// the most severe status will be displayed and the OK button enabled/disabled.
		updateStatus(status);
	}
	
	/**
	 * Recomputes the combined status after the superclass has processed a change to any standard
	 * field.
	 */
	@Override
	protected void handleFieldChanged(final String fieldName) {
		super.handleFieldChanged(fieldName);
		doStatusUpdate();
	}
	
	// GUI creation
	@Override
	public void createControl(final Composite parent) {
		// Needed before getMaxFieldWidth and other dialog unit conversions used by the field
		// controls.
		initializeDialogUnits(parent);
		
		final Composite composite= new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		// Every control row below is laid out for the same 4 columns, and each checkbox spans all
		// of them.
		layout.numColumns = 4;
		composite.setLayout(layout);
		
		setDescription("Please specify an entity class name.");
		setMessage("Please specify an entity class name.");
		
		createContainerControls(composite, 4);
		// Called after the container controls exist so they display the pojo root, and passed
		// false so the user cannot change it.
		setPackageFragmentRoot(root, false);
		createPackageControls(composite, 4);
		if (selectedPackage != null) { // preset the selected package
			setPackageFragment(selectedPackage, true);
		}
		
		createMasterEntityTypeNameControls(composite, 4);
		// A preset master type fills the field, and focus moves on to the type name below;
		// otherwise the master type field gets focus.
		if (masterEntityType != null) { // preset the selected type
			 fMasterEntityClassDialogField.setText(masterEntityType.getFullyQualifiedName());
		} else {
			fMasterEntityClassDialogField.setFocus();
		}
		
		createTypeNameControls(composite, 4);
		if (masterEntityType != null) { // preset focus if master entity type is selected
			setFocus();
		}
		
		createSuperClassControls(composite, 4);
		// Sets the superclass text for the preset master type, or the raw type when there is none.
		updateSupertypeInfo(masterEntityType);
		
		createSeparator(composite, 4);
		
		// Defaults: desc, persistent and both token options start checked; activatable and
		// deletion start unchecked.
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
	
	/**
	 * With a master type the superclass becomes
	 * "ua.com.fielden.platform.entity.AbstractEntity<DynamicEntityKey>", and without one the bare
	 * class name; false keeps the superclass field read-only.
	 */
	private void updateSupertypeInfo(final IType entityType) {
		setSuperClass("ua.com.fielden.platform.entity.AbstractEntity" + (entityType != null ? "<DynamicEntityKey>" : ""), false);
	}
	
	protected void createMasterEntityTypeNameControls(final Composite composite, final int nColumns) {
		// text field
		fMasterEntityClassDialogField.doFillIntoGrid(composite, nColumns);
		// The text control was created by doFillIntoGrid just above, so the null parent is not
		// used to create a new one.
		final Text text = fMasterEntityClassDialogField.getTextControl(null);
		LayoutUtil.setWidthHint(text, getMaxFieldWidth());
		
		// completion code
		final JavaTypeCompletionProcessor superClassCompletionProcessor= new JavaTypeCompletionProcessor(false, false, true);
		// Builds a stub compilation unit ending in "extends" so that completion offers types valid
		// as a supertype; e.g. text "Order" in package "a.b" gives "package a.b;class Order
		// extends " with " {} " after it.
		superClassCompletionProcessor.setCompletionContextRequestor(new CompletionContextRequestor() {
			@Override
			public StubTypeContext getStubTypeContext() {
				final String typeName= (!"".equals(text.getText()) && text.getText() != null) ? text.getText() : "$$__$$"; //$NON-NLS-1$ //$NON-NLS-2$
				final StringBuffer superClassSource= new StringBuffer();
				superClassSource.append("class "); //$NON-NLS-1$
				superClassSource.append(typeName).append(" extends "); //$NON-NLS-1$
				// Handle to a compilation unit named "$$__$$.java" in the current package; it only
				// gives the stub a location and is not created on disk.
				final ICompilationUnit cu = getPackageFragment().getCompilationUnit("$$__$$.java"); //$NON-NLS-1$
				return new StubTypeContext(cu, "package " + getPackageFragment().getElementName() + ";" + superClassSource.toString(), " {} "); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		ControlContentAssistHelper.createTextContentAssistant(text, superClassCompletionProcessor);
		TextFieldNavigationHandler.install(text);
	}
	
	/**
	 * Called by the wizard on finish; any failure is shown in an error dialog and printed instead
	 * of being passed on to the caller.
	 */
	@Override
	public void createType(final IProgressMonitor monitor) throws CoreException, InterruptedException {
		try {
			createOutput(monitor);
		} catch(final Exception e) {
			MessageDialog.openError(getShell(), "TG Error", e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void createOutput(final IProgressMonitor monitor) throws Exception {
		// Arguments are positional: the current type name and package, the "One-2-Many" kind, the
		// master type, the six checkbox states in order, and the pojo and DAO projects as targets.
		final ICompilationUnit[] units = OutputGenerator.generateEntityCompanionAndDao(pojoModuleProject, getTypeName(), null, "One-2-Many", root, getPackageFragment(), null, null, masterEntityType, fPropertyDesc.getSelection(), fPersisted.getSelection(), fActivatable.getSelection(), fSupportDelete.getSelection(), fSaveExecuteToken.getSelection(), fDeleteToken.getSelection(), false, false, pojoModuleProject, daoModuleProject, null, null, monitor);
		SourceGenUtils.openInEditor(units[0]);
	}
	
	/**
	 * Reacts only to events from the master type field and keeps masterEntityType, page
	 * completeness and the superclass text consistent.
	 */
	private class TypeFieldsAdapter implements IStringButtonAdapter, IDialogFieldListener {
		@Override
		public void changeControlPressed(final DialogField field) {
			// If the selection dialog is cancelled, the master type, its text, page completeness
			// and the superclass are left as they were.
			if (field == fMasterEntityClassDialogField) {
				final IType chosenType = chooseDependentTypeClass(); 
				if (chosenType != null) {
					masterEntityType = chosenType;
					fMasterEntityClassDialogField.setText(SuperInterfaceSelectionDialog.getNameWithTypeParameters(masterEntityType));
					setPageComplete(true);
				}
				// chooseDependentTypeClass resets the superclass to the bare type on cancel, so
				// this call restores it for the master type that is still held.
				updateSupertypeInfo(masterEntityType);
			}
		}
		
		@Override
		public void dialogFieldChanged(final DialogField field) {
			if (field == fMasterEntityClassDialogField) {
				// The lookup needs a fully qualified name; an unknown name gives null, which marks
				// the page incomplete and drops the type parameter from the superclass.
				final IJavaProject project = getJavaProject();
				try {
					masterEntityType = project.findType(fMasterEntityClassDialogField.getText());
					setPageComplete(masterEntityType != null);
				} catch (final JavaModelException e) {
					masterEntityType = null;
					setPageComplete(false);
					setErrorMessage(e.getMessage());
					e.printStackTrace();
				} finally {
					// Runs on success and on error, so after a lookup failure the superclass falls
					// back to the bare type.
					updateSupertypeInfo(masterEntityType);
				}
			}
		}
	}

	/**
	 * Returns null when there is no Java project, when the AbstractEntity lookup fails or when the
	 * dialog is cancelled.
	 */
	protected IType chooseDependentTypeClass() {
		IType aeType = null;
		final IJavaProject project= getJavaProject();
		if (project == null) {
			return aeType;
		}

		IJavaSearchScope scope;

		try {
			final IType superType = project.findType("ua.com.fielden.platform.entity.AbstractEntity");
			// The search scope is the type hierarchy of AbstractEntity, so the dialog only lists
			// classes in that hierarchy.
			scope= SearchEngine.createHierarchyScope(superType);
		} catch (final JavaModelException e) {
			e.printStackTrace();
			return null;
		}

		final FilteredTypesSelectionDialog dialog= new FilteredTypesSelectionDialog(
				getShell(), false, getWizard().getContainer(), scope, IJavaSearchConstants.CLASS);
		dialog.setTitle("Select master entity type");
		dialog.setMessage("Select master entity type, which will be used for creation of the dependent entity type.");
		// Prefills the filter with the current package and a dot, e.g. "shop.domain.", so types
		// from that package are listed first.
		dialog.setInitialPattern(getPackageFragment().getElementName() + ".");

		if (dialog.open() == Window.OK) {
			aeType= (IType) dialog.getFirstResult();
		}
		// Runs before the caller sees the result, so a cancelled dialog briefly sets the bare
		// superclass until the caller updates it again.
		updateSupertypeInfo(aeType);
		return aeType;
	}

	/**
	 * May return null when no master type is resolved or chosen.
	 */
	public IType getMasterEntityType() {
		return masterEntityType;
	}

}
