/*
 * Each generated token kind is described by three values fixed at construction: the class-name
 * word, the target package and the template constant. The constructor is private, so instances
 * come only from the six factory methods. Each factory passes a fixed triple and lets the
 * constructor resolve the package from the pojo module.
 */
package tg.codegen;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Describes a kind of security token to be generated for an entity: the word in its class name <code>&lt;Entity&gt;_Can&lt;name&gt;_Token</code>,
 * the package it goes to in the pojo module, and the template constant for its title and description.
 *
 */
public class SecurityToken {
    public final String name;
    public final String packageName;
    public final String templateName;

    private SecurityToken(final IProject pojoModuleProject, final String name, final String kind, final String templateName) throws JavaModelException {
        this.name = name;
        // The package is the module's root package plus a kind segment. For example, root acme and
        // kind persistent give acme.security.tokens.persistent.
        this.packageName = SourceGenUtils.retrieveDomainPackage(pojoModuleProject) + ".security.tokens." + kind;
        this.templateName = templateName;
    }

    public static SecurityToken mkSave(final IProject pojoModuleProject) throws JavaModelException {
        return new SecurityToken(pojoModuleProject, "Save", "persistent", "SAVE");
    }

    public static SecurityToken mkDelete(final IProject pojoModuleProject) throws JavaModelException {
        return new SecurityToken(pojoModuleProject, "Delete", "persistent", "DELETE");
    }

    public static SecurityToken mkExecute(final IProject pojoModuleProject) throws JavaModelException {
        return new SecurityToken(pojoModuleProject, "Execute", "functional", "EXECUTE");
    }

    public static SecurityToken mkAccess(final IProject pojoModuleProject) throws JavaModelException {
        return new SecurityToken(pojoModuleProject, "Access", "compound_master_menu", "ACCESS");
    }

    public static SecurityToken mkOpenSimpleMaster(final IProject pojoModuleProject) throws JavaModelException {
        // Simple and compound master tokens share the word Open and the template MASTER_OPEN; only
        // the package kind tells them apart.
        return new SecurityToken(pojoModuleProject, "Open", "open_simple_master", "MASTER_OPEN");
    }

    public static SecurityToken mkOpenCompoundMaster(final IProject pojoModuleProject) throws JavaModelException {
        return new SecurityToken(pojoModuleProject, "Open", "open_compound_master", "MASTER_OPEN");
    }
}
