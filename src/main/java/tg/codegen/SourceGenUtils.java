package tg.codegen;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.PartInitException;

/**
 * Static helpers shared by the generators, the wizard pages and the command handlers.
 *
 */
public class SourceGenUtils {
    private static final String APPLICATION_DOMAIN = "ApplicationDomain";

    /**
     * Returns the source root <code>src/main/java</code> of a module.
     *
     * @param module
     * @return
     */
    private static IPackageFragmentRoot sourceRoot(final IProject module) {
        return JavaCore.create(module).getPackageFragmentRoot(module.getFolder("src/main/java"));
    }

    /**
     * Returns the application's root package, which is the first segment of the packages in the module's <code>src/main/java</code>.
     * For example, a web server module holding <code>acme.webapp.config</code> gives <code>acme</code>.
     *
     * @param module
     * @return the root package, or <code>null</code> if the module holds no named package
     * @throws JavaModelException
     */
    public static String retrieveDomainPackage(final IProject module) throws JavaModelException {
        for (final IJavaElement element : sourceRoot(module).getChildren()) {
            final String packageName = element.getElementName();
            if (!packageName.isEmpty()) {
                return packageName.split("\\.")[0];
            }
        }
        return null;
    }

    /**
     * Returns the fully qualified name of class <code>ApplicationDomain</code> in the <code>src/main/java</code> of the pojo module.
     * When there is none, an exception naming the module is thrown if <code>required</code>; otherwise the simple class name is returned,
     * which does not resolve to a type in that module.
     *
     * @param pojoModule
     * @param required
     * @return
     * @throws ExecutionException
     * @throws JavaModelException
     */
    public static String extractApplicationDomain(final IProject pojoModule, final boolean required) throws ExecutionException, JavaModelException {
        final IPackageFragmentRoot root = sourceRoot(pojoModule);
        if (root.exists()) {
            for (final IJavaElement element : root.getChildren()) {
                final IPackageFragment pf = (IPackageFragment) element;
                if (pf.getCompilationUnit(APPLICATION_DOMAIN + ".java").exists()) {
                    return pf.isDefaultPackage() ? APPLICATION_DOMAIN : pf.getElementName() + "." + APPLICATION_DOMAIN;
                }
            }
        }
        if (required) {
            throw new ExecutionException("Class " + APPLICATION_DOMAIN + " could not be found in src/main/java of module " + pojoModule.getName() + ", but is required to register entities.");
        }
        return APPLICATION_DOMAIN;
    }

    public static boolean isAbstractEntityDescendant(final IType type, final IJavaProject project) throws JavaModelException {
        return isDescendant(type, project, "ua.com.fielden.platform.entity.AbstractEntity");
    }

    public static boolean isAbstractPersistentEntityDescendant(final IType type, final IJavaProject project) throws JavaModelException {
        return isDescendant(type, project, "ua.com.fielden.platform.entity.AbstractPersistentEntity");
    }

    public static boolean isAbstractFunctionalEntityWithCentreContextDescendant(final IType type, final IJavaProject project) throws JavaModelException {
        return isDescendant(type, project, "ua.com.fielden.platform.entity.AbstractFunctionalEntityWithCentreContext");
    }

    /**
     * Determines whether the base type, looked up by name in the given project, is among the superclasses of <code>type</code>.
     * A <code>null</code> type or a base type missing from the project's classpath gives <code>false</code>.
     *
     * @param type
     * @param project
     * @param baseTypeName
     * @return
     * @throws JavaModelException
     */
    private static boolean isDescendant(final IType type, final IJavaProject project, final String baseTypeName) throws JavaModelException {
        if (type == null || project.findType(baseTypeName) == null) {
            return false;
        }
        for (final IType superclass : type.newSupertypeHierarchy(null).getAllSuperclasses(type)) {
            if (baseTypeName.equals(superclass.getFullyQualifiedName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a simple type name to a property name, e.g. <code>OrderLine</code> gives <code>orderLine</code>.
     *
     * @param simpleName
     * @return
     */
    public static String propNameFromType(final String simpleName) {
        return StringUtils.uncapitalize(simpleName);
    }

    /**
     * Converts a simple type name to an entity title, e.g. <code>OrderLine</code> gives <code>Order Line</code>.
     *
     * @param simpleName
     * @return
     */
    public static String makeEntityTitle(final String simpleName) {
        return StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(simpleName), ' ');
    }

    /**
     * Opens the compilation unit in the Java editor of the running workbench.
     *
     * @param unit
     * @throws PartInitException
     * @throws JavaModelException
     */
    public static void openInEditor(final ICompilationUnit unit) throws PartInitException, JavaModelException {
        JavaUI.openInEditor(unit);
    }

    /**
     * Returns the class name itself if no type of that name exists in the package, otherwise the name with the first free number appended,
     * e.g. <code>PersonWebUiConfig1</code>.
     *
     * @param project
     * @param packageFragment
     * @param className
     * @return
     * @throws JavaModelException
     */
    public static String ensureUnique(final IJavaProject project, final IPackageFragment packageFragment, final String className) throws JavaModelException {
        String uniqueName = className;
        for (int number = 1; project.findType(packageFragment.getElementName(), uniqueName) != null; number++) {
            uniqueName = className + number;
        }
        return uniqueName;
    }
}
