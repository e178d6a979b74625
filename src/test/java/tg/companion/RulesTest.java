/*
 * Each test builds a fresh TestWorkspace, prepares the state or selection a rule is about, and
 * runs a command through Ide. It then checks the warning text, the page error left on an open
 * wizard, or which files exist afterwards. warned asserts the refusal shape the handlers share: no
 * wizard and exactly one message whose title contains Warning.
 */
package tg.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The checks, rules and error paths that the jobs rest on, each met as a user meets it.
 */
public class RulesTest {
    private TestWorkspace ws;
    private ICompilationUnit order;
    private IPackageFragment orders;

    @BeforeEach
    public void setUp() throws Exception {
        ws = new TestWorkspace();
        order = ws.pojo.findType("acme.orders.Order").getCompilationUnit();
        // Order's parent is the acme.orders package fragment; the pattern gives null only for some
        // other element.
        orders = order.getParent() instanceof final IPackageFragment pf ? pf : null;
    }

    private static void warned(final Ide ide, final String text) {
        assertFalse(ide.wizardOpened);
        assertEquals(1, ide.messages.size(), ide.messages::toString);
        assertTrue(ide.messages.get(0).contains("Warning") && ide.messages.get(0).contains(text), ide.messages::toString);
    }

    @Test
    public void a_selection_of_the_wrong_kind_gives_the_warning_and_no_wizard() throws Exception {
        // The parent of a package is its source folder, a selection the one-to-one and one-to-many
        // handlers refuse.
        final Object sourceFolder = orders.getParent();
        // The master entity handler takes packages and projects, so a compilation unit is refused.
        warned(Ide.run("tg.companion.generateMasterEntity", order, wizard -> {}), "Please select a package or a project to proceed.");
        warned(Ide.run("tg.companion.generateOne2OneEntity", sourceFolder, wizard -> {}), "Please select a package, a project or a master entity type to proceed.");
        warned(Ide.run("tg.companion.generateOne2ManyEntity", sourceFolder, wizard -> {}), "Please select a package, a project or a master entity type to proceed.");
        // The master/centre handlers accept only compilation units, so a package is refused.
        warned(Ide.run("tg.companion.generateSimpleMasterCentre", orders, wizard -> {}), "Please select a master entity type to proceed.");
        warned(Ide.run("tg.companion.generateCompoundMasterCentre", orders, wizard -> {}), "Please select a master entity type to proceed.");
    }

    @Test
    public void a_unit_that_is_no_entity_is_refused() throws Exception {
        // ApplicationDomain is a compilation unit whose type does not descend from AbstractEntity,
        // so it passes the selection test and fails the entity test.
        final ICompilationUnit applicationDomain = ws.pojo.findType("acme.config.ApplicationDomain").getCompilationUnit();
        warned(Ide.run("tg.companion.generateSimpleMasterCentre", applicationDomain, wizard -> {}), "Please select an AbstractEntity descendant");
        warned(Ide.run("tg.companion.generateCompoundMasterCentre", applicationDomain, wizard -> {}), "Please select an AbstractEntity descendant");
    }

    @Test
    public void a_dependent_entity_needs_a_persistent_master() throws Exception {
        final ICompilationUnit orderLine = ws.pojo.findType("acme.orders.OrderLine").getCompilationUnit();
        // OrderLine is refused as a one-to-one master because it fails the persistent-entity test.
        warned(Ide.run("tg.companion.generateOne2OneEntity", orderLine, wizard -> {}), "Please select an AbstractPersistentEntity descendant");
    }

    @Test
    public void a_missing_application_domain_is_refused_naming_the_module() throws Exception {
        // With ApplicationDomain gone, building each page fails, and the message shown in the
        // warning names the pojo module acme-pojo-bl.
        ws.pojo.findType("acme.config.ApplicationDomain").getCompilationUnit().delete(true, null);
        warned(Ide.run("tg.companion.generateMasterEntity", orders, wizard -> {}), "acme-pojo-bl");
        warned(Ide.run("tg.companion.generateOne2ManyEntity", orders, wizard -> {}), "acme-pojo-bl");
        warned(Ide.run("tg.companion.generateCompoundMasterCentre", order, wizard -> {}), "acme-pojo-bl");
    }

    @Test
    public void finish_needs_a_type_name_and_a_master_type() throws Exception {
        // Starts true, so the assertion fails if the action never ran.
        final boolean[] finishedWithoutName = { true };
        final Ide ide = Ide.run("tg.companion.generateOne2ManyEntity", orders, wizard -> {
            // With no type name, the page keeps Finish disabled.
            finishedWithoutName[0] = Ide.finish(wizard);
            Ide.typeName(wizard, "OrderNote");
            // The package selection leaves the master type unset, so the handler's check stops
            // this Finish and its message stays on the page.
            Ide.finish(wizard);
        });
        assertFalse(finishedWithoutName[0]);
        assertEquals("Master entity type must be specified.", ide.wizardError);
        assertNull(TestWorkspace.read(ws.pojo, "acme/orders/OrderNote.java"));
    }

    @Test
    public void a_detail_name_that_does_not_resolve_is_no_valid_detail() throws Exception {
        final boolean[] finished = { true };
        final Ide ide = Ide.run("tg.companion.generateCompoundMasterCentre", order, wizard -> {
            Ide.enter(wizard, "Detail entity type 1:", "acme.orders.Nope");
            finished[0] = Ide.finish(wizard);
        });
        assertFalse(finished[0]);
        assertEquals("acme.orders.Nope is not a valid detail entity.", ide.wizardError);
        // A refused Finish generates nothing, not even the web server config.
        assertNull(TestWorkspace.read(ws.webServer, "acme/webapp/config/orders/OrderWebUiConfig.java"));
    }

    @Test
    public void a_detail_retyped_from_one2many_to_one2one_is_shown_as_master_only() throws Exception {
        // OrderDetail is rewritten so its key is Order itself, the one-to-one shape.
        TestWorkspace.write(ws.pojo, "acme/orders/OrderDetail.java", "package acme.orders;\n\n@KeyType(Order.class)\npublic class OrderDetail {\n}\n");
        final boolean[] asMasterAsCentre = new boolean[2];
        Ide.run("tg.companion.generateCompoundMasterCentre", order, wizard -> {
            // OrderLine and then OrderDetail are entered into the same field, checking that the
            // options follow the new type. A one-to-one detail keeps As master and loses As
            // centre.
            Ide.enter(wizard, "Detail entity type 1:", "acme.orders.OrderLine");
            Ide.enter(wizard, "Detail entity type 1:", "acme.orders.OrderDetail");
            asMasterAsCentre[0] = Ide.button(wizard, "As master").getSelection();
            asMasterAsCentre[1] = Ide.button(wizard, "As centre").getSelection();
        });
        assertTrue(asMasterAsCentre[0]);
        assertFalse(asMasterAsCentre[1]);
    }

    @Test
    public void cancelling_a_browse_dialog_keeps_the_type_already_chosen() throws Exception {
        // After a cancelled browse dialog the generated code still refers to Order, so the cancel
        // changed no chosen type.
        Ide.run("tg.companion.generateOne2OneEntity", order, wizard -> {
            browseAndCancel(wizard);
            Ide.typeName(wizard, "OrderDetail");
            Ide.finish(wizard);
        });
        assertTrue(TestWorkspace.read(ws.pojo, "acme/orders/OrderDetail.java").contains("@KeyType(Order.class)"));
        Ide.run("tg.companion.generateOne2ManyEntity", order, wizard -> {
            browseAndCancel(wizard);
            Ide.typeName(wizard, "OrderNote");
            Ide.finish(wizard);
        });
        assertTrue(TestWorkspace.read(ws.pojo, "acme/orders/OrderNote.java").contains("private Order order;"));
        Ide.run("tg.companion.generateCompoundMasterCentre", order, wizard -> {
            Ide.enter(wizard, "Detail entity type 1:", "acme.orders.OrderLine");
            // Here the browse is cancelled after the detail is entered, and the detail's menu item
            // is still generated.
            browseAndCancel(wizard);
            Ide.finish(wizard);
        });
        assertNotNull(TestWorkspace.read(ws.webUi, "acme/main/menu/orders/MiOrderMaster_OrderLine.java"));
    }

    /** Presses the first Browse button and cancels the dialog it opens. */
    private static void browseAndCancel(final WizardDialog wizard) {
        // The close is scheduled before the press because the browse dialog runs its own modal
        // loop, and the press returns only after that dialog closes.
        final Display display = Display.getCurrent();
        display.timerExec(200, new Runnable() {
            @Override
            public void run() {
                for (final Shell dialog : wizard.getShell().getShells()) {
                    if (dialog.isVisible()) {
                        dialog.close();
                        return;
                    }
                }
                // No visible dialog yet, so the timer tries again 200 ms later.
                display.timerExec(200, this);
            }
        });
        Ide.button(wizard, "Browse...").notifyListeners(SWT.Selection, new Event());
    }

    @Test
    public void a_companion_that_already_exists_is_reported() throws Exception {
        // A bare InvoiceCo is written first, so generating the companion finds the name taken.
        TestWorkspace.write(ws.pojo, "acme/orders/InvoiceCo.java", "package acme.orders;\n\npublic interface InvoiceCo {\n}\n");
        final Ide ide = Ide.run("tg.companion.generateMasterEntity", orders, wizard -> {
            Ide.typeName(wizard, "Invoice");
            Ide.finish(wizard);
        });
        // The error arrives as a message dialog, the only one recorded.
        assertEquals(List.of("TG Error: InvoiceCo already exists. Please discard / revert all changes made by the plugin, delete (or archive for reference) the current version and try again."), ide.messages);
        // Generation stops at the clash, before the DAO is written.
        assertNull(TestWorkspace.read(ws.dao, "acme/orders/InvoiceDao.java"));
    }

    @Test
    public void a_clashing_web_ui_config_name_gets_the_first_free_number() throws Exception {
        final String existing = "package acme.webapp.config.orders;\n\npublic class OrderWebUiConfig {\n}\n";
        // With OrderWebUiConfig taken, ensureUnique tries OrderWebUiConfig1 next, finds it free
        // and uses it.
        TestWorkspace.write(ws.webServer, "acme/webapp/config/orders/OrderWebUiConfig.java", existing);
        final Ide ide = Ide.run("tg.companion.generateSimpleMasterCentre", order, Ide::finish);
        // The existing class is left unchanged.
        assertEquals(existing, TestWorkspace.read(ws.webServer, "acme/webapp/config/orders/OrderWebUiConfig.java"));
        assertNotNull(TestWorkspace.read(ws.webServer, "acme/webapp/config/orders/OrderWebUiConfig1.java"));
        assertTrue(ide.messages.get(0).contains("OrderWebUiConfig1.register(injector(), builder);"), ide.messages::toString);
    }

    @Test
    public void a_non_persistent_deletable_entity_gets_execute_and_delete_tokens() throws Exception {
        Ide.run("tg.companion.generateMasterEntity", orders, wizard -> {
            Ide.typeName(wizard, "Invoice");
            // Persistence off and deletion on make the DAO authorise with execute and delete
            // tokens instead of save.
            Ide.button(wizard, "should be persistent").setSelection(false);
            Ide.button(wizard, "support deletion").setSelection(true);
            Ide.finish(wizard);
        });
        final String dao = TestWorkspace.read(ws.dao, "acme/orders/InvoiceDao.java");
        assertTrue(dao.contains("@Authorise(Invoice_CanExecute_Token.class)") && dao.contains("@Authorise(Invoice_CanDelete_Token.class)"), dao);
        // Execute tokens go to the functional package and delete tokens to the persistent one, as
        // SecurityToken's factories set.
        assertTrue(TestWorkspace.read(ws.pojo, "acme/security/tokens/functional/Invoice_CanExecute_Token.java").contains("Template.EXECUTE.forTitle()"));
        assertTrue(TestWorkspace.read(ws.pojo, "acme/security/tokens/persistent/Invoice_CanDelete_Token.java").contains("Template.DELETE.forTitle()"));
    }
}
