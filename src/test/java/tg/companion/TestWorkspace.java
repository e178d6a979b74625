/*
 * Builds a fresh Eclipse workspace for tests. The constructor deletes every existing project,
 * creates five Java projects linked by project classpath entries, and then writes source files
 * into them. javaProject sets up each project with a src/main/java source folder, the JRE
 * container and its dependencies. baseType and write put generated classes under that folder.
 * write and read are the static helpers that tests use later, and both resolve paths against
 * src/main/java of the given module.
 */
package tg.companion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Test data: the workspace of one application, "acme", with its four modules and a project holding the platform's base types as tiny
 * source classes.
 */
public final class TestWorkspace {
    /**
     * Package of the platform base types; baseType turns its dots into slashes for file paths, and
     * the generated acme sources import from it.
     */
    private static final String ENTITY = "ua.com.fielden.platform.entity";

    public final IJavaProject platform, pojo, dao, webServer, webUi;

    public TestWorkspace() throws CoreException {
        // Clearing every project first, with its contents, means earlier tests leave nothing
        // behind, so the creates below start from an empty workspace.
        for (final IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            project.delete(true, true, null);
        }
        // Dependencies must already exist when passed in, so platform comes first and pojo second;
        // dao, webServer and webUi each depend on both.
        platform = javaProject("platform");
        pojo = javaProject("acme-pojo-bl", platform);
        dao = javaProject("acme-dao", platform, pojo);
        webServer = javaProject("acme-web-server", platform, pojo);
        webUi = javaProject("acme-web-ui", platform, pojo);

        baseType("AbstractEntity<K>", "");
        baseType("AbstractPersistentEntity<K>", " extends AbstractEntity<K>");
        baseType("ActivatableAbstractEntity<K>", " extends AbstractPersistentEntity<K>");
        baseType("AbstractFunctionalEntityWithCentreContext<K>", " extends AbstractEntity<K>");
        baseType("AbstractFunctionalEntityToOpenCompoundMaster<K>", " extends AbstractFunctionalEntityWithCentreContext<K>");
        baseType("AbstractFunctionalEntityForCompoundMenuItem<K>", " extends AbstractFunctionalEntityWithCentreContext<K>");
        baseType("DynamicEntityKey", "");
        baseType("NoKey", "");

        // Order is persistent with a String key, OrderLine keys on DynamicEntityKey, and
        // ApplicationDomain registers only Order through its add call.
        write(pojo, "acme/orders/Order.java", "package acme.orders;\n\nimport " + ENTITY + ".AbstractPersistentEntity;\n\n"
                + "@KeyType(String.class)\n@MapEntityTo\npublic class Order extends AbstractPersistentEntity<String> {\n}\n");
        write(pojo, "acme/orders/OrderLine.java", "package acme.orders;\n\nimport " + ENTITY + ".AbstractEntity;\nimport " + ENTITY + ".DynamicEntityKey;\n\n"
                + "@KeyType(DynamicEntityKey.class)\npublic class OrderLine extends AbstractEntity<DynamicEntityKey> {\n}\n");
        write(pojo, "acme/config/ApplicationDomain.java", "package acme.config;\n\nimport acme.orders.Order;\n\npublic class ApplicationDomain {\n"
                + "    {\n        add(Order.class);\n    }\n\n    private void add(final Class<?> type) {\n    }\n}\n");
    }

    /**
     * Each dependency becomes a project classpath entry, in the order it is passed, after the
     * source folder and JRE container entries.
     */
    private static IJavaProject javaProject(final String name, final IJavaProject... dependencies) throws CoreException {
        final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        final IProjectDescription description = project.getDescription();
        // Giving the project the Java nature before JavaCore.create makes it a Java project whose
        // raw classpath can be set.
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(description, null);
        final IFolder sources = project.getFolder("src/main/java");
        mkdirs(sources);
        final List<IClasspathEntry> classpath = new ArrayList<>();
        classpath.add(JavaCore.newSourceEntry(sources.getFullPath()));
        classpath.add(JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")));
        for (final IJavaProject dependency : dependencies) {
            classpath.add(JavaCore.newProjectEntry(dependency.getPath()));
        }
        final IJavaProject javaProject = JavaCore.create(project);
        // Compiled output goes to a bin folder at the project root.
        javaProject.setRawClasspath(classpath.toArray(new IClasspathEntry[0]), project.getFullPath().append("bin"), null);
        return javaProject;
    }

    private void baseType(final String declaration, final String parent) throws CoreException {
        // Drops everything from the first angle bracket on, so "AbstractEntity<K>" gives the file
        // ua/com/fielden/platform/entity/AbstractEntity.java.
        final String name = declaration.replaceAll("<.*", "");
        write(platform, ENTITY.replace('.', '/') + "/" + name + ".java", "package " + ENTITY + ";\n\npublic class " + declaration + parent + " {\n}\n");
    }

    /**
     * Recursion creates missing parents first and stops at the first container that exists, such
     * as the project, so each missing container below it is created as a folder.
     */
    private static void mkdirs(final IContainer container) throws CoreException {
        if (!container.exists()) {
            mkdirs(container.getParent());
            ((IFolder) container).create(true, true, null);
        }
    }

    /** Writes a file under src/main/java of the module. */
    public static IFile write(final IJavaProject module, final String path, final String text) throws CoreException {
        final IFile file = module.getProject().getFile("src/main/java/" + path);
        mkdirs(file.getParent());
        file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), IResource.FORCE, null);
        return file;
    }

    /** The text of a file under src/main/java of the module, or null if there is none. */
    public static String read(final IJavaProject module, final String path) throws CoreException, IOException {
        final IFile file = module.getProject().getFile("src/main/java/" + path);
        // Refreshing syncs this one file with the file system, so that exists and getContents also
        // see changes made outside the resources API.
        file.refreshLocal(IResource.DEPTH_ZERO, null);
        if (!file.exists()) {
            return null;
        }
        // The try block closes the content stream even if reading fails.
        try (var contents = file.getContents()) {
            return new String(contents.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
