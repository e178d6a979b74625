/*
 * Builds an Eclipse new-type wizard page for one fixed entity type that collects up to five detail
 * entity types and generates a compound master web UI configuration class. Alongside it, the page
 * generates supporting menus, producers, an open-master action entity and menu-item entities in
 * sibling workspace projects. The constructor finds four sibling projects from the prefix of the
 * given project's name and fails if any is missing. Detail rows are indexed 0 to 4, and parallel
 * arrays hold each row's text field, resolved type and radio pair; the radio buttons exist only
 * after createControl, so status and count methods that read them depend on it having run. Typing
 * or browsing in a row re-resolves its type, sets its radio pair and recomputes page completeness.
 * createType calls createOutput, which generates artifacts in dependency order and finally calls
 * generateWebUiConfig to assemble the configuration source as one string.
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
import org.eclipse.jdt.internal.ui.wizards.dialogfields.StringDialogField;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import tg.codegen.OutputGenerator;
import tg.codegen.SourceGenUtils;

/**
 * Extends the JDT type page so the container, package and type-name fields and their statuses come
 * from NewTypeWizardPage, while this class adds the disabled master field, the five detail rows
 * and the centre check box.
 */
public class NewCompoundMasterCentreWizardPage extends NewTypeWizardPage {
    /**
     * Check box created in createControl and selected by default; when checked, a master menu, a
     * locator lookup and a standalone centre are generated, and the generated class gets a public
     * centre field.
     */
    private Button fCentre;
    /**
     * The src/main/java root of the web-server sibling project; the page's container is pinned to
     * it, and both the preset package and the generated configuration unit are created under it.
     */
    private final IPackageFragmentRoot webServerRoot;
    /**
     * The src/main/java root of the pojo-bl sibling project, under which the ui_actions and
     * master.menu.actions packages for generated entities are created.
     */
    private final IPackageFragmentRoot pojoRoot;
    /**
     * Package given at construction, possibly null; it presets the output package through
     * augmentPackage and seeds the filter of the detail browse dialog.
     */
    private final IPackageFragment selectedPackage;
    // project references
    private final IProject pojoModuleProject;
    /**
     * Resolved like the pojo-bl project from the shared name prefix; it is passed to every
     * entity-and-dao generation call in createOutput.
     */
    private final IProject daoModuleProject;
    /**
     * Receives the generated configuration class and is also asked for the domain package that
     * prefixes the application's own imports.
     */
    private final IProject webServerModuleProject;
    /**
     * Receives the generated menu types, for the master centre and for each detail row shown as a
     * centre.
     */
    private final IProject webUiModuleProject;

    // constants
    private static final int DETAIL_ENTITY_COUNT = 5;
    // controls
    private final StringDialogField fMasterEntityClassDialogField;
    /**
     * One text-plus-Browse row per detail slot; index i here lines up with index i of
     * detailEntityTypes, fDetailMasters and fDetailCentres, and an empty row is accepted by the
     * status logic.
     */
    private final StringButtonDialogField[] fDetailEntityClassDialogFields = new StringButtonDialogField[DETAIL_ENTITY_COUNT];
    // artifacts
    private final IType masterEntityType;
    /**
     * Resolved type per detail row, null while the row is empty or its text does not resolve;
     * every generation loop skips null slots, so only resolved rows produce output.
     */
    private final IType[] detailEntityTypes = new IType[DETAIL_ENTITY_COUNT];
    // detail controls
    private final Button[] fDetailMasters = new Button[DETAIL_ENTITY_COUNT]; // master, as opposed to detail node
    /**
     * Read by getDetailCentresKount and by the generation loops; the slots stay null until
     * createControl fills them.
     */
    private final Button[] fDetailCentres = new Button[DETAIL_ENTITY_COUNT]; // centre, as oppose to detail node

    /**
     * Note that project is not necessarily masters.webapp, it must have the respective pojo-bl.
     *
     * @param project
     * @param selectedPackage
     * @param entityType
     */
    public NewCompoundMasterCentreWizardPage(final IProject project, final IPackageFragment selectedPackage, final IType entityType) throws Exception {
        // The first argument true tells NewTypeWizardPage the new type is a class; the page name
        // is this class's simple name.
        super(true, NewCompoundMasterCentreWizardPage.class.getSimpleName());

        setTitle("New Compound Master / Centre Wizard");

        // Takes the text before the first hyphen; e.g. a project named shop-web-server gives shop,
        // so the siblings sought are shop-pojo-bl, shop-dao, shop-web-server and shop-web-ui. A
        // name with no hyphen is used whole as the prefix.
        final String artifactId = project.getName().split("-")[0];

        // pojo-bl module
        final String pojoModuleProjectName = String.format("%s-pojo-bl", artifactId);
        // getProject returns a handle even for a project not in the workspace, so it is the
        // exists() check that catches a missing module and stops construction.
        pojoModuleProject = project.getWorkspace().getRoot().getProject(pojoModuleProjectName);
        if (pojoModuleProject == null || !pojoModuleProject.exists()) {
            throw new ExecutionException(String.format("Project module %s does not exist, but is required to hold Producer objects.", pojoModuleProjectName));
        }

        // dao module
        final String daoModuleProjectName = String.format("%s-dao", artifactId);
        daoModuleProject = project.getWorkspace().getRoot().getProject(daoModuleProjectName);
        if (daoModuleProject == null || !daoModuleProject.exists()) {
            throw new ExecutionException(String.format("Project module %s does not exist, but is required to hold Dao objects.", daoModuleProjectName));
        }
        // web server module
        final String webServerModuleProjectName = String.format("%s-web-server", artifactId);
        webServerModuleProject = project.getWorkspace().getRoot().getProject(webServerModuleProjectName);
        if (webServerModuleProject == null || !webServerModuleProject.exists()) {
            throw new ExecutionException(String.format("Project module %s does not exist, but is required to hold Web UI configuration.", webServerModuleProjectName));
        }
        // web UI module
        final String webUiModuleProjectName = String.format("%s-web-ui", artifactId);
        webUiModuleProject = project.getWorkspace().getRoot().getProject(webUiModuleProjectName);
        if (webUiModuleProject == null || !webUiModuleProject.exists()) {
            throw new ExecutionException(String.format("Project module %s does not exist, but is required to hold Menu objects.", webUiModuleProjectName));
        }

        // Runs against the pojo-bl project once all four modules are confirmed; any exception it
        // throws aborts construction the same way a missing module does.
        SourceGenUtils.extractApplicationDomain(pojoModuleProject, true);

        final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);
        final IFolder pojoSourceFolder = pojoModuleProject.getFolder("src/main/java");
        // Only a handle is obtained here; the source folder is expected at the Maven-style
        // src/main/java path of the pojo-bl project.
        this.pojoRoot = pojoModuleJavaProject.getPackageFragmentRoot(pojoSourceFolder);

        final IJavaProject webServerModuleJavaProject = JavaCore.create(webServerModuleProject);
        final IFolder webServerSourceFolder = webServerModuleProject.getFolder("src/main/java");
        this.webServerRoot = webServerModuleJavaProject.getPackageFragmentRoot(webServerSourceFolder);

        this.masterEntityType = entityType;
        this.selectedPackage = selectedPackage;

        // Display-only field for the entity the wizard was opened for; createControl fills it with
        // the fully qualified name and disables it.
        fMasterEntityClassDialogField = new StringDialogField();
        fMasterEntityClassDialogField.setLabelText("Master entity type:");

        // A fresh adapter per row serves as both its Browse handler and its text listener; the
        // adapter finds the row index by comparing the event's field against this array by
        // identity.
        for (int i = 0; i < fDetailEntityClassDialogFields.length; i++) {
            final TypeFieldsAdapter adapter = new TypeFieldsAdapter();
            fDetailEntityClassDialogFields[i] = new StringButtonDialogField(adapter);
            fDetailEntityClassDialogFields[i].setDialogFieldListener(adapter);
            fDetailEntityClassDialogFields[i].setLabelText("Detail entity type " + (i + 1) + ":");
            fDetailEntityClassDialogFields[i].setButtonLabel("Browse...");
        }
    }

    /**
     * Handles browsing for and editing of the detail entity types.
     */
    private class TypeFieldsAdapter implements IStringButtonAdapter, IDialogFieldListener {
        /**
         * Browse handler: finds the pressed row, opens the hierarchy-limited type dialog, and on a
         * choice stores the type, shows its name with type parameters, sets the row's radio pair
         * and recomputes statuses.
         */
        @Override
        public void changeControlPressed(final DialogField field) {
            for (int i = 0; i < fDetailEntityClassDialogFields.length; i++) {
                if (field == fDetailEntityClassDialogFields[i]) {
                    // Cancelling the dialog leaves the row's type, its text and the page status as
                    // they were.
                    final IType chosenType = chooseDependentTypeClass();
                    if (chosenType != null) {
                        detailEntityTypes[i] = chosenType;
                        // The row's text is rewritten from the chosen type, so the field always
                        // shows what was picked even if the user had typed something else before
                        // browsing.
                        fDetailEntityClassDialogFields[i].setText(SuperInterfaceSelectionDialog.getNameWithTypeParameters(detailEntityTypes[i]));
                        updateWizardStatus(i);
                        doStatusUpdate();
                    }
                }
            }
        }

        /**
         * Text listener: on each edit the row's text is resolved as a fully qualified name in the
         * page's Java project; findType gives null for a name it cannot find, which leaves the
         * slot empty.
         */
        @Override
        public void dialogFieldChanged(final DialogField field) {
            for (int i = 0; i < fDetailEntityClassDialogFields.length; i++) {
                if (field == fDetailEntityClassDialogFields[i]) {
                    final IJavaProject project = getJavaProject();
                    try {
                        // E.g. typing com.shop.Invoice fills the slot only once the full name
                        // matches an existing type; partial text resolves to null and the row is
                        // reported as not valid until then.
                        detailEntityTypes[i] = project.findType(fDetailEntityClassDialogFields[i].getText());
                        updateWizardStatus(i);
                        doStatusUpdate();
                    } catch (final JavaModelException e) {
                        detailEntityTypes[i] = null;
                        updateWizardStatus(i);
                        doStatusUpdate();
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Keeps a row's radio pair in step with its slot: both cleared for a null slot, otherwise
         * exactly one selected from isOne2One.
         */
        private void updateWizardStatus(final int i) {
            if (detailEntityTypes[i] == null) {
                fDetailMasters[i].setSelection(false);
                fDetailCentres[i].setSelection(false);
                // This message may be replaced at once by updateDetailStatuses, which clears it
                // for an empty row when the other statuses are OK, since an empty row counts as
                // valid there.
                setErrorMessage(fDetailEntityClassDialogFields[i].getText() + " is not a valid detail entity.");
            } else {
                // E.g. a detail whose KeyType annotation value mentions the master's simple name
                // is preset As master; any other resolved detail is preset As centre.
                final boolean one2One = isOne2One(masterEntityType, detailEntityTypes[i]);
                fDetailMasters[i].setSelection(one2One);
                fDetailCentres[i].setSelection(!one2One);
            }
        }
    }

    /**
     * Augments a package fragment regarding the project's actual convention.
     * Namely, it inserts "webapp.config" after the first package segment.
     *
     * @param aPackage
     * @return
     */
    private IPackageFragment augmentPackage(final IPackageFragment aPackage) {
        // A null package gives null; createControl only calls this when a package was selected.
        if (aPackage == null) {
            return null;
        }

        // Only the first dot is replaced, so e.g. com.shop.orders becomes
        // com.webapp.config.shop.orders; a single-segment name has no dot and stays as it is.
        final String newName = aPackage.getElementName().replaceFirst("\\.", ".webapp.config.");
        try {
            // The augmented package is created under the web-server root, not the root of the
            // given package; on a model failure the caller receives the original package instead.
            return webServerRoot.createPackageFragment(newName, false, null);
        } catch (final JavaModelException e) {
            return aPackage;
        }
    }

    // Accessors
    /**
     * Returns the number of selected detail entities.
     *
     * @return
     */
    public int getDetailEntitiesKount() {
        // Counts non-null slots, so it reflects rows whose text currently resolves, not rows that
        // merely hold text.
        int result = 0;
        for (final IType iType : detailEntityTypes) {
            if (iType != null) {
                result++;
            }
        }

        return result;
    }

    /**
     * Returns the number of detail entities selected as centres.
     *
     * @return
     */
    public int getDetailCentresKount() {
        // Reads the radio buttons themselves, so it needs createControl to have run; because
        // updateWizardStatus clears both buttons when a slot turns null, the count tracks resolved
        // rows shown as centres.
        int result = 0;
        for (final Button button : fDetailCentres) {
            if (button.getSelection()) {
                result++;
            }
        }

        return result;
    }

    /**
     * Seeds the inherited container, package and type fields from the Java element found in the
     * selection, then computes the first combined status.
     */
    public void init(final IStructuredSelection selection) {
        final IJavaElement jelem = getInitialJavaElement(selection);
        initContainerPage(jelem);
        initTypePage(jelem);
        doStatusUpdate();
    }

    /**
     * The list of status to update after page changes.
     *
     * @return
     */
    private IStatus[] getUpdateStatuses() {
        // Only these three inherited statuses feed the page; superclass, interface and modifier
        // statuses of NewTypeWizardPage are not consulted here.
        return new IStatus[] { fContainerStatus, fPackageStatus, fTypeNameStatus };
    }

    /**
     * Updates wizard statuses.
     */
    private void doStatusUpdate() {
        // updateStatus shows the most severe inherited status and sets completeness;
        // updateDetailStatuses runs after it so its error message and setPageComplete call have
        // the final say.
        final IStatus[] statuses = getUpdateStatuses();
        updateStatus(statuses);
        updateDetailStatuses();
    }

    /**
     * Updates statuses for details.
     */
    private void updateDetailStatuses() {
        // First pass: true only if container, package and type-name statuses are all OK.
        boolean allStatusesOk = true;
        for (final IStatus status : getUpdateStatuses()) {
            allStatusesOk = allStatusesOk && status.isOK();
        }

        // Second pass walks rows in order; once a row fails, later rows neither count as OK nor
        // touch the error message, so the message left showing belongs to the first failing row.
        boolean allDetailStatusesOk = true;
        for (int i = 0; i < DETAIL_ENTITY_COUNT; i++) {
            boolean thisDetailStatusOk = false;

            // A row with no field is counted as failing; the fields are all created in the
            // constructor.
            if (fDetailEntityClassDialogFields[i] == null) {
                thisDetailStatusOk = false;
            } else if (detailEntityTypes[i] == null) {
                // If the inherited statuses are not all OK, no row is accepted and the message
                // from updateStatus stays visible.
                if (allStatusesOk && allDetailStatusesOk) {
                    // An empty row is acceptable and clears the message; text that did not resolve
                    // fails the row. E.g. rows 1 and 2 empty and row 3 holding an unknown name
                    // leaves that name in the error message and the page incomplete.
                    if (fDetailEntityClassDialogFields[i].getText() == null || "".equals(fDetailEntityClassDialogFields[i].getText())) {
                        thisDetailStatusOk = true;
                        setErrorMessage(null);
                    } else {
                        thisDetailStatusOk = false;
                        setErrorMessage(fDetailEntityClassDialogFields[i].getText() + " is not a valid detail entity.");
                    }
                }
            } else {
                // Both branches accept a resolved row in the same way, so the one-to-one test does
                // not change the page status, only the radio preset chosen elsewhere.
                if (isOne2One(masterEntityType, detailEntityTypes[i])) {
                    if (allStatusesOk && allDetailStatusesOk) {
                        thisDetailStatusOk = true;
                        setErrorMessage(null);
                    }
                } else {
                    if (allStatusesOk && allDetailStatusesOk) {
                        thisDetailStatusOk = true;
                        setErrorMessage(null);
                    }
                }
            }
            // Once false this stays false for the rest of the loop.
            allDetailStatusesOk = allDetailStatusesOk && thisDetailStatusOk;
        }

        // The page completes only when the inherited statuses are OK, every row is empty or
        // resolved, and at least one row resolved; e.g. all five rows empty keeps Finish disabled.
        setPageComplete(allStatusesOk && allDetailStatusesOk && getDetailEntitiesKount() > 0);
    }

    /**
     * Reads the first member-value pair of the detail's KeyType annotation and tests whether its
     * string form contains the master's simple name; as a substring test, e.g. master Order also
     * matches a value whose text contains OrderLine.
     */
    private boolean isOne2One(final IType masterEntityType, final IType detailEntityType) {
        try {
            final Object keyTypeValue = detailEntityType.getAnnotation("KeyType").getMemberValuePairs()[0].getValue();

            return keyTypeValue.toString().contains(masterEntityType.getElementName());
        } catch (final JavaModelException e) {
            // A model failure gives false, which presets the row As centre.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called by the inherited page whenever one of its own fields changes; the detail statuses are
     * recomputed after the superclass has refreshed the three inherited statuses.
     */
    @Override
    protected void handleFieldChanged(final String fieldName) {
        super.handleFieldChanged(fieldName);
        doStatusUpdate();
    }

    /**
     * Binds controls to the parent composite.
     */
    @Override
    public void createControl(final Composite parent) {
        initializeDialogUnits(parent);

        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        // Four grid columns match the column count passed to every control builder below, so
        // labels, texts and buttons line up.
        layout.numColumns = 4;
        composite.setLayout(layout);

        setDescription("Please specify an entity class name and the detail entities.");
        setMessage("Please specify an entity class name and the detail entities.");

        // Container controls are built first, then the container is pinned to the web-server root
        // with false so its field cannot be edited, replacing whatever init derived from the
        // selection.
        createContainerControls(composite, 4);
        setPackageFragmentRoot(webServerRoot, false);
        createPackageControls(composite, 4);
        // The preset package is the selected package moved under webapp.config inside the
        // web-server root; true keeps the package field editable.
        if (selectedPackage != null) {
            setPackageFragment(augmentPackage(selectedPackage), true);
        }

        createMasterEntityTypeNameControls(composite, 4);
        // Filled with the fully qualified name and disabled, so the master entity cannot be
        // changed on this page.
        fMasterEntityClassDialogField.setText(masterEntityType.getFullyQualifiedName());
        fMasterEntityClassDialogField.setEnabled(false);

        createTypeNameControls(composite, 4);
        // Default name is the master's simple name plus WebUiConfig, e.g. Order gives
        // OrderWebUiConfig; ensureUnique is asked for a name not yet taken in the current package,
        // and the plain name is used if that lookup fails.
        final String className = masterEntityType.getElementName() + "WebUiConfig";
        try {
            final String uniqueClassName = SourceGenUtils.ensureUnique(getJavaProject(), getPackageFragment(), className);
            setTypeName(uniqueClassName, true);
        } catch (final JavaModelException e) {
            setTypeName(className, true);
        }
        setFocus();

        createSeparator(composite, 4);
        createDetailEntityTypeNameControls(composite, 4);

        createSeparator(composite, 4);
        // Built last, after the detail rows and a separator, spanning all four columns.
        fCentre = new Button(composite, SWT.CHECK);
        fCentre.setText("Create a centre");
        // Selected by default, so a master centre and its menu are generated unless the user
        // clears this box.
        fCentre.setSelection(true);
        final GridData gd1 = new GridData();
        gd1.horizontalSpan = 4;
        fCentre.setLayoutData(gd1);

        setControl(composite);
    }

    /**
     * Controls for entering the type (master entity) for which we are performing this functionality of creation of web UI components. User is not allowed to select or enter a different type.
     *
     * @param composite
     * @param nColumns
     */
    protected void createMasterEntityTypeNameControls(final Composite composite, final int nColumns) {
        // Lays the label and text across the given columns and widens the text to the page's
        // standard field width before installing the JDT navigation handler.
        fMasterEntityClassDialogField.doFillIntoGrid(composite, nColumns);
        final Text text = fMasterEntityClassDialogField.getTextControl(null);
        LayoutUtil.setWidthHint(text, getMaxFieldWidth());

        TextFieldNavigationHandler.install(text);
    }

    /**
     * Controls for entering the types (detail master/centre) for which we are performing this functionality of creation of web UI components.
     *
     * @param composite
     * @param nColumns
     */
    protected void createDetailEntityTypeNameControls(final Composite composite, final int nColumns) {
        // Each row gets its label, text and Browse button, content assist, and beneath them a
        // full-width strip holding the As master and As centre radio buttons, which start
        // unselected until the row resolves.
        for (int i = 0; i < fDetailEntityClassDialogFields.length; i++) {
            fDetailEntityClassDialogFields[i].doFillIntoGrid(composite, nColumns);

            final Text text = fDetailEntityClassDialogFields[i].getTextControl(null);
            LayoutUtil.setWidthHint(text, getMaxFieldWidth());

            // Type completion for the row: the requestor builds a stub compilation unit in the
            // current package whose class declaration ends with extends, and proposals are
            // computed in that position.
            final JavaTypeCompletionProcessor superClassCompletionProcessor = new JavaTypeCompletionProcessor(false, false, true);
            superClassCompletionProcessor.setCompletionContextRequestor(new CompletionContextRequestor() {
                @Override
                public StubTypeContext getStubTypeContext() {
                    String typeName = "";
                    // An empty text falls back to a fixed placeholder class name, so the stub
                    // class always has a name.
                    if ("".equals(text.getText()) || text.getText() == null) {
                        typeName = "$$__$$";
                    } else {
                        typeName = text.getText();
                    }
                    final String prolog = "class " + typeName + " extends ";
                    // The stub is tied to a compilation unit handle in the page's current package,
                    // so names resolve as they would in code placed there.
                    final ICompilationUnit cu = getPackageFragment().getCompilationUnit("$$__$$.java");

                    return new StubTypeContext(cu, "package " + getPackageFragment().getElementName() + ";" + prolog, " {} ");
                }
            });

            ControlContentAssistHelper.createTextContentAssistant(text, superClassCompletionProcessor);

            TextFieldNavigationHandler.install(text);

            // Each row's radio pair lives in its own composite; SWT groups radio buttons by
            // parent, so the two are exclusive within the row and independent of other rows.
            final Composite radioRow = new Composite(composite, SWT.NONE);
            final GridData gd0 = new GridData();
            gd0.horizontalSpan = nColumns;
            radioRow.setLayoutData(gd0);
            radioRow.setLayout(new RowLayout());
            fDetailMasters[i] = new Button(radioRow, SWT.RADIO);
            fDetailMasters[i].setText("As master");
            fDetailMasters[i].setSelection(false);
            fDetailCentres[i] = new Button(radioRow, SWT.RADIO);
            fDetailCentres[i].setText("As centre");
            fDetailCentres[i].setSelection(false);
        }
    }

    /**
     * Entry point for WizardPage delegate to kick off the creation.
     *
     * @param monitor
     *                the progress monitor to use to display progress and
     *                field user
     *                request to cancel
     */
    public void createType(final IProgressMonitor monitor) throws CoreException, InterruptedException {
        // Every exception from generation or the reminders is caught here and shown in an error
        // dialog with its message.
        try {
            // Filled by createOutput per detail slot, so the second reminder can find producers by
            // row index.
            final IType[] detailProducerTypes = new IType[DETAIL_ENTITY_COUNT];
            final IType webUiConfigType = createOutput(detailProducerTypes, monitor);
            // E.g. for OrderWebUiConfig the reminder shows OrderWebUiConfig.register(injector(),
            // builder); as the call to add.
            MessageDialog.openInformation(getShell(), "Master/Centre Reminder", "Please do not forget to register the generated Master/Centre with the main WebUiConfig class with the following call:\n\n" + webUiConfigType.getElementName() + ".register(injector(), builder);" + "\n\n" + " and add the Centre to the Main Menu, if applicable.");

            if (getDetailCentresKount() > 0) {
                final StringBuilder producerInfo = new StringBuilder();
                for (int i = 0; i < detailEntityTypes.length; i++) {
                    // Only resolved rows set As centre are listed; their producers come from the
                    // one-to-many branch of createOutput.
                    if (detailEntityTypes[i] != null && fDetailCentres[i].getSelection()) {
                        producerInfo.append(detailProducerTypes[i].getElementName());
                        producerInfo.append("\n");
                    }
                }
                MessageDialog.openInformation(getShell(), "Producers Reminder", "Please note that the following Producers have been generated for entities represented as embedded centres:\n\n" + producerInfo.toString() + "\nPlease apply them in the appropriate WebUiConfig's.");
            }

        } catch (final Exception e) {
            MessageDialog.openError(getShell(), "TG Error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Generates all necessary artefacts for the compound master.
     *
     * @param detailProducerTypes
     * @param monitor
     */
    private IType createOutput(final IType[] detailProducerTypes, final IProgressMonitor monitor) throws Exception {
        // Generates in dependency order: menus, producers, the open-master action and its
        // producer, menu-item entities, then the configuration class that imports them all. The
        // action, its producer and the main menu item are reused when a type with the expected
        // name already resolves.
        final IType menuType;
        // master centre menu
        if (this.fCentre.getSelection()) {
            // The master menu has no parent; with the check box cleared menuType stays null and
            // generateWebUiConfig emits no centre.
            final ICompilationUnit menuUnit = OutputGenerator.generateMenu(null/* no parent */, masterEntityType, webUiModuleProject);
            menuType = menuUnit.findPrimaryType();
        } else {
            menuType = null;
        }

        // detail menus
        final IType[] detailMenuTypes = new IType[DETAIL_ENTITY_COUNT];
        // Detail menus are made only for rows shown as centres, with the master as parent; other
        // slots stay null and add no import.
        for (int i = 0; i < detailEntityTypes.length; i++) {
            if (detailEntityTypes[i] != null) {
                if (fDetailCentres[i].getSelection()) {
                    final ICompilationUnit detailMenuUnit = OutputGenerator.generateMenu(masterEntityType, detailEntityTypes[i], webUiModuleProject);
                    detailMenuTypes[i] = detailMenuUnit.findPrimaryType();
                }
            }
        }

        // detail producers
        for (int i = 0; i < detailEntityTypes.length; i++) {
            // Rows set As master get a one-to-one producer, any other resolved row a one-to-many
            // producer; both are generated in the pojo-bl project and written into the caller's
            // array.
            if (detailEntityTypes[i] != null) {
                if (fDetailMasters[i].getSelection()) {
                    detailProducerTypes[i] = OutputGenerator.generateEmbeddedOne2OneEntityProducer(detailEntityTypes[i], masterEntityType, pojoModuleProject);
                } else {
                    detailProducerTypes[i] = OutputGenerator.generateEmbeddedOne2ManyEntityProducer(detailEntityTypes[i], masterEntityType, pojoModuleProject);
                }
            }
        }

        // compound master companion
        final String masterActionClassName = "Open" + masterEntityType.getElementName() + "MasterAction";
        // The action lives in a ui_actions package under the master's own package, created under
        // the pojo-bl root; e.g. master Order in com.shop.orders gives
        // com.shop.orders.ui_actions.OpenOrderMasterAction.
        final IPackageFragment openMasterActionPackageFragment = pojoRoot.createPackageFragment(masterEntityType.getPackageFragment().getElementName() + ".ui_actions", false, null);
        IType openMasterActionType = getJavaProject().findType(openMasterActionPackageFragment.getElementName() + "." + masterActionClassName);
        // Generated only when missing; only this call hands the detail types and centre buttons to
        // the generator, the menu-item calls below pass null for both, and the first returned unit
        // is taken as the action.
        if (openMasterActionType == null) {
            final IType masterActionParentType = getJavaProject().findType("ua.com.fielden.platform.entity.AbstractFunctionalEntityToOpenCompoundMaster");
            final String masterActionTitle = SourceGenUtils.makeEntityTitle(masterEntityType.getElementName()) + " Master";
            final ICompilationUnit[] openMasterActionUnits = OutputGenerator.generateEntityCompanionAndDao(pojoModuleProject, masterActionClassName, masterActionTitle, "Open Master Action", pojoRoot, openMasterActionPackageFragment, masterActionParentType, masterEntityType, null, false, false, false, false, true, false, true, false, pojoModuleProject, daoModuleProject, detailEntityTypes, fDetailCentres, monitor);
            // The primary type of the first returned unit is what the configuration imports and
            // registers as the compound master's entity.
            openMasterActionType = openMasterActionUnits[0].findPrimaryType();
        }

        // compound master companion producer
        IType openMasterActionProducerType = getJavaProject().findType(openMasterActionPackageFragment.getElementName() + "." + "producers." + masterActionClassName + "Producer");
        // The producer is looked up in a producers package below the action's package and
        // generated only when absent, e.g. OpenOrderMasterActionProducer.
        if (openMasterActionProducerType == null) {
            openMasterActionProducerType = OutputGenerator.generateMasterActionProducer(openMasterActionType, masterEntityType, pojoModuleProject);
        }

        // menu item functional entity package and parent type
        final IPackageFragment menuItemFunctionalEntityPackageFragment = pojoRoot.createPackageFragment(masterEntityType.getPackageFragment().getElementName() + ".master.menu.actions", false, null);
        final IType menuItemFunctionalEntityParentType = getJavaProject().findType("ua.com.fielden.platform.entity.AbstractFunctionalEntityForCompoundMenuItem");

        // main menu item type
        final String mainMenuItemFunctionalEntityClassName = masterEntityType.getElementName() + "Master" + "_OpenMain_MenuItem";
        // E.g. master Order gives OrderMaster_OpenMain_MenuItem; it is generated only if that name
        // does not already resolve in the page's project.
        IType mainMenuItemFunctionalEntityType = getJavaProject().findType(menuItemFunctionalEntityPackageFragment.getElementName() + "." + mainMenuItemFunctionalEntityClassName);
        if (mainMenuItemFunctionalEntityType == null) {
            final String mainMenuTitle = SourceGenUtils.makeEntityTitle(masterEntityType.getElementName()) + " Master Main Menu Item";
            final ICompilationUnit[] mainMenuItemFunctionalEntityUnits = OutputGenerator.generateEntityCompanionAndDao(pojoModuleProject, mainMenuItemFunctionalEntityClassName, mainMenuTitle, "Master entity object to model the main menu item of the compound master", pojoRoot, menuItemFunctionalEntityPackageFragment, menuItemFunctionalEntityParentType, masterEntityType, null, false, false, false, false, true, false, false, false, pojoModuleProject, daoModuleProject, null, null, monitor);
            mainMenuItemFunctionalEntityType = mainMenuItemFunctionalEntityUnits[0].findPrimaryType();
        }

        // detail menu item types
        final IType[] detailMenuItemFunctionalEntityTypes = new IType[DETAIL_ENTITY_COUNT];
        // One menu item per resolved row, whatever its master or centre choice, named e.g.
        // OrderMaster_OpenInvoice_MenuItem for detail Invoice; these are generated without first
        // looking for an existing type.
        for (int i = 0; i < detailMenuItemFunctionalEntityTypes.length; i++) {
            if (detailEntityTypes[i] != null) {
                final String detailMenuItemFunctionalEntityClassName = masterEntityType.getElementName() + "Master" + "_Open" + detailEntityTypes[i].getElementName() + "_MenuItem";
                final String detailMenuTitle = SourceGenUtils.makeEntityTitle(masterEntityType.getElementName()) + " Master " + SourceGenUtils.makeEntityTitle(detailEntityTypes[i].getElementName()) + " Menu Item";
                final ICompilationUnit[] detailMenuItemFunctionalEntityUnits = OutputGenerator.generateEntityCompanionAndDao(pojoModuleProject, detailMenuItemFunctionalEntityClassName, detailMenuTitle, "Master entity object to model the detail menu item of the compound master", pojoRoot, menuItemFunctionalEntityPackageFragment, menuItemFunctionalEntityParentType, masterEntityType, null, false, false, false, false, true, false, false, false, pojoModuleProject, daoModuleProject, null, null, monitor);
                detailMenuItemFunctionalEntityTypes[i] = detailMenuItemFunctionalEntityUnits[0].findPrimaryType();
            }
        }

        // web ui config type
        final ICompilationUnit webUiConfigUnit = generateWebUiConfig(webServerModuleProject, menuType, detailMenuTypes, detailProducerTypes, detailMenuItemFunctionalEntityTypes, openMasterActionType, openMasterActionProducerType, mainMenuItemFunctionalEntityType);
        // The generated class is opened in an editor, and its primary type is returned for the
        // registration reminder.
        SourceGenUtils.openInEditor(webUiConfigUnit);
        return webUiConfigUnit.findPrimaryType();
    }

    /**
     * Creates the webapp's <code>WebUiConfig</code> compilation unit.
     *
     * @param webModuleProject
     * @param menuType
     * @param detailMenuTypes
     * @param detailProducerTypes
     * @param detailMenuItemFunctionalEntityTypes
     * @param openMasterActionType
     * @param openMasterActionProducerType
     * @param mainMenuItemFunctionalEntityType
     * @return
     */
    private ICompilationUnit generateWebUiConfig(final IProject webModuleProject, final IType menuType, final IType[] detailMenuTypes, final IType[] detailProducerTypes, final IType[] detailMenuItemFunctionalEntityTypes, final IType openMasterActionType, final IType openMasterActionProducerType, final IType mainMenuItemFunctionalEntityType) throws Exception {
        // The output package is the page's package name resolved under the web-server root, where
        // the unit is created at the end.
        final IPackageFragment pf = webServerRoot.createPackageFragment(getPackageFragment().getElementName(), false, null);

        // The domain package of the web project prefixes the application's own imports such as its
        // common actions, layouts and scrolling configs.
        final String domainPackage = SourceGenUtils.retrieveDomainPackage(webModuleProject);

        final StringBuilder source = new StringBuilder();
        source.append("package " + pf.getElementName() + ";\n\n");

        // master centre locator
        final IType locatorType;
        // A locator is sought only when a master centre is requested, by appending Locator to the
        // master's fully qualified name; when none resolves, the centre is emitted without locator
        // actions.
        if (this.fCentre.getSelection()) {
            locatorType = getJavaProject().findType(masterEntityType.getFullyQualifiedName() + "Locator");
        } else {
            locatorType = null;
        }

        // add all required imports
        if (locatorType != null) {
            source.append(String.format("import static %s.webui.master.locator.LocatorFactory.mkLocator;\n", domainPackage));
            source.append("import " + locatorType.getFullyQualifiedName() + ";\n");
        }
        source.append("import static ua.com.fielden.platform.web.PrefDim.mkDim;\n");
        source.append(String.format("import static %s.common.StandardScrollingConfigs.standardEmbeddedScrollingConfig;\n", domainPackage));
        source.append(String.format("import static %s.common.StandardScrollingConfigs.standardStandaloneScrollingConfig;\n", domainPackage));
        source.append(String.format("import static %s.common.StandardActions.actionAddDesc;\n", domainPackage));
        source.append(String.format("import static %s.common.StandardActions.actionEditDesc;\n", domainPackage));
        source.append("import static java.lang.String.format;\n");
        source.append("import static ua.com.fielden.platform.dao.AbstractOpenCompoundMasterDao.enhanceEmbededCentreQuery;\n");
        source.append("import static ua.com.fielden.platform.entity_centre.review.DynamicQueryBuilder.createConditionProperty;\n\n");
        source.append("import java.util.Optional;\n\n");
        source.append("import com.google.inject.Injector;\n\n");

        // Imports follow the slot arrays, so only non-null entries produce an import line.
        source.append("import " + masterEntityType.getFullyQualifiedName() + ";\n");
        for (final IType detailType : detailEntityTypes) {
            if (detailType != null) {
                source.append("import " + detailType.getFullyQualifiedName() + ";\n");
            }
        }
        for (final IType detailMenuType : detailMenuTypes) {
            if (detailMenuType != null) {
                source.append("import " + detailMenuType.getFullyQualifiedName() + ";\n");
            }
        }
        for (final IType detailMenuItemType : detailMenuItemFunctionalEntityTypes) {
            if (detailMenuItemType != null) {
                source.append("import " + detailMenuItemType.getFullyQualifiedName() + ";\n");
            }
        }
        // Producers are imported only for rows set As master, which are the only rows whose
        // producer the generated detail masters name.
        for (int i = 0; i < detailProducerTypes.length; i++) {
            if (detailProducerTypes[i] != null && fDetailMasters[i].getSelection()) {
                source.append("import " + detailProducerTypes[i].getFullyQualifiedName() + ";\n");
            }
        }

        source.append("import " + openMasterActionType.getFullyQualifiedName() + ";\n");
        source.append("import " + openMasterActionProducerType.getFullyQualifiedName() + ";\n");
        source.append("import " + mainMenuItemFunctionalEntityType.getFullyQualifiedName() + ";\n");

        source.append("import ua.com.fielden.platform.web.interfaces.ILayout.Device;\n");
        source.append("import ua.com.fielden.platform.web.centre.api.EntityCentreConfig;\n");
        source.append("import ua.com.fielden.platform.web.centre.api.impl.EntityCentreBuilder;\n");
        source.append("import ua.com.fielden.platform.web.centre.api.actions.EntityActionConfig;\n");
        source.append("import ua.com.fielden.platform.web.view.master.api.actions.MasterActions;\n");
        source.append("import ua.com.fielden.platform.web.view.master.api.impl.SimpleMasterBuilder;\n");
        source.append("import ua.com.fielden.platform.web.view.master.api.compound.Compound;\n");
        source.append("import ua.com.fielden.platform.web.view.master.api.compound.impl.CompoundMasterBuilder;\n");
        source.append("import ua.com.fielden.platform.web.view.master.api.IMaster;\n");
        source.append("import ua.com.fielden.platform.web.app.config.IWebUiBuilder;\n");
        source.append("import ua.com.fielden.platform.web.PrefDim;\n");
        source.append("import ua.com.fielden.platform.web.PrefDim.Unit;\n");
        source.append(String.format("import %s.common.LayoutComposer;\n", domainPackage));
        source.append(String.format("import %s.common.StandardActions;\n", domainPackage));

        // Centre imports are needed when either the master centre or any embedded detail centre is
        // emitted; query-enhancer imports only for embedded detail centres.
        if (fCentre.getSelection() || getDetailCentresKount() > 0) {
            source.append("import ua.com.fielden.platform.web.centre.EntityCentre;\n");
            source.append("import ua.com.fielden.platform.web.action.CentreConfigurationWebUiConfig.CentreConfigActions;\n");
        }
        if (getDetailCentresKount() > 0) {
            source.append("import static ua.com.fielden.platform.web.centre.api.context.impl.EntityCentreContextSelector.context;\n\n");
            source.append("import ua.com.fielden.platform.web.centre.CentreContext;\n");
            source.append("import ua.com.fielden.platform.web.centre.IQueryEnhancer;\n");
            source.append("import ua.com.fielden.platform.entity.query.fluent.EntityQueryProgressiveInterfaces.ICompleted;\n");
            source.append("import ua.com.fielden.platform.entity.query.fluent.EntityQueryProgressiveInterfaces.IWhere0;\n");
        }

        // menuType is non-null here because createOutput set it from the same check box before
        // calling this method.
        if (fCentre.getSelection()) {
            source.append("import " + menuType.getFullyQualifiedName() + ";\n");
        }

        source.append("import ua.com.fielden.platform.web.view.master.EntityMaster;\n");

        // generate class declaration
        source.append("/**\n");
        source.append(" * {@link " + masterEntityType.getElementName() + "} Web UI configuration.\n");
        source.append(" *\n");
        source.append(" * @author Developers\n");
        source.append(" *\n");
        source.append(" */\n");
        // The class name comes from the page's type field, which may differ from the default after
        // ensureUnique or user edits, and is reused for register, the constructor and the file
        // name.
        source.append("public class " + this.getTypeName() + " {\n\n");

        source.append("    private final Injector injector;\n\n");

        // The centre field is declared only when the centre method and its registration below are
        // also emitted.
        if (this.fCentre.getSelection()) {
            source.append("    public final EntityCentre<" + masterEntityType.getElementName() + "> centre;\n");
        }
        source.append("    public final EntityMaster<" + masterEntityType.getElementName() + "> master;\n");
        source.append("    public final EntityMaster<" + openMasterActionType.getElementName() + "> compoundMaster;\n");

        // Action field names derive from the master's simple name, e.g. editOrderAction,
        // newOrderWithMasterAction and the private newOrderAction used as the centre's front and
        // top action.
        final String editAction = "edit" + masterEntityType.getElementName() + "Action";
        source.append("    public final EntityActionConfig " + editAction + "; // should be used on embedded centres instead of a standard EDIT action\n");
        final String newActionWithMaster = "new" + masterEntityType.getElementName() + "WithMasterAction";
        source.append("    public final EntityActionConfig " + newActionWithMaster + "; // should be used on embedded centres instead of a standrad NEW action\n");
        final String newAction = "new" + masterEntityType.getElementName() + "Action";
        source.append("    private final EntityActionConfig " + newAction + ";\n\n");

        // register method
        source.append("    public static " + this.getTypeName() + " register(final Injector injector, final IWebUiBuilder builder) {\n");
        // Instances of the generated class are built only through register, which runs the private
        // constructor with the injector and builder.
        source.append("        return new " + this.getTypeName() + "(injector, builder);\n");
        source.append("    }\n\n");

        // private constructor
        source.append("    private " + this.getTypeName() + "(final Injector injector, final IWebUiBuilder builder) {\n");
        source.append("        this.injector = injector;\n\n");

        // All three compound actions share one 960 by 640 pixel dimension.
        source.append("        final PrefDim dims = mkDim(960, 640, Unit.PX);\n");

        source.append("        " + editAction + " = Compound.openEdit(" + openMasterActionType.getElementName() + ".class, " + masterEntityType.getElementName() + ".ENTITY_TITLE, actionEditDesc(" + masterEntityType.getElementName() + ".ENTITY_TITLE), dims);\n");
        source.append("        " + newActionWithMaster + " = Compound.openNewWithMaster(" + openMasterActionType.getElementName() + ".class, \"add-circle-outline\", " + masterEntityType.getElementName() + ".ENTITY_TITLE, actionAddDesc(" + masterEntityType.getElementName() + ".ENTITY_TITLE), dims);\n");
        source.append("        " + newAction + " = Compound.openNew(" + openMasterActionType.getElementName() + ".class, \"add-circle-outline\", " + masterEntityType.getElementName() + ".ENTITY_TITLE, actionAddDesc(" + masterEntityType.getElementName() + ".ENTITY_TITLE), dims);\n");

        // register necessary functional entity masters & producers, and relevant functional menu item
        source.append("        builder.registerOpenMasterAction(" + masterEntityType.getElementName() + ".class, edit" + masterEntityType.getElementName() + "Action);\n\n");

        // In the generated constructor the centre and master are created and registered before the
        // compound master, which refers to the master as its main view.
        if (this.fCentre.getSelection()) {
            source.append("        centre = create" + masterEntityType.getElementName() + "Centre(builder);\n");
            source.append("        builder.register(centre);\n\n");
        }

        // The simple master is always emitted, independent of the check box and detail rows.
        source.append("        master = create" + masterEntityType.getElementName() + "Master();\n");
        source.append("        builder.register(master);\n\n");

        // register custom functional master and menu item
        source.append("        compoundMaster = CompoundMasterBuilder.<" + masterEntityType.getElementName() + ", " + openMasterActionType.getElementName() + ">create(injector, builder)\n");
        source.append("            .forEntity(" + openMasterActionType.getElementName() + ".class)\n");
        source.append("            .withProducer(" + openMasterActionProducerType.getElementName() + ".class)\n");
        source.append("            .addMenuItem(" + mainMenuItemFunctionalEntityType.getElementName() + ".class)\n");
        source.append("                .icon(\"icons:picture-in-picture\")\n");
        source.append("                .shortDesc(" + openMasterActionType.getElementName() + ".MAIN)\n");
        source.append("                .longDesc(" + masterEntityType.getElementName() + ".ENTITY_TITLE + \" main\")\n");
        source.append("                .withView(master)\n");

        // Each resolved row adds a menu item chained with also(); its short description names a
        // constant on the action type built from the upper-cased detail name plus S, e.g. detail
        // Invoice with OpenOrderMasterAction gives OpenOrderMasterAction.INVOICES.
        for (int i = 0; i < detailMenuItemFunctionalEntityTypes.length; i++) {
            if (detailMenuItemFunctionalEntityTypes[i] != null) {
                source.append("            .also()\n");
                source.append("            .addMenuItem(" + detailMenuItemFunctionalEntityTypes[i].getElementName() + ".class)\n");
                source.append("                .icon(\"icons:view-module\")\n");
                final String detailClassUppercased = openMasterActionType.getElementName() + "." + detailEntityTypes[i].getElementName().toUpperCase() + "S";
                source.append("                .shortDesc(" + detailClassUppercased + ")\n");
                source.append("                .longDesc(" + masterEntityType.getElementName() + ".ENTITY_TITLE + \" \" + " + detailClassUppercased + ")\n");
                // The view is the row's own factory method, emitted further down with the same
                // choice of centre or master.
                if (fDetailCentres[i].getSelection()) {
                    source.append("                .withView(create" + detailEntityTypes[i].getElementName() + "Centre())\n");
                } else {
                    source.append("                .withView(create" + detailEntityTypes[i].getElementName() + "Master())\n");
                }
            }
        }

        // done() closes the builder chain after the main item and any detail items.
        source.append("            .done();\n");
        source.append("        builder.register(compoundMaster);\n");

        source.append("    }\n\n");

        // The standalone centre method is emitted only with the check box selected, matching the
        // centre field and its registration above.
        if (this.fCentre.getSelection()) {
            // stationary centre
            source.append("    /**\n");
            source.append("     * Creates entity centre for {@link " + masterEntityType.getElementName() + "}.\n");
            source.append("     *\n");
            source.append("     * @return\n");
            source.append("     */\n");

            source.append("    private EntityCentre<" + masterEntityType.getElementName() + "> create" + masterEntityType.getElementName() + "Centre(final IWebUiBuilder builder) {\n");
            source.append("        final String layout = LayoutComposer.mkGridForCentre(1, 2);\n");

            // With a locator, the locator is added both as a front action after the new action and
            // as a top action before the sort action.
            if (locatorType != null) {
                source.append("        final EntityActionConfig locator = mkLocator(builder, injector, " + locatorType.getElementName() + ".class, \"" + SourceGenUtils.propNameFromType(masterEntityType.getElementName()) + "\");\n");
            }
            source.append("        final EntityActionConfig standardDeleteAction = StandardActions.DELETE_ACTION.mkAction(" + masterEntityType.getElementName() + ".class);\n");
            source.append("        final EntityActionConfig standardExportAction = StandardActions.EXPORT_ACTION.mkAction(" + masterEntityType.getElementName() + ".class);\n");
            source.append("        final EntityActionConfig standardSortAction = CentreConfigActions.CUSTOMISE_COLUMNS_ACTION.mkAction();\n\n");
            source.append("        final EntityCentreConfig<" + masterEntityType.getElementName() + "> ecc = EntityCentreBuilder.centreFor(" + masterEntityType.getElementName() + ".class)\n");
            source.append("                //.runAutomatically()\n");
            // The front-action line is ended by the newline below, so the optional locator can be
            // chained onto it first.
            source.append("                .addFrontAction(" + newAction + ")");

            if (locatorType != null) {
                source.append(".also()\n");
                source.append("                .addFrontAction(locator)");
            }
            source.append("\n");

            source.append("                .addTopAction(" + newAction + ").also()\n");
            source.append("                .addTopAction(standardDeleteAction).also()\n");
            if (locatorType != null) {
                source.append("                .addTopAction(locator).also()\n");
            }
            source.append("                .addTopAction(standardSortAction).also()\n");
            source.append("                .addTopAction(standardExportAction)\n");

            // Criteria and columns use only this and desc, giving a generic centre that works for
            // any entity with those properties.
            source.append("                .addCrit(\"this\").asMulti().autocompleter(" + masterEntityType.getElementName() + ".class).also()\n");
            source.append("                .addCrit(\"desc\").asMulti().text()\n");
            source.append("                .setLayoutFor(Device.DESKTOP, Optional.empty(), layout)\n");
            source.append("                .setLayoutFor(Device.TABLET, Optional.empty(), layout)\n");
            source.append("                .setLayoutFor(Device.MOBILE, Optional.empty(), layout)\n");
            source.append("                .withScrollingConfig(standardStandaloneScrollingConfig(0))\n");
            source.append("                .addProp(\"this\").order(1).asc().minWidth(100)\n");
            source.append("                    .withSummary(\"total_count_\", \"COUNT(SELF)\", format(\"Count:The total number of matching %ss.\", " + masterEntityType.getElementName() + ".ENTITY_TITLE))\n");
            source.append("                    .withAction(" + editAction + ").also()\n");
            source.append("                .addProp(\"desc\").minWidth(300)\n");
            source.append("                .addPrimaryAction(" + editAction + ")\n");
            source.append("                .build();\n\n");

            // The centre is bound to the generated master menu type, which exists whenever this
            // branch runs.
            source.append("        return new EntityCentre<>(" + menuType.getElementName() + ".class, ");
            source.append("ecc, injector");
            source.append(");\n");
            source.append("    }\n\n");
        }

        // master
        source.append("    /**\n");
        source.append("     * Creates entity master for {@link " + masterEntityType.getElementName() + "}.\n");
        source.append("     *\n");
        source.append("     * @return\n");
        source.append("     */\n");
        // The master factory uses only the key and desc properties.
        source.append("    private EntityMaster<" + masterEntityType.getElementName() + "> create" + masterEntityType.getElementName() + "Master() {\n");
        source.append("        final String layout = LayoutComposer.mkGridForMasterFitWidth(1, 2);\n\n");

        source.append("        final IMaster<" + masterEntityType.getElementName() + "> masterConfig = new SimpleMasterBuilder<" + masterEntityType.getElementName() + ">().forEntity(" + masterEntityType.getElementName() + ".class)\n");
        source.append("                .addProp(\"key\").asSinglelineText().also()\n");
        source.append("                .addProp(\"desc\").asMultilineText().also()\n");
        source.append("                .addAction(MasterActions.REFRESH).shortDesc(\"Cancel\").longDesc(\"Cancel action\")\n");
        source.append("                .addAction(MasterActions.SAVE)\n");
        source.append("                .setActionBarLayoutFor(Device.DESKTOP, Optional.empty(), LayoutComposer.mkActionLayoutForMaster())\n");
        source.append("                .setLayoutFor(Device.DESKTOP, Optional.empty(), layout)\n");
        source.append("                .setLayoutFor(Device.TABLET, Optional.empty(), layout)\n");
        source.append("                .setLayoutFor(Device.MOBILE, Optional.empty(), layout)\n");
        source.append("                .done();\n\n");

        source.append("        return new EntityMaster<" + masterEntityType.getElementName() + ">(" + masterEntityType.getElementName() + ".class, ");
        source.append("masterConfig, injector);\n");
        source.append("    }\n\n");

        // detail centres and masters
        for (int entityTypeIndex = 0; entityTypeIndex < detailEntityTypes.length; entityTypeIndex++) {
            // Each resolved row emits either an embedded centre plus its query-enhancer class, or
            // a detail master, matching the view chosen for its menu item above.
            if (detailEntityTypes[entityTypeIndex] != null) {
                final String detailEntityType = detailEntityTypes[entityTypeIndex].getElementName();

                if (fDetailCentres[entityTypeIndex].getSelection()) {
                    // non-stationary centre
                    source.append("    private EntityCentre<" + detailEntityType + "> create" + detailEntityType + "Centre() {\n");
                    // Embedded centre for a detail row; its criteria and columns are placeholders
                    // named crit1 to crit3 and prop1 to prop3, and its edit and new actions are
                    // offered as commented alternatives for the developer to pick.
                    source.append("        final Class<" + detailEntityType + "> root = " + detailEntityType + ".class;\n");
                    source.append("        final String layout = LayoutComposer.mkVarGridForCentre(2, 1);\n\n");

                    source.append("        //TODO If entity " + detailEntityType + " has a compound master then check whether " + detailEntityType + "WebUiConfig has appropriate edit action such as \"edit" + detailEntityType + "Action\" exposed, and if it does, use it.\n");
                    source.append("        // Alternatively, consider un-commenting and using one of the actions below as appropriate.\n");
                    source.append("        // final EntityActionConfig standardEditAction = StandardActions.EDIT_ACTION.mkAction(" + detailEntityType + ".class);\n");
                    source.append("        // final EntityActionConfig standardEditAction = Compound.openEdit(Open" + detailEntityType + "MasterAction.class, " + detailEntityType + ".ENTITY_TITLE, actionEditDesc(" + detailEntityType + ".ENTITY_TITLE), MASTER_DIMS);\n");
                    source.append("        //TODO If entity " + detailEntityType + " has a compound master then check whether " + detailEntityType + "WebUiConfig has appropriate new action such as \"new" + detailEntityType + "WithMasterAction\" exposed, and if it does, use it.\n");
                    source.append("        // Alternatively, consider un-commenting and using one of the actions below as appropriate.\n");
                    source.append("        // final EntityActionConfig standardNewAction = StandardActions.NEW_WITH_MASTER_ACTION.mkAction(" + detailEntityType + ".class);\n");
                    source.append("        // final EntityActionConfig standardNewAction = Compound.openNewWithMaster(Open" + detailEntityType + "MasterAction.class, \"add-circle-outline\", " + detailEntityType + ".ENTITY_TITLE, actionEditDesc(" + detailEntityType + ".ENTITY_TITLE), MASTER_DIMS);\n");

                    source.append("        final EntityActionConfig standardDeleteAction = StandardActions.DELETE_ACTION.mkAction(" + detailEntityType + ".class);\n");
                    source.append("        final EntityActionConfig standardExportAction = StandardActions.EXPORT_EMBEDDED_CENTRE_ACTION.mkAction(" + detailEntityType + ".class);\n");
                    source.append("        final EntityActionConfig standardSortAction = CentreConfigActions.CUSTOMISE_COLUMNS_ACTION.mkAction();\n\n");
                    source.append("        final EntityCentreConfig<" + detailEntityType + "> ecc = EntityCentreBuilder.centreFor(root)\n");
                    source.append("                .runAutomatically()\n");

                    source.append("                .addTopAction(standardNewAction).also()\n");
                    source.append("                .addTopAction(standardDeleteAction).also()\n");
                    source.append("                .addTopAction(standardSortAction).also()\n");
                    source.append("                .addTopAction(standardExportAction)\n");
                    source.append("                .addCrit(\"crit1\").asMulti()/*.autocompleter(Crit1.class)*/.text().also()\n");
                    source.append("                .addCrit(\"crit2\").asMulti()/*.autocompleter(Crit2.class)*/.text().also()\n");
                    source.append("                .addCrit(\"crit3\").asRange().integer()\n");
                    source.append("                .setLayoutFor(Device.DESKTOP, Optional.empty(), layout)\n");
                    source.append("                .setLayoutFor(Device.TABLET, Optional.empty(), layout)\n");
                    source.append("                .setLayoutFor(Device.MOBILE, Optional.empty(), layout)\n");
                    // Embedded centres use the embedded scrolling config, where the master centre
                    // uses the standalone one.
                    source.append("                .withScrollingConfig(standardEmbeddedScrollingConfig(0))\n");
                    source.append("                .addProp(\"prop1\").order(1).asc().minWidth(80)\n");
                    source.append("                    .withSummary(\"total_count_\", \"COUNT(SELF)\", format(\"Count:The total number of matching %ss.\", " + detailEntityType + ".ENTITY_TITLE)).also()\n");
                    source.append("                .addProp(\"prop2\").minWidth(80).also()\n");
                    source.append("                .addProp(\"prop3\").minWidth(80)\n");
                    source.append("                .addPrimaryAction(standardEditAction)\n");
                    // The enhancer class is named from both types, e.g.
                    // OrderMaster_InvoiceCentre_QueryEnhancer, and the context selector passes the
                    // master entity to it.
                    source.append("                .setQueryEnhancer(" + masterEntityType.getElementName() + "Master_" + detailEntityType + "Centre_QueryEnhancer.class, context().withMasterEntity().build())\n");
                    source.append("                .build();\n\n");

                    // The embedded centre is bound to the detail menu created for this row in
                    // createOutput; every centre row has one.
                    source.append("        return new EntityCentre<>(" + detailMenuTypes[entityTypeIndex].getElementName() + ".class, ");
                    source.append("ecc, injector");
                    source.append(");\n");
                    source.append("    }\n\n");

                    // Emitted as a nested static class right after its centre method, so each
                    // centre row brings its own enhancer.
                    source.append("    private static class " + masterEntityType.getElementName() + "Master_" + detailEntityType + "Centre_QueryEnhancer implements IQueryEnhancer<" + detailEntityType + "> {\n");
                    source.append("        @Override\n");
                    source.append("        public ICompleted<" + detailEntityType + "> enhanceQuery(final IWhere0<" + detailEntityType + "> where, final Optional<CentreContext<" + detailEntityType + ", ?>> context) {\n");
                    // The condition property is the master type turned into a property name by
                    // propNameFromType, and its value is the key of the master entity taken from
                    // the centre context.
                    source.append("            return enhanceEmbededCentreQuery(where, createConditionProperty(\"" + SourceGenUtils.propNameFromType(masterEntityType.getElementName()) + "\"), context.get().getMasterEntity().getKey());\n");
                    source.append("        }\n");
                    source.append("    }\n\n");
                } else {
                    // non-stationary master
                    source.append("    private EntityMaster<" + detailEntityType + "> create" + detailEntityType + "Master() {\n\n");

                    // Detail master with six placeholder properties in two rows, to be completed
                    // by hand.
                    source.append("        final String layout = LayoutComposer.mkGridForMasterFitWidth(2, 3);\n\n");

                    // TODO complete master configuration
                    source.append("        final IMaster<" + detailEntityType + "> config = new SimpleMasterBuilder<" + detailEntityType + ">().forEntity(" + detailEntityType + ".class)\n");
                    source.append("                // row 1\n");
                    source.append("                .addProp(\"prop1\").asSinglelineText().also()\n");
                    source.append("                .addProp(\"prop2\").asAutocompleter().also()\n");
                    source.append("                .addProp(\"prop3\").asDateTimePicker().also()\n");
                    source.append("                // row 2\n");
                    source.append("                .addProp(\"prop4\").asSinglelineText().also()\n");
                    source.append("                .addProp(\"prop5\").asAutocompleter().also()\n");
                    source.append("                .addProp(\"prop6\").asDateTimePicker().also()\n");
                    source.append("                // entity actions\n");
                    source.append("                .addAction(MasterActions.REFRESH).shortDesc(\"Cancel\").longDesc(\"Cancels current changes if any or refresh the data\")\n");
                    source.append("                .addAction(MasterActions.SAVE)\n");
                    source.append("                .setActionBarLayoutFor(Device.DESKTOP, Optional.empty(), LayoutComposer.mkActionLayoutForMaster())\n");
                    source.append("                .setLayoutFor(Device.DESKTOP, Optional.empty(), layout)\n");
                    source.append("                .setLayoutFor(Device.TABLET, Optional.empty(), layout)\n");
                    source.append("                .setLayoutFor(Device.MOBILE, Optional.empty(), layout)\n");
                    source.append("                .done();\n\n");

                    source.append("        return new EntityMaster<" + detailEntityType + ">(\n");
                    source.append("                " + detailEntityType + ".class,\n");
                    // Uses the row's one-to-one producer from createOutput; every master row has
                    // one.
                    source.append("                " + detailProducerTypes[entityTypeIndex].getElementName() + ".class,\n");
                    source.append("                config,\n");
                    source.append("                injector);\n");
                    source.append("    }\n");
                }
            }
        }

        // Closes the generated class after all member methods and nested enhancer classes.
        source.append("}");

        // With force true, an existing unit of the same name in that package is replaced by the
        // new source.
        return pf.createCompilationUnit(getTypeName() + ".java", source.toString(), true, null);
    }

    // ======================== HELPER methods ========================

    /**
     * Opens a selection dialog that allows to select a detail entity type among the descendants of AbstractEntity.
     */
    protected IType chooseDependentTypeClass() {
        // Without a Java project no dialog opens and null is returned, just like a cancelled
        // dialog.
        final IJavaProject project = getJavaProject();
        if (project == null) {
            return null;
        }

        IJavaSearchScope scope = null;
        try {
            // The search covers the type hierarchy of the AbstractEntity base class; a model
            // failure aborts with null and no dialog.
            final IType superType = project.findType("ua.com.fielden.platform.entity.AbstractEntity");
            scope = SearchEngine.createHierarchyScope(superType);
        } catch (final JavaModelException e) {
            e.printStackTrace();
            return null;
        }

        // Single selection of class types only, within the hierarchy scope built above.
        final FilteredTypesSelectionDialog dialog = new FilteredTypesSelectionDialog(getShell(), false, getWizard().getContainer(), scope, IJavaSearchConstants.CLASS);
        dialog.setTitle("Select master entity type");
        dialog.setMessage("Select master entity type, which will be used for creation of the dependent entity type.");
        // The filter starts with the selected package's name and a dot, narrowing the list to
        // types under that package. Without a selected package the list starts unfiltered.
        if (selectedPackage != null) {
            dialog.setInitialPattern(selectedPackage.getElementName() + ".");
        }

        IType selectedType = null;
        // Only OK yields a type; cancelling or closing returns null, which changeControlPressed
        // treats as no change.
        if (dialog.open() == Window.OK) {
            selectedType = (IType) dialog.getFirstResult();
        }
        return selectedType;
    }

    /**
     * Returns the entity type fixed at construction, which nothing on this page replaces.
     */
    public IType getMasterEntityType() {
        return masterEntityType;
    }

}
