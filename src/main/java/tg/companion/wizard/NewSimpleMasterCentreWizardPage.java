/*
 * Generates the Java source for an entity's Web UI configuration class and the companion types it
 * needs, behind an Eclipse new-type wizard page. The constructor takes the part of the given
 * project's name before the first hyphen and uses it to find the sibling "-web-server", "-pojo-bl"
 * and "-web-ui" module projects, failing fast if any is absent. createControl builds the form,
 * moves the package into the web server's src/main/java root and proposes a unique class name.
 * createType then calls createOutput, which optionally generates a menu type, a producer and a
 * security token before writing the configuration class. The check boxes read during generation
 * are created in createControl, so createControl must run before createType.
 */
package tg.companion.wizard;

import static java.lang.String.format;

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
import org.eclipse.jdt.internal.ui.dialogs.TextFieldNavigationHandler;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.LayoutUtil;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.StringDialogField;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import tg.codegen.OutputGenerator;
import tg.codegen.SecurityToken;
import tg.codegen.SourceGenUtils;

/**
 * A wizard page to generate a simple master and/or centre Web UI configuration (and optionally a producer) for an entity type.
 */
public class NewSimpleMasterCentreWizardPage extends NewTypeWizardPage {
    /**
     * Check boxes created in createControl and null before it runs; createOutput and
     * generateWebUiConfig read their selection state to decide what to generate and emit.
     */
    private Button fMaster;
    private Button fCentre;
    private Button fProducer;

    /**
     * Package fragment root handle for the web server module's src/main/java folder, built in the
     * constructor; all generated configuration packages are created under it.
     */
    private final IPackageFragmentRoot webServerRoot;
    /**
     * Package chosen when the wizard was opened; may be null, in which case createControl keeps
     * whatever package initTypePage chose.
     */
    private final IPackageFragment selectedPackage;
    /**
     * Sibling modules resolved from the shared name prefix; each was checked to exist, so they are
     * non-null and present after construction.
     */
    private final IProject webServerModuleProject, pojoModuleProject, webUiModuleProject;
    private final IType entityType;
    /**
     * Displays the entity's fully qualified name; createControl disables it, so it cannot be
     * edited.
     */
    private final StringDialogField fEntityClassDialogField; // read-only entity type field

    public NewSimpleMasterCentreWizardPage(final IProject project, final IPackageFragment selectedPackage, final IType entityType) {
        super(true, "NewSimpleMasterCentreWizardPage");

        setTitle("New Simple Master / Centre Wizard");

        // Prefix before the first hyphen, e.g. "acme-dao" gives "acme", so the modules looked up
        // are "acme-web-server", "acme-pojo-bl" and "acme-web-ui"; a name with no hyphen is used
        // whole.
        final String artifactId = project.getName().split("-")[0];

        final String webServerModuleProjectName = artifactId + "-web-server";
        // IWorkspaceRoot.getProject returns a handle whether or not the project exists, so the
        // exists() test is what actually enforces the requirement.
        this.webServerModuleProject = project.getWorkspace().getRoot().getProject(webServerModuleProjectName);
        if (this.webServerModuleProject == null || !this.webServerModuleProject.exists()) {
            throw new IllegalArgumentException(format("Project module %s does not exist, but is required to hold Web UI configuration.", webServerModuleProjectName));
        }

        final String pojoModuleProjectName = artifactId + "-pojo-bl";
        this.pojoModuleProject = project.getWorkspace().getRoot().getProject(pojoModuleProjectName);
        if (this.pojoModuleProject == null || !this.pojoModuleProject.exists()) {
            throw new IllegalArgumentException(format("Project module %s does not exist, but is required to hold Producer objects.", pojoModuleProjectName));
        }

        final String webUiModuleProjectName = artifactId + "-web-ui";
        this.webUiModuleProject = project.getWorkspace().getRoot().getProject(webUiModuleProjectName);
        if (this.webUiModuleProject == null || !this.webUiModuleProject.exists()) {
            throw new IllegalArgumentException(format("Project module %s does not exist, but is required to hold Menu objects.", webUiModuleProjectName));
        }

        // The package fragment root is only a handle; the existence of the src/main/java folder is
        // not checked here, and a missing folder surfaces later when packages are created in it.
        final IJavaProject webServerModuleJavaProject = JavaCore.create(this.webServerModuleProject);
        final IFolder sourceFolder = this.webServerModuleProject.getFolder("src/main/java");
        this.webServerRoot = webServerModuleJavaProject.getPackageFragmentRoot(sourceFolder);

        this.entityType = entityType;
        this.selectedPackage = selectedPackage;

        fEntityClassDialogField = new StringDialogField();
        fEntityClassDialogField.setLabelText("Entity type:");
    }

    /**
     * Maps a package onto the web server root by inserting "webapp.config" after its first
     * segment, e.g. "acme.personnel" becomes "acme.webapp.config.personnel"; a name with no dot is
     * unchanged. Null passes through, and if the package cannot be created the original package is
     * returned as is.
     */
    private IPackageFragment augmentPackage(final IPackageFragment aPackage) {
        if (aPackage == null) {
            return null;
        }
        final String newName = aPackage.getElementName().replaceFirst("\\.", ".webapp.config.");
        try {
            return webServerRoot.createPackageFragment(newName, false, null);
        } catch (final JavaModelException e) {
            return aPackage;
        }
    }

    /**
     * Seeds the container and type fields from the selected Java element, then computes the
     * initial status so the Finish button starts in the right state.
     */
    public void init(final IStructuredSelection selection) {
        IJavaElement jelem = getInitialJavaElement(selection);
        initContainerPage(jelem);
        initTypePage(jelem);
        doStatusUpdate();
    }

    /**
     * Combines only the container, package and type name statuses, which are fields of the base
     * page; updateStatus shows the most severe one and enables or disables finishing.
     */
    private void doStatusUpdate() {
        // status of all used components
        final IStatus[] status = new IStatus[] { fContainerStatus,
                fPackageStatus,
                fTypeNameStatus,
        };

        // the most severe status will be displayed and the OK button enabled/disabled.
        updateStatus(status);
    }

    /**
     * Lets the base page revalidate the changed field first, so the statuses combined afterwards
     * are current.
     */
    protected void handleFieldChanged(final String fieldName) {
        super.handleFieldChanged(fieldName);
        doStatusUpdate();
    }

    /**
     * Every row is laid out across four grid columns; each control group below is given nColumns =
     * 4 to match.
     */
    public void createControl(final Composite parent) {
        initializeDialogUnits(parent);

        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        composite.setLayout(layout);

        setDescription("Please specify an entity class name.");
        createContainerControls(composite, 4);

        // forcefully initialise the package fragment root to point to the web server module
        setPackageFragmentRoot(webServerRoot, false);
        // Package controls are created only after the root is forced, so the package field
        // validates against the web server module.
        createPackageControls(composite, 4);
        if (selectedPackage != null) {
            // The selected package is translated into its webapp.config counterpart under the web
            // server root; true keeps the field editable.
            setPackageFragment(augmentPackage(selectedPackage), true);
        }

        createMasterEntityTypeNameControls(composite, 4);
        // entityType is dereferenced here without a null check, so a page built with a null entity
        // fails when its controls are created.
        fEntityClassDialogField.setText(entityType.getFullyQualifiedName());
        fEntityClassDialogField.setEnabled(false);

        // by default use the entity name with suffix WebUiConfig as a type name
        createTypeNameControls(composite, 4);
        // Default name is the entity's simple name plus "WebUiConfig", e.g. "Person" gives
        // "PersonWebUiConfig".
        final String className = entityType.getElementName() + "WebUiConfig";
        try {
            // ensureUnique is checked against the package just set above; if that lookup throws,
            // the unmodified default name is used instead.
            final String uniqueClassName = SourceGenUtils.ensureUnique(getJavaProject(), getPackageFragment(), className);
            setTypeName(uniqueClassName, true);
        } catch (final JavaModelException e) {
            setTypeName(className, true);
        }
        setFocus();

        createSeparator(composite, 4);

        // Master and centre are selected by default and producer is not; each check box spans all
        // four columns, so it sits on its own row.
        fMaster = new Button(composite, SWT.CHECK);
        fMaster.setText("Create a master");
        fMaster.setSelection(true);
        final GridData gridDataMaster = new GridData();
        gridDataMaster.horizontalSpan = 4;
        fMaster.setLayoutData(gridDataMaster);

        fCentre = new Button(composite, SWT.CHECK);
        fCentre.setText("Create a centre");
        fCentre.setSelection(true);
        final GridData gridDataCentre = new GridData();
        gridDataCentre.horizontalSpan = 4;
        fCentre.setLayoutData(gridDataCentre);

        fProducer = new Button(composite, SWT.CHECK);
        fProducer.setText("Create a producer");
        fProducer.setSelection(false);
        final GridData gridDataProducer = new GridData();
        gridDataProducer.horizontalSpan = 4;
        fProducer.setLayoutData(gridDataProducer);

        setControl(composite);
    }

    protected void createMasterEntityTypeNameControls(final Composite composite, final int nColumns) {
        fEntityClassDialogField.doFillIntoGrid(composite, nColumns);
        // Returns the text control already created by doFillIntoGrid above, so the width hint and
        // navigation handler apply to the visible field.
        final Text text = fEntityClassDialogField.getTextControl(null);
        LayoutUtil.setWidthHint(text, getMaxFieldWidth());
        TextFieldNavigationHandler.install(text);
    }

    /**
     * Creates the new simple master / centre class.
     * 
     * @param monitor
     *            a progress monitor to report progress.
     * @throws CoreException
     *             Thrown when the creation failed.
     * @throws InterruptedException
     *             Thrown when the operation was cancelled.
     */
    public void createType(final IProgressMonitor monitor) throws CoreException, InterruptedException {
        // Any exception from generation is caught, shown in an error dialog and printed, and not
        // rethrown, so the caller returns normally even when generation failed part-way.
        try {
            IType webUiConfigType = createOutput();

            // The reminder quotes the generated class's simple name, e.g.
            // "PersonWebUiConfig.register(injector(), builder);", which is the static factory
            // emitted in generateWebUiConfig.
            MessageDialog.openInformation(getShell(), "Master/Centre Reminder", "Please do not forget to register the generated Master/Centre with the main WebUiConfig class with the following call:\n\n" + webUiConfigType.getElementName() + ".register(injector(), builder);" + "\n\n and add the Centre to the Main Menu, if applicable.");
        } catch (final Exception e) {
            MessageDialog.openError(getShell(), "TG Error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Generates dependencies before the configuration class, because the config source imports and
     * references the menu and producer types by name. Returns the config class's primary type for
     * createType's reminder.
     */
    private IType createOutput() throws Exception {
        IType menuType;
        if (fCentre.getSelection()) {
            // The menu is generated only for a centre, because only the centre code refers to the
            // menu class.
            final ICompilationUnit menuUnit = OutputGenerator.generateMenu(null, entityType, webUiModuleProject);
            menuType = menuUnit.findPrimaryType();
        } else {
            menuType = null;
        }

        final IType producerType;
        // The producer is generated whenever its box is ticked, but the config only refers to it
        // when a master is also selected.
        if (fProducer.getSelection()) {
            producerType = OutputGenerator.generateDefaultProducer(entityType, pojoModuleProject);
        } else {
            producerType = null;
        }

        // getAnnotation returns a handle looked up by the simple name "MapEntityTo"; exists()
        // tells whether the entity actually carries it.
        if (entityType.getAnnotation("MapEntityTo").exists()) {
            // Entities matching this SourceGenUtils check get no security token even when
            // annotated.
            if (!SourceGenUtils.isAbstractFunctionalEntityWithCentreContextDescendant(entityType, JavaCore.create(pojoModuleProject))) {
                final ICompilationUnit securityTokenCanOpen = OutputGenerator.generateSecurityToken(pojoModuleProject, entityType, SecurityToken.mkOpenSimpleMaster(pojoModuleProject));
                SourceGenUtils.openInEditor(securityTokenCanOpen);
            }
        }

        // Only now do menuType and producerType hold the types the config source must name;
        // generating earlier would have nothing to import.
        final ICompilationUnit webUiConfigUnit = generateWebUiConfig(webServerModuleProject, menuType, producerType);
        SourceGenUtils.openInEditor(webUiConfigUnit);

        return webUiConfigUnit.findPrimaryType();
    }

    /**
     * Builds the configuration class as one source string, in this order: package, imports
     * depending on the selections, class Javadoc, public final centre and master fields, a static
     * register factory, a private constructor that creates and registers each part, then
     * createCentre and createMaster. The parameter shadows the field of the same name and receives
     * the same project.
     */
    private ICompilationUnit generateWebUiConfig(final IProject webServerModuleProject, final IType menuType, final IType producerType) throws Exception {
        // Creates, or resolves, a package with the page's package name under the web server root,
        // so the unit lands in that module even if the package field referred to another root.
        final IPackageFragment pf = webServerRoot.createPackageFragment(getPackageFragment().getElementName(), false, null);

        // Prefix used in the format calls below to import LocatorFactory,
        // StandardScrollingConfigs, LayoutComposer and StandardActions.
        final String domainPackage = SourceGenUtils.retrieveDomainPackage(webServerModuleProject);

        final StringBuilder source = new StringBuilder();

        //////////////////////////////////////////////////////
        // generate the content of the web ui config class //
        //////////////////////////////////////////////////////
        // package declaration
        source.append("package " + pf.getElementName() + ";\n\n");

        // standard imports
        source.append("import static java.lang.String.format;\n");

        // locator imports
        IType locatorType;
        if (fCentre.getSelection()) {
            // A locator is used only if a type named after the entity plus "Locator" exists in the
            // page's Java project; when findType returns null, no locator imports or actions are
            // emitted.
            locatorType = getJavaProject().findType(entityType.getFullyQualifiedName() + "Locator");
        } else {
            locatorType = null;
        }
        if (locatorType != null) {
            source.append(format("import static %s.webui.master.locator.LocatorFactory.mkLocator;\n", domainPackage));
            source.append("import " + locatorType.getFullyQualifiedName() + ";\n");
        }

        // more standard imports
        source.append(format("import static %s.common.StandardScrollingConfigs.standardStandaloneScrollingConfig;\n\n", domainPackage));

        source.append("import java.util.Optional;\n\n");
        source.append("import com.google.inject.Injector;\n\n");
        source.append("import " + entityType.getFullyQualifiedName() + ";\n");
        source.append(format("import %s.common.LayoutComposer;\n", domainPackage));
        source.append(format("import %s.common.StandardActions;\n\n", domainPackage));
        source.append("import ua.com.fielden.platform.web.interfaces.ILayout.Device;\n");
        source.append("import ua.com.fielden.platform.web.action.CentreConfigurationWebUiConfig.CentreConfigActions;\n");
        source.append("import ua.com.fielden.platform.web.centre.api.EntityCentreConfig;\n");
        source.append("import ua.com.fielden.platform.web.centre.api.actions.EntityActionConfig;\n");
        source.append("import ua.com.fielden.platform.web.centre.api.impl.EntityCentreBuilder;\n");
        source.append("import ua.com.fielden.platform.web.view.master.api.actions.MasterActions;\n");
        source.append("import ua.com.fielden.platform.web.view.master.api.impl.SimpleMasterBuilder;\n");
        source.append("import ua.com.fielden.platform.web.view.master.api.IMaster;\n");
        source.append("import ua.com.fielden.platform.web.app.config.IWebUiBuilder;\n");
        // menu import
        if (fCentre.getSelection()) {
            // menuType is non-null here because createOutput generated the menu under the same
            // centre condition.
            source.append("import " + menuType.getFullyQualifiedName() + ";\n");
            source.append("import ua.com.fielden.platform.web.centre.EntityCentre;\n");
        }

        // master imports
        if (fMaster.getSelection()) {
            source.append("import ua.com.fielden.platform.web.view.master.EntityMaster;\n");
            source.append("import static ua.com.fielden.platform.web.PrefDim.mkDim;\n");
            source.append("import ua.com.fielden.platform.web.PrefDim.Unit;\n");

            // The producer import is emitted only when both master and producer are selected,
            // because only createMaster mentions the producer class.
            if (fProducer.getSelection()) {
                // producer imports
                source.append("import " + producerType.getFullyQualifiedName() + ";\n");
            }
        }

        // the class comment
        source.append("\n");
        source.append("/**\n");
        source.append(" * {@link " + entityType.getElementName() + "} Web UI configuration.\n");
        source.append(" *\n");
        source.append(" * @author Developers\n");
        source.append(" *\n");
        source.append(" */\n");
        // The class name is the wizard's type name field, which createControl defaulted to the
        // unique "<Entity>WebUiConfig".
        source.append("public class " + getTypeName() + " {\n\n");

        // declare master and centre for future registration
        if (fCentre.getSelection()) {
            // Fields are declared only for the selected parts, and the constructor below assigns
            // exactly the same set, so every final field is initialised.
            source.append("    public final EntityCentre<" + entityType.getElementName() + "> centre;\n");
        }
        if (fMaster.getSelection()) {
            source.append("    public final EntityMaster<" + entityType.getElementName() + "> master;\n");
        }
        source.append("\n");

        // implement register(...) method
        source.append("    public static " + getTypeName() + " register(final Injector injector, final IWebUiBuilder builder) {\n");
        source.append("        return new " + getTypeName() + "(injector, builder);\n");
        source.append("    }\n\n");

        // private constructor
        source.append("    private " + getTypeName() + "(final Injector injector, final IWebUiBuilder builder) {\n");
        // The centre is created and registered before the master.
        if (fCentre.getSelection()) {
            source.append("        centre = createCentre(injector, builder);\n");
            source.append("        builder.register(centre);\n");
        }
        if (fMaster.getSelection()) {
            source.append("        master = createMaster(injector);\n");
            source.append("        builder.register(master);\n");
        }
        source.append("    }\n\n");

        //////////////////////////////////
        /////////// CENTRE ///////////////
        //////////////////////////////////
        if (fCentre.getSelection()) {
            source.append("    /**\n");
            source.append("     * Creates entity centre for {@link " + entityType.getElementName() + "}.\n");
            source.append("     *\n");
            source.append("     * @param injector\n");
            source.append("     * @return created entity centre\n");
            source.append("     */\n");
            source.append("    private EntityCentre<" + entityType.getElementName() + "> createCentre(final Injector injector, final IWebUiBuilder builder) {\n");
            // One layout string is reused for desktop, tablet and mobile below.
            source.append("        final String layout = LayoutComposer.mkGridForCentre(1, 2);\n\n");
    
            // construct actions
            if (locatorType != null) {
                // The locator action names the entity's property as computed by
                // SourceGenUtils.propNameFromType from the simple name.
                source.append("        final EntityActionConfig locator = mkLocator(builder, injector, " + locatorType.getElementName() + ".class, \"" + SourceGenUtils.propNameFromType(entityType.getElementName()) +  "\");\n");
            }
            source.append("        final EntityActionConfig standardNewAction = StandardActions.NEW_ACTION.mkAction(" + entityType.getElementName() + ".class);\n");
            source.append("        final EntityActionConfig standardDeleteAction = StandardActions.DELETE_ACTION.mkAction(" + entityType.getElementName() + ".class);\n");
            source.append("        final EntityActionConfig standardExportAction = StandardActions.EXPORT_ACTION.mkAction(" + entityType.getElementName() + ".class);\n");
            source.append("        final EntityActionConfig standardEditAction = StandardActions.EDIT_ACTION.mkAction(" + entityType.getElementName() + ".class);\n");
            source.append("        final EntityActionConfig standardSortAction = CentreConfigActions.CUSTOMISE_COLUMNS_ACTION.mkAction();\n");
    
            // The edit action is registered as the entity's open-master action and reused as the
            // row action and primary action further down.
            source.append("        builder.registerOpenMasterAction(" + entityType.getElementName() + ".class, standardEditAction);\n\n");
    
            source.append("        final EntityCentreConfig<" + entityType.getElementName() + "> ecc = EntityCentreBuilder.centreFor(" + entityType.getElementName() + ".class)\n");
            source.append("                //.runAutomatically()\n");
    
            // Front actions start with New; with a locator, ".also()" chains a second front action
            // before the line ends.
            source.append("                .addFrontAction(standardNewAction)");
            if (locatorType != null) {
                source.append(".also()\n");
                source.append("                .addFrontAction(locator)");
            }
            source.append("\n");
            // Each top action except the last ends with ".also()", because the next builder call,
            // addCrit, follows directly.
            source.append("                .addTopAction(standardNewAction).also()\n");
            source.append("                .addTopAction(standardDeleteAction).also()\n");
            if (locatorType != null) {
                source.append("                .addTopAction(locator).also()\n");
            }
            source.append("                .addTopAction(standardSortAction).also()\n");
            source.append("                .addTopAction(standardExportAction)\n");
    
            // Two criteria: a multi-value autocompleter on the entity itself and multi-value text
            // on desc.
            source.append("                .addCrit(\"this\").asMulti().autocompleter(" + entityType.getElementName() + ".class).also()\n");
            source.append("                .addCrit(\"desc\").asMulti().text()\n");
    
            source.append("                .setLayoutFor(Device.DESKTOP, Optional.empty(), layout)\n");
            source.append("                .setLayoutFor(Device.TABLET, Optional.empty(), layout)\n");
            source.append("                .setLayoutFor(Device.MOBILE, Optional.empty(), layout)\n");
    
            source.append("                .withScrollingConfig(standardStandaloneScrollingConfig(0))\n");
    
            source.append("                .addProp(\"this\").order(1).asc().minWidth(100)\n");
            // The generated summary formats the entity title with "%ss", e.g. ENTITY_TITLE
            // "Person" yields "Count:The total number of matching Persons."
            source.append("                    .withSummary(\"total_count_\", \"COUNT(SELF)\", format(\"Count:The total number of matching %ss.\", " + entityType.getElementName() + ".ENTITY_TITLE))\n");
            source.append("                    .withAction(standardEditAction).also()\n");
    
            // The last column has no trailing ".also()", so addPrimaryAction can follow it.
            source.append("                .addProp(\"desc\").minWidth(100)\n");
            source.append("                //.addProp(\"prop\").minWidth(100).withActionSupplier(builder.getOpenMasterAction(Entity.class)).also()\n");
    
            source.append("                .addPrimaryAction(standardEditAction)\n");
            source.append("                .build();\n\n");
    
            // The centre is bound to the generated menu class, which is why the menu must exist
            // before this source is written.
            source.append("        return new EntityCentre<>(" + menuType.getElementName() + ".class, " + "ecc, injector);\n");
            source.append("    }\n\n");
        }

        //////////////////////////////////
        /////////// MASTER ///////////////
        //////////////////////////////////
        if (fMaster.getSelection()) {
            source.append("    /**\n");
            source.append("     * Creates entity master for {@link " + entityType.getElementName() + "}.\n");
            source.append("     *\n");
            source.append("     * @param injector\n");
            source.append("     * @return created entity master\n");
            source.append("     */\n");
            // The generated master edits key as single-line text and desc as multi-line text, with
            // Cancel (REFRESH) and Save actions.
            source.append("    private EntityMaster<" + entityType.getElementName() + "> createMaster(final Injector injector) {\n");
            source.append("        final String layout = LayoutComposer.mkGridForMasterFitWidth(1, 2);\n\n");

            // construct master
            source.append("        final IMaster<" + entityType.getElementName() + "> masterConfig = new SimpleMasterBuilder<" + entityType.getElementName() + ">().forEntity(" + entityType.getElementName() + ".class)\n");
            source.append("                .addProp(\"key\").asSinglelineText().also()\n");
            source.append("                .addProp(\"desc\").asMultilineText().also()\n");
            source.append("                .addAction(MasterActions.REFRESH).shortDesc(\"Cancel\").longDesc(\"Cancel action\")\n");
            source.append("                .addAction(MasterActions.SAVE)\n");
            source.append("                .setActionBarLayoutFor(Device.DESKTOP, Optional.empty(), LayoutComposer.mkActionLayoutForMaster())\n");
            source.append("                .setLayoutFor(Device.DESKTOP, Optional.empty(), layout)\n");
            source.append("                .setLayoutFor(Device.TABLET, Optional.empty(), layout)\n");
            source.append("                .setLayoutFor(Device.MOBILE, Optional.empty(), layout)\n");
            // The width comes from a LayoutComposer constant; the height is fixed at 480 pixels.
            source.append("                .withDimensions(mkDim(LayoutComposer.SIMPLE_ONE_COLUMN_MASTER_DIM_WIDTH, 480, Unit.PX))\n");
            source.append("                .done();\n\n");

            source.append("        return new EntityMaster<>(" + entityType.getElementName() + ".class, "); // first argument is the entity type, optionally followed by the producer type

            // With a producer the call takes four arguments, e.g. for entity Person and a producer
            // named PersonProducer: "new EntityMaster<>(Person.class, PersonProducer.class,
            // masterConfig, injector);".
            if (fProducer.getSelection()) {
                // optional producer argument
                source.append(producerType.getElementName() + ".class, ");
            }
            source.append("masterConfig, injector);\n");
            source.append("    }\n");
        }

        // Closes the generated class; the string is passed whole to createCompilationUnit with
        // force set to true.
        source.append("}");

        // create and return the compilation unit
        return pf.createCompilationUnit(getTypeName() + ".java", source.toString(), true, null);
    }

    // getters
    public IType getEntityType() {
        return entityType;
    }

}
