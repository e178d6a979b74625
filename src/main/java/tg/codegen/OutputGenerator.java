/*
 * Builds Java source text for a code-generation plugin and writes it as new compilation units
 * through the Eclipse JDT model. The main path, generateEntityCompanionAndDao, runs in a fixed
 * order: it creates an entity class, then its companion interface, then optional security tokens,
 * then a DAO. Each later step reads names and packages from the IType that an earlier step
 * produced. Each generator builds source in a StringBuilder, and the same flags that decide which
 * members are emitted also decide which imports are added, so imports and usages must be changed
 * together. Producers, menu items and tokens are standalone generators. The producers hand back an
 * existing type instead of regenerating it, whereas entity, companion and DAO generation throws
 * when the class is already present.
 */
package tg.codegen;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IInitializer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.swt.widgets.Button;
import org.eclipse.text.edits.TextEdit;

/**
 * Contains methods responsible for generating new entity-centred files.
 *
 */
public class OutputGenerator {
    /**
     * Appended to the class name in each JavaModelException thrown when the entity, companion or
     * DAO to be generated is already present, for example VehicleDao followed by this text.
     */
    private static final String ALREADY_EXISTS = " already exists. Please discard / revert all changes made by the plugin, delete (or archive for reference) the current version and try again.";

    /**
     * Generates entity object, companion and dao classes.
     *
     * @param project
     * @param className
     * @param entityTitle
     * @param typeJavadoc
     * @param root
     * @param packageFragment
     * @param parentType
     * @param keyType
     * @param masterEntityType
     * @param propertyDesc
     * @param persisted
     * @param activatable
     * @param openMasterAction
     * @param detailEntityTypes
     * @param detailCentres
     * @param monitor
     * @return
     * @throws Exception
     */
    public static ICompilationUnit[] generateEntityCompanionAndDao(final IProject project, final String className, final String entityTitle, final String typeJavadoc, final IPackageFragmentRoot root, final IPackageFragment packageFragment, final IType parentType, final IType keyType, final IType masterEntityType, final boolean propertyDesc, final boolean persisted, final boolean activatable, final boolean deletable, final boolean createMainToken, final boolean createDeleteToken, final boolean openMasterAction, final boolean locator, final IProject pojoModuleProject, final IProject daoModuleProject, final IType[] detailEntityTypes, final Button[] detailCentres, final IProgressMonitor monitor) throws Exception {
        // need to return the result with indexes 0, 1 and 2 representing [entity, co, dao]
        final ICompilationUnit[] result = new ICompilationUnit[3];
        // The entity is created first because the companion, the tokens and the DAO all take their
        // names and packages from its primary type, which is reread through
        // result[0].findPrimaryType() for each of them.
        result[0] = generateEntityObject(project, className, entityTitle, typeJavadoc, root, packageFragment, parentType, keyType, masterEntityType, propertyDesc, persisted, activatable, openMasterAction, locator, pojoModuleProject, detailEntityTypes, monitor);
        // The companion is created next, in the entity's own package. generateDao declares the DAO
        // as implementing it, so it must exist before that call.
        result[1] = generateCompanionInterface(result[0].findPrimaryType(), masterEntityType, openMasterAction, persisted, locator, monitor);

        final SecurityToken mainToken;
        // The first matching rule picks the main token kind, so the name checks win over the
        // persisted flag. Fleet_MenuItem gets an access token even when persisted,
        // OpenVehicleMasterAction gets an open-compound-master token, any other persisted entity
        // gets a save token and the rest get an execute token. A name such as OpenX_MenuItem
        // matches the menu-item rule first.
        if (className.endsWith("_MenuItem")) { // menu-item
            mainToken = SecurityToken.mkAccess(project);
        } else if (className.startsWith("Open") && className.endsWith("MasterAction")) { // open master action
            mainToken = SecurityToken.mkOpenCompoundMaster(project);
        } else if (persisted) { // persisted
            mainToken = SecurityToken.mkSave(project);
        } else { // non-persisted
            mainToken = SecurityToken.mkExecute(project);
        }

        final IType mainTokenType;
        // The token type exists only when a main token is requested. A null value tells
        // generateDao to leave out the save override, its annotations and the token import.
        if (createMainToken) {
            mainTokenType = generateSecurityToken(pojoModuleProject, result[0].findPrimaryType(), mainToken).findPrimaryType();
        } else {
            mainTokenType = null;
        }

        final IType deleteTokenType;
        // A delete token is only made for deletable entities, so a non-null deleteTokenType always
        // comes with deletable true. The delete @Authorise is therefore only ever emitted on the
        // batchDelete methods.
        if (deletable && createDeleteToken) {
            deleteTokenType = generateSecurityToken(pojoModuleProject, result[0].findPrimaryType(), SecurityToken.mkDelete(project)).findPrimaryType();
        } else {
            deleteTokenType = null;
        }

        // The DAO is generated last because it imports both token types and implements the
        // companion. If an earlier step threw, nothing here removes the units already created.
        result[2] = generateDao(result[0].findPrimaryType(), result[1].findPrimaryType(), daoModuleProject, persisted, deletable, locator, openMasterAction, keyType, detailEntityTypes, detailCentres, mainTokenType, deleteTokenType, monitor);
        return result;
    }

    /**
     * Generates DAO object.
     *
     * @param entityObject
     * @param companionObject
     * @param daoModuleProject
     * @param persisted
     * @param deletable
     * @param locator
     * @param openMasterAction
     * @param keyType
     * @param detailEntityTypes
     * @param detailCentres
     * @param mainTokenType
     * @param deleteTokenType
     * @param monitor
     * @return
     * @throws JavaModelException
     */
    private static ICompilationUnit generateDao(final IType entityObject, final IType companionObject, final IProject daoModuleProject, final boolean persisted, final boolean deletable, final boolean locator, final boolean openMasterAction, final IType keyType, final IType[] detailEntityTypes, final Button[] detailCentres, final IType mainTokenType, final IType deleteTokenType, final IProgressMonitor monitor) throws JavaModelException {
        // The DAO is written to the fixed src/main/java folder of the DAO module, which need not
        // be the root the entity was created in.
        final IJavaProject daoModuleJavaProject = JavaCore.create(daoModuleProject);
        final IFolder sourceFolder = daoModuleProject.getFolder("src/main/java");
        final IPackageFragmentRoot daoProjectRoot = daoModuleJavaProject.getPackageFragmentRoot(sourceFolder);

        final IPackageFragment pf = entityObject.getPackageFragment();
        // The package mirrors the entity's package name inside the DAO module's root, so an entity
        // in fleet.vehicles gets its DAO in fleet.vehicles of the DAO module. With force false an
        // existing package is reused.
        final IPackageFragment packageFragment = daoProjectRoot.createPackageFragment(pf.getElementName(), false, monitor);

        final String className = entityObject.getElementName() + "Dao";
        // Existence is checked across the whole DAO Java project by fully qualified name, for
        // example fleet.vehicles.VehicleDao, and a hit aborts before any text is built. The
        // companion and entity checks look only at a single compilation unit handle.
        if (daoModuleJavaProject.findType(pf.getElementName() + "." + className) != null) {
            throw new JavaModelException(new Throwable(className + ALREADY_EXISTS), IStatus.OK);
        }

        final StringBuilder source = new StringBuilder();

        source.append("package " + packageFragment.getElementName() + ";\n\n");

        source.append("import com.google.inject.Inject;\n\n");

        // The collection imports are needed only by the two batchDelete overloads, which are
        // emitted under the same flag further down.
        if (deletable) {
            source.append("import java.util.Collection;\n");
            source.append("import java.util.List;\n\n");
        }

        // This matches the condition under which the companion declares FETCH_PROVIDER and this
        // DAO overrides createFetchProvider, so the import is present exactly when IFetchProvider
        // is referenced.
        if (openMasterAction || persisted || locator) {
            source.append("import ua.com.fielden.platform.entity.fetch.IFetchProvider;\n");
        }

        // @Authorise is used by the save override (main token present, not an open master action)
        // and by the batchDelete overloads when a delete token exists. The import condition is the
        // union of those two cases.
        if (deleteTokenType != null || (mainTokenType != null && !openMasterAction)) {
            source.append("import ua.com.fielden.platform.security.Authorise;\n");
        }

        // @SessionRequired is placed on every batchDelete overload and on the save override, so
        // the import covers either of them being emitted.
        if (deletable || (mainTokenType != null && !openMasterAction)) {
            source.append("import ua.com.fielden.platform.dao.annotations.SessionRequired;\n");
        }

        // For open master actions the main token is not imported, because the DAO then has no save
        // override to annotate. The caller still generates the token itself.
        if (mainTokenType != null && !openMasterAction) {
            source.append("import " + mainTokenType.getFullyQualifiedName() + ";\n");
        }

        if (deleteTokenType != null) {
            source.append("import " + deleteTokenType.getFullyQualifiedName() + ";\n");
        }

        final String parentDaoName;
        // Open master actions get a compound-master DAO base whose constructor also needs the
        // aggregates companion. Every other entity extends the common DAO base with a filter-only
        // constructor.
        if (openMasterAction) {
            parentDaoName = "AbstractOpenCompoundMasterDao";
            source.append("import ua.com.fielden.platform.dao.AbstractOpenCompoundMasterDao;\n");
            source.append("import ua.com.fielden.platform.dao.IEntityAggregatesOperations;\n");
            // Each non-null detail type is imported because the constructor below refers to its
            // class literal. Null slots are skipped, so the array may contain gaps.
            for (final IType detailType : detailEntityTypes) {
                if (detailType != null) {
                    source.append("import " + detailType.getFullyQualifiedName() + ";\n");
                }
            }
        } else {
            parentDaoName = "CommonEntityDao";
            source.append("import ua.com.fielden.platform.dao.CommonEntityDao;\n");
        }

        source.append("import ua.com.fielden.platform.entity.query.IFilter;\n");
        source.append("import ua.com.fielden.platform.entity.annotation.EntityType;\n\n");

        source.append("/**\n");
        source.append(" * DAO implementation for companion object {@link " + companionObject.getElementName() + "}.\n");
        source.append(" *\n");
        source.append(" * @author Developers\n");
        source.append(" *\n");
        source.append(" */\n");

        // The entity's simple name resolves without an import because the DAO is generated into a
        // package with the same name as the entity's.
        source.append("@EntityType(" + entityObject.getElementName() + ".class)\n");
        // The DAO implements the companion, so the FETCH_PROVIDER constant returned by
        // createFetchProvider below is inherited from that interface.
        source.append("public class " + className + " extends " + parentDaoName + "<" + entityObject.getElementName() + "> implements " + companionObject.getElementName() + " {\n\n");
        source.append("    @Inject\n");
        if (openMasterAction) {
            source.append("    public " + className + "(final IFilter filter, final IEntityAggregatesOperations coAggregates) {\n");
            source.append("        super(filter, coAggregates);\n");

            for (int i = 0; i < detailEntityTypes.length; i++) {
                // detailCentres is read by index alongside detailEntityTypes, so it must be at
                // least as long and align slot for slot. A binding is emitted only when the type
                // is present and its checkbox is selected. Reading a Button's selection ties this
                // call to the SWT UI thread.
                if (detailEntityTypes[i] != null && detailCentres[i].getSelection()) {
                    // The constant name, upper-cased simple name plus S (detail Part gives
                    // Vehicle.PARTS), must match the constant generateEntityObject emits. keyType
                    // must be non-null here, since its derived property name is the binding's last
                    // argument.
                    source.append("        addViewBinding(" + entityObject.getElementName() + "." + detailEntityTypes[i].getElementName().toUpperCase() + "S, " + detailEntityTypes[i].getElementName() + ".class, \"" + SourceGenUtils.propNameFromType(keyType.getElementName()) + "\");\n");
                }
            }
        } else {
            source.append("    public " + className + "(final IFilter filter) {\n"); // TODO add IEntityAggregatesOperations coAggregates if need be
            source.append("        super(filter);\n");
        }
        source.append("    }\n\n");

        // The save override only carries the main token's @Authorise and @SessionRequired; its
        // body delegates to the base save.
        if (mainTokenType != null && !openMasterAction) {
            source.append("    @Override\n");
            source.append("    @SessionRequired\n");
            source.append("    @Authorise(" + mainTokenType.getElementName() + ".class)\n");
            source.append("    public " + entityObject.getElementName() + " save(" + entityObject.getElementName() + " entity) {\n");
            source.append("        return super.save(entity);\n");
            source.append("    }\n\n");
        }

        // Two batchDelete overloads are emitted, one by id collection and one by entity list, and
        // each delegates to defaultBatchDelete. Without a delete token they still get
        // @SessionRequired but no @Authorise.
        if (deletable) {
            source.append("    @Override\n");
            source.append("    @SessionRequired\n");
            if (deleteTokenType != null) {
                source.append("    @Authorise(" + deleteTokenType.getElementName() + ".class)\n");
            }
            source.append("    public int batchDelete(final Collection<Long> entitiesIds) {\n");
            source.append("        return defaultBatchDelete(entitiesIds);\n");
            source.append("    }\n");
            source.append("\n");

            source.append("    @Override\n");
            source.append("    @SessionRequired\n");
            if (deleteTokenType != null) {
                source.append("    @Authorise(" + deleteTokenType.getElementName() + ".class)\n");
            }
            source.append("    public int batchDelete(final List<" + entityObject.getElementName() + "> entities) {\n");
            source.append("        return defaultBatchDelete(entities);\n");
            source.append("    }\n");
            source.append("\n");
        }

        // Both branches emit the same override returning the companion's FETCH_PROVIDER; they
        // differ only in the trailing blank line.
        if (openMasterAction || locator) {
            source.append("    @Override\n");
            source.append("    protected IFetchProvider<" + entityObject.getElementName() + "> createFetchProvider() {\n");
            source.append("        return FETCH_PROVIDER;\n");
            source.append("    }\n\n");
        } else if (persisted) {
            source.append("    @Override\n");
            source.append("    protected IFetchProvider<" + entityObject.getElementName() + "> createFetchProvider() {\n");
            source.append("        return FETCH_PROVIDER;\n");
            source.append("    }\n");
        }

        source.append("}");

        // force true would let JDT replace a same-named file, but the findType check above has
        // already rejected an existing DAO type.
        return packageFragment.createCompilationUnit(className + ".java", source.toString(), true, monitor);
    }

    /**
     * Generates companion object interface.
     *
     * @param entityObject
     * @param masterEntityType
     * @param openMasterAction
     * @param persisted
     * @param locator
     * @param monitor
     * @return
     * @throws JavaModelException
     */
    private static ICompilationUnit generateCompanionInterface(final IType entityObject, final IType masterEntityType, final boolean openMasterAction, final boolean persisted, final boolean locator, final IProgressMonitor monitor) throws JavaModelException {
        // target package is the same as generated entity-object's package
        final IPackageFragment pf = entityObject.getPackageFragment();
        final String className = entityObject.getElementName() + "Co";
        ICompilationUnit unit = pf.getCompilationUnit(className + ".java");
        // Existence is judged by whether VehicleCo.java in the entity's package has a primary
        // type. A handle for a file that does not exist has none, so generation proceeds.
        if (unit == null || unit.findPrimaryType() == null) {
            final StringBuilder source = new StringBuilder();

            source.append("package " + pf.getElementName() + ";\n\n");
            // EntityUtils and IFetchProvider are imported only when one of the three branches
            // below declares FETCH_PROVIDER.
            if (openMasterAction || persisted || locator) {
                source.append("import ua.com.fielden.platform.entity.fetch.IFetchProvider;\n");
                source.append("import ua.com.fielden.platform.utils.EntityUtils;\n");
            }
            source.append("import ua.com.fielden.platform.dao.IEntityDao;\n\n");
            source.append("/**\n");
            source.append(" * Companion object for entity {@link " + entityObject.getElementName() + "}.\n");
            source.append(" *\n");
            source.append(" * @author Developers\n");
            source.append(" *\n");
            source.append(" */\n");
            source.append("public interface " + className + " extends IEntityDao<" + entityObject.getElementName() + "> {\n");
            source.append("\n");
            // locator is tested before openMasterAction and persisted, so a locator that is also
            // persisted gets only the fetch of the master property. masterEntityType must be
            // non-null in this branch.
            if (locator) {
                final String propName = SourceGenUtils.propNameFromType(masterEntityType.getElementName());
                source.append("    static final IFetchProvider<" + entityObject.getElementName() + "> FETCH_PROVIDER = EntityUtils.fetch(" + entityObject.getElementName() + ".class).with(\"" + propName + "\");\n\n");
            } else if (openMasterAction) {
                source.append("    static final IFetchProvider<" + entityObject.getElementName() + "> FETCH_PROVIDER = EntityUtils.fetch(" + entityObject.getElementName() + ".class).with(\n");
                source.append("        // key is needed to be correctly autopopulated by newly saved compound master entity (ID-based restoration of entity-typed key)\n");
                source.append("        \"key\");\n");
                source.append("\n");
            } else if (persisted) {
                source.append("    static final IFetchProvider<" + entityObject.getElementName() + "> FETCH_PROVIDER = EntityUtils.fetch(" + entityObject.getElementName() + ".class).with(\n");
                source.append("        // TODO: uncomment the following line and specify the properties, which are required for the UI. Then remove the line after.\n");
                source.append("        // \"key\", \"desc\");\n");
                source.append("        \"Please specify the properties, which are required for the UI\");\n");
                source.append("\n");
            }
            source.append("}\n");
            // The companion is created only after the existence check passes; otherwise the method
            // throws with the shared message and creates nothing.
            unit = pf.createCompilationUnit(className + ".java", source.toString(), true, monitor);
        } else {
            throw new JavaModelException(new Throwable(className + ALREADY_EXISTS), IStatus.OK);
        }
        return unit;
    }

    /**
     * Generates entity object.
     *
     * @param project
     * @param className
     * @param entityTitle
     * @param typeJavadoc
     * @param root
     * @param packageFragment
     * @param parentType
     * @param keyType
     * @param masterEntityType
     * @param propertyDesc
     * @param persisted
     * @param activatable
     * @param openMasterAction
     * @param locator
     * @param pojoModuleProject
     * @param detailEntityTypes
     * @param monitor
     * @return
     * @throws Exception
     */
    private static ICompilationUnit generateEntityObject(final IProject project, final String className, final String entityTitle, final String typeJavadoc, final IPackageFragmentRoot root, final IPackageFragment packageFragment, final IType parentType, final IType keyType, final IType masterEntityType, final boolean propertyDesc, final boolean persisted, final boolean activatable, final boolean openMasterAction, final boolean locator, final IProject pojoModuleProject, final IType[] detailEntityTypes, final IProgressMonitor monitor) throws Exception {
        // The POJO module project is used only afterwards, to locate the application domain type
        // that the new entity is registered in.
        final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);

        // Unlike the DAO, the entity is placed in the caller-supplied root, under the name of the
        // chosen fragment, which is created if absent.
        final IPackageFragment pf = root.createPackageFragment(packageFragment.getElementName(), false, monitor);
        ICompilationUnit unit = pf.getCompilationUnit(className + ".java");
        if (unit == null || unit.findPrimaryType() == null) {
            final StringBuilder source = new StringBuilder();

            source.append("package " + pf.getElementName() + ";\n\n");
            if (keyType != null) {
                source.append("import " + keyType.getFullyQualifiedName() + ";\n");
                // A NoKey key type also needs the static NO_KEY import, which the constructor
                // emitted later for that key type uses.
                if ("NoKey".equals(keyType.getElementName())) {
                    source.append("import static ua.com.fielden.platform.entity.NoKey.NO_KEY;\n");
                }
            }
            if (masterEntityType != null) {
                source.append("import " + masterEntityType.getFullyQualifiedName() + ";\n");
                // DynamicEntityKey is imported only when the master type forms a composite key,
                // which is the non-locator case.
                if (!locator) {
                    source.append("import ua.com.fielden.platform.entity.DynamicEntityKey;\n");
                }
            }
            if (openMasterAction) {
                for (final IType detailType : detailEntityTypes) {
                    if (detailType != null) {
                        source.append("import " + detailType.getFullyQualifiedName() + ";\n");
                    }
                }
            }
            final String parentTypeName;
            // An explicit parent type wins. Otherwise activatable takes precedence over persisted,
            // so an activatable entity extends ActivatableAbstractEntity whether or not persisted
            // is set.
            if (parentType != null) {
                parentTypeName = parentType.getElementName();
                source.append("import " + parentType.getFullyQualifiedName() + ";\n");
            } else {
                if (activatable) {
                    parentTypeName = "ActivatableAbstractEntity";
                    source.append("import ua.com.fielden.platform.entity.ActivatableAbstractEntity;\n");
                } else if (persisted) {
                    parentTypeName = "AbstractPersistentEntity";
                    source.append("import ua.com.fielden.platform.entity.AbstractPersistentEntity;\n");
                } else {
                    parentTypeName = "AbstractEntity";
                    source.append("import ua.com.fielden.platform.entity.AbstractEntity;\n");
                }
            }

            if (masterEntityType != null && !locator) {
                source.append("import ua.com.fielden.platform.entity.annotation.CompositeKeyMember;\n");
            }
            source.append("import ua.com.fielden.platform.entity.annotation.KeyType;\n");
            // The check compares simple names only, so @KeyTitle is emitted for the three platform
            // base classes and for any supplied parent type that has one of those names.
            final boolean includeKeyTitle = "AbstractEntity".equals(parentTypeName) || "ActivatableAbstractEntity".equals(parentTypeName) || "AbstractPersistentEntity".equals(parentTypeName);
            if (includeKeyTitle) {
                source.append("import ua.com.fielden.platform.entity.annotation.KeyTitle;\n");
            }
            // isBlank treats null, empty and whitespace-only titles alike, so none of them
            // produces the @EntityTitle import or annotation. The same check guards the annotation
            // further down.
            if (!StringUtils.isBlank(entityTitle)) {
                source.append("import ua.com.fielden.platform.entity.annotation.EntityTitle;\n");
            }
            source.append("import ua.com.fielden.platform.entity.annotation.CompanionObject;\n");

            if (persisted) {
                source.append("import ua.com.fielden.platform.entity.annotation.MapEntityTo;\n");
                // MapTo is imported only for a persisted entity with a master property, matching
                // the @MapTo placed on that field further down.
                if (masterEntityType != null) {
                    source.append("import ua.com.fielden.platform.entity.annotation.MapTo;\n");
                }
            }

            if (propertyDesc) {
                source.append("import ua.com.fielden.platform.entity.annotation.DescTitle;\n");
                source.append("import ua.com.fielden.platform.entity.annotation.DisplayDescription;\n");
                source.append("import ua.com.fielden.platform.entity.annotation.DescRequired;\n");
            }

            if (masterEntityType != null) {
                source.append("import ua.com.fielden.platform.entity.annotation.IsProperty;\n");
                source.append("import ua.com.fielden.platform.entity.annotation.Observable;\n");
            }

            // Locators skip the ENTITY_TITLE and ENTITY_DESC constants, so TitlesDescsGetter and
            // Pair are imported only otherwise. Generated security tokens and detail constants
            // refer to ENTITY_TITLE and need these constants present.
            if (locator) {
                source.append("import ua.com.fielden.platform.entity.annotation.SkipEntityExistsValidation;\n");
            } else {
                source.append("import ua.com.fielden.platform.reflection.TitlesDescsGetter;\n");
                source.append("import ua.com.fielden.platform.utils.Pair;\n");
            }

            source.append("\n");

            source.append("/**\n");
            // typeJavadoc is inserted verbatim into the first sentence of the class Javadoc.
            source.append(" * " + typeJavadoc + " entity object.\n");
            source.append(" *\n");
            source.append(" * @author Developers\n");
            source.append(" *\n");
            source.append(" */\n");
            // The key type falls back in order: the explicit keyType, then DynamicEntityKey when a
            // master type is given, then String. For example, no keyType with master Fleet gives
            // @KeyType(DynamicEntityKey.class).
            final String keyTypeName = (keyType != null) ? keyType.getElementName() : (masterEntityType != null) ? "DynamicEntityKey" : "String";

            source.append("@KeyType(" + keyTypeName + ".class)\n");
            if (includeKeyTitle) {
                source.append("@KeyTitle(\"Key\")\n");
            }
            // The companion name is className plus Co, the same rule generateCompanionInterface
            // uses, so the annotation points at the interface created next.
            source.append("@CompanionObject(" + className + "Co.class)\n");

            if (persisted) {
                source.append("@MapEntityTo\n");
            }

            if (propertyDesc) {
                source.append("@DescTitle(\"Description\")\n");
                source.append("@DisplayDescription\n");
                source.append("@DescRequired\n");
            }

            if (activatable) {
                source.append("// TODO: May need this later if some entities need to be automatically cascade-deactivated when this entity is deactivated\n");
                source.append("// @DeactivatableDependencies({ Dependency1.class, Dependency2.class, Dependency3.class })\n");
            }

            if (!StringUtils.isBlank(entityTitle)) {
                source.append("@EntityTitle(\"" + entityTitle + "\")\n");
            }
            source.append("public class " + className + " extends " + parentTypeName + "<" + keyTypeName + "> {\n\n");

            if (!locator) {
                source.append("    private static final Pair<String, String> entityTitleAndDesc = TitlesDescsGetter.getEntityTitleAndDesc(" + className + ".class);\n");
                source.append("    public static final String ENTITY_TITLE = entityTitleAndDesc.getKey();\n");
                source.append("    public static final String ENTITY_DESC = entityTitleAndDesc.getValue();\n\n");
            }

            if (openMasterAction) {
                source.append("    public static final String MAIN = \"Main\";\n");
                for (final IType detailType : detailEntityTypes) {
                    if (detailType != null) {
                        // Each detail gets a plural constant named by upper-cased simple name plus
                        // S, whose value is the detail's ENTITY_TITLE plus s. For example, detail
                        // Part yields PARTS = Part.ENTITY_TITLE + "s".
                        source.append("    public static final String " + detailType.getElementName().toUpperCase() + "S = " + detailType.getElementName() + ".ENTITY_TITLE + \"s\"; // Please adjust manually if the plural form is not standard\n");
                    }
                }
            }

            // This compares the resolved key type name, so only an explicit keyType whose simple
            // name is NoKey gets a constructor that sets NO_KEY.
            if ("NoKey".equals(keyTypeName)) {
                source.append("    public " + className + "() {\n");
                source.append("        setKey(NO_KEY);\n");
                source.append("    }\n\n");
            }

            // A master type becomes an observable property with a fluent setter and a getter. It
            // is composite key member 1 for ordinary entities, while locators get
            // @SkipEntityExistsValidation(skipActiveOnly = true) instead.
            if (masterEntityType != null) {
                source.append("    @IsProperty\n");
                if (persisted) {
                    source.append("    @MapTo\n");
                }
                if (locator) {
                    source.append("    @SkipEntityExistsValidation(skipActiveOnly = true)\n");
                } else {
                    source.append("    @CompositeKeyMember(1)\n");
                }
                // The field name comes from propNameFromType on the master's simple name and is
                // reused in the setter and getter. The companion fetch and the one-to-many
                // producer use the same derivation, so all of them must agree.
                source.append("    private " + masterEntityType.getElementName() + " " + SourceGenUtils.propNameFromType(masterEntityType.getElementName()) + ";\n");
                source.append("\n");

                source.append("    @Observable\n");
                // The setter returns this so calls can be chained, and its name uses the master's
                // simple name unchanged, for example setFleet.
                source.append("    public " + className + " set" + masterEntityType.getElementName() + "(final " + masterEntityType.getElementName() + " value) {\n");
                source.append("        this." + SourceGenUtils.propNameFromType(masterEntityType.getElementName()) + " = value;\n");
                source.append("        return this;\n");
                source.append("    }\n");
                source.append("\n");

                source.append("    public " + masterEntityType.getElementName() + " get" + masterEntityType.getElementName() + "() {\n");
                source.append("        return " + SourceGenUtils.propNameFromType(masterEntityType.getElementName()) + ";\n");
                source.append("    }\n");
                source.append("\n");
            }

            source.append("}\n");

            // The entity file is written before registration, so if no application domain type is
            // found the entity still exists and the method returns normally.
            unit = pf.createCompilationUnit(className + ".java", source.toString(), true, monitor);

            final String applicationDomainClassName = SourceGenUtils.extractApplicationDomain(pojoModuleProject, false);
            final IType applicationDomain = pojoModuleJavaProject.findType(applicationDomainClassName);
            // The application domain class name comes from SourceGenUtils. When no type with that
            // name exists in the POJO module, registration is skipped silently.
            if (applicationDomain != null) {
                final ICompilationUnit targetUnit = applicationDomain.getCompilationUnit();
                // Edits go through a working copy, so the import, the initializer change and the
                // formatting are applied in memory and written together by the commit.
                targetUnit.becomeWorkingCopy(SubMonitor.convert(monitor));
                try {
                    // The import lets the add call appended below use the simple class name.
                    targetUnit.createImport(pf.getElementName() + "." + className, null, monitor);

                    final IInitializer init = applicationDomain.getInitializer(1);
                    // This rebuilds the first initializer of the application domain type with an extra
                    // add(...) call before its final closing brace. The new initializer is created before
                    // the old one is deleted, so its source is read while the original still exists.
                    final String oldInitSource = init.getSource();
                    // For example, an initializer whose source ends in add(A.class); } becomes one
                    // ending in add(A.class); add(Vehicle.class); } with the new call on its own
                    // line just before the last closing brace.
                    final String initSource = oldInitSource.substring(0, oldInitSource.lastIndexOf('}')) + "add(" + className + ".class);\n}";
                    applicationDomain.createInitializer(initSource, null, monitor);
                    init.delete(true, monitor);

                    // Formatting tidies the rebuilt initializer and touches only the working copy,
                    // not yet the file.
                    formatUnitSourceCode(targetUnit, SubMonitor.convert(monitor));
                    // With force true the commit writes the buffer even if the underlying resource
                    // changed in the meantime.
                    targetUnit.commitWorkingCopy(true, SubMonitor.convert(monitor));
                } finally {
                    // Discarding in finally releases the working copy whether the commit succeeded
                    // or an earlier edit threw. A failure before the commit leaves the domain file
                    // unchanged on disk.
                    targetUnit.discardWorkingCopy();
                }
            }
        } else {
            // Reached when the file already has a primary type. The exception propagates out of
            // generateEntityCompanionAndDao, so the companion, tokens and DAO are never generated.
            throw new JavaModelException(new Throwable(className + ALREADY_EXISTS), IStatus.OK);
        }

        return unit;
    }

    /**
     * Formats a whole compilation unit with a formatter created without a custom options map, at
     * indentation level 0 and with the platform default line separator.
     */
    public static void formatUnitSourceCode(final ICompilationUnit unit, final IProgressMonitor monitor) throws Exception {
        final CodeFormatter formatter = ToolFactory.createCodeFormatter(null);
        final ISourceRange range = unit.getSourceRange();
        final TextEdit formatEdit = formatter.format(CodeFormatter.K_COMPILATION_UNIT, unit.getSource(), range.getOffset(), range.getLength(), 0, null);
        // The formatter returns null when it cannot format the source, and an edit without
        // children changes nothing. In both cases the unit is left as is and the monitor is marked
        // done.
        if (formatEdit != null && formatEdit.hasChildren()) {
            // applyTextEdit changes only the unit's buffer; for a working copy the caller still
            // has to commit.
            unit.applyTextEdit(formatEdit, monitor);
        } else {
            monitor.done();
        }
    }

    /**
     * Generates main menu item that represents an entity centre.
     *
     * @param masterEntityType
     * @param entityType
     * @param webUiModuleProject
     * @return
     * @throws JavaModelException
     */
    public static ICompilationUnit generateMenu(final IType masterEntityType, final IType entityType, final IProject webUiModuleProject) throws JavaModelException {
        final IJavaProject webUiModuleJavaProject = JavaCore.create(webUiModuleProject);
        final IFolder sourceFolder = webUiModuleProject.getFolder("src/main/java");
        final IPackageFragmentRoot webUiRoot = webUiModuleJavaProject.getPackageFragmentRoot(sourceFolder);
        final IPackageFragment pfEntity = entityType.getPackageFragment();

        // The menu package is the entity's package with main.menu inserted after its first
        // segment, so fleet.vehicles becomes fleet.main.menu.vehicles. A single-segment package
        // has no dot and stays unchanged.
        final IPackageFragment pf = webUiRoot.createPackageFragment(pfEntity.getElementName().replaceFirst("\\.", ".main.menu."), false, null);

        final String className;
        // Without a master type the class is Mi plus the entity name, for example MiVehicle. With
        // a master Fleet, the master name and Master_ are inserted, giving MiFleetMaster_Vehicle.
        if (masterEntityType == null) {
            className = "Mi" + entityType.getElementName();
        } else {
            className = "Mi" + masterEntityType.getElementName() + "Master_" + entityType.getElementName();
        }

        final StringBuilder source = new StringBuilder();

        source.append("package " + pf.getElementName() + ";\n\n");
        source.append("import ua.com.fielden.platform.entity.annotation.EntityType;\n");
        source.append("import ua.com.fielden.platform.ui.menu.MiWithConfigurationSupport;\n");
        source.append("import " + entityType.getFullyQualifiedName() + ";\n");
        source.append("/**\n");
        source.append(" * Main menu item representing an entity centre for {@link " + entityType.getElementName() + "}.\n");
        source.append(" *\n");
        source.append(" * @author Developers\n");
        source.append(" *\n");
        source.append(" */\n");

        source.append("@EntityType(" + entityType.getElementName() + ".class)\n");
        source.append("public class " + className + " extends MiWithConfigurationSupport<" + entityType.getElementName() + "> {\n\n");
        source.append("}\n");

        // There is no existence check here, and force true makes a same-named menu item file be
        // replaced.
        return pf.createCompilationUnit(className + ".java", source.toString(), true, null);
    }

    /**
     * Generates a default producer for "New" action for specified entity type <code>entityType</code>.
     *
     * @param entityType
     * @param pojoModuleProject
     * @return
     * @throws JavaModelException
     */
    public static IType generateDefaultProducer(final IType entityType, final IProject pojoModuleProject) throws JavaModelException {
        final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);
        final IFolder sourceFolder = pojoModuleProject.getFolder("src/main/java");
        final IPackageFragmentRoot pojoRoot = pojoModuleJavaProject.getPackageFragmentRoot(sourceFolder);
        final IPackageFragment pfEntity = entityType.getPackageFragment();

        // Producers go into a producers subpackage of the entity's package inside the POJO module,
        // for example fleet.vehicles.producers.
        final IPackageFragment pf = createPackageForProducer(pojoRoot, pfEntity);

        final String className = entityType.getElementName() + "Producer";
        final IType existingType = pojoModuleJavaProject.findType(pf.getElementName() + "." + className);
        // An existing producer type is returned as is, so repeated calls never overwrite a
        // producer with the same name.
        if (existingType != null) {
            return existingType;
        }

        final StringBuilder source = new StringBuilder();

        source.append("package " + pf.getElementName() + ";\n\n");

        source.append("import com.google.inject.Inject;\n\n");

        source.append("import ua.com.fielden.platform.entity.DefaultEntityProducerWithContext;\n");
        source.append("import ua.com.fielden.platform.entity.factory.EntityFactory;\n");
        source.append("import ua.com.fielden.platform.entity.factory.ICompanionObjectFinder;\n\n");

        source.append("import " + entityType.getFullyQualifiedName() + ";\n");

        source.append("/**\n");
        source.append(" * A producer for new instances of entity {@link " + entityType.getElementName() + "}.\n");
        source.append(" *\n");
        source.append(" * @author Developers\n");
        source.append(" *\n");
        source.append(" */\n");

        source.append("public class " + className + " extends DefaultEntityProducerWithContext<" + entityType.getElementName() + "> {\n\n");
        source.append("    @Inject\n");
        source.append("    public " + className + "(final EntityFactory factory, final ICompanionObjectFinder coFinder) {\n");
        source.append("        super(factory, " + entityType.getElementName() + ".class, coFinder);\n");
        source.append("    }\n\n");
        source.append("    @Override\n");
        source.append("    protected " + entityType.getElementName() + " provideDefaultValues(final " + entityType.getElementName() + " entity) {\n");
        source.append("        // TODO Context from producers should always be captured as entity properties.\n");
        source.append("        //      Producers provide context decomposition API - refer IContextDecomposer.\n");
        source.append("        //      For example to capture selected entities it is best to use method \"selectedEntityIds\",\n");
        source.append("        //      which returns a set of Long values and is much faster for marshaling than the fully fledged entities.\n");
        source.append("        return super.provideDefaultValues(entity);\n");
        source.append("    }\n");
        source.append("}\n");

        return pf.createCompilationUnit(className + ".java", source.toString(), true, null).findPrimaryType();
    }

    /**
     * Generates a producer for action representing an open master entity.
     *
     * @param actionType
     * @param entityType
     * @param pojoModuleProject
     * @return
     * @throws Exception
     */
    public static IType generateMasterActionProducer(final IType actionType, final IType entityType, final IProject pojoModuleProject) throws Exception {
        final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);
        final IFolder sourceFolder = pojoModuleProject.getFolder("src/main/java");
        final IPackageFragmentRoot pojoRoot = pojoModuleJavaProject.getPackageFragmentRoot(sourceFolder);
        // The producer package follows the action type's package, not the opened entity's.
        final IPackageFragment pfEntity = actionType.getPackageFragment();

        final IPackageFragment pf = createPackageForProducer(pojoRoot, pfEntity);

        final String className = actionType.getElementName() + "Producer";
        final IType existingType = pojoModuleJavaProject.findType(pf.getElementName() + "." + className);
        if (existingType != null) {
            return existingType;
        }

        final StringBuilder source = new StringBuilder();

        source.append("package " + pf.getElementName() + ";\n\n");

        source.append("import com.google.inject.Inject;\n\n");

        source.append("import " + entityType.getFullyQualifiedName() + ";\n");
        source.append("import " + actionType.getFullyQualifiedName() + ";\n");
        // The can-open token is looked up as the action name plus _CanOpen_Token, in the package
        // of the open-compound-master token. This matches generateSecurityToken's naming when that
        // token's name is Open and no Master suffix applies. If nothing is found, no @Authorise
        // override is emitted.
        final IType canOpenToken = pojoModuleJavaProject.findType(SecurityToken.mkOpenCompoundMaster(pojoModuleProject).packageName + "." + actionType.getElementName() + "_CanOpen_Token");
        if (canOpenToken != null) {
            source.append("import ua.com.fielden.platform.security.Authorise;\n");
            source.append("import " + canOpenToken.getFullyQualifiedName() + ";\n");
        }

        source.append("import ua.com.fielden.platform.entity.AbstractProducerForOpenEntityMasterAction;\n");
        source.append("import ua.com.fielden.platform.entity.factory.EntityFactory;\n");
        source.append("import ua.com.fielden.platform.entity.factory.ICompanionObjectFinder;\n\n");

        source.append("/**\n");
        source.append(" * A producer for new instances of entity {@link " + actionType.getElementName() + "}.\n");
        source.append(" *\n");
        source.append(" * @author Developers\n");
        source.append(" *\n");
        source.append(" */\n");

        // The base class takes the opened entity and the action type in that order, and the
        // constructor passes both class literals in the same order.
        source.append("public class " + className + " extends AbstractProducerForOpenEntityMasterAction<" + entityType.getElementName() + ", " + actionType.getElementName() + "> {\n\n");
        source.append("    @Inject\n");
        source.append("    public " + className + "(final EntityFactory factory, final ICompanionObjectFinder companionFinder) {\n");
        source.append("        super(factory, " + entityType.getElementName() + ".class, " + actionType.getElementName() + ".class, companionFinder);\n");
        source.append("    }\n");

        if (canOpenToken != null) {
            source.append("\n");

            source.append("    @Override\n");
            source.append("    @Authorise(" + canOpenToken.getElementName() + ".class)\n");
            source.append("    protected " + actionType.getElementName() + " provideDefaultValues(" + actionType.getElementName() + " openAction) {\n");
            source.append("        return super.provideDefaultValues(openAction);\n");
            source.append("    }\n");
        }

        source.append("}\n");

        return pf.createCompilationUnit(className + ".java", source.toString(), true, null).findPrimaryType();
    }

    /**
     * All producer generators share this helper, so they agree on the producers subpackage. With
     * force false an existing package is reused.
     */
    private static IPackageFragment createPackageForProducer(final IPackageFragmentRoot pojoRoot, final IPackageFragment pfEntity) throws JavaModelException {
        return pojoRoot.createPackageFragment(pfEntity.getElementName() + ".producers", false, null);
    }

    /**
     * Generates a producer for embedded into "master" entity centre sub-entity
     *
     * @param entityType
     * @param masterEntityType
     * @param pojoModuleProject
     * @return
     * @throws JavaModelException
     */
    public static IType generateEmbeddedOne2OneEntityProducer(final IType entityType, final IType masterEntityType, final IProject pojoModuleProject) throws JavaModelException {
        final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);
        final IFolder sourceFolder = pojoModuleProject.getFolder("src/main/java");
        final IPackageFragmentRoot pojoRoot = pojoModuleJavaProject.getPackageFragmentRoot(sourceFolder);
        final IPackageFragment pfEntity = entityType.getPackageFragment();

        final IPackageFragment pf = createPackageForProducer(pojoRoot, pfEntity);

        final String className = entityType.getElementName() + "Producer";
        final IType existingType = pojoModuleJavaProject.findType(pf.getElementName() + "." + className);
        if (existingType != null) {
            return existingType;
        }

        final StringBuilder source = new StringBuilder();

        source.append("package " + pf.getElementName() + ";\n\n");

        source.append("import com.google.inject.Inject;\n\n");
        source.append("import " + entityType.getFullyQualifiedName() + ";\n");
        source.append("import " + masterEntityType.getFullyQualifiedName() + ";\n");
        source.append("import ua.com.fielden.platform.entity.DefaultEntityProducerWithContext;\n");
        source.append("import ua.com.fielden.platform.entity.factory.EntityFactory;\n");
        source.append("import ua.com.fielden.platform.entity.factory.ICompanionObjectFinder;\n");

        source.append("/**\n");
        source.append(" * A producer for new instances of entity {@link " + entityType.getElementName() + "}.\n");
        source.append(" *\n");
        source.append(" * @author Developers\n");
        source.append(" *\n");
        source.append(" */\n");

        source.append("public class " + className + " extends DefaultEntityProducerWithContext<" + entityType.getElementName() + "> {\n\n");
        source.append("    @Inject\n");
        source.append("    public " + className + "(final EntityFactory factory, final ICompanionObjectFinder coFinder) {\n");
        source.append("        super(factory, " + entityType.getElementName() + ".class, coFinder);\n");
        source.append("    }\n\n");
        source.append("    @Override\n");
        source.append("    protected " + entityType.getElementName() + " provideDefaultValues(final " + entityType.getElementName() + " entity) {\n");
        // The generated defaults come from looking up the entity whose key is the master instance
        // found in the context, using the companion's own fetch model. Any other context falls to
        // the else branch.
        source.append("        if (keyOfMasterEntityInstanceOf(" + masterEntityType.getElementName() + ".class)) {\n");
        source.append("            final " + masterEntityType.getElementName() + " instance = keyOfMasterEntity(" + masterEntityType.getElementName() + ".class);\n");
        source.append("            return co$(" + entityType.getElementName() + ".class).findByKeyAndFetch(co$(" + entityType.getElementName() + ".class).getFetchProvider().fetchModel(), instance);\n");
        source.append("        } else {\n");
        source.append("            throw new ???ModuleException(\"Not supported.\");\n");
        source.append("        }\n");
        source.append("    }\n");
        source.append("}\n");

        return pf.createCompilationUnit(className + ".java", source.toString(), true, null).findPrimaryType();
    }

    /**
     * One-to-many from centre to master entity producer.
     *
     * @param entityType
     * @param masterEntityType
     * @param pojoModuleProject
     * @return
     * @throws JavaModelException
     */
    public static IType generateEmbeddedOne2ManyEntityProducer(final IType entityType, final IType masterEntityType, final IProject pojoModuleProject) throws JavaModelException {
        final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);
        final IFolder sourceFolder = pojoModuleProject.getFolder("src/main/java");
        final IPackageFragmentRoot pojoRoot = pojoModuleJavaProject.getPackageFragmentRoot(sourceFolder);
        final IPackageFragment pfEntity = entityType.getPackageFragment();
        final IPackageFragment pf = createPackageForProducer(pojoRoot, pfEntity);
        final String className = entityType.getElementName() + "Producer";
        final IType existingType = pojoModuleJavaProject.findType(pf.getElementName() + "." + className);
        if (existingType != null) {
            return existingType;
        }

        final String masterEntityName = masterEntityType.getElementName();
        // The master's simple name and derived property name are computed once and reused for the
        // setter call and the property lookups below.
        final String propName = SourceGenUtils.propNameFromType(masterEntityName);

        final StringBuilder source = new StringBuilder();

        source.append("package " + pf.getElementName() + ";\n\n");

        source.append("import com.google.inject.Inject;\n\n");
        source.append("import " + masterEntityType.getFullyQualifiedName() + ";\n");
        source.append("import " + entityType.getFullyQualifiedName() + ";\n");
        source.append("import ua.com.fielden.platform.entity.DefaultEntityProducerWithContext;\n");
        source.append("import ua.com.fielden.platform.entity.EntityNewAction;\n");
        source.append("import ua.com.fielden.platform.entity.factory.EntityFactory;\n");
        source.append("import ua.com.fielden.platform.entity.factory.ICompanionObjectFinder;\n");
        source.append("import ua.com.fielden.platform.error.Result;\n");

        source.append("/**\n");
        source.append(" * A producer for new instances of entity {@link " + entityType.getElementName() + "}.\n");
        source.append(" *\n");
        source.append(" * @author Developers\n");
        source.append(" *\n");
        source.append(" */\n");

        source.append("public class " + className + " extends DefaultEntityProducerWithContext<" + entityType.getElementName() + "> {\n\n");

        source.append("    @Inject\n");
        source.append("    public " + className + "(final EntityFactory factory, final ICompanionObjectFinder coFinder) {\n");
        source.append("        super(factory, " + entityType.getElementName() + ".class, coFinder);\n");
        source.append("    }\n\n");

        source.append("    @Override\n");
        source.append("    protected " + entityType.getElementName() + " provideDefaultValuesForStandardNew(final " + entityType.getElementName() + " entityIn, final EntityNewAction masterEntity) {\n");
        source.append("        final " + entityType.getElementName() + " entityOut = super.provideDefaultValuesForStandardNew(entityIn, masterEntity);\n");
        source.append("        // This producer can be invoked from two places:\n");
        source.append("        // 1. Standalone centre\n");
        source.append("        // 2. Centre embedded in " + masterEntityName + " Master\n");
        source.append("        // In the second case we want to default the " + propName + " and make it read-only\n");
        source.append("        if (ofMasterEntity().keyOfMasterEntityInstanceOf(" + masterEntityName + ".class)) {\n");
        source.append("            final " + masterEntityName + " shallow" + masterEntityName + " = ofMasterEntity().keyOfMasterEntity(" + masterEntityName + ".class);\n");
        source.append("            // shallow" + masterEntityName + " has been fetched in Open" + masterEntityName + "MasterActionProducer with key and desc only\n");
        source.append("            // It needs to be re-fetched here using a slightly deeper fetch model, as appropriate for CocEntry\n");
        // The setter name, set plus the master name, matches the fluent setter
        // generateEntityObject emits. The property string matches the field name it declares for
        // that master.
        source.append("            entityOut.set" + masterEntityName + "(refetch(shallow" + masterEntityName + ", \"" + propName + "\"));\n");
        source.append("            entityOut.getProperty(\"" + propName + "\").validationResult().ifFailure(Result::throwRuntime);\n");
        source.append("            entityOut.getProperty(\"" + propName + "\").setEditable(false);\n");
        source.append("        }\n");
        source.append("        return entityOut;\n");
        source.append("    }\n");

        source.append("}\n");

        return pf.createCompilationUnit(className + ".java", source.toString(), true, null).findPrimaryType();
    }

    /**
     * Unlike the producers, this generator does not check for an existing type; force true
     * replaces a same-named file in the token's package.
     */
    public static ICompilationUnit generateSecurityToken(final IProject pojoModuleProject, final IType entityType, final SecurityToken token) throws JavaModelException {
        final IJavaProject pojoModuleJavaProject = JavaCore.create(pojoModuleProject);
        final IFolder sourceFolder = pojoModuleProject.getFolder("src/main/java");
        final IPackageFragmentRoot pojoRoot = pojoModuleJavaProject.getPackageFragmentRoot(sourceFolder);
        // The target package is taken from the token descriptor as is, independent of the entity's
        // package.
        final IPackageFragment pf = pojoRoot.createPackageFragment(token.packageName, false, null);
        final String suffix = token.packageName.endsWith(".open_simple_master") ? "Master" : "";
        // A token package ending in .open_simple_master adds Master after the entity name. Entity
        // Vehicle with a token named Save gives Vehicle_CanSave_Token, or
        // VehicleMaster_CanSave_Token in such a package.
        final String className = entityType.getElementName() + suffix + "_Can" + token.name + "_Token";

        final StringBuilder source = new StringBuilder();
        source.append("package " + pf.getElementName() + ";\n\n");
        source.append("import static java.lang.String.format;\n\n");
        source.append("import ua.com.fielden.platform.reflection.TitlesDescsGetter;\n");
        source.append("import ua.com.fielden.platform.security.tokens.Template;\n");
        source.append("import " + entityType.getFullyQualifiedName() + ";\n\n");

        source.append("/**\n");
        source.append(" * A security token for entity {@link " + entityType.getElementName() + "} to guard " + token.name + ".\n");
        source.append(" *\n");
        source.append(" * @author Developers\n");
        source.append(" *\n");
        source.append(" */\n");

        source.append("public class " + className + " extends ???ModuleToken {\n");
        // With a suffix the generated TITLE expression becomes ENTITY_TITLE + " Master", while
        // DESC is built from the plain ENTITY_TITLE either way.
        final String titleSuffix = StringUtils.isEmpty(suffix) ? "" : " + \" " + suffix + "\"";
        // Both constants refer to the entity's ENTITY_TITLE, which generateEntityObject declares
        // only for non-locator entities, and to the Template constant named by token.templateName.
        source.append("    public final static String TITLE = format(Template." + token.templateName + ".forTitle(), " + entityType.getElementName() + ".ENTITY_TITLE" + titleSuffix + ");\n");
        source.append("    public final static String DESC = format(Template." + token.templateName + ".forDesc(), " + entityType.getElementName() + ".ENTITY_TITLE);\n");
        source.append("}");

        return pf.createCompilationUnit(className + ".java", source.toString(), true, null);
    }
}
