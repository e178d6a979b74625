/*
 * Each test builds a fresh TestWorkspace and runs one generation command through Ide with a
 * Package Explorer selection. The wizard action sets a name or detail and presses Finish. The test
 * then reads the generated files back from the pojo, dao, web server and web UI modules and checks
 * key fragments. Reminder dialogs shown after generation are checked through the messages Ide
 * recorded.
 */
package tg.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jdt.core.ICompilationUnit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test a job, each started from its command in the running IDE, as a right-click would, and finished in its wizard.
 */
public class JobsTest {
    private TestWorkspace ws;
    private ICompilationUnit order;

    @BeforeEach
    public void setUp() throws Exception {
        ws = new TestWorkspace();
        // Order in acme.orders serves as the master entity for every job that needs one.
        order = ws.pojo.findType("acme.orders.Order").getCompilationUnit();
    }

    private static void contains(final String text, final String... parts) {
        // A null text, which read yields for an absent file, fails here before any part is
        // checked.
        assertNotNull(text);
        for (final String part : parts) {
            assertTrue(text.contains(part), () -> "no " + part + " in:\n" + text);
        }
    }

    @Test
    public void job1_master_entity_with_companion_dao_token_locator_and_registration() throws Exception {
        // Selecting the acme.orders package presets it on the page, so each generated type lands
        // in acme/orders of its module.
        final Ide ide = Ide.run("tg.companion.generateMasterEntity", ws.pojo.findPackageFragment(ws.pojo.getPath().append("src/main/java/acme/orders")), wizard -> {
            Ide.typeName(wizard, "Invoice");
            Ide.finish(wizard);
        });
        // A null error shows the wizard did not stay open with an error on its page.
        assertEquals(null, ide.wizardError);
        contains(TestWorkspace.read(ws.pojo, "acme/orders/Invoice.java"), "public class Invoice extends AbstractPersistentEntity<DynamicEntityKey>", "@MapEntityTo", "@CompanionObject(InvoiceCo.class)");
        contains(TestWorkspace.read(ws.pojo, "acme/orders/InvoiceCo.java"), "public interface InvoiceCo extends IEntityDao<Invoice>");
        contains(TestWorkspace.read(ws.dao, "acme/orders/InvoiceDao.java"), "public class InvoiceDao extends CommonEntityDao<Invoice> implements InvoiceCo", "@Authorise(Invoice_CanSave_Token.class)");
        // The token package comes from the root package acme plus the persistent kind, and its
        // title uses the SAVE template.
        contains(TestWorkspace.read(ws.pojo, "acme/security/tokens/persistent/Invoice_CanSave_Token.java"), "package acme.security.tokens.persistent;", "Template.SAVE.forTitle()");
        contains(TestWorkspace.read(ws.pojo, "acme/orders/InvoiceLocator.java"), "public class InvoiceLocator extends AbstractFunctionalEntityWithCentreContext<NoKey>", "private Invoice invoice;");
        assertNotNull(TestWorkspace.read(ws.pojo, "acme/orders/InvoiceLocatorCo.java"));
        assertNotNull(TestWorkspace.read(ws.dao, "acme/orders/InvoiceLocatorDao.java"));
        // Registration edits the existing ApplicationDomain, adding the entity and its locator
        // beside Order.
        contains(TestWorkspace.read(ws.pojo, "acme/config/ApplicationDomain.java"), "import acme.orders.Invoice;", "add(Order.class);", "add(Invoice.class);", "add(InvoiceLocator.class);");
    }

    @Test
    public void job2_one2one_entity_keyed_by_its_master() throws Exception {
        // Selecting Order's compilation unit makes Order the master, so only the new type's name
        // is entered.
        Ide.run("tg.companion.generateOne2OneEntity", order, wizard -> {
            Ide.typeName(wizard, "OrderDetail");
            Ide.finish(wizard);
        });
        // One-to-one: the master type itself is the key.
        contains(TestWorkspace.read(ws.pojo, "acme/orders/OrderDetail.java"), "@KeyType(Order.class)", "extends AbstractPersistentEntity<Order>");
        assertNotNull(TestWorkspace.read(ws.pojo, "acme/orders/OrderDetailCo.java"));
        assertNotNull(TestWorkspace.read(ws.dao, "acme/orders/OrderDetailDao.java"));
        assertNotNull(TestWorkspace.read(ws.pojo, "acme/security/tokens/persistent/OrderDetail_CanSave_Token.java"));
        contains(TestWorkspace.read(ws.pojo, "acme/config/ApplicationDomain.java"), "add(OrderDetail.class);");
    }

    @Test
    public void job3_one2many_entity_with_its_master_as_first_key_member() throws Exception {
        Ide.run("tg.companion.generateOne2ManyEntity", order, wizard -> {
            Ide.typeName(wizard, "OrderNote");
            Ide.finish(wizard);
        });
        // One-to-many: a composite key whose first member is a property named after the master.
        contains(TestWorkspace.read(ws.pojo, "acme/orders/OrderNote.java"), "@KeyType(DynamicEntityKey.class)", "@CompositeKeyMember(1)", "private Order order;");
        assertNotNull(TestWorkspace.read(ws.pojo, "acme/orders/OrderNoteCo.java"));
        assertNotNull(TestWorkspace.read(ws.dao, "acme/orders/OrderNoteDao.java"));
        assertNotNull(TestWorkspace.read(ws.pojo, "acme/security/tokens/persistent/OrderNote_CanSave_Token.java"));
        contains(TestWorkspace.read(ws.pojo, "acme/config/ApplicationDomain.java"), "add(OrderNote.class);");
    }

    @Test
    public void job4_simple_master_and_centre() throws Exception {
        // Finish is pressed with no input, so every name is derived from Order.
        final Ide ide = Ide.run("tg.companion.generateSimpleMasterCentre", order, Ide::finish);
        // Order gives OrderWebUiConfig in acme.webapp.config.orders of the web server module, and
        // the menu item MiOrder.
        contains(TestWorkspace.read(ws.webServer, "acme/webapp/config/orders/OrderWebUiConfig.java"), "package acme.webapp.config.orders;", "import acme.common.LayoutComposer;", "new EntityCentre<>(MiOrder.class", "new EntityMaster<>(Order.class, masterConfig, injector)");
        contains(TestWorkspace.read(ws.webUi, "acme/main/menu/orders/MiOrder.java"), "public class MiOrder extends MiWithConfigurationSupport<Order>");
        // An open_simple_master token named after OrderMaster, using the MASTER_OPEN template.
        contains(TestWorkspace.read(ws.pojo, "acme/security/tokens/open_simple_master/OrderMaster_CanOpen_Token.java"), "Template.MASTER_OPEN.forTitle(), Order.ENTITY_TITLE + \" Master\"");
        // The reminder tells the user to register the config, and the line to add names the
        // generated class.
        contains(String.join("\n", ide.messages), "Master/Centre Reminder", "OrderWebUiConfig.register(injector(), builder);");
    }

    @Test
    public void job5_compound_master_with_a_detail_centre() throws Exception {
        final Ide ide = Ide.run("tg.companion.generateCompoundMasterCentre", order, wizard -> {
            // The detail field is found by its label, which carries the row number 1.
            Ide.enter(wizard, "Detail entity type 1:", "acme.orders.OrderLine");
            Ide.finish(wizard);
        });
        contains(TestWorkspace.read(ws.pojo, "acme/orders/ui_actions/OpenOrderMasterAction.java"), "extends AbstractFunctionalEntityToOpenCompoundMaster<Order>", "ORDERLINES = OrderLine.ENTITY_TITLE");
        // The view binding links OrderLine back to its master through the property order.
        contains(TestWorkspace.read(ws.dao, "acme/orders/ui_actions/OpenOrderMasterActionDao.java"), "addViewBinding(OpenOrderMasterAction.ORDERLINES, OrderLine.class, \"order\");");
        contains(TestWorkspace.read(ws.pojo, "acme/orders/ui_actions/producers/OpenOrderMasterActionProducer.java"), "@Authorise(OpenOrderMasterAction_CanOpen_Token.class)");
        assertNotNull(TestWorkspace.read(ws.pojo, "acme/security/tokens/open_compound_master/OpenOrderMasterAction_CanOpen_Token.java"));
        // The detail's producer sets its master property from a refetched shallow Order.
        contains(TestWorkspace.read(ws.pojo, "acme/orders/producers/OrderLineProducer.java"), "entityOut.setOrder(refetch(shallowOrder, \"order\"));");
        contains(TestWorkspace.read(ws.webUi, "acme/main/menu/orders/MiOrderMaster_OrderLine.java"), "MiWithConfigurationSupport<OrderLine>");
        assertNotNull(TestWorkspace.read(ws.pojo, "acme/orders/master/menu/actions/OrderMaster_OpenOrderLine_MenuItem.java"));
        assertNotNull(TestWorkspace.read(ws.pojo, "acme/security/tokens/compound_master_menu/OrderMaster_OpenOrderLine_MenuItem_CanAccess_Token.java"));
        contains(TestWorkspace.read(ws.webServer, "acme/webapp/config/orders/OrderWebUiConfig.java"), "createOrderLineCentre()", "OrderMaster_OrderLineCentre_QueryEnhancer");
        // A second reminder names the producers generated for the details.
        contains(String.join("\n", ide.messages), "Master/Centre Reminder", "Producers Reminder", "OrderLineProducer");
    }
}
